/*
 * Builds a labelled input field by inflating a layout that holds an EditText, an optional prefix
 * label, a floating hint, start icons, an end state icon, several underline variants and an error
 * text. In init, XML attributes set the text type, length limit, drawables, hint, initial text and
 * the mandatory flag. Each text change goes through the TextWatcher to onCheckValidity, which sets
 * the shared validity and error flags, swaps the state icon and underlines, and notifies the
 * listener. The focus listener later reads those same flags to pick which icons and lines to show.
 * In SELECTOR mode the EditText is disabled, and a click overlay passes taps to the listener
 * instead.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;

public class CustomEditTextWithPrefix extends ConstraintLayout {

    private EditText edtComponent;
    private ImageView ivComponentState, ivComponentStart, ivComponentStartFocused;
    private View viewLine, viewLineFocused, viewLineError, viewLineChecked;
    private TextView txtHint, txtError;

    //configuration
    private TextType textType = TextType.TEXT;
    /**
     * Records which icons were configured: START when a start drawable is given, and STATE or BOTH
     * once an end drawable is applied. The focus listener switches on this value.
     */
    private DrawableType drawableType = DrawableType.NONE;
    /**
     * The validity field holds the last result of onCheckValidity and starts true for SELECTOR.
     * The error field is its inverse after a check. The mandatory field decides whether empty text
     * counts as valid.
     */
    private boolean mandatory = false, error = false, validity = false;
    private Drawable imageEndDrawable = null, imageEndErrorDrawable = null;
    private IEditTextRoamioListener listener = null;

    public CustomEditTextWithPrefix(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditTextWithPrefix(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditTextWithPrefix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the returned ViewGroup is this view, so the lookups below search
        // the inflated children.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.view_edittext_with_prefix, this, true);

        edtComponent = viewGroup.findViewById(R.id.edtComponent);
        ivComponentStart = viewGroup.findViewById(R.id.ivComponentStart);
        ivComponentStartFocused = viewGroup.findViewById(R.id.ivComponentStartFocused);
        ivComponentState = viewGroup.findViewById(R.id.ivComponentState);
        viewLine = viewGroup.findViewById(R.id.viewLine);
        viewLineFocused = viewGroup.findViewById(R.id.viewLineFocused);
        viewLineError = viewGroup.findViewById(R.id.viewLineError);
        viewLineChecked = viewGroup.findViewById(R.id.viewLineChecked);
        txtHint = viewGroup.findViewById(R.id.txtHint);
        TextView txtPrefix = viewGroup.findViewById(R.id.txtPrefix);
        txtError = (TextView) viewGroup.findViewById(R.id.txtError);
        View viewSelectorClick = viewGroup.findViewById(R.id.viewSelectorClick);

        // The click overlay stays hidden unless the text type turns out to be SELECTOR.
        viewSelectorClick.setVisibility(View.GONE);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextWithPrefix, 0, 0);
            try {
                //text type
                int textTypeValue = ta.getInt(R.styleable.CustomEditTextWithPrefix_textType, 0);
                // The attribute integer is used directly as the enum ordinal, so the default 0
                // means TEXT. A value above 3 throws ArrayIndexOutOfBoundsException.
                textType = TextType.values()[textTypeValue];

                int maxSize = ta.getInt(R.styleable.CustomEditTextWithPrefix_editTextMax, -1);

                // The default -1 and a value of 0 both skip the limit. A value such as 8 caps
                // input at 8 characters, and setFilters replaces any filters already on the
                // EditText.
                if (maxSize > 0) {
                    InputFilter[] inputFilter;
                    inputFilter = new InputFilter[1];
                    inputFilter[0] = new InputFilter.LengthFilter(maxSize);
                    edtComponent.setFilters(inputFilter);
                }

                setTextType(textType);

                //error text
                String error = ta.getString(R.styleable.CustomEditTextWithPrefix_editTextError);
                if (error != null) {
                    txtError.setText(error);
                }

                //prefix
                String prefix = ta.getString(R.styleable.CustomEditTextWithPrefix_editTextPrefix);
                if (prefix != null) {
                    txtPrefix.setText(prefix);
                } else {
                    txtPrefix.setVisibility(View.GONE);
                }

                // A selector starts valid with its state icon showing. Its EditText is disabled,
                // so only the overlay can react to taps.
                if (textType.equals(TextType.SELECTOR)) {
                    validity = true;
                    ivComponentState.setVisibility(View.VISIBLE);
                    edtComponent.setEnabled(false);
                    viewSelectorClick.setVisibility(View.VISIBLE);
                    viewSelectorClick.setOnClickListener(clickListenerSelector);
                }

                //start drawable
                Drawable drawable = ta.getDrawable(R.styleable.CustomEditTextWithPrefix_imageStartDrawable);
                if (drawable != null) {
                    ivComponentStart.setVisibility(View.VISIBLE);
                    ivComponentStart.setImageDrawable(drawable);
                    drawableType = DrawableType.START;

                    Drawable drawableFocused = ta.getDrawable(R.styleable.CustomEditTextWithPrefix_imageStartFocusedDrawable);
                    if (drawableFocused != null) {
                        // The focused variant starts hidden, and the focus listener swaps it with
                        // the plain start icon.
                        ivComponentStartFocused.setVisibility(View.INVISIBLE);
                        ivComponentStartFocused.setImageDrawable(drawableFocused);
                    }
                } else {
                    ivComponentStart.setVisibility(View.GONE);
                    ivComponentStartFocused.setVisibility(View.GONE);
                }

                //state error drawable
                imageEndErrorDrawable = ta.getDrawable(R.styleable.CustomEditTextWithPrefix_imageEndStateErrorDrawable);

                //state default drawable
                this.imageEndDrawable = ta.getDrawable(R.styleable.CustomEditTextWithPrefix_imageEndStateDrawable);
                // Here validity is still false unless the type is SELECTOR, so the default end
                // icon is shown at start only for selectors. Otherwise the error icon is preloaded
                // but kept hidden until a check fails.
                if (imageEndDrawable != null && validity) {
                    ivComponentState.setImageDrawable(imageEndDrawable);
                    drawableType = drawableType.equals(DrawableType.START) ? DrawableType.BOTH : DrawableType.STATE;
                } else if (imageEndErrorDrawable != null && !validity) {
                    ivComponentState.setImageDrawable(imageEndErrorDrawable);
                    drawableType = (drawableType.equals(DrawableType.START) ? DrawableType.BOTH : DrawableType.STATE);
                    ivComponentState.setVisibility(View.GONE);
                } else {
                    ivComponentState.setVisibility(View.GONE);
                }
                // The error text stays hidden until the first failed check, and the STATE focus
                // branch tests this visibility.
                txtError.setVisibility(View.INVISIBLE);

                //component hint
                String hint = ta.getString(R.styleable.CustomEditTextWithPrefix_editTextHint);
                if (hint != null) {
                    edtComponent.setHint(hint);
                    txtHint.setText(hint);
                }

                //component text
                String text = ta.getString(R.styleable.CustomEditTextWithPrefix_editTextText);
                // The text watcher is attached only after this block, so this initial text is not
                // validated and fires no listener callback.
                if (text != null && !text.isEmpty()) {
                    edtComponent.setText(text);
                    txtHint.setVisibility(View.VISIBLE);
                } else {
                    txtHint.setVisibility(View.INVISIBLE);
                }

                //default false
                if (ta.getBoolean(R.styleable.CustomEditTextWithPrefix_editTextlineOnly, false)) {
                    txtHint.setVisibility(View.INVISIBLE);
                    edtComponent.setVisibility(View.INVISIBLE);
                }

                //mandatory
                mandatory = ta.getBoolean(R.styleable.CustomEditTextWithPrefix_textMandatory, false);

            } finally {
                ta.close();
            }
        }

        //focus when click on hint
        txtHint.setOnClickListener(v -> {
            edtComponent.requestFocus();
        });

        //text changes with hint
        edtComponent.addTextChangedListener(textWatcher);

        //listen to focus change
        edtComponent.setOnFocusChangeListener(focusListener);
    }

    public void setTextRoamioListener(IEditTextRoamioListener listener) {
        this.listener = listener;
    }

    /**
     * Only the field reference changes. The watcher and focus listener stay on the inflated
     * EditText, while getText, isValid and setText use the new one.
     */
    public void setEdtComponent(EditText edtComponent) {
        this.edtComponent = edtComponent;
    }

    public EditText getEdtComponent() {
        return edtComponent;
    }

    public void setIvComponentState(ImageView ivComponentState) {
        this.ivComponentState = ivComponentState;
    }

    public ImageView getIvComponentState() {
        return ivComponentState;
    }

    public void setIvComponentStart(ImageView ivComponentStart) {
        this.ivComponentStart = ivComponentStart;
    }

    public ImageView getIvComponentStart() {
        return ivComponentStart;
    }

    public void setIvComponentStartFocused(ImageView ivComponentStartFocused) {
        this.ivComponentStartFocused = ivComponentStartFocused;
    }

    public ImageView getIvComponentStartFocused() {
        return ivComponentStartFocused;
    }

    public String getText() {
        // The text is trimmed, so input made only of spaces counts as empty for isValid.
        return edtComponent.getText().toString().trim();
    }

    /**
     * Calling this reruns the full check, which also updates the icons and underlines and fires
     * onTextValid or onTextInvalid.
     */
    public boolean isValid() {
        onCheckValidity(getText());
        return validity;
    }

    public void setHint(String hint) {
        txtHint.setText(hint);
        edtComponent.setHint(hint);
    }

    /**
     * TEXT and SELECTOR both fall through to plain text input.
     */
    public void setTextType(TextType textType) {
        this.textType = textType;

        switch (textType) {
            case EMAIL:
                edtComponent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case MOBILE:
                edtComponent.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                edtComponent.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public void setText(String text) {
        edtComponent.setText(text);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text only hides the hint and reports emptiness, leaving validity and error as
            // they were. Non-empty text is checked untrimmed, unlike in isValid.
            if (s.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);
                onTextEmpty();
            } else {
                txtHint.setVisibility(View.VISIBLE);
                onCheckValidity(s.toString());
            }
        }
    };

    private final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // NONE changes no icons here.
            switch (drawableType) {
                case START:
                    ivComponentStart.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                    ivComponentStartFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    break;
                case STATE:
                    // The state icon shows when the field is valid, or when an error icon exists
                    // and the error text is currently visible.
                    if (validity || (imageEndErrorDrawable != null && txtError.getVisibility() == View.VISIBLE)) {
                        ivComponentState.setVisibility(View.VISIBLE);
                    } else {
                        ivComponentState.setVisibility(View.INVISIBLE);
                    }
                    break;
                case BOTH:
                    ivComponentStart.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                    ivComponentStartFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    // With both icon kinds, the state icon shows whenever an error icon exists,
                    // even if there is no current error.
                    ivComponentState.setVisibility(validity || imageEndErrorDrawable != null ? View.VISIBLE : View.INVISIBLE);
                    break;
            }

            // All lines are reset first, then at most one overlay is added: the error line takes
            // priority, and the checked line appears only for a valid EMAIL or MOBILE field.
            viewLine.setVisibility(View.VISIBLE);
            viewLineFocused.setVisibility(View.INVISIBLE);
            viewLineError.setVisibility(View.GONE);
            viewLineChecked.setVisibility(View.INVISIBLE);
            if (error) {
                viewLineError.setVisibility(View.VISIBLE);
            } else if ((textType.equals(TextType.EMAIL) || textType.equals(TextType.MOBILE)) && validity) {
                viewLineChecked.setVisibility(View.VISIBLE);
            }
            // The base and focused lines swap on focus, independent of the error and checked lines
            // set above.
            viewLine.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
            viewLineFocused.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Attached only in SELECTOR mode, where it stands in for typing.
     */
    private final View.OnClickListener clickListenerSelector = view -> {
        if (listener != null) {
            listener.onSelectOpen();
        }
    };

    private void onTextEmpty() {
        if (listener != null) {
            listener.onTextEmpty();
        }
    }

    /**
     * Sets validity from the text type and emptiness, then updates the icons and lines and fires
     * exactly one callback, onTextValid or onTextInvalid.
     */
    private void onCheckValidity(String text) {
        switch (textType) {
            case MOBILE:
                if (text != null && !text.isEmpty()) {
                    // The length is taken from the raw EditText content, not the argument. For
                    // example, "12345678" passes, while "1234567" or "12345678 " (nine characters)
                    // fails.
                    validity = edtComponent.getText().length() == 8;
                } else {
                    // Empty input is valid only when the field is not mandatory.
                    validity = !mandatory;
                }
                break;
            case EMAIL:
                if (text != null && !text.isEmpty()) {
                    validity = Environment.isValidEmail(text);
                } else {
                    validity = !mandatory;
                }
                break;
            default:
                // TEXT and SELECTOR accept any non-empty text.
                if (text != null && !text.isEmpty()) {
                    validity = true;
                } else {
                    validity = !mandatory;
                }
                break;
        }

        if (validity) {
            error = false;
            txtError.setVisibility(View.INVISIBLE);
            ivComponentState.setImageDrawable(imageEndDrawable);
            viewLineError.setVisibility(View.GONE);
            // The checked underline marks success only for EMAIL and MOBILE.
            if ((textType.equals(TextType.EMAIL) || textType.equals(TextType.MOBILE)) && validity) {
                viewLineChecked.setVisibility(View.VISIBLE);
            }
            // Without a default end icon, nothing is shown when the field is valid.
            if (imageEndDrawable == null) {
                ivComponentState.setVisibility(View.GONE);
            }
            if (listener != null) {
                listener.onTextValid();
            }
        } else {
            error = true;
            txtError.setVisibility(View.VISIBLE);
            // The error icon is preferred, with the default icon as fallback. If neither is set,
            // the state icon is left unchanged.
            if (imageEndErrorDrawable != null) {
                ivComponentState.setImageDrawable(imageEndErrorDrawable);
                ivComponentState.setVisibility(View.VISIBLE);
            } else if (imageEndDrawable != null) {
                ivComponentState.setImageDrawable(imageEndDrawable);
                ivComponentState.setVisibility(View.VISIBLE);
            }
            viewLineError.setVisibility(View.VISIBLE);
            viewLineChecked.setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onTextInvalid();
            }
        }
    }

    /**
     * The ordinal order must match the integer values of the textType attribute read in init, so
     * reordering would change what layouts select.
     */
    public enum TextType {
        TEXT, EMAIL, MOBILE, SELECTOR
    }

    /**
     * Derived in init from which drawables were supplied, and read only by the focus listener.
     */
    public enum DrawableType {
        NONE, START, STATE, BOTH
    }

    /**
     * Callbacks from the field: validity results after each check, empty text from the watcher,
     * and selector taps.
     */
    public interface IEditTextRoamioListener {
        void onTextValid();

        void onTextInvalid();

        void onTextEmpty();

        void onSelectOpen();
    }
}
