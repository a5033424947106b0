/*
 * Runs the password step of account registration, where the user types a password and a
 * confirmation. Text watchers on both fields re-check the complexity rules on every edit and
 * update the rule icons, the three-level strength meter, the field borders and the error messages.
 * The continue button is enabled only when the password is rated strong and the confirmation
 * equals it. processPasswordComplexity dereferences accountObject, so update must supply it before
 * the first non-empty password is typed. Shared state is passwordComplexityMatch, written on
 * password edits and read on confirmation edits, plus view tags that record the border and
 * visibility states.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.segment.analytics.Analytics;

import java.util.Arrays;
import java.util.List;

/**
 * The continue button is never disabled through setEnabled; it is disabled by swapping in the
 * disabled background and font and removing its click listener.
 */
public class FragmentSTCCreateAccount4 extends FragmentBase
{
	private Button           btnSetPassword =null;
	private TextView         txtPasswordStrengthVal =null;
	private View             llMeterWeak =null;
	private View             llMeterMedium =null;
	private View             llMeterStrong =null;
	private ImageView        ivRule1 =null;
	private ImageView        ivRule2 =null;
	private ImageView        ivRule3 =null;
	private ImageView        ivRule4 =null;
	private View             llConfirm =null;
	private TextView         txtConfirmError =null;
	private EditText         edtConfirm =null;
	private View             llMeterConfirm =null;
	private View             txtHintConfirm =null;
	/**
	 * Its tag is null while both fields are masked and 1 while they show plain text; both text
	 * watchers read this tag to pick the input type.
	 */
	private ImageView        ivViewPassword =null;
	private TextView         txtPasswordError =null;
	private EditText         edtPassword =null;
	/**
	 * A non-null tag on this container, or on llMeterConfirm, means a validation border (error or
	 * correct) is showing, so the focus handlers leave the background alone.
	 */
	private View             llMeterPassword =null;
	private View             txtHintPassword =null;

	/**
	 * True only when processPasswordComplexity rates the password strong. It unlocks the
	 * confirmation field and is a precondition for enabling the button from confirmation edits.
	 */
	private boolean passwordComplexityMatch =false;

	/**
	 * Set by update; its msisdn is the substring the password may not contain.
	 */
	private AccountRegistration accountObject =null;
  
	@Override
	protected int getContentView()
	{
		return R.layout.fragment_stc_createaccount_4;
	}
	
	@Override
	public void update(Object...args)
	{
		// args[0] must be an AccountRegistration: an empty array throws
		// ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
		accountObject =(AccountRegistration) args[0];

		if (getActivity() != null)
			Analytics.with(getActivity()).screen("Reg - Set Password");
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {}
	
	@Override
	protected void onSaveState(Bundle outState) {}
	
	@Override
	protected void onInitialize(Bundle savedInstanceState)
	{
		btnSetPassword =v.findViewById(R.id.btnContinue);
		txtPasswordStrengthVal =v.findViewById(R.id.txtPasswordStrengthVal);
		llMeterWeak =v.findViewById(R.id.llMeterWeak);
		llMeterMedium =v.findViewById(R.id.llMeterMedium);
		llMeterStrong =v.findViewById(R.id.llMeterStrong);
		ivRule1 =v.findViewById(R.id.ivRule1);
		ivRule2 =v.findViewById(R.id.ivRule2);
		ivRule3 =v.findViewById(R.id.ivRule3);
		ivRule4 =v.findViewById(R.id.ivRule4);
		llConfirm =v.findViewById(R.id.llConfirm);
		txtConfirmError =v.findViewById(R.id.txtConfirmError);
		edtConfirm =v.findViewById(R.id.edtConfirm);
		llMeterConfirm =v.findViewById(R.id.llMeterConfirm);
		txtHintConfirm =v.findViewById(R.id.txtHintConfirm);
		ivViewPassword =v.findViewById(R.id.ivViewPassword);
		txtPasswordError =v.findViewById(R.id.txtPasswordError);
		edtPassword =v.findViewById(R.id.edtPassword);
		llMeterPassword =v.findViewById(R.id.llMeterPassword);
		txtHintPassword =v.findViewById(R.id.txtHintPassword);

		// configure initial state
		txtHintPassword.setAlpha(0.0f);
		txtHintPassword.setAlpha(0.0f);
		txtPasswordError.setVisibility(View.INVISIBLE);
		txtConfirmError.setVisibility(View.INVISIBLE);
		txtPasswordStrengthVal.setText("");
		txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));
		llMeterWeak.setVisibility(View.GONE);
		llMeterMedium.setVisibility(View.GONE);
		llMeterStrong.setVisibility(View.GONE);
		// The confirmation stays dimmed and uneditable until a password is rated strong;
		// passwordTextChanged toggles it later.
		llConfirm.setEnabled(false);
		edtConfirm.setEnabled(false);
		llConfirm.setAlpha(0.3f);

