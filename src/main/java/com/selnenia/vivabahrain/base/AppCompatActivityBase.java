/*
 * Keeps the status bar color and icon style in step, pads the content for system bars and the
 * keyboard, and shows the app's reusable dialogs. Every setContentView(int) call runs
 * adjustStatusBarAndHookInsets. On API 34 and up, that places a colored overlay view behind the
 * status bar and pads the first child of the decor view, and every later color change repaints
 * both the window's status bar and that overlay. Status bar state lives in three fields:
 * changeTemporaryStatusBarColor raises a flag, changeStatusBarColor(int, boolean) then only
 * records its request, and changeBackStatusBarColor applies what was recorded. While the activity
 * is resumed, two broadcast receivers stay registered and each answers its action through
 * displayGenericDialog, whose first button runs the listener's work off the main thread and
 * returns to it through uiHandler.
 */
package com.selnenia.vivabahrain.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;

/**
 * Abstract base between AppCompatActivityAdjustBase and concrete screens. The dialog helpers take
 * listener interfaces declared in ActionBarActivityBase and ActionBarActivityEsimActivationBase,
 * and the trust receiver logs through ActionBarActivityBase only when the running activity is one.
 */
public abstract class AppCompatActivityBase extends AppCompatActivityAdjustBase {

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity, which is the main thread; results posted through it therefore touch views on that
     * thread.
     */
    private Handler uiHandler;


    /**
     * Stays null until addStatusBarOverlay runs, which adjustStatusBarAndHookInsets does only on
     * API 34 and up; every color method checks for null before repainting it.
     */
    protected View statusBarOverlay = null;
    /**
     * True after either changeTemporaryStatusBarColor overload succeeds; while set,
     * changeStatusBarColor(int, boolean) records its arguments without touching the window. Only
     * changeBackStatusBarColor clears it.
     */
    protected boolean tempChangeForStatusBarResColor = false;
    /**
     * True clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, giving light status bar icons; false sets it,
     * giving dark icons. Holds the last requested mode and is what changeBackStatusBarColor
     * reapplies.
     */
    protected boolean darkMode = true;
    /**
     * Color resource that changeBackStatusBarColor restores; starts as colorPrimaryDark and is
     * updated only by changeStatusBarColor(int, boolean), not by the hex-string overload or the
     * temporary methods.
     */
    protected int selectedStatusBarResColor = R.color.colorPrimaryDark;


    @Override
    protected void onPause() {
        // Undoes the two registrations made in onResume, so the trust and rooted-phone dialogs can
        // only appear while this activity is in the foreground.
        unregisterReceiver(onSTCTrustComplete);
        unregisterReceiver(onSTCRootedPhoneDetected);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Android 13 added the export flag argument; this branch passes RECEIVER_NOT_EXPORTED so
        // the receivers take only broadcasts from this app, and older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onSTCTrustComplete, new IntentFilter("android.intent.action.STC_TRUST_COMPLETE"), RECEIVER_NOT_EXPORTED);
            registerReceiver(onSTCRootedPhoneDetected, new IntentFilter("android.intent.action.STC_ROOTED_PHONE_DETECTED"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onSTCTrustComplete, new IntentFilter("android.intent.action.STC_TRUST_COMPLETE"));
            registerReceiver(onSTCRootedPhoneDetected, new IntentFilter("android.intent.action.STC_ROOTED_PHONE_DETECTED"));
        }
        super.onResume();
    }


    /**
     * Shows a two-button success dialog each time the trust-complete action arrives.
     * onActionOneAsync returns SUCCESS at once, so tapping the first button passes through the
     * worker thread and handler in displayGenericDialog and then always dismisses the dialog.
     */
    BroadcastReceiver onSTCTrustComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayGenericDialog(R.string.trusted_dialog_success, R.string.trusted_dialog_success_description, R.drawable.feedback_icon_success, R.string.trusted_dialog_success_btn_explore, R.string.dialog_btn_close, new ActionBarActivityBase.IGenericDialog() {
                @Override
                public DataResult onActionOneAsync() {
                    return new DataResult(DataResult.DATACODE.SUCCESS);
                }

                @Override
                public void onActionOne(DataResult dataResult) {
                    // logFirebaseEvent exists only on ActionBarActivityBase, so activities of
                    // other subclasses show the dialog but log nothing.
                    if (AppCompatActivityBase.this instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) AppCompatActivityBase.this).logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Explore stc app Clicked", "Button_click", "Device set to trusted popup");
                    }
                }

