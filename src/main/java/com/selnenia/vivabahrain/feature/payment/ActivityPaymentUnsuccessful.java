/*
 * Shows a failed-payment screen with the reason, if one came with the intent, and offers retry and
 * home buttons. Opening the screen logs a "Payment_Failure" event to Segment, and the retry button
 * logs its own click before closing. Retry simply finishes the activity, while home finishes with
 * a result that asks for a return home and a refresh.
 */
package com.selnenia.vivabahrain.feature.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.HashMap;

public class ActivityPaymentUnsuccessful extends ActionBarActivityBase {

	@Override
	protected void onCreate() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(R.string.bill_payment_recharge_title);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
		}

		if (getIntent() != null) {
		    // PARAMS wins: when it is present, its statusDescription is shown if non-empty, and
		    // ERROR is never checked even if the map has no description. For example, PARAMS
		    // without statusDescription plus ERROR "Declined" leaves the subtitle as the layout
		    // set it.
		    if(getIntent().hasExtra("PARAMS")){
                HashMap<String, Object> responseData = (HashMap) getIntent().getSerializableExtra("PARAMS");
                if(responseData.containsKey("statusDescription")&& responseData.get("statusDescription")!=null&&((String)responseData.get("statusDescription")).length()>0){
                    ((TextView) findViewById(R.id.txtSubTitle)).setText((String)responseData.get("statusDescription"));
                }
            }else if (getIntent().hasExtra("ERROR")&&getIntent().getStringExtra("ERROR")!=null&&getIntent().getStringExtra("ERROR").length()>0){
                ((TextView) findViewById(R.id.txtSubTitle)).setText(getIntent().getStringExtra("ERROR"));
            }
		}



		// The listeners are final fields assigned when the object is constructed, so they already
		// exist by the time onCreate wires them to the retry and home buttons.
		findViewById(R.id.btnRetry).setOnClickListener(clickListenerRetry);
		findViewById(R.id.btnHome).setOnClickListener(clickListenerHome);

		//Analytics
		Analytics.with(this).track("Payment_Failure");


	}

	@Override
	protected int getContentView() {
		return R.layout.activity_payment_unsuccessful;
	}

	@Override
	protected void onSaveState(Bundle bundle) {

	}

	@Override
	protected void onRestoreState(Bundle bundle) {

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void goBack() {

        // goBack finishes with no result intent, the same as retry.
        finish();
	}

	@Override
	public void goBackHomeAndRefresh() {

		// The result asks for home and refresh through the key GOBACKHOMEANDREFRESH set to 1.
		Intent i = new Intent();
		i.putExtra("GOBACKHOMEANDREFRESH", 1);
		finishWithIntent(i);
	}

	private void goBackAndRefresh() {
		Intent i = new Intent();
		i.putExtra("REFRESH", 1);
		finishWithIntent(i);
	}

	private final View.OnClickListener clickListenerRetry = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onRetry();
        }
    };

	private final View.OnClickListener clickListenerHome = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onHome();
        }
    };

	private void onRetry(){

        //Segment
        Analytics.with(this).track("PAR - Retry Payment Clicked",new Properties().putValue("Event name", "button click"));

		// Retry returns to the previous screen with no result intent, so it carries no refresh or
		// home request.
		finish();
    }

	private void onHome(){

		goBackHomeAndRefresh();
    }
}