		// attach event listeners
		ivViewPassword.setOnClickListener(clickListenerViewPassword);
		btnSetPassword.setOnClickListener(clickListenerSetPassword);
		edtConfirm.addTextChangedListener(watcherConfirm);
		edtPassword.addTextChangedListener(watcherPassword);
		edtPassword.setOnFocusChangeListener(focusChangeListenerPassword);
		edtConfirm.setOnFocusChangeListener(focusChangeListenerConfirm);

		ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
		ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
		ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
		ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

		// toggle twice to end in the hidden-password state
		viewPasswordClick();
		viewPasswordClick();
	}
	
	@Override
	protected void onRefreshNeeded()
	{
	
	}
	
	@Override
	protected void onInitializeListeners(Context context)
	{

	}

	/**
	 * The host activity must be an ActivitySTCCreateAccount, or the cast throws. The plain
	 * password text is what gets passed on.
	 */
	private void setPasswordClick()
	{
		if (getActivity() != null)
			((ActivitySTCCreateAccount)getActivity()).goForth(edtPassword.getText().toString());
	}

	/**
	 * The text handlers attach this listener when the form is valid and pass null when it is not.
	 */
	private View.OnClickListener clickListenerSetPassword =new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (getActivity() != null)
				Analytics.with(getActivity()).track("Account Creation Step 2 Clicked");
			setPasswordClick();
		}
	};

	private View.OnClickListener clickListenerViewPassword =new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			viewPasswordClick();
		}
	};

	/**
	 * The hint fades in only when the field has text and the hint is still fully transparent. The
	 * focused border is drawn only when no validation border is tagged.
	 */
	private void passwordFocused()
	{
		if (edtPassword.getText().length()>0)
		{
			if (txtHintPassword.getAlpha()==0.0f)
				fadeinView(txtHintPassword);
		}
		if (llMeterPassword.getTag()==null)
			llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
	}

	/**
	 * An empty field hides its hint instantly, with no fade. A tagged error or correct border
	 * survives the loss of focus.
	 */
	private void passwordLostFocus()
	{
		if (edtPassword.getText().length()==0)
			txtHintPassword.setAlpha(0.0f);
		if (llMeterPassword.getTag()==null)
			llMeterPassword.setBackgroundResource(R.drawable.containeredittext);
	}

	private View.OnFocusChangeListener focusChangeListenerPassword =new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus)
				passwordFocused();
			else
				passwordLostFocus();
		}
	};

	/**
	 * Mirrors passwordFocused for the confirmation field, using its own hint and container tag.
	 */
	private void confirmFocused()
	{
		if (edtConfirm.getText().length()>0)
		{
			if (txtHintConfirm.getAlpha()==0.0f)
				fadeinView(txtHintConfirm);
		}
		if (llMeterConfirm.getTag()==null)
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
	}

	/**
	 * Mirrors passwordLostFocus for the confirmation field.
	 */
	private void confirmLostFocus()
	{
		if (edtConfirm.getText().length()==0)
			txtHintConfirm.setAlpha(0.0f);
		if (llMeterConfirm.getTag()==null)
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
	}

	private View.OnFocusChangeListener focusChangeListenerConfirm =new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus)
				confirmFocused();
			else
				confirmLostFocus();
		}
	};

	/**
	 * Flips both fields between masked and plain together. Only the password field gets its cursor
	 * moved to the end after the input type is replaced.
	 */
	private void viewPasswordClick()
	{
		if (ivViewPassword.getTag()==null)
		{
			ivViewPassword.setTag(1);
			ivViewPassword.setImageResource(R.drawable.eye_on);
			edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			if (edtPassword.getText()!=null&&edtPassword.getText().length()>0)
				edtPassword.setSelection(edtPassword.getText().length());
		}
		else
		{
			ivViewPassword.setTag(null);
			ivViewPassword.setImageResource(R.drawable.eye_off);
			edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			if (edtPassword.getText()!=null&&edtPassword.getText().length()>0)
				edtPassword.setSelection(edtPassword.getText().length());
		}
	}

	/**
	 * inputTypeChanged keeps the input type from being reset on every keystroke. For example,
	 * typing "a" applies masked or plain per the eye tag and sets the flag, typing "b" changes
	 * nothing, and deleting all text switches to plain text and clears the flag, so the next first
	 * character applies the eye setting again.
	 */
	private TextWatcher watcherConfirm =new TextWatcher()
	{
		boolean inputTypeChanged;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (s.length()>0)
			{
				if (!inputTypeChanged)
				{
					if (ivViewPassword.getTag()==null)
						edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					else
						edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// Moves the cursor back to the end after the input type change, so typing
					// continues after the existing characters.
					edtConfirm.setSelection(s.length());
					inputTypeChanged =true;
				}
			}
			else
			{
				edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				inputTypeChanged =false;
			}
		
			confirmTextChanged(s);
		}
	};

	/**
	 * Picks one of three outcomes: the field is empty, the password is strong but the confirmation
	 * differs (error), or the password is strong and they match (button enabled). Any other case,
	 * including a password that is not strong, just disables the button.
	 */
	private void confirmTextChanged(Editable s)
	{
		// update hint
		if (edtConfirm.getText().length()==0)
		{
			txtHintConfirm.setAlpha(0.0f);
			if (edtConfirm.isFocused())// update error border
			{
				llMeterConfirm.setTag(null);
				llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
			}
			// update error message
			txtConfirmError.setVisibility(View.INVISIBLE);
			// An empty confirmation always disables the button, whatever the password state.
			btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
			btnSetPassword.setOnClickListener(null);
			return;
		}// end if (edtConfirm.getText().length()==0)
		if (txtHintConfirm.getAlpha()==0.0f)
			fadeinView(txtHintConfirm);
		// A mismatch is reported only once the password is strong. While the password is weak or
		// medium, the final else only disables the button and shows no error.
		if (s.length()>0&& passwordComplexityMatch&& !checkPasswordAndConfirmPassword(edtPassword.getText().toString(),s.toString()))
		{
			// update error message
			txtConfirmError.setVisibility(View.VISIBLE);
			// update error border
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
			llMeterConfirm.setTag(1);
			// update button
			txtConfirmError.setText(R.string.err_passwordmatch);
			btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
			btnSetPassword.setOnClickListener(null);
		}
		else if (s.length()>0&& passwordComplexityMatch)
		{
			// update error message
			txtConfirmError.setVisibility(View.INVISIBLE);
			// update error border
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
			llMeterConfirm.setTag(1);
			// update button
			btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
			btnSetPassword.setOnClickListener(clickListenerSetPassword);
		}
		else
		{
			// update button
			btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
			btnSetPassword.setOnClickListener(null);
		}
	} // end private void confirmTextChanged(Editable s)

	/**
	 * The comparison is exact and case-sensitive. String.compareTo returns 0 only for equal
	 * strings, so this behaves like equals.
	 */
	private boolean checkPasswordAndConfirmPassword(String password,String confirmPassword)
	{
		return password.compareTo(confirmPassword)==0;
	}

	/**
	 * Follows the same one-time input type switch as watcherConfirm, applied to the password
	 * field.
	 */
	private TextWatcher watcherPassword =new TextWatcher()
	{
		boolean inputTypeChanged;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (s.length()>0)
			{
				if (!inputTypeChanged)
				{
					if (ivViewPassword.getTag()==null)
						edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					else
						edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					edtPassword.setSelection(s.length());
					inputTypeChanged =true;
				}
			}
			else
			{
				edtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				inputTypeChanged =false;
			}
		
			passwordTextChanged(s);
		}
	};

 	/**
 	 * Runs on each password edit. It re-rates the password, locks or unlocks the confirmation
 	 * field, then decides the button and confirmation border from the rating and the match.
 	 */
 	private void passwordTextChanged(Editable s)
 	{
		// update hint
		if (edtPassword.getText().length()==0)
		{
			txtHintPassword.setAlpha(0.0f);
			if (edtPassword.isFocused())// update error border
			{
				llMeterPassword.setTag(null);
				llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
			}
			// update error message
			txtPasswordError.setVisibility(View.INVISIBLE);
			btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
			btnSetPassword.setOnClickListener(null);
			ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule4.setImageResource(R.drawable.icon_rule_not_passed);
			txtPasswordStrengthVal.setText("");
			return;
		}// end if (edtPassword.getText().length()==0)

		if (txtHintPassword.getAlpha()==0.0f)
			fadeinView(txtHintPassword);

		// This stored result is what confirmTextChanged checks later when the user edits the
		// confirmation.
		passwordComplexityMatch =processPasswordComplexity(edtPassword.getText().toString());
		if (passwordComplexityMatch)
		{
			llConfirm.setAlpha(1.0f);
			llConfirm.setEnabled(true);
			edtConfirm.setEnabled(true);
		}
		else
		{
			llConfirm.setAlpha(0.3f);
			llConfirm.setEnabled(false);
			edtConfirm.setEnabled(false);
			// Clearing the confirmation fires watcherConfirm, which runs the empty branch of
			// confirmTextChanged before this method continues. A weakened password therefore
			// always discards the earlier confirmation.
			edtConfirm.setText("");
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
			llMeterConfirm.setTag(null);
		}

		// The password is non-empty at this point, so an empty confirmation never matches. For
		// example, "Abcdefg1" against "" gives false, and the button stays disabled.
		boolean passwordMatch =checkPasswordAndConfirmPassword(s.toString(),edtConfirm.getText().toString());
		// update button
		if (passwordComplexityMatch&& edtConfirm.getText()!=null&&passwordMatch)
		{
			btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
			btnSetPassword.setOnClickListener(clickListenerSetPassword);
			// update error message
			txtConfirmError.setVisibility(View.INVISIBLE);
			// update error border
			llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
			llMeterConfirm.setTag(1);
		}
		else
		{
			btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
			Typeface custom_font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
			btnSetPassword.setTypeface(custom_font);
			btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
			btnSetPassword.setOnClickListener(null);
			// update error message
			if (!passwordMatch&&edtConfirm.getText().length()>0)
			{
				txtConfirmError.setVisibility(View.VISIBLE);
				txtConfirmError.setText(R.string.err_passwordmatch);
				llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
				llMeterConfirm.setTag(1);
			}
		}
    } // end private void passwordTextChanged(Editable s)

	/**
	 * Sets the four rule icons and the strength meter, and returns true only for a strong rating.
	 * That needs at least 8 characters, no msisdn inside the password, and at least one lowercase
	 * letter, one uppercase letter, and one digit or listed symbol. A medium rating still returns
	 * false, so the confirmation stays locked.
	 */
	private boolean processPasswordComplexity(String input)
	{
		// Only the first character of each entry is compared. A character outside this list that
		// is not a letter or digit, such as a space, satisfies no rule but does not fail one
		// either.
		List<String> validSpecialCharacters =Arrays.asList("@","%","+","\\","/","\\","!","#","$","^","?",":",".","(",")","[","]","~","-","_","&","=","<",">",",",";","*");

		boolean length =false;
		boolean wrongWordChar =false;
		boolean upperCase =false;
		boolean lowerCase =false;
		boolean digitOrSign =false;

		if (input==null||input.length()==0)
		{
			ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
			ivRule4.setImageResource(R.drawable.icon_rule_not_passed);
			return false;
		}
		// minimum length = 8
		if (input.length()>=8)
		{
			ivRule1.setImageResource(R.drawable.icon_rule_passed);
			length =true;
		}
		else
		{
			ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
			length =false;
		}

		// the password must not contain the msisdn
		if (accountObject.getMsisdn()!=null&&input.contains(accountObject.getMsisdn()))
			wrongWordChar =true;
		
		/**
		 * Must include the following 
		 * 1- At least 1 number, or special character
		 * 2- At least 1 uppercase character 
		 * 3- At least 1 lowercase character
		 * */
		char[] passwordCharacters =input.toCharArray();
		// Each character counts toward exactly one class, tested in order: digit, uppercase,
		// lowercase, then symbol list. Character.isUpperCase and isLowerCase also accept non-ASCII
		// letters.
		for (char element : passwordCharacters)
		{
			if (Character.isDigit(element))
			{
				digitOrSign =true;
				continue;
			}
			else if (Character.isUpperCase(element))
			{
				upperCase =true;
				continue;
			}
			else if (Character.isLowerCase(element))
			{
				lowerCase =true;
				continue;
			}
			else
			{
				// special chars
				for (String specialCharacters:validSpecialCharacters)
				{
					if (specialCharacters.charAt(0)==element)
					{
						digitOrSign =true;
						break;// break the innter for loop
					}
				}
			}
		} // end for (char element : passwordCharacters)

		if (lowerCase)
			ivRule2.setImageResource(R.drawable.icon_rule_passed);
		else
			ivRule2.setImageResource(R.drawable.icon_rule_not_passed);

		if (upperCase)
			ivRule3.setImageResource(R.drawable.icon_rule_passed);
		else
			ivRule3.setImageResource(R.drawable.icon_rule_not_passed);

		if (digitOrSign)
			ivRule4.setImageResource(R.drawable.icon_rule_passed);
		else
			ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

		/** for password state meter **/
		llMeterWeak.setVisibility(View.GONE);
		llMeterMedium.setVisibility(View.GONE);
		llMeterStrong.setVisibility(View.GONE);
		txtPasswordStrengthVal.setText("");
		txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));

			// A length or msisdn failure shows the weak label and an error, but no meter bar; the
			// label keeps the disabled colour set just above. For example, "Abc1" fails the length
			// rule.
			if (wrongWordChar|| !length) {
				txtPasswordError.setText(R.string.setpassword_state_invalid);
				txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_weak);
				llMeterPassword.setBackgroundResource(R.drawable.containeredittext_error);
				llMeterPassword.setTag(1);
				txtPasswordError.setVisibility(View.VISIBLE);

				return false;
			}
				// Strong needs all three character classes, for example "Abcdefg1".
				if (upperCase&&lowerCase&&(digitOrSign)) {
					llMeterStrong.setVisibility(View.VISIBLE);
					llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
					llMeterPassword.setTag(1);
					txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_strong);
					txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));

					txtPasswordError.setVisibility(View.INVISIBLE);
					return true;
				} else if ((upperCase&&lowerCase)||(upperCase&&(digitOrSign))||(lowerCase&&(digitOrSign))) {
					llMeterMedium.setVisibility(View.VISIBLE);
					llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
					llMeterPassword.setTag(1);
					txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_medium);
					txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colororange));

					txtPasswordError.setVisibility(View.INVISIBLE);
					return false;
				} else {
					llMeterWeak.setVisibility(View.VISIBLE);
					llMeterPassword.setBackgroundResource(R.drawable.containeredittext_error);
					txtPasswordError.setText(R.string.setpassword_state_invalid);
					llMeterPassword.setTag(1);
					txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_weak);
					txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorred));

					txtPasswordError.setVisibility(View.VISIBLE);
					return false;
				}
	}
}
