/*
 * A selectable option tile with a title, an image and an on/off state icon, inflated from its
 * layout into itself. The fields selected and group can be set from XML attributes. select and
 * unselect update the icon and the background and swap which click listener the container holds,
 * so a tap alternates between the select and unselect handlers. IOptionView is notified only for
 * taps, not when select or unselect is called directly. While group is true, which is the default,
 * tapping a selected option does nothing.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.claimvouchers.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.squareup.picasso.Picasso;

public class OptionView
        extends
        ConstraintLayout {

    public interface IOptionView {

        void onSelected(final OptionView optionView);

        void onUnSelected(final OptionView optionView);
    }

    // --> UI [START]
    private TextView txtTitle;
    private ImageView ivImage;
    private ImageView ivState;
    private View clViewContainer;
    // --> UI [END]

    private boolean group = true;
    /**
     * Both flags may be overwritten by XML attributes in init.
     */
    private boolean selected = false;

    /**
     * Optional; both click handlers check it for null before calling it.
     */
    private IOptionView listener = null;

    public OptionView(Context context) {
        super(context);
        init(context, null);
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOptionViewListener(IOptionView optionView) {
        this.listener = optionView;
    }

    private void init(Context context, AttributeSet attrs) {
        // attachToRoot is true, so the inflated views become children of this layout, and the
        // lookups below search them.
        final View view = LayoutInflater.from(context).inflate(R.layout.view_cv_option, this, true);
        txtTitle = view.findViewById(R.id.txtTitle);
        ivImage = view.findViewById(R.id.ivImage);
        ivState = view.findViewById(R.id.ivState);
        clViewContainer = view.findViewById(R.id.clViewContainer);

        if (attrs != null) {
            // Read attributes
            try (final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OptionView, 0, 0)) {
                final String text = attributes.getString(R.styleable.OptionView_optionText);
                if (text != null) {
                    txtTitle.setText(text);
                }

                // When the attribute is absent, an option stays grouped and unselected.
                group = attributes.getBoolean(R.styleable.OptionView_group, true);
                selected = attributes.getBoolean(R.styleable.OptionView_selected, false);
            }
        }

        // Field initializers, including both click listeners, have already run when a constructor
        // body calls init, so the listener chosen here is never null.
        ivState.setImageResource(selected ? R.drawable.ic_cv_on : R.drawable.ic_cv_off);
        clViewContainer.setBackgroundResource(selected ? R.drawable.shape_cv_voucher_option_selected_bg : R.drawable.shape_cv_voucher_option_bg);
        clViewContainer.setOnClickListener(selected ? clickListenerUnSelect : clickListenerSelect);
    }

    private final OnClickListener clickListenerSelect = view -> {
        select();
        // The state is switched before the listener runs, so the callback sees this option as
        // selected.
        if (listener != null) listener.onSelected(this);
    };

    // Options in a group cannot be unselected by tapping them again
    private final OnClickListener clickListenerUnSelect = view -> {
        if (!group) {
            unselect();
            if (listener != null) listener.onUnSelected(this);
        }
    };

    public void select() {
        selected = true;
        ivState.setImageResource(R.drawable.ic_cv_on);
        clViewContainer.setBackgroundResource(R.drawable.shape_cv_voucher_option_selected_bg);
        // The next tap on the container now goes to clickListenerUnSelect.
        clViewContainer.setOnClickListener(clickListenerUnSelect);
    }

    public void unselect() {
        selected = false;
        ivState.setImageResource(R.drawable.ic_cv_off);
        clViewContainer.setBackgroundResource(R.drawable.shape_cv_voucher_option_bg);
        // The next tap goes to clickListenerSelect again.
        clViewContainer.setOnClickListener(clickListenerSelect);
    }

    public void setImage(String link) {
        if ((link != null) && !link.isEmpty()) {
            Picasso.get().load(link).into(ivImage);
        } else {
            // A null or empty link clears the image instead of loading.
            ivImage.setImageBitmap(null);
        }
    }

    public void setText(String text) {
        txtTitle.setText(text);
    }
}
