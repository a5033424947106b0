/*
 * Asks the user to confirm an email address in a bottom sheet with Yes and No buttons. Both
 * display and displayModal store the listener, wire the buttons and set the underlined address
 * before showing. displayModal also turns off swipe, outside-tap and back dismissal. Each button
 * reports to the listener and then closes the sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetEmailConfirmation extends BottomSheetBase {
    private EmailConfirmationListener listener = null;
    /**
     * Read by onBackPressed and changed only by setCancelable, so display leaves back dismissal
     * on.
     */
    private boolean isCancellable = true;

    public BottomSheetEmailConfirmation(Context context) {
        super(context);
        setContentView(R.layout.sheet_esim_ia_email_confirmation);
    }

    @Override
    public void setCancelable(boolean cancellable) {
        this.isCancellable = cancellable;
        if (this.isCancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCancellable) {
            super.onBackPressed();
        }
    }

    public void display(String email, EmailConfirmationListener listener) {
        this.listener = listener;
        initialize(email);
        show();
    }

    public void displayModal(String email, EmailConfirmationListener listener) {
        this.listener = listener;
        initialize(email);
        setCancelable(false);
        show();
    }

    private void initialize(String email) {
        findViewById(R.id.btnYes).setOnClickListener(clickListenerYes);
        findViewById(R.id.btnNo).setOnClickListener(clickListenerNo);

        // The underline covers the whole address, from index 0 to its length.
        SpannableString content = new SpannableString(email);
        content.setSpan(new UnderlineSpan(), 0, email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtEmailValue)).setText(content);
    }

    private final OnSingleClickListener clickListenerYes = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // With no listener the tap is ignored and the sheet stays open. Otherwise the callback
            // runs before dismiss.
            if (listener == null) return;
            listener.onYes();
            dismiss();
        }
    };

    private final OnSingleClickListener clickListenerNo = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if (listener == null) return;
            listener.onNo();
            dismiss();
        }
    };

    /**
     * Each of onYes and onNo is followed by dismissal of the sheet.
     */
    public interface EmailConfirmationListener {
        void onYes();

        void onNo();
    }
}
