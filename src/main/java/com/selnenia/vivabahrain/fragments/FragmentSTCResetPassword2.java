/*
 * One screen of a password-reset flow: it shows the account number from an AccountReset object,
 * picks an icon by account type, and hands control back to the hosting activity on Continue. The
 * account arrives either as the "AccountReset" parcelable argument during initialization or later
 * through update(). Both paths call loadPage, which needs loadUIComponents to have run first
 * because it writes into the views found there. A second link opens a walkthrough activity tagged
 * with the reset-password source.
 */
package com.selnenia.vivabahrain.fragments;

import ae.pelmebex.stc.activities.WalkthroughActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivitySTCResetPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.segment.analytics.Analytics;

public class FragmentSTCResetPassword2 extends FragmentBase {

    //----------------------------------------------------------------------------------------------
    //region Member Variables


    private Button btnContinue = null;
	private View txtShowMeHow = null;
	private TextView txtNumber = null;
	private ImageView ivSelectedNumber = null;
	/**
	 * Holds the layout's original icon so loadPage can restore it when a non-voice account follows
	 * a voice one on the same view.
	 */
	private Drawable defaultSelectedNumberIcon = null;

    private AccountReset accountObject = null;


    //endregion

    //----------------------------------------------------------------------------------------------
    //region Initialization

    @Override
    protected int getContentView(){
        return R.layout.fragment_stc_resetpassword_2;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadUIComponents();

        Bundle arguments = getArguments();
        if (arguments != null) {
            accountObject = arguments.getParcelable("AccountReset");
            loadPage();
        }
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... data) {
        // Callers must pass an AccountReset as the first element; an empty array or another type
        // throws here.
        this.accountObject = (AccountReset) data[0];
        loadPage();
        if(getActivity() != null) {
            Analytics.with(getActivity()).screen("RP - MSISDN Confirmation");
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region UI Initializations

    private void loadUIComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        txtShowMeHow = v.findViewById(R.id.txtShowMe);
        txtNumber = v.findViewById(R.id.txtNumber);
        ivSelectedNumber = v.findViewById(R.id.ivSelectedNumber);
        // Read before any loadPage call, since loadPage may replace this drawable with the voice
        // icon.
        defaultSelectedNumberIcon = ivSelectedNumber.getDrawable();

        btnContinue.setOnClickListener(clickListenerContinue);
		txtShowMeHow.setOnClickListener(clickListenerShowMeHow);
    }

    private void loadPage(){
        if(accountObject != null) {
            this.txtNumber.setText(accountObject.getMsisdn());
            // Only VOICE gets the dedicated icon; every other type falls back to the saved
            // default.
            if (accountObject.getType() == AccountReset.TYPE.VOICE) {
                ivSelectedNumber.setImageResource(R.drawable.icon_selectednumber_voice);
            } else {
                ivSelectedNumber.setImageDrawable(defaultSelectedNumberIcon);
            }
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    //region UI Actions

    private void continueClick(){

		// The cast assumes the host is ActivitySTCResetPassword, whose goForth moves the flow on.
		if(getActivity() != null){
			((ActivitySTCResetPassword)getActivity()).goForth();
		}

    }
	
	private void showMeHowClick(){

        if(getActivity() != null){
            Intent intent = new Intent(getActivity(), WalkthroughActivity.class);
            // The source is sent as the enum's ordinal under a key equal to the enum's simple
            // name, so the receiver must decode it by position.
            intent.putExtra(WalkthroughActivity.SOURCE.class.getSimpleName(), WalkthroughActivity.SOURCE.RESETPASSWORD.ordinal());
            // Started from the activity rather than the fragment, so the result for request code
            // 2037 reaches the activity's onActivityResult.
            getActivity().startActivityForResult(intent, 2037);
        }

    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region UI Input Listeners
    private View.OnClickListener clickListenerContinue = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(getActivity() != null) {
                Analytics.with(getActivity()).screen("Continue Button Clicked");
            }
            continueClick();
        }
    };

    private View.OnClickListener clickListenerShowMeHow = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showMeHowClick();
        }
    };

    //endregion
}
