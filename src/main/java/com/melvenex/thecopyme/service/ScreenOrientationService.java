package com.melvenex.thecopyme.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.melvenex.thecopyme.R;

public class ScreenOrientationService implements OrientationService {
    @Override
    public void manageScreen(Context context, Activity activity) {
        // resource flag telling whether this device configuration uses portrait
        boolean isPortraitMode = context.getResources().getBoolean(R.bool.portrait);
        // Lock the activity to the matching orientation
        if (isPortraitMode) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
