package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;

import java.util.ArrayList;

/**
 * Class representing the Manage Trusted Devices screen of the application
 */
public class ActivityTrustedManageDevices extends ActionBarActivityBase {

    //view holding the add trusted device button
    private View txtAddTrustedDevice = null;

    //the container for trustded devices view
    private LinearLayout llTrustedDevices = null;

    //the container for loading un trustded devices activity view
    private View pbloadingUnTrustedDevicesActivity = null;

    //the container for un trustded devices activity view
    private LinearLayout llUnTrustedDevicesActivity = null;

    //the container for show all untrustded devices activity btn view
    private View txtShowAllUnTrustedDeviceActivity = null;

    //the list of un trusted acitivites 
    private ArrayList<UnTrustedDeviceActivity> untrustedActivites;

    /**
     * OnCreate Event, Initializes the activity
     */
    @Override
    protected void onCreate() {
        //store reference to views
        Toolbar toolbar = findViewById(R.id.toolbar);

        //assigned toolbar as the actionbar
        setSupportActionBar(toolbar);

        //set toolbar title
        setToolbarTitle(R.string.trusted_managetitle);

        //add back button to action toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling home-as-up so this icon replaces the default up arrow.
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // Views, listeners and both loads are set up only when an intent is present.
        if (getIntent() != null) {
            //create a trusted devices list if none was passed
            ArrayList<TrustedDevice> untrustedDevices = getIntent().getParcelableArrayListExtra("LISTTrustedDevice");
            // A missing extra becomes an empty list, so no device rows are added.
            if(untrustedDevices == null)
                untrustedDevices = new ArrayList<>();

            //store reference of add trusted device view view
            txtAddTrustedDevice = findViewById(R.id.txtAddTrustedDevice);

            //register to the add trusted device click event
            txtAddTrustedDevice.setOnClickListener(clickListenerAddTrustedDevice);

            //store reference to the trusted devices container
            llTrustedDevices = findViewById(R.id.llTrustedDevices);

            //load trusted devices list
            showTrustedDevices(untrustedDevices);

            //store reference of loading trusteded devices activity 
            pbloadingUnTrustedDevicesActivity = findViewById(R.id.pbLoadingUnTrustedDevicesActivity);

            //hide loading while creating data
            this.pbloadingUnTrustedDevicesActivity.setVisibility(View.GONE);        

            //store reference of untrustded devices container view
            llUnTrustedDevicesActivity = findViewById(R.id.llUnTrustedDevicesActivity);

            //load un trusted device activity for the last 3 activities
            loadUnTrustedDevicesActivity();

            //store reference of show all untrustded devices activities view
            txtShowAllUnTrustedDeviceActivity = findViewById(R.id.txtShowAllUntrustedDevicesActivities);

            //register to the show all untrustded device click event
            txtShowAllUnTrustedDeviceActivity.setOnClickListener(clickListenerShowAllUntrustedDeviceActivity);
        }
    }

    /**
     * Returns the resource id for inflating the activity view
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_trusted_manage;
    }

    /**
     * OnDestroy event
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * onCreateOptionsMenu event
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

/**********************************************************************************************************************
    Virtual Methods Implementation
/*********************************************************************************************************************/

    /**
     * @return void
     * Does nothing on this screen
     */
    @Override
    public void goBack() {

    }

    /**
     * @return void
     * No page state to restore
     */
    @Override
    protected void onRestoreState(Bundle state) {
    }

    /**
     * @return void
     * No page state to store
     */
    @Override
    protected void onSaveState(Bundle state) {

    }

/*********************************************************************************************************************
    Helper Methods
 *********************************************************************************************************************
 */

