/*
 * Single-method contract that adjusts an activity's screen using the given context.
 */
package com.melvenex.thecopyme.service;

import android.app.Activity;
import android.content.Context;

public interface OrientationService {
    void manageScreen(Context context, Activity activity);
}
