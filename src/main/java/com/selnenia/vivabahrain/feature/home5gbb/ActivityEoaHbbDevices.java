/*
 * Lets the user pick a home broadband device, or skip the choice, and then puts the selection into
 * the cart. onCreate reads the cashback extras and sets up the toolbar and progress views. It
 * shows two skeleton rows, then fetches the device list through one of two loadDevices overloads,
 * chosen by the inherited addToExistinCartItem flag. showDevices lays the devices out two per row.
 * A click highlights the chosen device, stores it in selectedDevice and enables the action button,
 * which leads to onAddClicked. In existing-cart mode the device is added to the given cart and the
 * activity finishes with a RELOAD_CART result. Otherwise the choice goes to the EoaHbbDataHandler
 * singleton and addToCart adds the plan, asking before it replaces a plan already in the cart.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.base.ActivityEoaHbbDevicesBase;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashback;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityEoaHbbDevices extends ActivityEoaHbbDevicesBase {

    /**
     * Stays null until the first device click. onAddClicked reads its product id, so the add
     * button must only become active after a device is set.
     */
    protected HBBDevice selectedDevice = null;

    protected Toolbar toolbar;

    protected LinearLayout llDevices;

    protected Button btnAct;

    /**
     * Both come from the "WITH_CASHBACK" and "CASHBACK" extras, and only onSkipClicked reads them.
     * They keep these defaults when the activity has no intent.
     */
    protected boolean withCashback = false;
    protected String cashbackValue = null;

    @Override
    protected void onCreate() {
        super.onCreate();

        // Must run before initialize and the loadDevices calls, because showSkeletons and the load
        // callbacks use llDevices and btnAct.
        loadComponents();

        if (getIntent() != null) {
            withCashback = getIntent().getBooleanExtra("WITH_CASHBACK", false);
            cashbackValue = getIntent().getStringExtra("CASHBACK");
        }

        initialize();

        // initialize has just made the logged-in progress view visible. In existing-cart mode both
        // progress views are hidden again, and the list is loaded for the inherited plan codes
        // instead of the handler's current plan.
        if (addToExistinCartItem) {
            findViewById(R.id.viewProgressGuest).setVisibility(View.GONE);
            findViewById(R.id.viewProgressLoggedIn).setVisibility(View.GONE);

            loadDevices(planPartCode, planContractPartCode);
        } else {
            loadDevices();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Any instance re-created with saved state closes at once, so this screen is never rebuilt
        // from a bundle. The user lands back on the previous screen instead.
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_hbb_devices;
    }

    @Override
    protected void onDeviceClicked(HBBDevice device) {
        // Each row holds two device slots, viewRouter1 and viewRouter2, and each slot's
        // llDeviceClick tag holds its device, compared with equals. The matching slot gets the
        // selected shape and tick and loses its click listener, so clicking it again does nothing.
        // Every other slot gets the plain background and clickListenerDevice back. Example:
        // picking the second device of row 0 selects that slot and resets row 0's first slot and
        // all slots in other rows.
        for (int i = 0; i < llDevices.getChildCount(); i++) {
            View lay = llDevices.getChildAt(i);

            View one = lay.findViewById(R.id.viewRouter1);
            View two = lay.findViewById(R.id.viewRouter2);

            View one0 = one.findViewById(R.id.llDeviceClick);
            if (device.equals(one0.getTag())) {
                one.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                one.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                one0.setOnClickListener(null);
                one0.setClickable(false);
                one.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
            } else {
                one.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                one.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                one0.setOnClickListener(clickListenerDevice);
                one0.setClickable(true);
                one.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.ripple_container_box_5_white_with_gray_border);
            }

            View two0 = two.findViewById(R.id.llDeviceClick);
            if (device.equals(two0.getTag())) {
                two.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                two.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                two0.setOnClickListener(null);
                two0.setClickable(false);
                two.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
            } else {
                two.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                two.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                two0.setOnClickListener(clickListenerDevice);
                two0.setClickable(true);
                two.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.ripple_container_box_5_white_with_gray_border);
            }
        }

        // Stored only after the views are updated. validateSelection then relies on this value
        // being non-null.
        selectedDevice = device;

        validateSelection();
    }

    private void loadComponents() {
        llDevices = findViewById(R.id.llDevices);
        btnAct = findViewById(R.id.btn1);
    }

    protected void initialize() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.eoa_hbb_devices_title);

        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        ((TextView) findViewById(R.id.txtToolbarSkip)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        // The step-progress container is hidden and the logged-in progress view is shown; the
        // guest view stays INVISIBLE, so it still takes up layout space.
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);

        findViewById(R.id.txtToolbarSkip).setVisibility(View.VISIBLE);
        findViewById(R.id.txtToolbarSkip).setOnClickListener(clickListenerSkip);

        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.VISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.INVISIBLE);
        setProgressStep();
    }

    /**
     * Paints both connector bars, llOne and llTwo, in the primary colour and gives all three step
     * labels the same step shape.
     */
    protected void setProgressStep() {
        View progressLayout = findViewById(R.id.viewProgressLoggedIn);

        progressLayout.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        progressLayout.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        progressLayout.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressLayout.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressLayout.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
    }

    /**
     * Loads devices for the plan the handler already holds. onError is empty, so after a failure
     * the skeleton rows stay on screen and llButtons stays hidden.
     */
    protected void loadDevices() {
        showSkeletons();

        EoaHbbDataHandler.getInstance().getEoaHbbPlanDevices(this, new EoaHbbDataHandler.IEoaHbbDataListener<ArrayList<HBBDevice>>() {
            @Override
            public void onSuccess(ArrayList<HBBDevice> model) {
                // The button bar shown here was hidden by showSkeletons. The action button starts
                // disabled until onDeviceClicked sets a device.
                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
                disableButtonAct(btnAct);

                showDevices(model);
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    /**
     * Same flow as loadDevices(), but it asks for the devices of the given plan codes; onCreate
     * uses it in existing-cart mode.
     */
    protected void loadDevices(String planPartCode, String planContractPartCode) {
        showSkeletons();

        EoaHbbDataHandler.getInstance().getEoaHbbPlanDevices(planPartCode, planContractPartCode, this, new EoaHbbDataHandler.IEoaHbbDataListener<ArrayList<HBBDevice>>() {
            @Override
            public void onSuccess(ArrayList<HBBDevice> model) {
                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
                disableButtonAct(btnAct);

                showDevices(model);
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    /**
     * removeAllViews first, so a repeated call does not stack placeholders. The two inflated rows
     * give up to four skeleton slots while the request runs.
     */
    protected void showSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();

        llDevices.removeAllViews();

        View placeholderRow = getLayoutInflater().inflate(R.layout.view_eoa_hbb_devices_row, null);
        llDevices.addView(placeholderRow);
        showDevicesRowSkeletons(placeholderRow);

        placeholderRow = getLayoutInflater().inflate(R.layout.view_eoa_hbb_devices_row, null);
        llDevices.addView(placeholderRow);
        showDevicesRowSkeletons(placeholderRow);

        findViewById(R.id.llButtons).setVisibility(View.GONE);
    }

    /**
     * Replaces the skeletons with the real rows. An empty list leaves llDevices empty, with only
     * the button bar from the load callback visible.
     */
    protected void showDevices(ArrayList<HBBDevice> list) {
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

        llDevices.removeAllViews();

        // Each row view holds two devices
        View row = null;
        // row pairs the devices. For a list [A, B, C]: A inflates a row, is drawn with firstRow
        // true and the row is added; B reuses that row with firstRow false and then resets row to
        // null; C starts a new row that has only its first slot filled. showDevice receives
        // firstRow to choose the slot.
        for (HBBDevice model : list) {
            boolean firstRow = false;
            if (row == null) firstRow = true;

            if (row == null)
                row = getLayoutInflater().inflate(R.layout.view_eoa_hbb_devices_row, null);

            showDevice(model, firstRow, row);

            if (firstRow) {
                llDevices.addView(row);
            } else {
                row = null;
            }
        }
    }

    /**
     * Only ever enables. The button is disabled on each successful load, and a selection cannot be
     * cleared on this screen.
     */
    private void validateSelection() {
        if (selectedDevice != null) {
            enableButtonAct(btnAct, clickListenerAdd);
        }
    }

    /**
     * The first call passes false. If the result says a plan replacement is needed, a dialog asks
     * the user; Replace retries with allowReplace true, and Cancel does nothing, which leaves the
     * user on this screen with the current selection.
     */
    private void addToCart(boolean allowReplace) {
        EoaHbbDataHandler.getInstance().addEoaHbbToCart(allowReplace, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayProgress();
            }

            @Override
            public void onEndProgress() {
                hideProgress();
            }

            @Override
            public <T> void onError(DataResult dataResult, Class<T> classModel, String type) {
                // Results that are not marked failed are ignored here. Failed results other than
                // the replace case go to the activity's own onError.
                if (dataResult.failed()) {
                    if (dataResult.isEoaHbbPlanReplaceNeeded()) {
                        StringBuilder errorMessage;

                        errorMessage = new StringBuilder(getString(R.string.eoa_hbb_cart_contains_hbb));

                        displaySTCDialog(
                                getString(R.string.eoa_hbb_cart_item_plan_title),
                                errorMessage.toString(),
                                R.string.cart_mix_issue_act_replace, R.string.cancel, new ActionBarActivityBase.ISTCDialog() {
                                    @Override
                                    public void onPositive() {
                                        addToCart(true);
                                    }

                                    @Override
                                    public void onNegative() {
                                    }
                                });
                        // Returning here keeps the generic error from being shown on top of the
                        // replace dialog.
                        return;
                    }

                    ActivityEoaHbbDevices.this.onError(dataResult, classModel, type);
                }
            }

            @Override
            public void onDataError() {
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void model) {
                // Unlike addDeviceToCart, this success path records the product without passing
                // the device.
                ecomSegmentProductAdded();

                // The cart opens before the order is halted, so it gets the order's session and
                // eKYC data.
                openCart(true);
                haltOrder();
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    /**
     * Used only in existing-cart mode. Every error goes straight to the activity's onError, with
     * no replace prompt. On success the activity finishes with a result intent carrying
     * RELOAD_CART = 1.
     */
    private void addDeviceToCart(String cartId, String productId) {
        EoaHbbDataHandler.getInstance().addEoaHbbDeviceToCart(cartId, productId, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayProgress();
            }

            @Override
            public void onEndProgress() {
                hideProgress();
            }

            @Override
            public <T> void onError(DataResult dataResult, Class<T> classModel, String type) {
                ActivityEoaHbbDevices.this.onError(dataResult, classModel, type);
            }

            @Override
            public void onDataError() {
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void model) {
                ecomSegmentProductAdded(selectedDevice);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("RELOAD_CART", 1);
                finishWithIntent(returnIntent);
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    /**
     * selectedDevice is non-null here, because validateSelection hands clickListenerAdd to
     * enableButtonAct only once a device is set.
     */
    protected void onAddClicked() {
        if (addToExistinCartItem) {
            addDeviceToCart(cartId, selectedDevice.getDevice().getProductId());
            return;
        }

        // In new-order mode the device goes into the shared handler first, then the plan is added
        // with replacement not yet allowed.
        EoaHbbDataHandler.getInstance().setSelectedDevice(selectedDevice);
        addToCart(false);
    }

    /**
     * In existing-cart mode skipping just closes the screen with no result. In new-order mode the
     * plan is added to the cart without a device.
     */
    @Override
    protected void onSkipClicked() {
        if (addToExistinCartItem) {
            finish();
            return;
        }

        if (withCashback) {
            // Continue sets the cashback promo with 1 and the value from the intent, leaving the
            // handler's stored device as it is. Cancel clears the device; both choices then add
            // the plan.
            new BottomSheetPromoCashback(this, true).display(new BottomSheetPromoCashback.IBottomSheetDialogPromoCashback() {
                @Override
                public void onContinue() {
                    EoaHbbDataHandler.getInstance().setCashbackPromo(1, cashbackValue);
                    addToCart(false);
                }

                @Override
                public void onCancel() {
                    EoaHbbDataHandler.getInstance().setSelectedDevice(null);
                    addToCart(false);
                }
            });
            return;
        }

        // With no cashback offer, the stored device is cleared so only the plan goes into the
        // cart.
        EoaHbbDataHandler.getInstance().setSelectedDevice(null);
        addToCart(false);
    }

    /**
     * Created with the instance, and handed to the button through validateSelection.
     */
    protected final View.OnClickListener clickListenerAdd = v -> onAddClicked();
}