    /**
     * @param dataList: list of data entries
     * @return void
     * display data list entries
     */
    private void showTrustedDevices(ArrayList<TrustedDevice> dataList) {

        //clear out list
        llTrustedDevices.removeAllViews();

        //declare inflater objects holders for layout customization
        View viewTrustedDevice = null;
        // Both holders are declared outside the loop so that afterwards they still point at the
        // last row. That row's bottom margin is then reset to 0, leaving spacing only between
        // rows. With an empty list they stay null and the reset is skipped. The params are read
        // after addView because a view inflated with a null parent has none until the container
        // assigns LinearLayout params.
        LinearLayout.LayoutParams paramsTrustedDevice = null;

        //loop device objects and add entry
        for(TrustedDevice device: dataList) {

            //inflate the data entry view
            viewTrustedDevice = getLayoutInflater().inflate(R.layout.view_trusted_managedevice, null);

            //set the data item in the view holder objects to be used on click event
            viewTrustedDevice.findViewById(R.id.rlTrustedDevice).setTag(device);

            //register for click event on the device view
            viewTrustedDevice.findViewById(R.id.rlTrustedDevice).setOnClickListener(clickListenerTrustedDevice);

            //add the view to the trusted devices container
            llTrustedDevices.addView(viewTrustedDevice);

            //store reference to the layout parameters of the device view
            paramsTrustedDevice = (LinearLayout.LayoutParams) viewTrustedDevice.getLayoutParams();

            //manipulate layout to set spacing from the bottom
            paramsTrustedDevice.bottomMargin = (int)getResources().getDimension(R.dimen.container_spacingvertical);

            //assign margin parameters back to the layout
            viewTrustedDevice.setLayoutParams(paramsTrustedDevice);

            //load device data into the view
            loadDevice(viewTrustedDevice, device);
        }

        //check layout if it is last view objects and set bottom margin of last view 0 px
        if(viewTrustedDevice != null) {

            //set the last bottom spacing to 0
            paramsTrustedDevice.bottomMargin = 0;
            //assign margin parameters back to the layout
            viewTrustedDevice.setLayoutParams(paramsTrustedDevice);
        }
    }

