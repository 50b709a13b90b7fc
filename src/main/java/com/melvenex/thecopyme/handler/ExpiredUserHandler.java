/*
 * Handles an expired user, given a context and the activity to close.
 */
package com.melvenex.thecopyme.handler;

import android.app.Activity;
import android.content.Context;

public interface ExpiredUserHandler {
    void handle(Context context, Activity activity);
}
