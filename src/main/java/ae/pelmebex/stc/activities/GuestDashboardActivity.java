/*
 * Guest dashboard that shows plan and device offers in two ViewPagers, each filled from its own
 * HTTP endpoint. Every onResume starts both requests. The shared onAPIRequestComplete callback
 * tells the two apart by request code, hides the matching loader and builds an adapter from the
 * response's "en" array. Taps on items and on the pay, help and branch cards open web pages
 * through an ACTION_VIEW intent. The handler field is how the background locale runnables get back
 * to the main thread.
 */
package ae.pelmebex.stc.activities;

import ae.pelmebex.stc.APIManager.APICompleted;
import ae.pelmebex.stc.APIManager.APIRequest;
import ae.pelmebex.stc.APIManager.Models.GuestDevices;
import ae.pelmebex.stc.APIManager.Models.GuestPlans;
import ae.pelmebex.stc.adapters.GuestDeviceAdapter;
import ae.pelmebex.stc.adapters.GuestPlanAdapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.CustomContextWrapper;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestDashboardActivity extends AppCompatActivity implements APICompleted, GuestPlanAdapter.OnItemClickListener, GuestDeviceAdapter.OnItemClickListener {

    /**
     * The request codes are the only way the shared callback can tell which list a response
     * belongs to.
     */
    private static final int REQUEST_CODE_PLAN = 100;
    private static final int REQUEST_CODE_DEVICE = 101;
    Toolbar toolbar;
    ViewPager plan_viewPager, device_viewPager;
    ArrayList<GuestPlans> planList;
    ArrayList<GuestDevices> deviceList;
    private View btPayNow = null;
    private View help_card_view = null;
    private View branch_card_view = null;
    private View planLoader, deviceLoader;

    TextView tv_toolbar_title;
    ImageView iv_back;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * the locale thread run on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stc_guest_dashboard);

        // Starts the background profile lookup, which may later recreate this activity with a
        // different locale.
        applyLanguage();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setToolbarTitle(R.string.guest_dashboard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        device_viewPager = findViewById(R.id.device_viewPager);
        plan_viewPager = findViewById(R.id.plan_viewPager);
        deviceLoader = findViewById(R.id.device_loading);
        planLoader = findViewById(R.id.plan_loading);
        btPayNow = findViewById(R.id.bt_paynow);

        btPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClick(v);
            }
        });
        help_card_view = findViewById(R.id.help_card_view);
        help_card_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHelpClick(v);
            }
        });
        branch_card_view = findViewById(R.id.branch_card_view);
        branch_card_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLocationClick(v);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from a browser, so both lists are fetched
        // again and their adapters replaced.
        getDeviceList();
        getPlanList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mnu_guest_dashboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemID = item.getItemId();
        if (menuItemID == R.id.logout) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Environment.LoadConfig(newBase, true);
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    /**
     * Prefers the layout's own title view and blanks the default title so the text is not shown
     * twice; without that view the activity title is used.
     */
    public void setToolbarTitle(int resTitle) {
        TextView toolbarTitle = findViewById(R.id.txtToolbarTitle);

        if (toolbarTitle != null) {
            toolbarTitle.setText(resTitle);
            setTitle("");
        } else {
            setTitle(resTitle);
        }
    }

    private void applyLanguage() {
        new Thread(new LocaleProfileRunnable(this)).start();
    }

    public void getDeviceList(){
        deviceLoader.setVisibility(View.VISIBLE);
        APIRequest insertNewDeviceId = new APIRequest(GuestDashboardActivity.this,
                "https://selfcare.example/api/account/guest-devices",
                GuestDashboardActivity.this, REQUEST_CODE_DEVICE);
        insertNewDeviceId.execute("HIGH");
    }

    public void getPlanList(){
        planLoader.setVisibility(View.VISIBLE);
        APIRequest getNewPlanService = new APIRequest(GuestDashboardActivity.this,
                "https://selfcare.example/api/account/guest-plans",
                GuestDashboardActivity.this, REQUEST_CODE_PLAN);
        getNewPlanService.execute("HIGH");
    }

    @Override
    public void onAPIRequestComplete(Boolean isSuccess, String result, int requestCode) {
        Log.d("1", "onAPIRequestComplete: "+requestCode);
        // Loaders are hidden before checking isSuccess, so they disappear on failure as well.
        if (requestCode == REQUEST_CODE_DEVICE)
            deviceLoader.setVisibility(View.GONE);
        if (requestCode == REQUEST_CODE_PLAN)
            planLoader.setVisibility(View.GONE);
        if (isSuccess) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Both endpoints must wrap their list in an "en" key; if it is missing, the
                // JSONException is caught below and the pager keeps its previous adapter.
                JSONArray resArray = jsonObject.getJSONArray("en");
                if (requestCode == REQUEST_CODE_DEVICE){
                    deviceList = GuestDevices.fromJson(resArray);
                    GuestDeviceAdapter adapter = new GuestDeviceAdapter(GuestDashboardActivity.this, deviceList);
                    adapter.setOnItemClickListener(this);
                    device_viewPager.setAdapter(adapter);
                    // Page margins and padding are in pixels.
                    device_viewPager.setPageMargin(30);
                }
                if (requestCode == REQUEST_CODE_PLAN){
                    planList = GuestPlans.fromJson(resArray);
                    GuestPlanAdapter adapter = new GuestPlanAdapter(GuestDashboardActivity.this, planList);
                    adapter.setOnItemClickListener(this);
                    plan_viewPager.setAdapter(adapter);
                    plan_viewPager.setPageMargin(30);
//setting the padding such that
//the PagerView does not clip the Pages
                    plan_viewPager.setClipToPadding(false);
                    plan_viewPager.setPageMargin(30);
//sets a padding around the pages
                    plan_viewPager.setPadding(60, 0, 150, 0);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // Every failure shows this toast, including the "un authorised" case.
            Toast.makeText(this, "Server Error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlanItemClick(GuestPlans plan) {
        // The URL comes straight from the parsed JSON entry.
        openBrowser(plan.getUrl());
    }

    @Override
    public void onDeviceItemClick(GuestDevices device) {
        openBrowser(device.getUrl());
    }

    private void onHelpClick(View v) {
        openBrowser("https://selfcare.example//support/contact-help-support");
    }

    private void onLocationClick(View v) {
        openBrowser("https://selfcare.example//support/store-locator");
    }

    private void onPayClick(View v) {
        openBrowser("https://selfcare.example//selfcare/quickpay");
    }

    /**
     * If no installed app can handle the ACTION_VIEW intent, startActivity throws and the error
     * snackbar is shown instead.
     */
    private void openBrowser(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception ex) {
            // Can't find browser
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void displayErrorSnackBar(int resSnackBarText) {
        // Snackbar.make needs llContainer in the current layout to find a parent view to attach
        // to.
        Snackbar snackBar = Snackbar.make(findViewById(R.id.llContainer), resSnackBarText, Snackbar.LENGTH_LONG);
        snackBar.show();
    }

}
