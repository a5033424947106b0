/*
 * Collects an app rating from five face icons and an optional text description, then submits them.
 * Tapping an icon stores a score from 1 to 5 in selectedFeedback, marks only that icon as
 * selected, and reveals the description field and send button, which onCreate hides at start.
 * Sending reads the text on the UI thread and calls DataAccess.sendFeedbackNative on a new thread.
 * It then posts back through handler to restore the button, hide the keyboard and show a success
 * dialog. Closing that dialog by OK, back or an outside touch finishes the activity.
 */
package com.selnenia.vivabahrain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;

public class ActivityFeedback extends ActionBarActivityBase {

    private View txtDescribe = null;
    private View llDescription = null;
    private Button btnSendFeedback = null;
    private ImageView ivAwful = null;
    private ImageView ivPoor = null;
    private ImageView ivAverage = null;
    private ImageView ivGood = null;
    private ImageView ivAwesome = null;
    private TextView txtRating = null;
    private Button getBtnSendFeedback = null;
    /**
     * Stays 0 until an icon is tapped. The send button only becomes visible in the click methods,
     * so a send from this screen normally carries a score from 1 (awful) to 5 (awesome).
     */
    private int selectedFeedback = 0;
    private EditText edtDescription = null;
    private ProgressBar pbSendFeedback = null;

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.settings_appfeedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        edtDescription = findViewById(R.id.edtDescription);
        this.txtDescribe = findViewById(R.id.txtDescribe);
        this.llDescription = findViewById(R.id.llDescription);
        this.btnSendFeedback = findViewById(R.id.btnSendFeedback);
        this.pbSendFeedback = findViewById(R.id.pbSendFeedback);
        // The description block, send button and progress bar start hidden and appear only once a
        // rating has been picked.
        txtDescribe.setVisibility(View.GONE);
        llDescription.setVisibility(View.GONE);
        btnSendFeedback.setVisibility(View.GONE);
        pbSendFeedback.setVisibility(View.GONE);
        this.ivAwful = findViewById(R.id.ivAwful);
        this.ivPoor = findViewById(R.id.ivPoor);
        this.ivAverage = findViewById(R.id.ivAverage);
        this.ivGood = findViewById(R.id.ivGood);
        this.ivAwesome = findViewById(R.id.ivAwesome);
        this.txtRating = findViewById(R.id.txtRating);
        this.btnSendFeedback = findViewById(R.id.btnSendFeedback);

