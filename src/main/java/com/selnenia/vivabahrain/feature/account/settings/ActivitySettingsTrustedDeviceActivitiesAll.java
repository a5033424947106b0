/*
 * Lists every recorded activity of one trusted device in a vertical RecyclerView, unlike the
 * detail screen, which stops at five. The device comes from the TrustedDevice intent extra.
 * onCreate closes the screen when the extra is missing; otherwise it sets a toolbar title naming
 * the device, binds the list view and hands the full activity list to the adapter.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.feature.account.settings.adapter.AdapterTrustedDeviceActivities;

public class ActivitySettingsTrustedDeviceActivitiesAll extends ActionBarActivityBase
{
    private TrustedDevice device;

    private RecyclerView rvActivities;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No result is handled here; everything goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_settings_trusted_device_activities_all;
    }

    @Override
    protected void onCreate()
    {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Toolbar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // Checked before the title is set, because the title needs the device name.
        if (getIntent() == null || !getIntent().hasExtra("TrustedDevice"))
        {
            finish();
            return;
        }
        device = getIntent().getParcelableExtra("TrustedDevice");
        setActivityToolbarTitle(String.format(getString(R.string.account_settings_trusted_device_activities), device.getName()));
        loadComponents();
        initialize();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    public void goBack()
    {
        // Both toolbar back and system back end here, finishing with any shared-element return
        // transition.
        supportFinishAfterTransition();
    }

    private void loadComponents()
    {
        rvActivities = findViewById(R.id.rvActivities);
    }

    private void initialize()
    {
        showActivities();
    }

    private void showActivities()
    {
        // The adapter gets the device's activity list as it is, with no limit or sorting, and the
        // LinearLayoutManager lays the items out in a single vertical column.
        AdapterTrustedDeviceActivities adapter = new AdapterTrustedDeviceActivities(this, device.getActivity());
        rvActivities.setLayoutManager(new LinearLayoutManager(this));
        rvActivities.setAdapter(adapter);
    }
}