    /**
     * @param view: view holding data entry
     * @param deviceData: the trusted device data entry
     * return void
     * loads the data entry to the view
     */
    private void loadDevice(View view, final TrustedDevice deviceData) {

        // The row layout must contain all five of these ids, since each is used below without a
        // null check.
        ImageView ivTrustedDevice = view.findViewById(R.id.ivTrustedDevice);
        TextView txtTrustedDevice = view.findViewById(R.id.txtTrustedDevice);
        TextView txtSignedIn = view.findViewById(R.id.txtTrustedDeviceSignedIn);
        TextView txtTrustedDeviceDescription = view.findViewById(R.id.txtTrustedDeviceDescription);
        View ivSignedIn = view.findViewById(R.id.ivSignedIn);

        //set device named
        txtTrustedDevice.setText(deviceData.getName());

        //assign icon according to type
        if(deviceData.getType()== TrustedDevice.TYPE.PHONE_ANDROID)
            ivTrustedDevice.setImageResource(R.drawable.trusted_phone_android);
        else if(deviceData.getType()== TrustedDevice.TYPE.TABLET_ANDROID)
            ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_android);
        else if(deviceData.getType()== TrustedDevice.TYPE.TABLET_APPLE)
            ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_apple);
        else if(deviceData.getType()== TrustedDevice.TYPE.PHONE_APPLE)
            ivTrustedDevice.setImageResource(R.drawable.trusted_phone_apple);
        else if(deviceData.getType()== TrustedDevice.TYPE.DESKTOP)
            ivTrustedDevice.setImageResource(R.drawable.trusted_desktop);
        else
            ivTrustedDevice.setImageResource(R.drawable.trusted_other);

        //check if device is signed in or not
        if(deviceData.isSignedIn()) {
            // Icon and label are toggled together. GONE also frees their space for devices that
            // are not signed in.
            ivSignedIn.setVisibility(View.VISIBLE);
            txtSignedIn.setVisibility(View.VISIBLE);
        }else{
            ivSignedIn.setVisibility(View.GONE);
            txtSignedIn.setVisibility(View.GONE);
        }

        //assign location and time of last activity
        txtTrustedDeviceDescription.setText(deviceData.getLocation() + " - " + deviceData.getTime());
    }

    /**
     * @return void
     * Asynch call to the data layer to load untrusteded devices activity
     */
    private void loadUnTrustedDevicesActivity() {

        //display the progress indicator
        this.pbloadingUnTrustedDevicesActivity.setVisibility(View.VISIBLE);
        // The list stays hidden until data arrives. It remains hidden if the load fails or returns
        // no activities.
        this.llUnTrustedDevicesActivity.setVisibility(View.GONE);

        new Thread(new Runnable() {
            // untrustedActivites is reset to an empty list first and replaced only on success. The
            // show-all screen therefore gets an empty list while loading or after a failure.
            public void run() {
                //initialize un trusted devices activity list
                untrustedActivites = new ArrayList<>();

                //call data access to get the un trusted devices activity
                final DataResult result = DataAccess.getInstance().getUnTrustedActivityNative(true);

                // Views are touched only on the UI thread, through handler.
                handler.post(new Runnable() {
                    public void run() {
                        //hide progress indicator
                        pbloadingUnTrustedDevicesActivity.setVisibility(View.GONE);

                        //check get un trusted devices result status
                        if (result.failed()) {
                            //check trust error
                            if(result.isTrustError()) {
                                //add extra to notify calling activity to refresh
                                Intent intent = new Intent();
                                // A trust error closes this screen with REFRESH for the caller.
                                // The error checks run in the same order as in
                                // ActivityTrustedAddDevice.
                                intent.putExtra("REFRESH", 1);
                                //close the activity with the result
                                finishWithIntent(intent);
                                return;
                            }

                            //check api error
                            if(result.failedWithApiError()) {
                                displayApiError(result.getApiError());
                                return;
                            }

                            //check auth error
                            if(!result.isAuthError()) {
                                //display error message to the user
                                displayErrorSnackBar(result, -1, null);
                            }
                            // Auth errors also end here, with no snackbar.
                            return;
                        }

                        //check data object cast
                        if(!result.hasValidData(ArrayList.class)) {
                            //display generic error
                            displayErrorSnackBar(R.string.err_generic);
                            return;
                        }

                        //get data list un trusted activities
                        untrustedActivites = (ArrayList<UnTrustedDeviceActivity>) result.getData();

                        //show the un trusted activities
                        showUntrustedActivities(untrustedActivites);
                    }
                });
            }
        }).start();
    }

     /**
     * @param activitiesData: list of data entries
     * @return void
     * display data list entries
     */
    private void showUntrustedActivities(ArrayList<UnTrustedDeviceActivity> activitiesData) {

        //store reference to the last three activities
        View untrustedActivity1 = llUnTrustedDevicesActivity.findViewById(R.id.untrustedActivity1);
        // Three fixed slots in the layout show at most the first three activities, in list order.
        View untrustedActivity2 = llUnTrustedDevicesActivity.findViewById(R.id.untrustedActivity2);
        View untrustedActivity3 = llUnTrustedDevicesActivity.findViewById(R.id.untrustedActivity3);

        //initialize visibility state of the three activities
        untrustedActivity1.setVisibility(View.GONE);
        // All slots are hidden first, so a shorter list leaves the unused ones hidden. An empty
        // list also leaves the container hidden.
        untrustedActivity2.setVisibility(View.GONE);
        untrustedActivity3.setVisibility(View.GONE);

        //check number of activities to show
        if(activitiesData.size() >= 3){

            //display activity list
            llUnTrustedDevicesActivity.setVisibility(View.VISIBLE);

            //show three activity views
            untrustedActivity3.setVisibility(View.VISIBLE);
            untrustedActivity2.setVisibility(View.VISIBLE);
            untrustedActivity1.setVisibility(View.VISIBLE);

            //now show each activity data
            showUntrustedActivity(untrustedActivity1, activitiesData.get(0));
            // Entries past index 2 are not shown here. The show-all screen receives the full list.
            showUntrustedActivity(untrustedActivity2, activitiesData.get(1));
            showUntrustedActivity(untrustedActivity3, activitiesData.get(2));

        }else if(activitiesData.size() == 2){

            //display activity list
            llUnTrustedDevicesActivity.setVisibility(View.VISIBLE);

            //show two activity views
            untrustedActivity2.setVisibility(View.VISIBLE);
            // The third slot stays hidden.
            untrustedActivity1.setVisibility(View.VISIBLE);

            //now show each activity data
            showUntrustedActivity(untrustedActivity1, activitiesData.get(0));
            showUntrustedActivity(untrustedActivity2, activitiesData.get(1));

        }else if(activitiesData.size() == 1){

            //display activity list
            llUnTrustedDevicesActivity.setVisibility(View.VISIBLE);

            //show one activity view
            untrustedActivity1.setVisibility(View.VISIBLE);

            //now show each activity data
            showUntrustedActivity(untrustedActivity1, activitiesData.get(0));
        }
    }

   /**
     * @param view: view holding activity data entry
     * @param activityData: activity data item
     * return void
     * loads the data entry to the view
     */
    private void showUntrustedActivity(View view, UnTrustedDeviceActivity activityData) {

        // Each slot layout must contain these ids, since each is used below without a null check.
        TextView txtUnTrustedDeviceActivity = view.findViewById(R.id.txtUnTrustedDeviceActivity);
        TextView txtUnTrustedDeviceDate = view.findViewById(R.id.txtUnTrustedDeviceDate);
        TextView txtUnTrustedDevicePlace = view.findViewById(R.id.txtUnTrustedDevicePlace);
        TextView txtUnTrustedDeviceSignedIn = view.findViewById(R.id.txtUnTrustedDeviceSignedIn);
        ImageView ivType = view.findViewById(R.id.ivType);

        //load activity data into the view
        txtUnTrustedDeviceActivity.setText(activityData.getOperation());

        //assign date of last activity
        txtUnTrustedDeviceDate.setText(activityData.getTimestamp());

        //set the location of the device
        txtUnTrustedDevicePlace.setText(activityData.getLocation());

        //set the name of the device 
        txtUnTrustedDeviceSignedIn.setText(activityData.getDeviceName());

        //assign icon according to type
        if(activityData.getType()== UnTrustedDeviceActivity.TYPE.PHONE_ANDROID)
            ivType.setImageResource(R.drawable.trusted_phone_android);
        else if(activityData.getType()== UnTrustedDeviceActivity.TYPE.TABLET_ANDROID)
            ivType.setImageResource(R.drawable.trusted_tablet_android);
        else if(activityData.getType()== UnTrustedDeviceActivity.TYPE.TABLET_APPLE)
            ivType.setImageResource(R.drawable.trusted_tablet_apple);
        else if(activityData.getType()== UnTrustedDeviceActivity.TYPE.PHONE_APPLE)
            ivType.setImageResource(R.drawable.trusted_phone_apple);
        else if(activityData.getType()== UnTrustedDeviceActivity.TYPE.DESKTOP)
            ivType.setImageResource(R.drawable.trusted_desktop);
        else
            ivType.setImageResource(R.drawable.trusted_other);
    }

  /**
     * @return void
     * Fired on add trusted device click event
     */
    private void addTrustedDeviceClick() { 

        //create intent for the add trusted device activity
        Intent intent = new Intent(this, ActivityTrustedAddDevice.class);

        //start intent
        startActivityForResult(intent, 2026);
    }

   /**
     * @return void
     * Fired on show all un trusted devices activities click event
     */
    private void showAllUnTrustedDevicesActivityClick() { 

        //create intent for the un trusted activities activity
        Intent intent = new Intent(this, ActivityTrustedUnTrustedActivity.class);

        //store devices operation list
        intent.putParcelableArrayListExtra("LISTUnTrustedDeviceActivity", untrustedActivites);

        //start intent
        startActivityForResult(intent, 2024);
    }

    /**
     * @return void
     * activity result event fires after returning from an opened activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //check requested code
        if (requestCode == 2027) { //activity result came from the device account activity which got back from here

            //check result of the activity from account
            if(resultCode == RESULT_OK) {
                //check if there exists an intent to logout
                if(data != null && data.hasExtra("LOGOUT")) {
                    //check logout value in intent
                    if(data.getIntExtra("LOGOUT", 0) == 1) {
                        //pass the logout request back
                        finishWithIntent(data);
                    }
                }else if(data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) { //intent to go to home
                    //request to notify home to refresh
                    finishWithIntent(data);
                }else if(data != null && data.hasExtra("GOBACKTOSETTINGSANDREFRESH")) { //intent to go to settings and refresh
                    //now notify the settings screen to refresh
                    Intent newIntent = new Intent();
                    // For request 2027, opened from trustedDeviceClick, the caller gets REFRESH
                    // instead of the original extra. This is the same signal this screen sends on
                    // a trust error.
                    newIntent.putExtra("REFRESH", 1);

                    //request to go back to settings and refresh
                    finishWithIntent(newIntent);
                }
            }
        }else if(requestCode == 2024) {

            //check result of the activity
            if(resultCode == RESULT_OK) {
                //check if there exists an intent to go back to home and refresh
                if(data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) {
                    //pass result back with same
                    finishWithIntent(data);
                }
            }
        }else if(requestCode == 2026) { //activity result came from the add trusted device activity

            //check result of the activity
            if(resultCode == RESULT_OK) {
                //check if there exists an intent to go back to home and refresh
                if(data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) {
                     //request to notify home to refresh
                    finishWithIntent(data);
                }else if(data != null && data.hasExtra("GOBACKTOSETTINGSANDREFRESH")) { //intent to go to settings and refresh
                    //now notify the settings screen to refresh
                    Intent newIntent = new Intent();
                    // The same translation applies for the add-device screen, whose trust error
                    // returns GOBACKTOSETTINGSANDREFRESH.
                    newIntent.putExtra("REFRESH", 1);

                    //request to go back to settings and refresh
                    finishWithIntent(newIntent);
                }
            }
        }

        //default method
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return void
     * Fired on trusted device click event
     */
    private void trustedDeviceClick(TrustedDevice device) { 

        //create intent for the trusted account activity
        Intent intent = new Intent(this, ActivityTrustedAccountActivity.class);

        //store the selected device
        intent.putExtra("TrustedDevice", device);

        //store source variable as the manage trusted devices
        intent.putExtra("SOURCE", ActivityTrustedAccountActivity.SOURCE.MANAGETRUSTEDDEVICES.ordinal());

        //start intent
        startActivityForResult(intent, 2027);
    }

    /*****************************************************************************************************************
     Click Listeners
    *****************************************************************************************************************
    */

    /**
     * @return void
     * Fired on trusted device item click, opens the device account activity
     */
    private View.OnClickListener clickListenerTrustedDevice = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the TrustedDevice set on rlTrustedDevice in showTrustedDevices. This
            // listener is registered only on those views, so the cast holds.
            final TrustedDevice device = (TrustedDevice)v.getTag();

            // The device name becomes part of the logged label. It is logged before navigating.
            logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", device.getName() + " Clicked", "Button_click", "Manage Devices");
            trustedDeviceClick(device);
        }
    };

    /**
     * @return void
     * Fired on add new trusted device view click, opens the activity to add a new device
     */
    private View.OnClickListener clickListenerAddTrustedDevice = new View.OnClickListener() {
        public void onClick(View v) {

            // Logged before the add-device screen opens with request 2026.
            logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Add new Trusted Device Clicked", "Button_click", "Manage Devices");
            addTrustedDeviceClick();
        }
    };

    /**
     * @return void
     * Fired on show all un trusted devices activity, showes a list with all the activities
     */
    private View.OnClickListener clickListenerShowAllUntrustedDeviceActivity = new View.OnClickListener() {
        public void onClick(View v) {

            // Logged before the show-all screen opens with request 2024.
            logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Show all untrusted device activity Clicked", "Button_click", "Manage Devices");
            showAllUnTrustedDevicesActivityClick();
        }
    };
}
