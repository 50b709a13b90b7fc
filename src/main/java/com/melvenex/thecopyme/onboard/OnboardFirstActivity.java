/*
 * First onboarding screen. It inflates its layout, applies the slide transition and the
 * ScreenOrientationService orientation handling, hides the action bar, and animates the image,
 * header and body. Next opens OnboardSecondActivity and finishes this one, so Back from the second
 * screen does not return here.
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

public class OnboardFirstActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboard_first_activity);
        // Called right after setContentView, so the slide animations apply to this screen's entry.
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
        // The header and the body share this one Animation instance, so they fade on the same
        // timing.
        Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
        imageView.setAnimation(anim);
        header.setAnimation(fadeAnim);
        content.setAnimation(fadeAnim);


    }

    void nextBtnClick() {
        Intent intent = new Intent(this, OnboardSecondActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack.
        finish();
    }
}
