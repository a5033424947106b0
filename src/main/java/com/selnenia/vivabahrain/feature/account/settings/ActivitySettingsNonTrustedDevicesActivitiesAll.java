/*
 * Shows a read-only list of untrusted-device activities that arrives in the launching intent under
 * "LISTUnTrustedDeviceActivity". onCreate styles the status bar and toolbar, and it closes the
 * screen at once if that extra is missing. Otherwise it binds the list to a vertical RecyclerView
 * through AdapterNonTrustedDeviceActivities. Toolbar up and system back both end in
 * supportFinishAfterTransition.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;
import com.selnenia.vivabahrain.feature.account.settings.adapter.AdapterNonTrustedDeviceActivities;

import java.util.ArrayList;

public class ActivitySettingsNonTrustedDevicesActivitiesAll extends ActionBarActivityBase
{
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onSaveState(Bundle bundle) {

  }

  @Override
  protected void onRestoreState(Bundle bundle) {

  }

  @Override
  protected int getContentView() {
    return R.layout.activity_settings_non_trusted_devices_activities_all;
  }

  @Override
  protected void onCreate() {
    changeStatusBarColor(R.color.color_bg_settings, false);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setActivityToolbarTitle(getString(R.string.account_settings_non_trusted_devices_activities));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
    }
    // With no extra there is nothing to show, so the screen finishes. The return keeps
    // loadComponents and initialize from running on an activity that is already closing.
    if (getIntent() == null || !getIntent().hasExtra("LISTUnTrustedDeviceActivity")) {
      finish();
      return;
    }
    // The list is handed to the adapter as it is; nothing here filters or sorts it.
    final ArrayList<UnTrustedDeviceActivity> activities = getIntent().getParcelableArrayListExtra("LISTUnTrustedDeviceActivity");
    // Must run before initialize, because showActivities uses rvActivities, which stays null until
    // this lookup.
    loadComponents();
    initialize(activities);
  }

  @Override
  protected boolean onToolbarBackPressed() {
    goBack();
    return true;
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  @Override
  public void goBack() {
    // Plays any shared-element return transition before finishing; with no transition this acts
    // like finish().
    supportFinishAfterTransition();
  }

  private RecyclerView rvActivities;
  private void loadComponents() {
    rvActivities = findViewById(R.id.rvActivities);
  }

  private void initialize(final ArrayList<UnTrustedDeviceActivity> activities) {
    showActivities(activities);
  }

  private void showActivities(final ArrayList<UnTrustedDeviceActivity> activities) {
    final AdapterNonTrustedDeviceActivities adapterNonTrustedDeviceActivities
        = new AdapterNonTrustedDeviceActivities(this, activities);
    rvActivities.setLayoutManager(new LinearLayoutManager(this));
    rvActivities.setAdapter(adapterNonTrustedDeviceActivities);
  }
}
