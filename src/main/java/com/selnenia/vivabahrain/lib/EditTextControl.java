/*
 * Drives a compound input layout found inside a parent view: an EditText with a fading inline
 * hint, a floating top hint, an underline, an error text, start and end icons, a click overlay and
 * a selector arrow. The constructor binds these child views and wires listeners. Overlay taps
 * reach onViewClick, focus gain restyles through requestFocus, and each text edit updates the
 * overlay and revalidates. Validation stays dormant until checkForError is first called; from then
 * on, text changes, focus requests and loseFocus re-run it. Selector mode turns the field into a
 * tap target that reports clicks to the listener instead of taking input, and the password setups
 * swap input type and transformation while reporting to a second listener.
 */
package com.selnenia.vivabahrain.lib;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;

import java.util.ArrayList;

public class EditTextControl {
    // requestFocus modes: leave the keyboard alone, show it, or hide it
    private static final int FOCUS_NO_KEYBOARD = 0;
    private static final int FOCUS_SHOW_KEYBOARD = 1;
    private static final int FOCUS_HIDE_KEYBOARD = 2;

    private EditText edt = null;
    private TextView txtError = null;
    private TextView txtHint = null;
    private TextView txtTopHint = null;
    private View viewLine = null;

    /**
     * WITH_ICON is set by setIcon and makes every restyle swap ivIcon between the normal, focused
     * and error drawables. DEFAULT leaves ivIcon untouched.
     */
    private enum ViewState {DEFAULT, WITH_ICON}
    private ViewState state = ViewState.DEFAULT;

    private ImageView ivIcon = null;
    private ImageView ivIconEnd = null;
    /**
     * Drawable resource ids, 0 until setIcon stores them.
     */
    private int iconNormal = 0;
    private int iconFocused = 0;
    private int iconError = 0;

    /**
     * Characters the input filter rejects. The list only grows, because setExcludedCahracters
     * appends to it.
     */
    private final ArrayList<Character> excludedCahracters = new ArrayList<>();

    public enum FormatCheck {NA, MOBILE, EMAIL}
    /**
     * NA skips the format check, MOBILE requires a trimmed length of 0 or 8, and EMAIL delegates
     * to Environment.checkFormats.
     */
    private FormatCheck formatCheck = FormatCheck.NA;
    private boolean isMandatory = false;
    private View viewClick = null;
    /**
     * -1 means showError turns the field red but leaves txtError hidden and empty.
     */
    private int textErrorMandatory = -1;
    private int textErrorFormat = -1;

    /**
     * Latched to true by the first checkForError call and never reset, so validation then follows
     * the user's edits.
     */
    private boolean errorCheckEnabled = false;

    private enum PasswordViewState {VISIBLE, MASKED}
    /**
     * Only the end-icon click handler installed by setPassword(int, int, listener) changes this.
     * setPasswordVisible and setPasswordMasked leave it as it is.
     */
    private PasswordViewState passwordViewState = PasswordViewState.MASKED;
    private int iconViewPassword = 0;
    private int iconHidePassword = 0;

    private View ivSelector = null;

    /**
     * onClick fires for taps in selector mode, and onFocused fires whenever the field is styled as
     * focused.
     */
    public interface IEditTextControl {
        void onClick(EditTextControl editText);
        void onFocused(EditTextControl editText);
    }
    private IEditTextControl listener = null;

    public interface IPasswordEditTextControl {
        void onMasked();
        void onVisible();
        void onCheckPasswordFormat(String password);
    }
    private IPasswordEditTextControl listenerPassword = null;

