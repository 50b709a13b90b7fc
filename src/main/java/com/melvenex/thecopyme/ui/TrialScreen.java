/*
 * Intro screen with one button. onCreate loads the trial layout, plays a slide transition, hides
 * the action bar and fixes the orientation; the button then calls next.
 */
package com.melvenex.thecopyme.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.melvenex.thecopyme.AppSubscriptionActivity;
import com.melvenex.thecopyme.R;
import com.melvenex.thecopyme.service.OrientationService;
import com.melvenex.thecopyme.service.ScreenOrientationService;

public class TrialScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trial_activity);

        // Called in onCreate, so this animation pair replaces the default transition into this
        // screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        Button button = findViewById(R.id.nextBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        getSupportActionBar().hide();

        OrientationService orientationService = new ScreenOrientationService();
        orientationService.manageScreen(this, this);
    }

    /**
     * Opens AppSubscriptionActivity and finishes this one, so pressing back from there does not
     * return here.
     */
    public void next() {
        Intent intent = new Intent(this, AppSubscriptionActivity.class);
        startActivity(intent);
        finish();
    }
}
