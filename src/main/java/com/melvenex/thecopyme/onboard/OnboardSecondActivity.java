/*
 * Second onboarding screen, set up like the first one: same transition, orientation handling,
 * hidden action bar and animations. It adds a store button that opens the product site in whatever
 * app handles the link. Next opens OnboardThirdActivity and finishes this screen; the store button
 * leaves it open, so returning from the site lands back here.
 */
package com.melvenex.thecopyme.onboard;

import android.content.Intent;
import android.net.Uri;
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

public class OnboardSecondActivity extends AppCompatActivity {

    /**
     * Address that the store button parses into a VIEW intent.
     */
    private static final String COPY_ME_URL = "https://product.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboard_second_activity);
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
        // The header and the body share this one fade instance, so they animate together.
        Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
        imageView.setAnimation(anim);
        header.setAnimation(fadeAnim);
        content.setAnimation(fadeAnim);

        Button visitSite = findViewById(R.id.storeBtn);
        visitSite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startActivity throws if no installed app can handle this link.
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(COPY_ME_URL));
                startActivity(browseIntent);
            }
        });
    }

    void nextBtnClick() {
        Intent intent = new Intent(this, OnboardThirdActivity.class);
        startActivity(intent);
        // Finishing here keeps Back on the third screen from returning to this one.
        finish();
    }
}
