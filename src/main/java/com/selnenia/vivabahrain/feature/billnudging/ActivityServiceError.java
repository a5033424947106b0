/*
 * Shows an error screen after a plan upgrade or renewal fails to load, and reports the user's
 * choice to the caller through a result intent. Each exit finishes with one flag extra set to 1:
 * BACK for the system or toolbar back, HOME for the home button, and GOHOMEANDREFRESH when
 * goBackHomeAndRefresh is called.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivityServiceError extends ActionBarActivityBase{
    private final View.OnClickListener clickListenerHome = v -> onHomeClicked();

    public enum Type {
        UPGRADE, RENEW
    }

    @Override
    protected void onCreate(){
        // Without a launching intent the screen closes at once, because the type is read from that
        // intent.
        if (getIntent() == null) finish();
        else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
            }

            initialize();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_service_error;
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // nothing to save
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // nothing to restore
    }

    @Override
    public void onBackPressed(){
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack(){
        Intent intent = new Intent();
        intent.putExtra("BACK", 1);
        finishWithIntent(intent);
    }

    @Override
    public void goBackHomeAndRefresh(){
        Intent intent = new Intent();
        intent.putExtra("GOHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    private void goBackHome(){
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    private void initialize(){
        findViewById(R.id.btn1).setOnClickListener(clickListenerHome);

        // The type arrives as an ordinal under the enum's simple name. A missing extra defaults to
        // 0, which is UPGRADE, and the value must be a valid ordinal or the array index throws.
        Type type = Type.values()[getIntent().getIntExtra(Type.class.getSimpleName(), 0)];

        // The upgrade title is set first and replaced only for RENEW.
        setToolbarTitle(R.string.bn_upgrade_contract_title);
        if (type.equals(Type.RENEW)) setToolbarTitle(R.string.bn_renewal_contract_title);
    }

    private void onHomeClicked(){
        goBackHome();
    }
}
