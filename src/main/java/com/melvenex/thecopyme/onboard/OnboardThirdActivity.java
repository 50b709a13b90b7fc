/*
 * Last onboarding screen, with the same setup as the first two: slide transition, orientation
 * handling, hidden action bar, and a zoom-fade on the image with a fade on the text. Next opens
 * TrialScreen and finishes this screen. Because each earlier screen also finished itself, no
 * onboarding screen stays on the back stack behind TrialScreen.
 */
package com.melvenex.thecopyme.onboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.service.ScreenOrientationService;
import com.melvenex.thecopyme.ui.TrialScreen;

public class OnboardThirdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboard_third_activity);

        // Comes after setContentView, so the slide animations apply to this screen's entry.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        new ScreenOrientationService().manageScreen(this, this);

        ActionBar actionBar = getSupportActionBar();
        // Needs a theme that provides an action bar, because getSupportActionBar returns null
        // otherwise.
        actionBar.hide();

        Button nextBtn = findViewById(R.id.nextOnboardBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBtnClick();
            }
        });

        ImageView imageView = findViewById(R.id.imageView);
        TextView header = findViewById(R.id.header);
        TextView content = findViewById(R.id.content);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_fade);
        // One fade instance drives both the header and the body.
        Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
        imageView.setAnimation(anim);
        header.setAnimation(fadeAnim);
        content.setAnimation(fadeAnim);

    }

    void nextBtnClick() {
        Intent intent = new Intent(this, TrialScreen.class);
        startActivity(intent);
        finish();
    }
}
