/*
 * Shows a success screen with a blank toolbar title and two ways out. The close icon calls finish
 * directly. The done button instead passes an empty Intent to the base class's finishWithIntent,
 * so the two exits take different paths.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityContactsInvitedSuccess extends ActionBarActivityBase  {

    private View ivClose = null;
    private Button btnDone = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle("");

        ivClose = findViewById(R.id.ivClose);
        btnDone = findViewById(R.id.btnDone);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries no target or extras; whatever it conveys depends on
                // finishWithIntent.
                Intent intent = new Intent();
                finishWithIntent(intent);
            }
        });
    }

    protected int getContentView() {
        return R.layout.activity_contacts_invited_success;
    }

    public void goBack() {

    }

    protected void onRestoreState(Bundle savedInstanceState) {

    }

    protected void onSaveState(Bundle outState) {
    }
}