    /**
     * parentEditText must contain views with all these ids. ivIcon, txtError, viewClick and
     * ivSelector are used at once, so a missing one throws a NullPointerException.
     */
    public EditTextControl(View parentEditText) {
        ivIconEnd = parentEditText.findViewById(R.id.ivIconEnd);
        ivIcon = parentEditText.findViewById(R.id.ivIcon);
        ivIcon.setVisibility(View.GONE);
        edt = parentEditText.findViewById(R.id.edt);
        txtHint = parentEditText.findViewById(R.id.txtHint);
        txtTopHint = parentEditText.findViewById(R.id.txtTopHint);
        txtError = parentEditText.findViewById(R.id.txtError);
        txtError.setVisibility(View.INVISIBLE);
        viewLine = parentEditText.findViewById(R.id.viewLine);
        viewClick = parentEditText.findViewById(R.id.viewClick);
        ivSelector = parentEditText.findViewById(R.id.ivSelector);
        ivSelector.setVisibility(View.GONE);

        // The tap is handled on the main looper 300 ms later rather than inside the click
        // callback. enabled() re-installs this same handler after disable() removes it.
        viewClick.setOnClickListener(v -> new Handler(Looper.getMainLooper()).postDelayed(this::onViewClick, 300));

        edt.setShowSoftInputOnFocus(true);

        // On focus gain the field restyles without touching the keyboard. In selector mode, focus
        // also counts as a click, so the listener can open its picker. listener.onFocused is
        // reached both inside requestFocus and here.
        edt.setOnFocusChangeListener((vFocus, gotFocus) -> {
            if (gotFocus) {
                requestFocus(FOCUS_NO_KEYBOARD);
                if (listener != null) {
                    listener.onFocused(EditTextControl.this);
                    if (ivSelector.getVisibility() == View.VISIBLE)
                        listener.onClick(EditTextControl.this);
                }
            }
        });
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With text present and no selector, the overlay is hidden so taps go straight to
                // the EditText. For example, typing "a" hides it and deleting it again shows it.
                // Empty fields keep the overlay, so the first tap runs requestFocus.
                viewClick.setVisibility(s.length() > 0 && ivSelector.getVisibility() != View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                checkForErrorIfEnabled();
                // The password listener receives the full current text after every edit.
                if (listenerPassword != null) listenerPassword.onCheckPasswordFormat(s.toString());
            }
        });
        // setFilters replaces any existing filters, which is why setMaxLength appends rather than
        // replaces.
        edt.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // If any inserted character is excluded, the whole insertion is rejected.
                        // Returning dest's replaced range keeps the old text, and returning null
                        // accepts the input. For example, with '@' excluded, pasting "a@b" at a
                        // cursor (dstart == dend) returns "" and nothing is inserted.
                        for (int i = start; i < end; i++)
                            if (!isValidCaharacter(source.charAt(i)))
                                return (dend >= dstart) ? dest.subSequence(dstart, dend) : "";
                        return null;
                    }
                }
        });
    }

    /**
     * Shows value as read-only text in the focused colours and medium font. Because the overlay
     * click is removed, enabled() must be called to restore taps.
     */
    public void disable(String value) {
        edt.setFocusable(false);
        edt.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(0);
        // A zero-length alpha animation with fillAfter keeps txtHint transparent while it stays
        // laid out. requestFocus and loseFocus fade it through alpha too, so visibility is never
        // used for it.
        txtHint.startAnimation(alphaAnimation);

        txtTopHint.setVisibility(View.VISIBLE);
        txtTopHint.setTextColor(ContextCompat.getColor(edt.getContext(), R.color.colorPrimary));

        viewLine.setBackgroundResource(R.color.colorPrimary);

        if (state.equals(ViewState.WITH_ICON))
            ivIcon.setImageResource(iconFocused);
        edt.setEnabled(false);
        viewClick.setOnClickListener(null);
        edt.setText(value);

        Typeface boldTypeface = ResourcesCompat.getFont(edt.getContext(), R.font.stcforward_medium);
        edt.setTypeface(boldTypeface);
    }

    /**
     * setFocusableInTouchMode(true) also makes the view focusable again, undoing disable().
     * Colours and the faded hint are left as disable() set them.
     */
    public void enabled() {
        edt.setEnabled(true);
        edt.setFocusableInTouchMode(true);

        Typeface nonBoldTypeface = ResourcesCompat.getFont(edt.getContext(), R.font.stcforward_regular);
        edt.setTypeface(nonBoldTypeface);

        viewClick.setOnClickListener(v -> new Handler(Looper.getMainLooper()).postDelayed(this::onViewClick, 300));

        // Selecting all existing text lets the next keystroke replace it.
        edt.selectAll();
    }

    public void setListener(IEditTextControl listenerCallback) {
        listener = listenerCallback;
    }

    public void setHint(int hintText) {
        txtHint.setText(hintText);
        txtTopHint.setText(hintText);
    }

    public void setHint(SpannableString spannableString) {
        txtHint.setText(spannableString);
        txtTopHint.setText(spannableString);
    }

    public void setNoIcon() {
        state = ViewState.DEFAULT;
        ivIcon.setVisibility(View.GONE);
    }

    public void setInputType(int inputType) {
        edt.setInputType(inputType);
    }

    /**
     * ORs extra flags onto the current type. For example, TYPE_CLASS_TEXT becomes TYPE_CLASS_TEXT
     * | TYPE_TEXT_FLAG_CAP_WORDS.
     */
    public void appendInputType(int inputType) {
        edt.setInputType(edt.getInputType() | inputType);
    }

    /**
     * Appends a LengthFilter after the existing filters, so the excluded-character filter keeps
     * working. For example, 1 existing filter gives a new array of 2. Each call adds another
     * LengthFilter, and the smallest limit wins.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] filterArray;
        InputFilter[] currentInputFilters = edt.getFilters();

        int newLength = currentInputFilters != null ? currentInputFilters.length + 1 : 1;
        filterArray = new InputFilter[newLength];
        if (currentInputFilters != null) System.arraycopy(currentInputFilters, 0, filterArray, 0, newLength - 1);
        filterArray[newLength - 1] = new InputFilter.LengthFilter(maxLength);
        edt.setFilters(filterArray);
    }

    public void setFormatCheck(FormatCheck check) {
        formatCheck = check;
    }

    public void setMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    /**
     * Starts masked, showing iconViewPassword on the end icon. Each tap on that icon flips the
     * state, swaps the icon and notifies the listener.
     */
    public void setPassword(int iconViewPassword, int iconHidePassword, IPasswordEditTextControl listener) {
        this.listenerPassword = listener;
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt.setTransformationMethod(PasswordTransformationMethod.getInstance());

        this.iconViewPassword = iconViewPassword;
        this.iconHidePassword = iconHidePassword;
        ivIconEnd.setImageResource(iconViewPassword);
        ivIconEnd.setVisibility(View.VISIBLE);
        ivIconEnd.setOnClickListener(v -> {
            if (passwordViewState.equals(PasswordViewState.MASKED)) {
                passwordViewState = PasswordViewState.VISIBLE;
                ivIconEnd.setImageResource(this.iconHidePassword);
                // Input type and transformation are changed together, so the keyboard variation
                // and the shown text agree.
                edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                if (listener != null) listener.onVisible();
            }
            else {
                passwordViewState = PasswordViewState.MASKED;
                ivIconEnd.setImageResource(this.iconViewPassword);
                edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                if (listener != null) listener.onMasked();
            }
        });
    }

    /**
     * Masks the field without a toggle, hiding the end icon. The listener still receives
     * onCheckPasswordFormat on each edit.
     */
    public void setPassword(IPasswordEditTextControl listener) {
        this.listenerPassword = listener;
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ivIconEnd.setVisibility(View.GONE);
        edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setPasswordVisible() {
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    public void setPasswordMasked() {
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * In selector mode the overlay stays visible with a ripple and catches every tap. Turning the
     * mode off clears the ripple but leaves the overlay's visibility to the text watcher.
     */
    public void setSelector(boolean isVisible) {
        ivSelector.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            viewClick.setVisibility(View.VISIBLE);
            viewClick.setBackgroundResource(R.drawable.ripple_item);
        }
        else {
            edt.setVisibility(View.VISIBLE);
            viewClick.setBackground(null);
        }
    }

    public void setTextErrorMandatory(int textErrorMandatory) {
        this.textErrorMandatory = textErrorMandatory;
    }

    public void setTextErrorFormat(int textErrorFormat) {
        this.textErrorFormat = textErrorFormat;
    }

    public void setMaxLines(int numLines) {
        edt.setMaxLines(numLines);
    }

    public void setIcon(int iconNormal, int iconFocused, int iconError) {
        state = ViewState.WITH_ICON;
        ivIcon.setImageResource(iconNormal);
        ivIcon.setVisibility(View.VISIBLE);

        this.iconNormal = iconNormal;
        this.iconFocused = iconFocused;
        this.iconError = iconError;
    }

    /**
     * The tag set by setValue or setPrefilledValue wins over the shown text. For example, display
     * "Manama" with tag "12" returns "12". setValue(String) does not clear an earlier tag, so
     * getValue keeps returning it.
     */
    public String getValue() {
        return edt.getTag() != null ? (String) edt.getTag() : edt.getText().toString();
    }

    public String getDisplayValue() {
        return edt.getText().toString();
    }

    /**
     * Fills the field as picked data: it is styled as focused, the keyboard is hidden, and editing
     * is disabled.
     */
    public void setValue(String value, String tagValue) {
        requestFocus(FOCUS_HIDE_KEYBOARD);
        edt.setVisibility(View.VISIBLE);
        edt.setEnabled(false);
        edt.setTag(tagValue);
        edt.setText(value);
    }

    /**
     * Same as setValue(value, tag) but leaves the field editable.
     */
    public void setPrefilledValue(String value, String tagValue) {
        requestFocus(FOCUS_HIDE_KEYBOARD);
        edt.setVisibility(View.VISIBLE);
        edt.setTag(tagValue);
        edt.setText(value);
    }

    /**
     * Sets text only, styles the field as focused, and keeps any earlier tag.
     */
    public void setValue(String value) {
        requestFocus(FOCUS_NO_KEYBOARD);
        edt.setVisibility(View.VISIBLE);
        edt.setText(value);
    }

    public void setExcludedCahracters(ArrayList<Character> characters) {
        excludedCahracters.addAll(characters);
    }

    /**
     * Acts only when the top hint is showing, that is, after the field was styled as focused. An
     * empty value fades the inline hint back in over 500 ms and hides the top hint. Colours and
     * icon then return to normal and the field revalidates.
     */
    public void loseFocus() {
        // in case of never used field
        if (txtTopHint.getVisibility() == View.VISIBLE) {
            // Because getValue is used, a non-empty tag keeps the floating label even when the
            // text is empty.
            if (getValue().length() <= 0) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(500);
                txtHint.startAnimation(alphaAnimation);

                txtTopHint.setVisibility(View.GONE);
            }
            txtTopHint.setTextColor(ContextCompat.getColor(edt.getContext(), R.color.colorsubtext));

            viewLine.setBackgroundResource(R.color.colorsubtext);

            if (state.equals(ViewState.WITH_ICON))
                ivIcon.setImageResource(iconNormal);
            checkForErrorIfEnabled();
        }
    }

    public void requestFocus() {
        requestFocus(FOCUS_SHOW_KEYBOARD);
    }
    /**
     * source is one of the FOCUS_ constants. The hint fades out only on the first transition, when
     * the top hint is hidden and the value is empty, and later calls only recolour.
     */
    public void requestFocus(int source) {
        if ((txtTopHint.getVisibility() != View.VISIBLE && getValue().length() == 0)) {
            edt.setVisibility(View.VISIBLE);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(500);
            txtHint.startAnimation(alphaAnimation);
            txtTopHint.setVisibility(View.VISIBLE);
        }
        txtTopHint.setTextColor(ContextCompat.getColor(edt.getContext(), R.color.colorPrimary));

        viewLine.setBackgroundResource(R.color.colorPrimary);

        if (state.equals(ViewState.WITH_ICON))
            ivIcon.setImageResource(iconFocused);
        // In selector mode the EditText is not given focus, so only the styling and the listener
        // apply.
        if (ivSelector.getVisibility() != View.VISIBLE) edt.requestFocus();
        if (listener != null)
            listener.onFocused(this);
        checkForErrorIfEnabled();

        // Showing the keyboard waits 300 ms on the main looper, while hiding happens at once.
        // FOCUS_NO_KEYBOARD does neither.
        if (source == FOCUS_SHOW_KEYBOARD)
            new Handler(Looper.getMainLooper()).postDelayed(() -> Environment.showSoftKeyboard(edt.getContext(), edt), 300);
        else if (source == FOCUS_HIDE_KEYBOARD)
            Environment.hideSoftKeyboard(edt.getContext(), edt);
    }

    public EditText getEdt() {
        return edt;
    }

    /**
     * A linear scan. Character.equals compares values, so boxed characters match.
     */
    private boolean isValidCaharacter(Character character) {
        for (Character c : excludedCahracters)
            if (character.equals(c)) return false;
        return true;
    }

    private void checkForErrorIfEnabled() {
        if (errorCheckEnabled)
            checkForError();
    }

    /**
     * Returns 0 when valid, 1 when mandatory and blank, and 2 on a format error, with the
     * mandatory check first. For MOBILE, "33123456" (8 characters) passes, "3312" returns 2, and
     * "" passes unless the field is mandatory. Inner spaces count, because trim removes only the
     * ends.
     */
    public int checkForError() {
        errorCheckEnabled = true;

        if (isMandatory && edt.getText().toString().trim().length() == 0) {
            showError(textErrorMandatory);
            return 1;
        }
        else if (formatCheck.equals(FormatCheck.EMAIL) && Environment.checkFormats(edt.getContext(), formatCheck.toString(), edt.getText().toString().trim()) != 0){
            showError(textErrorFormat);
            return 2;
        }
        else if (formatCheck.equals(FormatCheck.MOBILE)) {
            int length = edt.getText().toString().trim().length();
            if (length > 0 && length != 8){
                showError(textErrorFormat);
                return 2;
            }
        }
        hideError();
        return 0;
    }

    public boolean isErrorCheckEnabled() {
        return errorCheckEnabled;
    }

    /**
     * The red underline, red top hint and error icon are applied even when errorResource is -1.
     */
    public void showError(int errorResource) {
        if (errorResource != -1) {
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(errorResource);
        }

        viewLine.setBackgroundResource(R.color.colorred);
        txtTopHint.setTextColor(ContextCompat.getColor(edt.getContext(), R.color.colorred));

        if (state.equals(ViewState.WITH_ICON))
            ivIcon.setImageResource(iconError);
    }

    public void setErrorCapital(boolean allCapital) {
        txtError.setAllCaps(allCapital);
    }

    /**
     * The underline and top hint return to primary or grey depending on whether the EditText holds
     * focus.
     */
    public void hideError() {
        txtError.setVisibility(View.INVISIBLE);

        viewLine.setBackgroundResource(edt.hasFocus() ? R.color.colorPrimary : R.color.colorsubtext);
        txtTopHint.setTextColor(ContextCompat.getColor(edt.getContext(), edt.isFocused() ? R.color.colorPrimary : R.color.colorsubtext));
        txtHint.setTextColor(ContextCompat.getColor(edt.getContext(), R.color.colorsubtext));

        if (state.equals(ViewState.WITH_ICON))
            ivIcon.setImageResource(edt.hasFocus() ? iconFocused : iconNormal);
    }

    /**
     * Selector mode forwards the tap to the listener, and otherwise the field takes focus and
     * shows the keyboard.
     */
    private void onViewClick() {
        if (ivSelector.getVisibility() == View.VISIBLE) {
            if (listener != null)
                listener.onClick(EditTextControl.this);
        }
        else
            requestFocus();
    }
}
