package com.melvenex.thecopyme.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard appears or goes. On each global layout it compares the
 * activity's root view with the part of the window left visible: a gap of more than 200 dp is
 * taken as the keyboard.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final float KEYBOARD_MIN_HEIGHT_DP = 200;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private final View rootView;
    private final SoftKeyboardToggleListener listener;
    private boolean isVisible = false;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        this.listener = listener;
        rootView = activity.findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        new KeyboardUtils(activity, listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int hiddenHeight = rootView.getRootView().getHeight() - visibleFrame.height();
        boolean keyboardShown = hiddenHeight / rootView.getResources().getDisplayMetrics().density > KEYBOARD_MIN_HEIGHT_DP;

        if (keyboardShown != isVisible) {
            isVisible = keyboardShown;
            listener.onToggleSoftKeyboard(keyboardShown);
        }
    }
}
