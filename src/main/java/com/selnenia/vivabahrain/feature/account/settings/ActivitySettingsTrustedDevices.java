/*
 * Shows the devices the account trusts and lets the user open each one's activity history.
 * onCreate binds the views, then loadTrustedDevices shows placeholder rows and fetches the list on
 * a worker thread, posting the outcome back through handler. A trust error shows an explainer
 * panel with two buttons, other failures show a dialog that closes the screen, and success builds
 * one row per device followed by an entry for non-trusted activity. Screens opened from here
 * report back through onActivityResult, whose extras decide whether to reload, close or forward
 * the result.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.ActivitySTCMakeTrusted;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivitySettingsTrustedDevices extends ActionBarActivityBase {
	/**
	 * Last successfully loaded list; stays null until a load succeeds. Rows read their device from
	 * view tags, not from this field.
	 */
	private ArrayList<TrustedDevice> trustedDevices = null;

	private LinearLayout llEmpty, llTrustedDevices;
	private Button btnMake, btnLearn;

	/**
	 * Reads the device from the tag that getDeviceView puts on the clicked rlTrustedDevice view.
	 */
	private final View.OnClickListener clickListenerTrustedDevice = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View v) {
			trustedDeviceClick((TrustedDevice) v.getTag());
		}
	};
	private final View.OnClickListener clickListenerNonTrustedDevicesActivities = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View v) {
			nonTrustedDevicesActivitiesClick();
		}
	};
	private final View.OnClickListener clickListenerLearn = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View v) {
			learnClicked();
		}
	};
	private final View.OnClickListener clickListenerMakeTrusted = new OnSingleClickListener() {
		@Override
		public void onPerformClick(View v) {
			makeTrustedClicked();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the extras are checked, in this order, and requestCode and resultCode are ignored.
		// A flag is read only when the ones before it are absent or not 1, and a null intent goes
		// straight to super.
		if (data != null) {
			if (data.getIntExtra("REFRESH", 0) == 1 || data.getIntExtra("TRUSTED", 0) == 1) {
				// Reloading goes back through displaySkeletons, so the list is rebuilt from
				// scratch.
				loadTrustedDevices();
			}
			else if (data.getIntExtra("GOBACKTOSETTINGSANDREFRESH", 0) == 1) {
				finish();
			}
			else if (data.getIntExtra("RESET_PASSWORD", 0) == 1) {
				// Unlike the plain finish above, the returned intent itself is handed to
				// finishWithIntent.
				finishWithIntent(data);
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_settings_trusted_devices;
	}

	@Override
	protected void onCreate() {
		changeStatusBarColor(R.color.color_bg_settings, false);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setActivityToolbarTitle(getString(R.string.account_settings_trusted_devices));
		// The back icon is only set when an action bar was attached, so a missing bar leaves the
		// default navigation.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
		}
		// Must run before initialize, because loading touches llEmpty, llTrustedDevices and both
		// buttons.
		loadComponents();
		initialize();
	}

	/**
	 * Nothing is saved or restored, so the list lives only as long as this instance.
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveState(Bundle saveStateOutBundle) {
	}

	@Override
	protected boolean onToolbarBackPressed() {
		// Returning true marks the toolbar back press as handled, so it ends in the same
		// transition finish as the back key.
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

	private void loadComponents() {
		llEmpty = findViewById(R.id.llEmpty);
		llTrustedDevices = findViewById(R.id.llTrustedDevices);
		btnMake = findViewById(R.id.btnMake);
		btnLearn = findViewById(R.id.btnLearn);
	}

	private void initialize() {
		loadTrustedDevices();
	}

	private void loadTrustedDevices() {
		displaySkeletons();
		// The fetch runs off the calling thread, and every view change is posted through handler
		// instead of being made on the worker thread.
		new Thread(() -> {
			final DataResult result = DataAccess.getInstance().getTrustedDevicesNative(true);
			handler.post(() -> {
				// Skeleton rows are cleared before any branch, so even when preProcessResult stops
				// here the container is left empty.
				llTrustedDevices.removeAllViews();

				if (preProcessResult(result)) {
					return;
				}

				if (result.failed()) {
					// Only a trust error keeps the screen open; an API error or any other failure
					// shows a dialog and then finishes.
					if (result.isTrustError()) {
						showDeviceNotTrusted();
					}
					else if (result.failedWithApiError()) {
						displayApiError(result.getApiError(), this::finish);
					}
					else {
						displayErrorDialog(R.string.err_generic, this::finish);
					}
				}
				else if (result.hasValidData(ArrayList.class)) {
					trustedDevices = (ArrayList<TrustedDevice>) result.getData();
					showTrustedDevices(trustedDevices);
				}
				else {
					displayErrorDialog(R.string.err_generic, this::finish);
				}
			});
		}).start();
	}

	private void showDeviceNotTrusted() {
		// Listeners are attached here, not in loadComponents, so both buttons only do something
		// once this panel has been shown.
		btnLearn.setVisibility(View.VISIBLE);
		btnMake.setVisibility(View.VISIBLE);
		btnLearn.setOnClickListener(clickListenerLearn);
		btnMake.setOnClickListener(clickListenerMakeTrusted);
		llEmpty.setVisibility(View.VISIBLE);
		llTrustedDevices.setVisibility(View.GONE);
	}

	private void showTrustedDevices(ArrayList<TrustedDevice> trustedDevices) {
		// With an empty list the loop adds nothing, yet the non-trusted activity entry is still
		// added, so it is always the last child.
		for (TrustedDevice trustedDevice : trustedDevices) {
			View view = getDeviceView(trustedDevice);
			llTrustedDevices.addView(view);
		}

		// Add "Display non trusted devices activities" view
		View viewNonTrustedDevicesActivities = getLayoutInflater().inflate(
				R.layout.view_settings_non_trusted_devices_activities, null);
		viewNonTrustedDevicesActivities.setOnClickListener(clickListenerNonTrustedDevicesActivities);
		llTrustedDevices.addView(viewNonTrustedDevicesActivities);
	}

	private View getDeviceView(TrustedDevice trustedDevice) {
		// The stored preference is cast to long and read again for every row. A matching device is
		// flagged as signed in on the same object held in trustedDevices.
		long trustedDeviceId = (long) DataAccess.getInstance().getPreference(
				PreferencesProvider.PreferenceType.TRUSTEDDEVICEID);
		if (trustedDevice.getId() == trustedDeviceId) {
			trustedDevice.setSignedIn(true);
		}

		View view = getLayoutInflater().inflate(R.layout.view_settings_trusted_device, null);
		ImageView ivTrustedDevice = view.findViewById(R.id.ivTrustedDevice);
		TextView txtTrustedDevice = view.findViewById(R.id.txtTrustedDevice);
		TextView txtTrustedDeviceSignedIn = view.findViewById(R.id.txtTrustedDeviceSignedIn);
		TextView txtTrustedDeviceDescription = view.findViewById(R.id.txtTrustedDeviceDescription);
		View ivSignedIn = view.findViewById(R.id.ivSignedIn);

		txtTrustedDevice.setText(trustedDevice.getName());

		// Any type not listed here, null included, falls through to the generic icon.
		if (trustedDevice.getType() == TrustedDevice.TYPE.PHONE_ANDROID) {
			ivTrustedDevice.setImageResource(R.drawable.trusted_phone_android);
		}
		else if (trustedDevice.getType() == TrustedDevice.TYPE.TABLET_ANDROID) {
			ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_android);
		}
		else if (trustedDevice.getType() == TrustedDevice.TYPE.TABLET_APPLE) {
			ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_apple);
		}
		else if (trustedDevice.getType() == TrustedDevice.TYPE.PHONE_APPLE) {
			ivTrustedDevice.setImageResource(R.drawable.trusted_phone_apple);
		}
		else if (trustedDevice.getType() == TrustedDevice.TYPE.DESKTOP) {
			ivTrustedDevice.setImageResource(R.drawable.trusted_desktop);
		}
		else {
			ivTrustedDevice.setImageResource(R.drawable.trusted_other);
		}

		if (trustedDevice.isSignedIn()) {
			ivSignedIn.setVisibility(View.VISIBLE);
			txtTrustedDeviceSignedIn.setVisibility(View.VISIBLE);
			txtTrustedDeviceDescription.setVisibility(View.GONE);
		}
		else {
			ivSignedIn.setVisibility(View.GONE);
			txtTrustedDeviceSignedIn.setVisibility(View.GONE);
			txtTrustedDeviceDescription.setVisibility(View.VISIBLE);
			String description;

			// With location "X" and time "T" the text is "X - T". A location that is null or the
			// text "null" gives "T", a missing time gives "X", and with neither the text is empty.
			if (!isNull(trustedDevice.getLocation()) && !isNull(trustedDevice.getTime())) {
				description = trustedDevice.getLocation() + " - " + trustedDevice.getTime();
			}
			else if (isNull(trustedDevice.getLocation()) && !isNull(trustedDevice.getTime())) {
				description = trustedDevice.getTime();
			}
			else if (!isNull(trustedDevice.getLocation())) {
				description = trustedDevice.getLocation();
			}
			else {
				description = "";
			}

			// This overrides the VISIBLE set above, hiding the field when the description is
			// empty.
			txtTrustedDeviceDescription.setVisibility(description.length() > 0 ?
					View.VISIBLE : View.GONE);
			txtTrustedDeviceDescription.setText(description);
			if (description.length() == 0) {
				// With no description the name gets a bottom margin so the row keeps its height.
				// The cast to int happens before multiplying, so a dimension of 5.6 gives 5 * 3 =
				// 15. The layout params must belong to a RelativeLayout parent, or the cast fails.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
						txtTrustedDevice.getLayoutParams();
				layoutParams.bottomMargin = (int) getResources().getDimension(
						R.dimen.generic_5) * 3;
				txtTrustedDevice.setLayoutParams(layoutParams);
			}
		}

		// The tag is set on the root and on rlTrustedDevice, but only rlTrustedDevice gets the
		// listener, which reads the device back from its tag.
		view.setTag(trustedDevice);
		view.findViewById(R.id.rlTrustedDevice).setTag(trustedDevice);
		view.findViewById(R.id.rlTrustedDevice).setOnClickListener(
				clickListenerTrustedDevice);
		return view;
	}

	private boolean isNull(String value) {
		// The literal text "null", in any letter case, counts as absent just like a real null.
		return value == null || value.equalsIgnoreCase("null");
	}

	/**
	 * Resets the screen to its loading state before each fetch by hiding the empty panel and both
	 * buttons and showing three identical placeholder rows.
	 */
	private void displaySkeletons() {
		llEmpty.setVisibility(View.GONE);
		btnLearn.setVisibility(View.GONE);
		btnMake.setVisibility(View.GONE);

		llTrustedDevices.removeAllViews();
		llTrustedDevices.setVisibility(View.VISIBLE);

		View view = getLayoutInflater().inflate(R.layout.view_settings_trusted_device_skeleton,
				null);
		llTrustedDevices.addView(view);
		((SkeletonLayout) view.findViewById(R.id.skeletonIvTrustedDevice)).showSkeleton();
		((SkeletonLayout) view.findViewById(R.id.skeletonTxtTrustedDevice)).showSkeleton();

		view = getLayoutInflater().inflate(R.layout.view_settings_trusted_device_skeleton,
				null);
		llTrustedDevices.addView(view);
		((SkeletonLayout) view.findViewById(R.id.skeletonIvTrustedDevice)).showSkeleton();
		((SkeletonLayout) view.findViewById(R.id.skeletonTxtTrustedDevice)).showSkeleton();

		view = getLayoutInflater().inflate(R.layout.view_settings_trusted_device_skeleton,
				null);
		llTrustedDevices.addView(view);
		((SkeletonLayout) view.findViewById(R.id.skeletonIvTrustedDevice)).showSkeleton();
		((SkeletonLayout) view.findViewById(R.id.skeletonTxtTrustedDevice)).showSkeleton();
	}

	private void trustedDeviceClick(TrustedDevice trustedDevice) {
		Intent intent = new Intent(this, ActivitySettingsTrustedDeviceActivities.class);
		// The device travels as an intent extra, and whatever the opened screen returns is handled
		// by the extras checks in onActivityResult.
		intent.putExtra("TrustedDevice", trustedDevice);
		startActivityForResult(intent, 2165);
	}

	private void nonTrustedDevicesActivitiesClick() {
		Intent intent = new Intent(this, ActivitySettingsNonTrustedDevicesActivities.class);
		startActivityForResult(intent, 2167);
	}

	private void learnClicked() {
		VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

		Intent intent = new Intent(this, ActivitySTCWebView.class);
		// Only the exact code "ar" selects the Arabic page; every other language gets the English
		// one.
		if (vivaProfile.getLocaleLanguage().equals("ar"))
			intent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
		else
			intent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
		intent.putExtra("title", getResources().getString(R.string.trusted_title));
		startActivityForResult(intent, 2001);
	}

	private void makeTrustedClicked() {
		Intent intent = new Intent(this, ActivitySTCMakeTrusted.class);
		// Opens the flow that makes this device trusted; a returned TRUSTED or REFRESH flag of 1
		// makes onActivityResult reload the list.
		intent.putExtra("USERNAME", vivaProfile.getUsername());
		intent.putExtra("TYPEOFCONNECTION", 0);
		startActivityForResult(intent, 2041);
	}
}