                @Override
                public void onActionTwo() {
                    if (AppCompatActivityBase.this instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) AppCompatActivityBase.this).logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "close Clicked", "Button_click", "Device set to trusted popup");
                    }
                }

                // Back presses and outside taps close this dialog with no further work.
                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * Passes -1 as the first button, so displayGenericDialog hides it and gives the second button
     * the ripple background and white text, leaving one generic_ok button. Every listener callback
     * is empty, so the dialog only informs and closes.
     */
    BroadcastReceiver onSTCRootedPhoneDetected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayGenericDialog(R.string.trusted_dialog_limitedfeatures, R.string.trusted_dialog_limitedfeatures_description, R.drawable.trusted_warning, -1, R.string.generic_ok, new ActionBarActivityBase.IGenericDialog() {
                @Override
                public DataResult onActionOneAsync() {
                    return new DataResult(DataResult.DATACODE.SUCCESS);
                }

                @Override
                public void onActionOne(DataResult dataResult) {
                }

                @Override
                public void onActionTwo() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    };

    public AppCompatActivityBase() {
        uiHandler = new Handler();
    }

    /**
     * Only this int overload is overridden, so layouts set through setContentView(View) or with
     * layout params skip the overlay and the inset padding.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super.setContentView so the decor view already holds the inflated content
        // whose first child gets the inset padding.
        adjustStatusBarAndHookInsets();
    }

    protected void adjustStatusBarAndHookInsets() {
        // Below API 34 nothing happens here and statusBarOverlay is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            addStatusBarOverlay(this, ContextCompat.getColor(this, R.color.colorPrimary));
            // The decor view's first child is the view hookInsets pads; with no children nothing
            // is hooked.
            ViewGroup root = getRootViewFromDecor();
            if (root != null && root.getChildCount() > 0) {
                hookInsets(root.getChildAt(0));
            }
        }
    }

    /**
     * Creates a new overlay view and installs an insets listener on the decor view; the view is
     * attached on the first insets pass, not here. A second call replaces both the field and the
     * decor's listener, and the listener adds whichever view the field holds when it runs.
     */
    public void addStatusBarOverlay(Activity activity, @ColorInt int statusBarColor) {
        Window window = activity.getWindow();
        statusBarOverlay = new View(activity);
        statusBarOverlay.setBackgroundColor(statusBarColor);
        ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (v, insets) -> {
            // The height follows the status bar inset on every pass. For an inset of 63 px the
            // overlay becomes a full-width strip, 63 px tall and pinned to the top, and it resizes
            // when the inset changes, for example on rotation.
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    statusInsets.top);
            params.gravity = Gravity.TOP;
            statusBarOverlay.setLayoutParams(params);

            ViewGroup decor = (ViewGroup) window.getDecorView();
            // Insets can be dispatched many times; the parent check adds the overlay once and
            // later passes only resize it.
            if (statusBarOverlay.getParent() == null) {
                decor.addView(statusBarOverlay);
            }
            // Returns the insets unchanged so the decor's children, including the content padded
            // by hookInsets, still receive them.
            return insets;
        });
    }

    /**
     * Ends a temporary color by clearing the flag and reapplying selectedStatusBarResColor and
     * darkMode. These hold the last changeStatusBarColor(int, boolean) request, including any made
     * while the temporary color was showing.
     */
    public void changeBackStatusBarColor() {
        tempChangeForStatusBarResColor = false;

        Window window = getWindow();
        try {
            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared; the same pair precedes every setStatusBarColor call
            // in this class.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(selectedStatusBarResColor));

            // From API 34 the overlay gets the same color, so the strip at the top shows the
            // restored color too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && statusBarOverlay != null) {
                statusBarOverlay.setBackgroundColor(ContextCompat.getColor(this, selectedStatusBarResColor));
            }
        } catch (Exception e) {
        }

        // This branch sits outside the try, so the icon style is restored even when the color step
        // threw. Dark mode clears the light-status-bar bit, giving light icons, and leaves other
        // flags as they were.
        if (darkMode) {
            final View someView = window.getDecorView();
            someView.setSystemUiVisibility(someView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // Light mode adds only the light-status-bar bit and keeps every other system UI flag.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    public void changeStatusBarColor(int statusBarColorResId, boolean isStatusBarDarkMode) {
        // While a temporary color shows, the request is only stored. Example:
        // changeStatusBarColor(A, true) paints A; changeTemporaryStatusBarColor(B, false) paints B
        // and sets the flag; changeStatusBarColor(C, false) now just stores C and false;
        // changeBackStatusBarColor then paints C with dark icons.
        if (tempChangeForStatusBarResColor) {
            darkMode = isStatusBarDarkMode;
            selectedStatusBarResColor = statusBarColorResId;
            return;
        }

        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(statusBarColorResId));

            if (isStatusBarDarkMode) {
                final View someView = window.getDecorView();
                someView.setSystemUiVisibility(someView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            // Stored only after the window calls succeed; if any of them throws, the catch leaves
            // the previous selection in place.
            darkMode = isStatusBarDarkMode;
            selectedStatusBarResColor = statusBarColorResId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && statusBarOverlay != null) {
                statusBarOverlay.setBackgroundColor(ContextCompat.getColor(this, statusBarColorResId));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Color.parseColor reads a string such as "#FF112233"; an unparseable string throws, and the
     * catch leaves the bar color and darkMode unchanged. This overload ignores the temporary flag
     * and records only darkMode, so a later changeBackStatusBarColor restores
     * selectedStatusBarResColor rather than this color.
     */
    public void changeStatusBarColor(String hexColor, boolean isStatusBarDarkMode) {
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(hexColor));

            if (isStatusBarDarkMode) {
                final View someView = window.getDecorView();
                someView.setSystemUiVisibility(someView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            darkMode = isStatusBarDarkMode;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && statusBarOverlay != null) {
                statusBarOverlay.setBackgroundColor(Color.parseColor(hexColor));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Paints a color without recording it in selectedStatusBarResColor or darkMode, then raises
     * the flag so changeStatusBarColor(int, boolean) defers until changeBackStatusBarColor. The
     * flag is set only after the color and icon mode were applied, so a failure leaves it as it
     * was.
     */
    public void changeTemporaryStatusBarColor(int statusBarColorResId, boolean isStatusBarDarkMode) {
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(statusBarColorResId));

            if (isStatusBarDarkMode) {
                final View someView = window.getDecorView();
                someView.setSystemUiVisibility(someView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            tempChangeForStatusBarResColor = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && statusBarOverlay != null) {
                statusBarOverlay.setBackgroundColor(ContextCompat.getColor(this, statusBarColorResId));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as the public overload but leaves the light-status-bar flag alone, so icons keep
     * whatever style the last call set.
     */
    private void changeTemporaryStatusBarColor(int statusBarColorResId) {
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(statusBarColorResId));
            tempChangeForStatusBarResColor = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && statusBarOverlay != null) {
                statusBarOverlay.setBackgroundColor(ContextCompat.getColor(this, statusBarColorResId));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Pads the given view by the system bar insets and, at the bottom, by whichever is taller: the
     * navigation area or the keyboard.
     */
    protected void hookInsets(View contentRootView) {
        ViewCompat.setOnApplyWindowInsetsListener(contentRootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Example: a navigation bar bottom of 48 with the keyboard closed (0) gives 48; with
            // the keyboard open at 800 the padding becomes 800, not 848, so content sits just
            // above the keyboard.
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);

            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    bottomInset
            );
            // Insets are passed on unconsumed so child views can still read them.
            return insets;
        });
    }

    /**
     * Returns null when the decor view is not a ViewGroup; adjustStatusBarAndHookInsets checks for
     * that.
     */
    protected ViewGroup getRootViewFromDecor() {
        View decor = getWindow().getDecorView();
        if (decor instanceof ViewGroup) {
            return (ViewGroup) decor;
        }
        return null;
    }

    /**
     * Inflates dialog_generic and shows it as a cancelable AlertDialog. A button or icon value of
     * zero or below hides that view. Everything runs inside a try whose catch ignores failures, so
     * a missing view or bad resource leaves no dialog and no callback.
     */
    protected void displayGenericDialog(int title, int description, int icon, int buttonOneRes, int buttonTwoRes, ActionBarActivityBase.IGenericDialog listener) {

        try {
            LayoutInflater inflater = getLayoutInflater();
            final View container = inflater.inflate(R.layout.dialog_generic, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

            final View pbLoadingBtnOne = container.findViewById(R.id.pbLoadingBtnOne);
            // The progress indicator starts hidden and shows only while the first button's work
            // runs.
            pbLoadingBtnOne.setVisibility(View.GONE);
            TextView txtTitle = container.findViewById(R.id.txtTitle);
            txtTitle.setText(title);

            TextView txtDescription = container.findViewById(R.id.txtDescription);
            txtDescription.setText(description);

            final Button btnOne = container.findViewById(R.id.btnOne);
            final Button btnTwo = container.findViewById(R.id.btnTwo);

            // Example: buttonOneRes -1 with a valid buttonTwoRes gives a single second button with
            // the ripple background and white text; if both are zero or below there are no
            // buttons, and only back or an outside tap closes the dialog.
            if (buttonOneRes > 0) {
                btnOne.setText(buttonOneRes);
            } else {
                btnOne.setVisibility(View.GONE);
                btnTwo.setBackgroundResource(R.drawable.rippleeffectbutton);
                btnTwo.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            }
            if (buttonTwoRes > 0) {
                btnTwo.setText(buttonTwoRes);
            } else {
                btnTwo.setVisibility(View.GONE);
            }

            ImageView ivIcon = container.findViewById(R.id.ivIcon);
            if (icon > 0) {
                ivIcon.setImageResource(icon);
            } else {
                ivIcon.setVisibility(View.GONE);
            }

            final AlertDialog dialog = dialogBuilder.create();
            dialog.setCancelable(true);
            // A dialog keeps one cancel listener, so the one set after the click handlers replaces
            // this empty one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            // A failing show() is ignored, and the handlers below are still attached to the
            // unshown dialog.
            try {
                dialog.show();
            } catch (Exception ex) {
            }

            btnOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the label and shows the spinner before the work starts, because
                    // onActionOneAsync runs on a new thread and may take time.
                    pbLoadingBtnOne.setVisibility(View.VISIBLE);
                    btnOne.setText("");
                    if (listener != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final DataResult dataResult = listener.onActionOneAsync();
                                // Views may only be changed on the main thread, so the result
                                // comes back through uiHandler. The label is restored, onActionOne
                                // sees the result, and only SUCCESS closes the dialog; any other
                                // code leaves it open with the first button usable again.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pbLoadingBtnOne.setVisibility(View.GONE);
                                        btnOne.setText(buttonOneRes);
                                        listener.onActionOne(dataResult);
                                        if (dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // Without a listener there is no work, so the label returns and the dialog
                        // closes at once.
                        pbLoadingBtnOne.setVisibility(View.GONE);
                        btnOne.setText(buttonOneRes);
                        dialog.dismiss();
                    }
                }
            });

            btnTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses before calling onActionTwo; a dismiss is not a cancel, so onCancel
                    // is not called for button taps.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onActionTwo();
                    }
                }
            });

            // Runs for back presses and outside taps, which the cancelable settings above allow.
            // Setting it after show() still works because cancellation can only follow later user
            // input on this thread.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        } catch (Exception ex) {
        }
    }


    /**
     * Same flow as the resource-id overload, with the title given as text; the rules for hidden
     * buttons, the icon, the worker thread and SUCCESS-only dismissal are unchanged.
     */
    protected void displayGenericDialog(String title, int description, int icon, int buttonOneRes, int buttonTwoRes, ActionBarActivityBase.IGenericDialog listener) {

        try {
            LayoutInflater inflater = getLayoutInflater();
            final View container = inflater.inflate(R.layout.dialog_generic, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

            final View pbLoadingBtnOne = container.findViewById(R.id.pbLoadingBtnOne);
            pbLoadingBtnOne.setVisibility(View.GONE);
            TextView txtTitle = container.findViewById(R.id.txtTitle);
            txtTitle.setText(title);

            TextView txtDescription = container.findViewById(R.id.txtDescription);
            txtDescription.setText(description);

            final Button btnOne = container.findViewById(R.id.btnOne);
            final Button btnTwo = container.findViewById(R.id.btnTwo);

            if (buttonOneRes > 0) {
                btnOne.setText(buttonOneRes);
            } else {
                btnOne.setVisibility(View.GONE);
                btnTwo.setBackgroundResource(R.drawable.rippleeffectbutton);
                btnTwo.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            }
            if (buttonTwoRes > 0) {
                btnTwo.setText(buttonTwoRes);
            } else {
                btnTwo.setVisibility(View.GONE);
            }

            ImageView ivIcon = container.findViewById(R.id.ivIcon);
            if (icon > 0) {
                ivIcon.setImageResource(icon);
            } else {
                ivIcon.setVisibility(View.GONE);
            }

            final AlertDialog dialog = dialogBuilder.create();
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            try {
                dialog.show();
            } catch (Exception ex) {
            }

            btnOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pbLoadingBtnOne.setVisibility(View.VISIBLE);
                    btnOne.setText("");
                    if (listener != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final DataResult dataResult = listener.onActionOneAsync();
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pbLoadingBtnOne.setVisibility(View.GONE);
                                        btnOne.setText(buttonOneRes);
                                        listener.onActionOne(dataResult);
                                        if (dataResult.getCode() == DataResult.DATACODE.SUCCESS) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        pbLoadingBtnOne.setVisibility(View.GONE);
                        btnOne.setText(buttonOneRes);
                        dialog.dismiss();
                    }
                }
            });

            btnTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onActionTwo();
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        } catch (Exception ex) {
        }
    }


    /**
     * Inflates dialog_stc with a title, a message and one button whose handler is empty;
     * AlertDialog buttons dismiss the dialog after their handler, so tapping just closes it. Only
     * show() is guarded here, unlike displayGenericDialog.
     */
    public void displaySTCDialog(int title, int message, int okButton) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        txtTitle.setText(title);

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, (dialogInterface, i) -> {
        }).create();

        dialog.setCancelable(true);
        // The empty cancel listener lets back presses and outside taps close the dialog with no
        // other effect.
        dialog.setOnCancelListener(dialogInterface -> {
        });
        // getButton has a button to return only once the dialog is shown, so the link color is
        // applied in the show listener.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink)));
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }


    /**
     * Calls onOK both when the button is tapped and when the dialog is cancelled, so the caller
     * gets the same callback however it closes. A title of zero or below hides the title view.
     */
    public void displaySTCDialog(int title, int message, int okButton, final ActionBarActivityEsimActivationBase.IErrorMessage listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onOK();
                    }
                }
        ).create();

        dialog.setCancelable(true);
        // A back press or an outside tap counts as acknowledgement here.
        dialog.setOnCancelListener(dialogInterface -> {
            if (listener != null) {
                listener.onOK();
            }
        });
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorlink)));
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }


    /**
     * A null or empty title hides the title view; the message is shown as given and the button
     * only closes the dialog.
     */
    public void displaySTCDialog(String title, String message, int okButton) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).create();

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }

    }

    /**
     * The two buttons report onPositive or onNegative, and both close the dialog. The cancel
     * listener is empty, so a back press or outside tap closes it with no callback.
     */
    public void displaySTCDialog(String title, String message, int okButton, int noButton, final ActionBarActivityBase.ISTCDialog listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
        ).setNegativeButton(noButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
        ).create();

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialogInterface -> {
        });
        // Both buttons get the link color once the dialog is shown, for the same reason as in the
        // single-button form.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }

    }

    /**
     * Same as the ISTCDialog overload except that cancelling calls onCancelled, which lets the
     * caller tell a dismissal apart from either button.
     */
    public void displaySTCDialog(String title, String message, int okButton, int noButton, final ActionBarActivityBase.ISTCDialogCancellable listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
        ).setNegativeButton(noButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
        ).create();

        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialogInterface -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }

    }


    /**
     * Back and outside taps cannot close this dialog: the dialog's setCancelable(false) overrides
     * the builder's true, so only the two buttons close it and each reports to the listener.
     */
    public void displaySTCDialogModal(String title, String message, int okButton, int noButton, final ActionBarActivityBase.ISTCDialog listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
        ).setNegativeButton(noButton, (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
        ).create();

        // Applied on the built dialog after the builder's setCancelable(true), so this value is
        // the one in effect.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(dialogInterface -> {
        });
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
        });
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.show();
        } catch (Exception ex) {
        }

    }


    /**
     * Single-button modal form: the title resource is always shown, and only the positive button
     * closes the dialog, calling onPositive; onNegative is never called from here.
     */
    public void displaySTCDialogModal(int title, int message, int okButton, final ActionBarActivityBase.ISTCDialog listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        txtTitle.setText(title);

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton,
                (dialogInterface, i) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
        ).create();

        dialog.setCancelable(false);
        dialog.setOnCancelListener(dialogInterface -> {
        });
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink)));
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.show();
        } catch (Exception ex) {
        }

    }

    /**
     * Text counterpart of the int IErrorMessage overload: onOK runs for the button and for
     * cancellation, and a null or empty title hides the title view.
     */
    public void displaySTCDialog(String title, String message, int okButton, final ActionBarActivityEsimActivationBase.IErrorMessage listener) {
        LayoutInflater inflater = getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_stc, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(container).setCancelable(true);

        TextView txtMessage = container.findViewById(R.id.txtMessage);
        TextView txtTitle = container.findViewById(R.id.txtTitle);
        txtMessage.setText(message);
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        final AlertDialog dialog = dialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onOK();
                }
            }
        }).create();

        dialog.setCancelable(true);
        // Cancelling counts as acknowledgement, so callers see onOK whichever way the dialog
        // closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onOK();
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(AppCompatActivityBase.this, R.color.colorlink));
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

}
