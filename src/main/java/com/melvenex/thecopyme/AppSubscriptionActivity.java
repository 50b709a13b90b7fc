/*
 * Asks the cloud for the subscription state as soon as the screen is created and writes the answer
 * into the label. The other callback methods turn failures into error messages and pass an expired
 * login to the shared handler. The subscribe button runs the billing purchase flow, and the screen
 * is left only if that flow throws no IabException.
 */
package com.melvenex.thecopyme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvenex.thecopyme.handler.AuthExpiredUserHandler;
import com.melvenex.thecopyme.service.CloudAPIService;
import com.melvenex.thecopyme.service.ScreenOrientationService;
import com.melvenex.thecopyme.service.callback.NetworkDataDeliveryCallback;
import com.melvenex.thecopyme.ui.ShareCopyActivity;
import com.melvenex.thecopyme.util.IabException;
import com.melvenex.thecopyme.util.IabHelper;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Shows the subscription state and subscribes through Google Play billing. Once paid, the
 * onboarding goes on to MainActivity; opened from the settings the screen just closes.
 */
public class AppSubscriptionActivity extends AppCompatActivity implements NetworkDataDeliveryCallback {

    private static final String SUBSCRIPTION_SKU = "cloud_clipboard_subscription";

    private TextView subscriptionState;
    private boolean requestFromAppSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);
        new ScreenOrientationService().manageScreen(this, this);
        getSupportActionBar().hide();

        // A missing extra reads as false, which means the onboarding route that opens MainActivity
        // after a purchase.
        requestFromAppSettings = getIntent().getBooleanExtra("requestFromAppSettings", false);
        subscriptionState = findViewById(R.id.subscriptionState);
        findViewById(R.id.subscribeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribe();
            }
        });

        // The answer arrives later, on the main thread, through onSuccess, onFail, noConnection or
        // authExpired.
        new CloudAPIService().checkSubscription(this);
    }

    private void subscribe() {
        try {
            new IabHelper().launchSubscriptionPurchaseFlow(SUBSCRIPTION_SKU);
        } catch (IabException e) {
            // The screen stays open after a billing error, so the user can try again.
            ShareCopyActivity.showErrorMsg(this, e.getResult().getMessage());
            return;
        }
        if (!requestFromAppSettings) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onSuccess(JsonNode data) {
        // path gives a missing node when the field is absent, and that node reads as false, so the
        // label shows Not subscribed.
        subscriptionState.setText(data.path("subscribed").asBoolean() ? "Subscribed" : "Not subscribed");
    }

    @Override
    public void onFail() {
        ShareCopyActivity.showErrorMsg(this, "Could not check the subscription. Please try again!.");
    }

    @Override
    public void noConnection() {
        ShareCopyActivity.showErrorMsg(this, "No Internet. Please check your internet connection and try again!.");
    }

    @Override
    public void authExpired() {
        new AuthExpiredUserHandler().handle(this, this);
    }
}
