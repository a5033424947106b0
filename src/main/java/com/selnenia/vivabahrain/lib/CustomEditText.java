/*
 * Compound input field that inflates its own layout holding an edit box, a floating hint label, an
 * error label, start and state icons and four underline views (plain, focused, error, checked).
 * XML attributes set the input type, icons, hint, initial text and whether the field is mandatory.
 * A text watcher re-validates non-empty input against the type's rule, then switches the error
 * label, state icon and underlines and notifies the listener. A focus listener redraws the icons
 * and underlines from the last validation result, and SELECTOR fields disable typing and report
 * clicks to the listener instead.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;

public class CustomEditText extends LinearLayout {

    public enum TextType {
        TEXT, EMAIL, MOBILE, SELECTOR;
    }

    private EditText edtComponent;
    public void setEdtComponent(EditText edtComponent) { this.edtComponent = edtComponent; }
    public EditText getEdtComponent() { return this.edtComponent; }

    private ImageView ivComponentState;
    public void setIvComponentState(ImageView imgView) { this.ivComponentState = imgView; }
    public ImageView getIvComponentState() { return this.ivComponentState; }

    private ImageView ivComponentStart;
    public void setIvComponentStart(ImageView imgView) { this.ivComponentStart = imgView; }
    public ImageView getIvComponentStart() { return this.ivComponentStart; }

    private ImageView ivComponentStartFocused;
    public void setIvComponentStartFocused(ImageView imgView) { this.ivComponentStartFocused = imgView; }
    public ImageView getIvComponentStartFocused() { return this.ivComponentStartFocused; }

    private View viewLine;
    private View viewLineFocused;
    private View viewLineError;
    private View viewLineChecked;

    private TextView txtHint;
    private TextView txtError;

    private TextType textType = TextType.TEXT;
    /**
     * Chooses which icons the focus listener swaps; it is derived in init from which drawables
     * were supplied, and NONE leaves icons untouched.
     */
    private DrawableType drawableType = DrawableType.NONE;

    /**
     * When true, empty text fails validation; when false, empty text counts as valid.
     */
    private boolean mandatory = false;
    /**
     * Set by the last failed validation; the focus listener uses it to keep the error underline
     * shown.
     */
    private boolean error = false;
    /**
     * Result of the last validation; starts false except for SELECTOR fields, which init marks
     * valid immediately.
     */
    private boolean validity = false;

    private Drawable imageEndDrawable = null;
    private Drawable imageEndErrorDrawable = null;

    private ICustomEditTextListener listener = null;

    public interface ICustomEditTextListener {
        void onSelectOpen();

        void onTextEmpty();
        void onTextValid();
        void onTextInvalid();
    }

    public void setCustomTextListener(ICustomEditTextListener listener) {
        this.listener = listener;
    }

    public enum DrawableType {
        NONE, START, STATE, BOTH
    }

    /**
     * Sets both the floating label above the field and the in-field placeholder to the same text.
     */
    public void setHint(String hint) {
        txtHint.setText(hint);
        edtComponent.setHint(hint);
    }

    /**
     * SELECTOR falls through to plain text input; calling this later does not add the selector
     * click overlay, which is set up only in init.
     */
    public void setTextType(TextType textType) {
        this.textType = textType;
        switch (this.textType) {
            case MOBILE:
                edtComponent.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case EMAIL:
                edtComponent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                edtComponent.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setText(final String text) {
        edtComponent.setText(text);
    }

    /**
     * Trimmed, so a value of only spaces reads as empty here, while the text watcher validates the
     * untrimmed text.
     */
    public String getText() {
        return this.edtComponent.getText().toString().trim();
    }

    /**
     * Re-runs validation on the trimmed text, which also updates the error display and fires the
     * listener's valid or invalid callback.
     */
    public boolean isValid() {
        onCheckValidity(getText());
        return validity;
    }

    public CustomEditText(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The layout is inflated into this view itself; without attributes every setting keeps its
     * default and only the listeners are attached.
     */
    private void init(Context context, AttributeSet attrs) {
        View vi = LayoutInflater.from(context).inflate(R.layout.view_edittext, this, true);

        edtComponent = vi.findViewById(R.id.edtComponent);
        ivComponentStart = vi.findViewById(R.id.ivComponentStart);
        ivComponentStartFocused = vi.findViewById(R.id.ivComponentStartFocused);
        ivComponentState = vi.findViewById(R.id.ivComponentState);
        viewLine = vi.findViewById(R.id.viewLine);
        viewLineFocused = vi.findViewById(R.id.viewLineFocused);
        viewLineError = vi.findViewById(R.id.viewLineError);
        viewLineChecked = vi.findViewById(R.id.viewLineChecked);
        txtHint = vi.findViewById(R.id.txtHint);
        txtError = vi.findViewById(R.id.txtError);

        View viewSelectorClick = vi.findViewById(R.id.viewSelectorClick);
        // The click overlay stays hidden unless the field turns out to be a SELECTOR.
        viewSelectorClick.setVisibility(View.GONE);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
            try {
                int textTypeNumber = ta.getInt(R.styleable.CustomEditText_textType, 0);
                // The attribute value is used as an index into TextType, so 0 means TEXT, 3 means
                // SELECTOR, and a value outside 0 to 3 throws.
                this.textType = TextType.values()[textTypeNumber];

                setTextType(this.textType);

                String error = ta.getString(R.styleable.CustomEditText_editTextError);
                if (error != null) {
                    txtError.setText(error);
                }

                // A selector starts valid, cannot be typed into, and its overlay forwards taps to
                // onSelectOpen.
                if (this.textType.equals(TextType.SELECTOR)) {
                    this.validity = true;
                    ivComponentState.setVisibility(View.VISIBLE);
                    edtComponent.setEnabled(false);

                    viewSelectorClick.setVisibility(View.VISIBLE);
                    viewSelectorClick.setOnClickListener(clickListenerSelector);
                }

                Drawable drawbleStart = ta.getDrawable(R.styleable.CustomEditText_imageStartDrawable);
                if (drawbleStart != null) {
                    ivComponentStart.setVisibility(View.VISIBLE);
                    ivComponentStart.setImageDrawable(drawbleStart);
                    this.drawableType = DrawableType.START;

                    Drawable drawbleStartFocused = ta.getDrawable(R.styleable.CustomEditText_imageStartFocusedDrawable);
                    if (drawbleStartFocused != null) {
                        // The focused start icon stays invisible until the field gains focus.
                        ivComponentStartFocused.setVisibility(View.INVISIBLE);
                        ivComponentStartFocused.setImageDrawable(drawbleStartFocused);
                    }
                } else {
                    ivComponentStart.setVisibility(View.GONE);
                    ivComponentStartFocused.setVisibility(View.GONE);
                }

                this.imageEndErrorDrawable = ta.getDrawable(R.styleable.CustomEditText_imageEndStateErrorDrawable);
                this.imageEndDrawable = ta.getDrawable(R.styleable.CustomEditText_imageEndStateDrawable);
                // At this point validity is true only for SELECTOR fields, so for the other types
                // only the error-drawable branch or the final branch can run.
                if (this.imageEndDrawable != null && this.validity == true) {
                    ivComponentState.setImageDrawable(this.imageEndDrawable);

                    this.drawableType = (this.drawableType.equals(DrawableType.START)) ? DrawableType.BOTH : DrawableType.STATE;
                }
                else if (this.imageEndErrorDrawable != null && !this.validity) {
                    ivComponentState.setImageDrawable(this.imageEndErrorDrawable);

                    this.drawableType = (this.drawableType.equals(DrawableType.START)) ? DrawableType.BOTH : DrawableType.STATE;
                    ivComponentState.setVisibility(View.GONE);
                } else {
                    ivComponentState.setVisibility(View.GONE);
                }
                // INVISIBLE rather than GONE, so the error label keeps its space and the layout
                // does not jump when it appears.
                txtError.setVisibility(View.INVISIBLE);

                String hint = ta.getString(R.styleable.CustomEditText_editTextHint);
                if (hint != null) {
                    edtComponent.setHint(hint);
                    txtHint.setText(hint);
                }

                // The text watcher is attached only at the end of init, so this initial text
                // triggers no validation and no listener callback.
                String text = ta.getString(R.styleable.CustomEditText_editTextText);
                if ((text != null) && (!text.isEmpty())) {
                    edtComponent.setText(text);
                    txtHint.setVisibility(View.VISIBLE);
                } else {
                    txtHint.setVisibility(View.INVISIBLE);
                }


                // In line-only mode both the hint label and the edit box are hidden, leaving only
                // the underlines.
                Boolean textHintOnly = ta.getBoolean(R.styleable.CustomEditText_editTextlineOnly, false);
                if (textHintOnly) {
                    txtHint.setVisibility(View.INVISIBLE);
                    edtComponent.setVisibility(View.INVISIBLE);
                }

                mandatory = ta.getBoolean(R.styleable.CustomEditText_textMandatory, false);
            } finally {
                if (ta != null) ta.close();
            }
        }

        // Listens for text
        edtComponent.addTextChangedListener(textWatcher);
        edtComponent.setOnFocusChangeListener(focusListener);

        // Tapping the floating label moves focus to the edit box.
        txtHint.setOnClickListener(v -> edtComponent.requestFocus());
    }

    private final View.OnClickListener clickListenerSelector = v -> {
        if (listener != null) {
            listener.onSelectOpen();
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable textInput) {
            // Empty input hides the label and only notifies the listener; validity and error keep
            // their values from the previous check.
            if (textInput.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);

                onTextEmpty();
            } else {
                // show hide hint with text
                txtHint.setVisibility(View.VISIBLE);

                onCheckValidity(textInput.toString());
            }
        }
    };

    private void onTextEmpty() {
        if (listener != null) {
            listener.onTextEmpty();
        }
    }

    /**
     * Non-empty text is valid for TEXT, MOBILE and SELECTOR, while EMAIL must pass
     * Environment.isValidEmail; empty text is valid only when not mandatory, so a mandatory EMAIL
     * field with "" is invalid, and an optional one is valid.
     */
    private void onCheckValidity(String text)
    {

        switch (this.textType) {
            case MOBILE: {
                if (text != null && !text.isEmpty()) {
                    validity = true;
                } else {
                    validity = (mandatory) ? false : true;
                }
                break;
            }
            case EMAIL: {
                if (text != null && !text.isEmpty()) {
                    validity = Environment.isValidEmail(text);
                } else {
                    validity = (mandatory) ? false : true;
                }
                break;
            }
            default: {
                if (text != null && !text.isEmpty()) {
                    validity = true;
                } else {
                    validity = (mandatory) ? false : true;
                }
                break;
            }
        }

        if (validity) {
            error = false;
            txtError.setVisibility(View.INVISIBLE);
            ivComponentState.setImageDrawable(this.imageEndDrawable);
            viewLineError.setVisibility(View.GONE);
            // The green-check style underline is used only for EMAIL and MOBILE.
            if (this.textType.equals(TextType.EMAIL) || this.textType.equals(TextType.MOBILE)) {
                if (validity) {
                    viewLineChecked.setVisibility(View.VISIBLE);
                }
            }
            // Without a valid-state drawable the state icon is hidden once validation passes.
            if (this.imageEndDrawable == null) {
                ivComponentState.setVisibility(View.GONE);
            }

            if (listener != null) {
                listener.onTextValid();
            }
        } else {
            error = true;

            txtError.setVisibility(View.VISIBLE);
            // The error icon is preferred; if none was given, the normal state icon is shown
            // instead.
            if (this.imageEndErrorDrawable != null) {
                ivComponentState.setImageDrawable(this.imageEndErrorDrawable);
                ivComponentState.setVisibility(View.VISIBLE);
            } else if (this.imageEndDrawable != null) {
                ivComponentState.setImageDrawable(this.imageEndDrawable);
                ivComponentState.setVisibility(View.VISIBLE);
            }
            viewLineError.setVisibility(View.VISIBLE);
            viewLineChecked.setVisibility(View.INVISIBLE);

            if (listener != null) {
                listener.onTextInvalid();
            }
        }
    }


    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // START and BOTH swap the plain and focused start icons; STATE shows the state icon
            // only when valid or when an error icon exists and the error text is visible, while
            // BOTH needs just an error icon.
            switch (drawableType) {
                case START:
                    ivComponentStart.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                    ivComponentStartFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    break;
                case STATE:
                    ivComponentState.setVisibility((validity || (imageEndErrorDrawable != null && txtError.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.INVISIBLE);
                    break;
                case BOTH:
                    ivComponentStart.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                    ivComponentStartFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    ivComponentState.setVisibility((validity || imageEndErrorDrawable != null) ? View.VISIBLE : View.INVISIBLE);
                    break;
            }

            // All underlines are reset first, then the error underline wins over the checked one,
            // which needs a valid EMAIL or MOBILE field.
            viewLine.setVisibility(View.VISIBLE);
            viewLineFocused.setVisibility(View.INVISIBLE);
            viewLineError.setVisibility(View.GONE);
            viewLineChecked.setVisibility(View.INVISIBLE);
            if (error) {
                viewLineError.setVisibility(View.VISIBLE);
            } else if (textType.equals(TextType.EMAIL) || textType.equals(TextType.MOBILE)){
                if (validity) {
                    viewLineChecked.setVisibility(View.VISIBLE);
                }
            }

            // The plain and focused lines are swapped last, so while focused the focused line
            // shows alongside any error or checked line.
            viewLine.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
            viewLineFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    };



}
