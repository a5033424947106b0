// Stand-in for the BenefitPay in-app SDK (no public artifact): the pay button; a click goes to its listener.
package mobi.foo.benefitinapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import mobi.foo.benefitinapp.listener.BenefitInAppButtonListener;

public class BenefitInAppButton extends Button {

    private BenefitInAppButtonListener listener;

    public BenefitInAppButton(Context context) {
        this(context, null);
    }

    public BenefitInAppButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public BenefitInAppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0)
            setText("BenefitPay");
        super.setOnClickListener(v -> {
            if (listener != null)
                listener.onButtonClicked();
        });
    }

    public void setListener(BenefitInAppButtonListener listener) {
        this.listener = listener;
    }
}
