/*
 * Shows a spinner-only dialog over the given activity that the user cannot close; callers pair
 * show() with dismiss().
 */
package com.fast.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The loading dialog shown while a sign-in runs.
 */
public class LoginDialog {
    private final Dialog dialog;

    public LoginDialog(Activity activity) {
        dialog = new Dialog(activity);
        // Window features must be requested before setContentView, so the no-title request comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        // Back presses and outside touches leave it open, so only dismiss() closes it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
