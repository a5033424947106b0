/*
 * Shows a swipeable tutorial for activating a SIM, then scans a barcode and validates it before
 * moving on to SIM type selection. initialize reads an optional SAS_DISCOUNT extra for the page
 * adapter and keeps the pointer row in llEoaPointers in step with the ViewPager2 page. Get started
 * opens ActivityCodeScanner for barcodes only; a non-empty scanned code is validated on a
 * background thread, with the call chosen by login state, and the result is handled back on the
 * main thread. On success ActivityActSimSimTypes is opened with the code and the returned SIM
 * number.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.activatesim;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.ActivityCodeScanner;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.adapter.AdapterActivateSimTutorial;

public class ActivityActivateSimTutorial extends Ekyc2ActivityBase {

    // Layout
    private LinearLayout llEoaPointers;
    private ViewPager2 vpImages;

    // Others
    private int index = 0;
    private String selfActivationSimDiscount = null;

    // Click Listeners
    private final View.OnClickListener clickListenerGetStarted = view -> {
        Intent intent = new Intent(this, ActivityCodeScanner.class);
        intent.putExtra("ONLY_BARCODE", 1);
        // Request code 2193 is matched in onActivityResult to pick up the scanned code from the
        // "CODE" extra.
        startActivityForResult(intent, 2193);
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_actsim_tutorial;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.actsim_tutorial_title;
    }

    @Override
    protected int getCurrentStep() {
        return -1;
    }

    @Override
    protected void onPreInitialize() {
        // All setup happens here, so onPostCreate below is left empty.
        initialize();
    }

    @Override
    protected void onPostCreate() {

    }

    @Override
    protected boolean isEkycDataRecoverable() {
        // Both this and requireEkycData return false once the user is logged in, and true for
        // guests.
        return !vivaProfile.isLoggedIn();
    }

    @Override
    protected boolean requireEkycData() {
        return !vivaProfile.isLoggedIn();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Hardware back and toolbar back both just finish this screen; returning true reports the
        // toolbar press as handled.
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are inspected here; any other result code goes straight to the
        // base class.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2193) {
                String simCode = data.getStringExtra("CODE");

                // A null or empty code is not processed and falls through to
                // super.onActivityResult like any other result.
                if (simCode != null && !simCode.isEmpty()) {
                    onProcessSimCode(simCode);
                    // Returning here keeps super.onActivityResult from also receiving the scanner
                    // result.
                    return;

                }

            } else if (requestCode == 2196) {
                int retry = data.getIntExtra("RETRY", 0);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initialize() {
        // The discount extra is optional; without it the adapter is given null.
        if (getIntent() != null && getIntent().getStringExtra("SAS_DISCOUNT") != null) {
            selfActivationSimDiscount = getIntent().getStringExtra("SAS_DISCOUNT");
        }

        llEoaPointers = findViewById(R.id.llEoaPointers);
        findViewById(R.id.btn1).setOnClickListener(clickListenerGetStarted);

        vpImages = findViewById(R.id.vpImages);
        // Each page change stores the position in index and redraws the pointers, e.g. swiping to
        // position 2 widens the third pointer.
        vpImages.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                index = position;
                adjustPointers(index);
            }
        });

        AdapterActivateSimTutorial adapterDashboardImages = new AdapterActivateSimTutorial(this, selfActivationSimDiscount);
        // ViewPager2 keeps up to five pages on each side of the current one built while
        // off-screen.
        vpImages.setOffscreenPageLimit(5);
        vpImages.setAdapter(adapterDashboardImages);
        // Marks the first pointer as selected before any swipe has happened.
        adjustPointers(0);
    }

    private void adjustPointers(int selection) {
        View selectedPointer;

        // Child i lines up with page i by index; the selected one gets the selected drawable and
        // the wider width, and every other one the plain size and drawable.
        for (int i = 0; i < llEoaPointers.getChildCount(); i++) {
            selectedPointer = llEoaPointers.getChildAt(i).findViewById(R.id.viewPointer);

            if (selection == i) {
                selectedPointer.setBackgroundResource(R.drawable.shape_actsim_tutorial_pointer_selected);
                // getDimension returns pixels as a float, which is cast to int for the layout
                // width.
                selectedPointer.getLayoutParams().width = (int) (getResources().getDimension(R.dimen.eoa_hp_pointer_width_selected));

            } else {
                selectedPointer.getLayoutParams().width = (int) (getResources().getDimension(R.dimen.eoa_hp_pointer_size));
                selectedPointer.setBackgroundResource(R.drawable.shape_actsim_tutorial_pointer_unselected);

            }
        }
    }

    private void onProcessSimCode(final String simCode) {
        displayLoading();

        // Validation runs off the main thread; the loading indicator shown above is hidden only in
        // the callback posted to the main looper.
        new Thread(() -> {
            DataResult dataResult;

            // Logged-in users validate with the code and true; guests pass the inherited sessionID
            // together with the code.
            if (vivaProfile.isLoggedIn()) {
                dataResult = DataAccess.getInstance().validateSimCode(simCode, true);

            } else {
                dataResult = DataAccess.getInstance().validateSimCode(sessionID, simCode);
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                hideLoading();

                // A true result stops here; the error screen class and request code 2196 are
                // passed along for that error handling.
                if (checkDataResultError(dataResult, ActivityActivateSimError.class, 2196)) {
                    return;
                }

                Intent intent = new Intent(this, ActivityActSimSimTypes.class);
                intent.putExtra("CODE", simCode);
                // The data of a successful result is cast to the SIM number string, which the SIM
                // type screen requires to be non-empty.
                intent.putExtra("SIM_NUMBER", (String) dataResult.getData());
                startActivityForResult(intent, 2195);

            });
        }).start();
    }
}
