/*
 * Builds a bottom sheet that asks the user to accept a contract and reports acceptance through a
 * callback. The constructor inflates the layout and wires the close and Proceed buttons. It also
 * sets the description from string resources, with one phrase styled bold. display stores the
 * callback, can replace the description with HTML text, and shows the sheet. Proceed dismisses the
 * sheet and then calls the stored callback.
 */
package com.selnenia.vivabahrain.feature.tra.contracts.element;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

import java.util.Objects;

/**
 * Sheet Contract Accept
 */
public class SheetContractAccept extends BottomSheetBase {

    /**
     * Callback run once the user taps Proceed.
     */
    public interface IContractsAcceptListener {
        void onAccept();
    }

    /**
     * Set by display and read by onProceed, so display must run before Proceed can be tapped.
     */
    private IContractsAcceptListener listener;

    /**
     * CONSTRUCTOR
     */
    public SheetContractAccept(Context context) {
        // The content view has to be set before the findViewById calls in initialize, which would
        // otherwise find no views.
        super(context);
        setContentView(R.layout.sheet_tra_contract_accept);
        loadComponents();
        initialize();
    }

    /**
     * Load Components
     */
    @SuppressWarnings("")
    private void loadComponents() {
    }

    /**
     * initialize
     */
    private void initialize() {
        // Set on click listeners
        Objects.requireNonNull(this.<View>findViewById(R.id.ivClose)).setOnClickListener(view -> dismiss());
        // Field initializers run before the constructor body, so clickListenerProceed is already
        // assigned when initialize uses it.
        Objects.requireNonNull(this.<View>findViewById(R.id.btnProceed)).setOnClickListener(clickListenerProceed);
        
        // Set contract accept message from resources
        ((TextView) findViewById(R.id.txtContractAcceptDesc)).setText(getContractAcceptMessage());
    }

    /**
     * On Click Listener Proceed
     */
    private final OnSingleClickListener clickListenerProceed = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onProceed();
        }
    };

    /**
     * Generate Contract Accept Message with its bold part styled
     * @return SpannableString
     */
    @SuppressWarnings("deprecation")
    private SpannableString getContractAcceptMessage() {
        // Temp strings for comparing and manipulation
        String mainStr = getContext().getString(R.string.tra_contracts_accept_desc);
        // The bold phrase is expected to appear inside the main description; the span covers its
        // first occurrence.
        String subStr = getContext().getString(R.string.tra_contracts_accept_desc_bold);

        // Spannable String
        SpannableString spanStr = new SpannableString(mainStr);
        int start = mainStr.indexOf(subStr);
        int length = subStr.length();
        int end = start + length;
        // If reading the font asset throws, the catch applies the platform bold style to the same
        // range instead.
        try {
            // Set Extra bold typeface span
            final Typeface bold = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            // StyleSpan receives only the loaded typeface's style flag, not the font itself.
            spanStr.setSpan( new StyleSpan(bold.getStyle()), mainStr.indexOf(subStr), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            return spanStr;
        } catch (Exception ignored) {
            // In case of default font
            // Set bold style.
            spanStr.setSpan( new StyleSpan(Typeface.BOLD), mainStr.indexOf(subStr), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            return spanStr;
        }
    }

    /**
     * Show bottom sheet for contract accept
     */
    @SuppressWarnings("")
    public void display(String message, IContractsAcceptListener listener) {
        this.listener = listener;

        // A null or empty message keeps the resource text with its bold span; otherwise the HTML
        // message replaces it.
        if (message != null && message.length() > 0) {
            ((TextView) findViewById(R.id.txtContractAcceptDesc)).setText(Environment.fromHtml(message));
        }

        show();
    }

    /**
     * On Proceed
     */
    private void onProceed() {
        // The sheet is dismissed before the callback runs, so the callback sees it already
        // closing.
        dismiss();
        listener.onAccept();
    }

}
