/*
 * Compound row for one line type: an option indicator, an icon and a label, inflated from
 * view_sts_line_type into this LinearLayout. XML attributes can set the row's first look.
 * setLineTypeInfo later replaces the icon and text with a Line's data and keeps that Line for
 * getLine. The selected flag and the option_on or option_off image always change together, and the
 * click wrapper marks the row selected before the outer listener runs.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.switchtostc.model.Line;

public class ViewSTSLineType extends LinearLayout {
    private ImageView ivOption;
    private ImageView ivIcon;
    private TextView txtLine;

    /**
     * Every method that changes the option image keeps this flag in step with it.
     */
    private boolean selected = false;
    private Line    line     = null;

    public ViewSTSLineType(Context context) {
        super(context);
        init(context, null);
    }

    public ViewSTSLineType(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewSTSLineType(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs) {
        // inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.view_sts_line_type, this, true);

        // get components
        ivOption = view.findViewById(R.id.ivOption);
        ivIcon   = view.findViewById(R.id.ivIcon);
        txtLine  = view.findViewById(R.id.txtLine);

        // When attrs is null, as with the one-argument constructor, the row keeps the layout's own
        // defaults until setLineTypeInfo or setSelected is called.
        if (attrs != null) {
            // get attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewSTSLineType, 0, 0);
            try {
                selected = a.getBoolean(R.styleable.ViewSTSLineType_stsLineTypeSelected, false);

                if (selected) {
                    ivOption.setImageResource(R.drawable.option_on);
                } else {
                    ivOption.setImageResource(R.drawable.option_off);
                }

                Drawable icon = a.getDrawable(R.styleable.ViewSTSLineType_stsLineTypeIcon);
                if (icon != null) {
                    ivIcon.setImageDrawable(icon);
                }

                String text = a.getString(R.styleable.ViewSTSLineType_stsLineTypeText);
                txtLine.setText(text);
            }
            finally {
                // Recycled in finally, so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The caller's listener is wrapped: a click marks this row first, then passes this view to
        // the listener instead of the raw click target.
        super.setOnClickListener(view -> {
            setSelected();

            listener.onClick(this);
        });
    }

    // set line type info
    public void setLineTypeInfo(Line line) {
        this.line = line;

        // Overrides any icon and text set from XML attributes. line is dereferenced here, so it
        // must not be null.
        ivIcon.setImageResource(line.getIcon());
        txtLine.setText(line.getType());
    }

    /**
     * A no-argument overload separate from View.setSelected(boolean), so it changes only this
     * row's option image and not the framework's selected state.
     */
    public void setSelected() {
        selected = true;
        ivOption.setImageResource(R.drawable.option_on);
    }

    public void removeSelection() {
        selected = false;
        ivOption.setImageResource(R.drawable.option_off);
    }

    public Line getLine() {
        return line;
    }
}
