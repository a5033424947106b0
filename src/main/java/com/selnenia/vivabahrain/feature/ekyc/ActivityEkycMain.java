/*
 * Drives the eight-step SIM order flow of ActivityEkycMain on top of ActivityEkycBase. moveForward
 * writes each step's result into the shared order, advances the pager and sets the toolbar title
 * from TITLES at the new index. For a resumed order, the order's state picks the adapter, the step
 * count and a trailing slice of the title lists, and these must match index for index.
 * getSumSubToken and getApplicantData always report an error to a non-null listener.
 * getCustomerAddress fetches the address on a worker thread, stores it as the order's delivery
 * details and passes it to the listener through the handler.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc.adapter.EkycDetailsConfirmedStepsStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.EkycNumberReservationStepsStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.EkycNumberReservedStepsStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.EkycOrderSummaryStepsStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.EkycStepsStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.base.ActivityEkycBase;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycNumbers;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOrderSummary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycOtp;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycPlans;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimCardTypes;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycSimTypes;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.Plan;
import com.selnenia.vivabahrain.feature.ekyc.model.Receipt;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;

public class ActivityEkycMain extends ActivityEkycBase {
    /**
     * Read by moveForward with the pager index. It is null until getToolbarTitles or the SIM card
     * types step sets it to one of the lists below.
     */
    private int[] TITLES = null;
    /**
     * Eight titles for a fresh order. Index 4 is contact details here, where the physical SIM list
     * has delivery details.
     */
    private int[] TITLES_ESIM = {
            R.string.ekyc_simtypes_title,
            R.string.ekyc_plans_title,
            R.string.ekyc_numbers_title,
            R.string.ekyc_simcardtypes_title,
            R.string.ekyc_contactdetails_title,
            R.string.ekyc_otp_title,
            R.string.ekyc_ordersummary_title,
            R.string.ekyc_receipt_title
    };
    private int[] TITLES_PHYSICALSIM = {
            R.string.ekyc_simtypes_title,
            R.string.ekyc_plans_title,
            R.string.ekyc_numbers_title,
            R.string.ekyc_simcardtypes_title,
            R.string.ekyc_deliverydetails_title,
            R.string.ekyc_otp_title,
            R.string.ekyc_ordersummary_title,
            R.string.ekyc_receipt_title
    };

    /*/++++++++++++++++++++/
    /---- Toolbar Title ----/
    /++++++++++++++++++++*/

    @Override protected int[] getToolbarTitles() {
        // Defaults to the physical SIM list until the SIM card types step picks one.
        if (TITLES == null) {
            TITLES = TITLES_PHYSICALSIM;
        }

        return TITLES;
    }

    // Drops the titles of the steps already completed for a resumed order
    @Override protected void initToolbarTitles() {
        // Each case keeps a trailing slice that starts at the first step left to do. For example,
        // APPLICANT_DETAILS_CONFIRMED copies 3 titles from index 5: OTP, order summary and
        // receipt. A fresh order keeps all 8.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                // After one slice the list is 6 long, so this check turns a repeat call into a
                // no-op. Index 2 is the numbers step.
                if (TITLES_PHYSICALSIM.length > 6) {
                    int[] physicalSimTitles = new int[6];
                    System.arraycopy(TITLES_PHYSICALSIM, 2, physicalSimTitles, 0, 6);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[6];
                    System.arraycopy(TITLES_ESIM, 2, eSimTitles, 0, 6);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case NUMBER_RESERVED:
                // Starts at index 3, SIM card types, and keeps 5 titles.
                if (TITLES_PHYSICALSIM.length > 5) {
                    int[] physicalSimTitles = new int[5];
                    System.arraycopy(TITLES_PHYSICALSIM, 3, physicalSimTitles, 0, 5);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[5];
                    System.arraycopy(TITLES_ESIM, 3, eSimTitles, 0, 5);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case APPLICANT_DETAILS_CONFIRMED:
                if (TITLES_PHYSICALSIM.length > 3) {
                    int[] physicalSimTitles = new int[3];
                    System.arraycopy(TITLES_PHYSICALSIM, 5, physicalSimTitles, 0, 3);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[3];
                    System.arraycopy(TITLES_ESIM, 5, eSimTitles, 0, 3);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case ORDER_SUMMARY:
                // Keeps the order summary and receipt titles at indices 6 and 7.
                if (TITLES_PHYSICALSIM.length > 2) {
                    int[] physicalSimTitles = new int[2];
                    System.arraycopy(TITLES_PHYSICALSIM, 6, physicalSimTitles, 0, 2);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[2];
                    System.arraycopy(TITLES_ESIM, 6, eSimTitles, 0, 2);
                    TITLES_ESIM = eSimTitles;
                }
                break;
        }
    }

    @Override protected int getStepsSize() {
        // Must equal the length of the title slice for the same state, because moveForward reads
        // TITLES at the pager position. 8 covers the full list.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                return 6;
            case NUMBER_RESERVED:
                return 5;
            case APPLICANT_DETAILS_CONFIRMED:
                return 3;
            case ORDER_SUMMARY:
                return 2;
            default:
                return 8;
        }
    }

    /*/++++++++++++/
    /---- Steps ----/
    /++++++++++++*/

    @Override protected EkycStepsStateAdapterBase createAdapter(FragmentActivity activity, int numberOfSteps, IEkycActivity iEkycActivity) {
        // Every state, including a new order, builds its adapter with the order.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                return new EkycNumberReservationStepsStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case NUMBER_RESERVED:
                return new EkycNumberReservedStepsStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case APPLICANT_DETAILS_CONFIRMED:
                return new EkycDetailsConfirmedStepsStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case ORDER_SUMMARY:
                return new EkycOrderSummaryStepsStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            default:
                return new EkycStepsStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
        }
    }

    @Override protected void onSegmentPageSelected(int position) {}

    /**
     * Each branch casts data to the payload its fragment sends and stores it on the order.
     * Fragment classes not listed store nothing and only advance.
     */
    @Override public <T> void moveForward(Class<T> fragmentClass, Object... data) {
        if (FragmentEkycSimTypes.class.equals(fragmentClass)) {
            order.setSimType((Order.SimType) data[0]);
        } else if (FragmentEkycPlans.class.equals(fragmentClass)) {
            order.setPlan((Plan) data[0]);
        } else if (FragmentEkycNumbers.class.equals(fragmentClass)) {
            order.setSelectedNumber((String) data[0]);
        } else if (fragmentClass.equals(FragmentEkycSimCardTypes.class)) {
            order.setSimCardType((SimCardType) data[0]);

            // A second element, the delivery method, means a physical SIM and picks the list with
            // delivery details at index 4. A lone SIM card type picks the eSIM list.
            if (data.length > 1) {
                order.setDeliveryMethod((DeliveryMethod) data[1]);

                TITLES = TITLES_PHYSICALSIM;
            } else {
                TITLES = TITLES_ESIM;
            }
        } else if (fragmentClass.equals(FragmentEkycDeliveryDetails.class)) {
            // Replaces the delivery details outright, including any that getCustomerAddress stored
            // earlier.
            order.setDeliveryDetails((DeliveryDetails) data[0]);
        } else if (fragmentClass.equals(FragmentEkycOtp.class)) {
            order.setOtp((String) data[0]);
        } else if (fragmentClass.equals(FragmentEkycOrderSummary.class)) {
            order.setReceipt((Receipt) data[0]);
        }

        // The pager advances first, so the title read belongs to the new page. For example,
        // leaving the SIM card types page at index 3 shows TITLES[4].
        nextFragment();
        setToolbarTitle(TITLES[vpSteps.getCurrentItem()], true);
    }

    @Override public <T> void getSumSubToken(Class<T> fragmentClass, Order.InformationType informationType, IEkycActivity.ISumSubTokenListener sumSubTokenListener) {
        // There is no token lookup in this flow, so a non-null listener is told of an error
        // immediately.
        if (sumSubTokenListener != null)
            sumSubTokenListener.onSumSubError();
    }

    @Override public <T> void getApplicantData(Class<T> currentFragmentClass, IEkycActivity.IApplicantDataListener applicantDataListener) {
        // Applicant data is never fetched either, so a non-null listener always gets onDataError.
        if (applicantDataListener != null)
            applicantDataListener.onDataError();
    }

    @Override public <T> void getCustomerAddress(Class<T> currentFragmentClass, IEkycActivity.ICustomerAddressListener customerAddressListener) {
        // The request runs on a new thread, and its result is handled through handler.
        displayLoading();

        new Thread(() -> {
            DataResult customerAddress = DataAccess
                    .getInstance()
                    .getEkycCustomerAddressNative(this.sessionID, true);

            handler.post(() -> {
                // When preProcessResult reports the result as handled, nothing more runs here,
                // including hideLoading.
                if (preProcessResult(customerAddress)) return;

                // The listener is used only if the page that asked is still current; otherwise the
                // result is dropped.
                if (customerAddressListener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(currentFragmentClass)) {
                    hideLoading();
                    // On failure the error is shown and the listener also gets onDataError.
                    if (customerAddress.failed()) {
                        if (customerAddress.failedWithApiError()) {
                            displayApiError(customerAddress.getApiError());
                        } else {
                            displayErrorDialog(customerAddress);
                        }
                        customerAddressListener.onDataError();
                    } else {
                        ParseProvider.EkycCustomerAddress customerAddressData = (ParseProvider.EkycCustomerAddress) customerAddress.getData();
                        // The last constructor argument is an empty string. Country is not part of
                        // DeliveryDetails and only goes to the listener.
                        DeliveryDetails deliveryDetails = new DeliveryDetails(
                                customerAddressData.house,
                                customerAddressData.floor,
                                customerAddressData.road,
                                customerAddressData.block,
                                customerAddressData.city,
                                customerAddressData.contactNumber,
                                customerAddressData.email,
                                ""
                        );

                        // The details are stored on the order before the listener runs, so the
                        // order already holds the address when the page receives it.
                        order.setDeliveryDetails(deliveryDetails);

                        customerAddressListener.onAddressRetrieved(
                                customerAddressData.country,
                                customerAddressData.house,
                                customerAddressData.floor,
                                customerAddressData.road,
                                customerAddressData.block,
                                customerAddressData.city,
                                customerAddressData.contactNumber,
                                customerAddressData.email);
                    }
                }
            });
        }).start();
    }
}