        // Each listener stores the score before it updates the view. For example, tapping ivGood
        // sets 4, then goodClick shows the "good" label and the good icon as selected.
        ivAwful.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFeedback = 1;
                awfulClick();
            }
        });

        ivPoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFeedback = 2;
                poorClick();
            }
        });

        ivAverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFeedback = 3;
                averageClick();
            }
        });

        ivGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFeedback = 4;
                goodClick();
            }
        });

        ivAwesome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFeedback = 5;
                awesomeClick();
            }
        });

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    public void goBack() {

    }

    /**
     * The five click methods share one pattern: show the rating label, give the tapped icon its
     * selected drawable and the other four their unselected drawable, then reveal the description
     * and send button. Exactly one icon looks selected after any tap, and a later tap simply
     * replaces the earlier choice.
     */
    private void awfulClick() {
        this.txtRating.setVisibility(View.VISIBLE);
        this.txtRating.setText(R.string.settings_feedback_awful);
        ivAwful.setImageResource(R.drawable.feedback_awful_selected);
        ivPoor.setImageResource(R.drawable.feedback_poor_unselected);
        ivAverage.setImageResource(R.drawable.feedback_average_unselected);
        ivGood.setImageResource(R.drawable.feedback_good_unselected);
        ivAwesome.setImageResource(R.drawable.feedback_awesome_unselected);
        txtDescribe.setVisibility(View.VISIBLE);
        llDescription.setVisibility(View.VISIBLE);
        btnSendFeedback.setVisibility(View.VISIBLE);
    }

    private void poorClick() {
        this.txtRating.setVisibility(View.VISIBLE);
        this.txtRating.setText(R.string.settings_feedback_poor);
        ivPoor.setImageResource(R.drawable.feedback_poor_selected);
        ivAwful.setImageResource(R.drawable.feedback_awful_unselected);
        ivAverage.setImageResource(R.drawable.feedback_average_unselected);
        ivGood.setImageResource(R.drawable.feedback_good_unselected);
        ivAwesome.setImageResource(R.drawable.feedback_awesome_unselected);
        txtDescribe.setVisibility(View.VISIBLE);
        llDescription.setVisibility(View.VISIBLE);
        btnSendFeedback.setVisibility(View.VISIBLE);
    }

    private void averageClick() {
        this.txtRating.setVisibility(View.VISIBLE);
        this.txtRating.setText(R.string.settings_feedback_average);
        ivAverage.setImageResource(R.drawable.feedback_average_selected);
        ivPoor.setImageResource(R.drawable.feedback_poor_unselected);
        ivAwful.setImageResource(R.drawable.feedback_awful_unselected);
        ivGood.setImageResource(R.drawable.feedback_good_unselected);
        ivAwesome.setImageResource(R.drawable.feedback_awesome_unselected);
        txtDescribe.setVisibility(View.VISIBLE);
        llDescription.setVisibility(View.VISIBLE);
        btnSendFeedback.setVisibility(View.VISIBLE);
    }

    private void goodClick() {
        this.txtRating.setVisibility(View.VISIBLE);
        this.txtRating.setText(R.string.settings_feedback_good);
        ivGood.setImageResource(R.drawable.feedback_good_selected);
        ivPoor.setImageResource(R.drawable.feedback_poor_unselected);
        ivAwful.setImageResource(R.drawable.feedback_awful_unselected);
        ivAverage.setImageResource(R.drawable.feedback_average_unselected);
        ivAwesome.setImageResource(R.drawable.feedback_awesome_unselected);
        txtDescribe.setVisibility(View.VISIBLE);
        llDescription.setVisibility(View.VISIBLE);
        btnSendFeedback.setVisibility(View.VISIBLE);
    }

    private void awesomeClick() {
        this.txtRating.setVisibility(View.VISIBLE);
        this.txtRating.setText(R.string.settings_feedback_awesome);
        ivAwesome.setImageResource(R.drawable.feedback_awesome_selected);
        ivPoor.setImageResource(R.drawable.feedback_poor_unselected);
        ivAwful.setImageResource(R.drawable.feedback_awful_unselected);
        ivAverage.setImageResource(R.drawable.feedback_average_unselected);
        ivGood.setImageResource(R.drawable.feedback_good_unselected);
        txtDescribe.setVisibility(View.VISIBLE);
        llDescription.setVisibility(View.VISIBLE);
        btnSendFeedback.setVisibility(View.VISIBLE);
    }

    /**
     * The text is read here on the UI thread and captured as a final local, because the background
     * thread must not touch the EditText.
     */
    private void sendFeedback() {
        final String feedback = edtDescription.getText().toString();
        pbSendFeedback.setVisibility(View.VISIBLE);
        // Disabling the button and clearing its label stops a second send while one is in flight
        // and leaves room for the progress bar. Both are restored only in the posted callback.
        btnSendFeedback.setEnabled(false);
        btnSendFeedback.setText("");
        new Thread(() -> {
            // Blocks the worker thread until the call returns. Its return value is not used, so
            // the success dialog follows whenever this call returns.
            DataAccess.getInstance().sendFeedbackNative(selectedFeedback, feedback, true);
            // UI updates are posted through handler rather than run on the worker thread, which
            // must not touch views.
            handler.post(() -> {
                // The user may leave before the send completes. Touching views or showing a dialog
                // on a destroyed activity would fail, so the callback stops here.
                if (isDestroyed()) {
                    return;
                }
                btnSendFeedback.setText(R.string.settings_feedback_sendfeedback);
                btnSendFeedback.setEnabled(true);
                pbSendFeedback.setVisibility(View.GONE);
                Environment.hideSoftKeyboard(ActivityFeedback.this, edtDescription);
                displaySuccess();
            });
        }).start();
    }

    private void displaySuccess() {
        // Passing null as the parent inflates the dialog layout unattached. The builder then hosts
        // it as the dialog's content.
        View view = getLayoutInflater().inflate(R.layout.dialog_successfeedback, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view).setCancelable(true);
        Button btnOk = view.findViewById(R.id.btnOk);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // A cancel, from back or a touch outside the dialog, finishes the activity just as the OK
        // button does. The user never returns to the filled-in form.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ActivityFeedback.this.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Any exception from show, such as the window no longer being available, is swallowed. The
        // activity then stays open with no dialog.
        try {
            dialog.show();
        } catch (Exception ex) {
            // Defense
        }
        // The listener can be attached after show because btnOk belongs to the same inflated view
        // that the dialog displays.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityFeedback.this.finish();
            }
        });
    }
}
