/*
 * Shows a dialog that says authentication has expired and blocks the UI until the user taps Login.
 * That button starts SplashScreen and finishes the given activity, so the expired screen is not
 * left behind it. The dialog cannot be cancelled through the builder, the dialog itself, or a
 * touch outside it, so Back and outside taps cannot dismiss it.
 */
package com.melvenex.thecopyme.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvenex.thecopyme.SplashScreen;

public class AuthExpiredUserHandler implements ExpiredUserHandler {
    @Override
    public void handle(final Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("Authentication Expired.").setTitle("Authentication Expired. Re-Login and try again!.");

        builder.setCancelable(false).setPositiveButton("Login",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(context, SplashScreen.class);
                        context.startActivity(intent);
                        // Finishing after startActivity removes the expired screen from the back
                        // stack, so Back from SplashScreen does not return to it.
                        activity.finish();

                    }
                });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();


    }
}
