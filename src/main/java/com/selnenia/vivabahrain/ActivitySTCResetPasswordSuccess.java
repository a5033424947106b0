/*
 * Shows a formatted success message after an account reset, then closes itself after about three
 * seconds and returns the AccountReset it received to the caller. Without an "AccountReset" extra
 * it closes at once, and a recreated instance also closes.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.Environment;

public class ActivitySTCResetPasswordSuccess extends ActionBarActivityBase
{
    private AccountReset accountObject = null;
    private TextView txtText = null;

    @Override
    protected int getContentView()
    {
        return R.layout.activity_stc_resetpassword_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        finish();
    }

    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    @Override
    protected void onCreate()
    {
        txtText = findViewById(R.id.tv_sub);
        txtText.setText(Environment.fromHtml(getString(R.string.account_reset_success_desc)), TextView.BufferType.SPANNABLE);

        if (getIntent() == null || !getIntent().hasExtra("AccountReset"))
        {
            finish();
            return;
        }
        accountObject = getIntent().getParcelableExtra("AccountReset");

        // The wait runs on a separate thread so the screen stays responsive, and finishing is
        // posted back through handler. An interrupted sleep just ends the wait early.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                } catch (Exception e) {}

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent();
                        intent.putExtra("AccountReset", accountObject);
                        finishWithIntent(intent);
                    }
                });
            }
        }).start();

    }

    private void logFirebaseFirstLoginEvent(){

    }
    @Override
    public void goBack()
    {
    }
}
