/*
 * Bottom sheet that, when its context is an AppCompatActivityBase, gives the status bar a white
 * color with dark icons while shown. When it stops, it asks the activity to restore its own color.
 * With any other context, activity stays null and the status bar is left alone.
 */
package com.selnenia.vivabahrain.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;

import com.selnenia.vivabahrain.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetBase extends BottomSheetDialog {

    /**
     * Null unless the context is an AppCompatActivityBase; subclasses read it as well.
     */
    protected AppCompatActivityBase activity = null;

    public BottomSheetBase(@NonNull Context context) {
        super(context);
        if (context instanceof AppCompatActivityBase) activity = (AppCompatActivityBase) context;
    }

    public BottomSheetBase(@NonNull Context context, int theme) {
        super(context, theme);
        if (context instanceof AppCompatActivityBase) activity = (AppCompatActivityBase) context;
    }

    public BottomSheetBase(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        if (context instanceof AppCompatActivityBase) activity = (AppCompatActivityBase) context;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dark icons are applied together with the white bar set on the next line.
        if(activity != null) {
            applyDarkStatusBarIcons();
            activity.changeTemporaryStatusBarColor(R.color.colorwhite, false);
        }
    }

    @Override
    protected void onStop() {
        // restore the activity's status bar color
        if(activity != null)
            activity.changeBackStatusBarColor();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    private void applyDarkStatusBarIcons() {
        // Apply deprecated SystemUiVisibility API for Android <= 10
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Window window = targetWindow();
            if(window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } else {
            Window window = targetWindow();
            if(window != null) {
                WindowInsetsController insetsController = window.getInsetsController();
                if(insetsController != null) {
                    insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            }
        }
    }

    private Window targetWindow() {
        // Uses the owner activity's window when there is one, otherwise the dialog's own window.
        Activity owner = getOwnerActivity();
        if (owner != null) return owner.getWindow();
        return getWindow();
    }
}
