/*
 * Loads the user's notification preferences on a background thread and lists each non-parent
 * preference as a titled switch row inside llAccountMenu. The base class's handler brings the
 * result back to the main thread, so all view changes happen there. Flipping a switch sets the
 * flag on that preference object and calls DataAccess to enable or disable the key "not-" plus its
 * category. It then hands a call to updateServerToken(null, 3) to a WorkerFunnel that all switches
 * share.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.NotificationPreference;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.Worker;
import com.selnenia.vivabahrain.lib.WorkerFunnel;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class ActivitySettingsNotifications extends ActionBarActivityBase {

  @Override
  protected void onSaveState(Bundle bundle) {
  }

  @Override
  protected void onRestoreState(Bundle bundle) {
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_settings_notifications;
  }

  @Override
  protected void onCreate() {
    changeStatusBarColor(R.color.color_bg_settings, false);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setActivityToolbarTitle(getString(R.string.account_settings_notification));
    findViewById(R.id.txtHeader).setVisibility(View.GONE);
    ((TextView)findViewById(R.id.txtHeader)).setText("");
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
    }
    // initialize must come first, since loadMenuItems and displaySkeletons read llAccountMenu.
    initialize();
    loadMenuItems();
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
    supportFinishAfterTransition();
  }

  private LinearLayout llAccountMenu;

  private void initialize() {
    llAccountMenu = findViewById(R.id.llAccountMenu);
  }

  private void loadMenuItems() {
    // Turns any rows already in llAccountMenu into skeleton placeholders while the data loads; an
    // empty container is left as it is.
    displaySkeletons();
    displayProgress();
    new Thread(() -> {
      // The data call runs off the main thread, and its result is posted back through handler
      // before any view is touched.
      final DataResult dataResult = DataAccess.getInstance().getNotificationPreferences();
      handler.post(() -> {
          hideProgress();
          // On error the early return leaves the current rows, including any skeletons, in place.
          if (checkDataResultError(dataResult, ParseProvider.NotificationPreferences.class)) {
            return;
          }
          // The old and skeleton rows are dropped before rebuilding, so a repeated load does not
          // duplicate rows.
          llAccountMenu.removeAllViews();
          final ParseProvider.NotificationPreferences notificationPreferences
              = (ParseProvider.NotificationPreferences) dataResult.getData();
          View view = null;
          for (int i = 0; i < notificationPreferences.list.size(); i++) {
            final NotificationPreference pref = notificationPreferences.list.get(i);
            // Parent entries get no row; only non-parent preferences are shown as switches.
            if (!pref.isParent()) {
              view = getLayoutInflater().inflate(R.layout.view_account_menu_item_levelx_switch_alt, null);
              SwitchMaterial aSwitch = view.findViewById(R.id.sw);
              // The initial state is set before checkedChangeListener is attached below, so
              // showing the stored value does not send an enable or disable request.
              aSwitch.setOnCheckedChangeListener(null);
              aSwitch.setChecked(pref.isEnabled());
              ((TextView)view.findViewById(R.id.txtTitle)).setText(pref.getTitle());
              ((TextView)view.findViewById(R.id.txtDescription)).setText(pref.getDetails());
              view.findViewById(R.id.txtIcon).setVisibility(View.GONE);
              // The tag tells the shared listener which preference this switch controls.
              aSwitch.setTag(pref);
              aSwitch.setOnCheckedChangeListener(checkedChangeListener);
              llAccountMenu.addView(view);
            }
          }
          // view ends up as the last row added, and hiding its separator leaves no divider under
          // the final item. If no non-parent preference exists, view stays null and this step is
          // skipped.
          if (view != null) {
            view.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
          }
      });
    }).start();
  }

  private void displaySkeletons() {
    View view = null;
    // For each existing row, the switch and icon are hidden and the title and description are
    // covered by their SkeletonLayouts.
    for (int i = 0; i < llAccountMenu.getChildCount(); i++) {
      view = llAccountMenu.getChildAt(i);
      view.findViewById(R.id.sw).setVisibility(View.GONE);
      view.findViewById(R.id.txtIcon).setVisibility(View.GONE);
      ((SkeletonLayout)view.findViewById(R.id.skeletonTitle)).showSkeleton();
      ((SkeletonLayout)view.findViewById(R.id.skeletonDescription)).showSkeleton();
    }
    // As in the loaded list, the last row's separator is hidden; an empty container skips this
    // step.
    if (view != null) {
      view.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * One funnel, created with 1, is shared by every switch, so all token updates go through the
   * same WorkerFunnel.
   */
  private final WorkerFunnel funnel = new WorkerFunnel(1);

  /**
   * A single listener serves every row; the preference comes from the switch's tag.
   */
  private final CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
    final NotificationPreference pref = (NotificationPreference) buttonView.getTag();
    // the profile's list, which updateServerToken sends, holds this same object
    pref.setEnabled(isChecked);
    // The two branches differ only in the DataAccess call. Both then pass updateServerToken(null,
    // 3) to the funnel instead of calling it inside the listener.
    if (isChecked) {
      DataAccess.getInstance().enableNotificationPreference("not-" + pref.getCategory());
      funnel.addWorker(new Worker(() -> {
        DataAccess.getInstance().updateServerToken(null, 3);
        return null;
      }));
    } else {
      DataAccess.getInstance().disableNotificationPreference("not-" + pref.getCategory());
      funnel.addWorker(new Worker(() -> {
          DataAccess.getInstance().updateServerToken(null, 3);
          return null;
      }));
    }
  };
}
