/*
 * Pair of provider cards, Batelco and Zain, that act as a two-way radio group. Clicking either
 * card selects it, clears the other and stores that provider's constant in selectedProvider. The
 * starting choice comes from the stsProviderSelection attribute, and getSelectedProvider returns
 * the current choice as BATELCO, ZAIN or null.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selnenia.vivabahrain.R;

public class ViewSTSProviderOptions extends LinearLayout {
    public static final String      BATELCO              = "Batelco";
    public static final String      ZAIN                 = "Zain";

    /**
     * Stays null only when the view is built without attributes and no card has been clicked yet.
     */
    private             String      selectedProvider     = null;

    /**
     * These listeners read viewBatelco and viewZain at click time, and by then init has assigned
     * both.
     */
    private final View.OnClickListener clickListenerBatelco = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewBatelco.setSelected();
            viewZain.removeSelection();

            selectedProvider = BATELCO;
        }
    };

    private final View.OnClickListener clickListenerZain = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewZain.setSelected();
            viewBatelco.removeSelection();

            selectedProvider = ZAIN;
        }
    };

    private ViewSTSProvider viewBatelco;
    private ViewSTSProvider viewZain;

    public ViewSTSProviderOptions(Context context) {
        super(context);
        init(context, null);
    }

    public ViewSTSProviderOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewSTSProviderOptions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs) {
        // inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.view_sts_current_providers, this, true);

        // get components
        viewBatelco = view.findViewById(R.id.viewBatelco);
        viewZain    = view.findViewById(R.id.viewZain);

        if (attrs != null) {
            // get attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewSTSProviderOptions, 0, 0);
            try {
                // Position 0, which is also the default when the attribute is absent, selects
                // Batelco. Any other value, not just 1, selects Zain; for example, a value of 2
                // yields ZAIN.
                int selectedPosition = a.getInteger(R.styleable.ViewSTSProviderOptions_stsProviderSelection, 0);

                if (selectedPosition == 0) {
                    viewBatelco.setSelected();
                    viewZain.removeSelection();

                    selectedProvider = BATELCO;
                }
                else {
                    viewZain.setSelected();
                    viewBatelco.removeSelection();

                    selectedProvider = ZAIN;
                }
            }
            finally {
                a.recycle();
            }
        }

        // Listeners are attached whether or not attrs were given, so views built in code still
        // switch on click.
        viewBatelco.setOnClickListener(clickListenerBatelco);
        viewZain.setOnClickListener(clickListenerZain);
    }

    public String getSelectedProvider() {
        return selectedProvider;
    }
}
