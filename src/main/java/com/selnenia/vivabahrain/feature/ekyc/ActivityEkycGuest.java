/*
 * Drives the step-by-step SIM order flow of ActivityEkycGuest on top of ActivityEkycBase. Each
 * step's fragment hands its choice to moveForward, which writes it into the shared order, advances
 * the pager and sets the toolbar title from TITLES at the new page index. For a resumed order, the
 * order's state picks a shorter adapter, step count and title list, and these three must line up
 * index for index. The SIM card types step switches TITLES between the physical SIM and eSIM
 * lists, which differ only in their seventh title. getSumSubToken saves the session and fetches a
 * token on a worker thread, then reports back through the handler; customer addresses are never
 * available here.
 */
package com.selnenia.vivabahrain.feature.ekyc;

import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc.adapter.guest.EkycDetailsConfirmedStepsGuestStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.guest.EkycNumberReservationStepsGuestStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.guest.EkycNumberReservedStepsGuestStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.guest.EkycOrderSummaryStepsGuestStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.adapter.guest.EkycStepsGuestStateAdapter;
import com.selnenia.vivabahrain.feature.ekyc.base.ActivityEkycBase;
import com.selnenia.vivabahrain.feature.ekyc.base.EkycStepsStateAdapterBase;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycConfirmDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycConfirmDetailsSalary;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycGetStarted;
import com.selnenia.vivabahrain.feature.ekyc.fragment.FragmentEkycInformation;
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
import com.selnenia.vivabahrain.feature.ekyc.model.SumSubInformation;

public class ActivityEkycGuest extends ActivityEkycBase {
    /**
     * TITLES is the list moveForward actually reads. It stays null until getToolbarTitles or the
     * SIM card types step assigns one of the two lists below.
     */
    private int[] TITLES = null;
    /**
     * Ten titles, one per pager page of a fresh order. Index 6 is the contact details step used
     * for eSIM.
     */
    private int[] TITLES_ESIM = {
            R.string.ekyc_getstarted_title,
            R.string.ekyc_simtypes_title,
            R.string.ekyc_plans_title,
            R.string.ekyc_numbers_title,
            R.string.ekyc_confirmdetails_title,
            R.string.ekyc_simcardtypes_title,
            R.string.ekyc_contactdetails_title,
            R.string.ekyc_otp_title,
            R.string.ekyc_ordersummary_title,
            R.string.ekyc_receipt_title
    };
    /**
     * Same order as TITLES_ESIM except at index 6, the delivery details step. initToolbarTitles
     * may replace both arrays with a trailing slice.
     */
    private int[] TITLES_PHYSICALSIM = {
            R.string.ekyc_getstarted_title,
            R.string.ekyc_simtypes_title,
            R.string.ekyc_plans_title,
            R.string.ekyc_numbers_title,
            R.string.ekyc_confirmdetails_title,
            R.string.ekyc_simcardtypes_title,
            R.string.ekyc_deliverydetails_title,
            R.string.ekyc_otp_title,
            R.string.ekyc_ordersummary_title,
            R.string.ekyc_receipt_title
    };

    private boolean sumsubApproved = false;
    private boolean sumsubError = false;

    /*/++++++++++++++++++++/
    /---- Toolbar Title ----/
    /++++++++++++++++++++*/

    @Override protected int[] getToolbarTitles() {
        // Defaults to the physical SIM list until the SIM card types step picks one. The field
        // keeps pointing at whichever array object was current when it was assigned.
        if (TITLES == null) {
            TITLES = TITLES_PHYSICALSIM;
        }

        return TITLES;
    }

    // Drops the titles of the steps already completed for a resumed order
    @Override protected void initToolbarTitles() {
        // Each case keeps the titles from the first step still to do through to the end. For
        // example, NUMBER_RESERVATION copies 7 titles starting at index 3, numbers through
        // receipt, so title 0 matches the first page of the state's adapter. Other states,
        // including a fresh order, keep all 10.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                // After one slice the array is 7 long, so this check turns a second call into a
                // no-op. Checking only the physical list relies on both lists being sliced
                // together.
                if (TITLES_PHYSICALSIM.length > 7) {
                    int[] physicalSimTitles = new int[7];
                    System.arraycopy(TITLES_PHYSICALSIM, 3, physicalSimTitles, 0, 7);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[7];
                    System.arraycopy(TITLES_ESIM, 3, eSimTitles, 0, 7);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case NUMBER_RESERVED:
                // Starts at index 4, confirm details, and keeps 6 titles up to the receipt.
                if (TITLES_PHYSICALSIM.length > 6) {
                    int[] physicalSimTitles = new int[6];
                    System.arraycopy(TITLES_PHYSICALSIM, 4, physicalSimTitles, 0, 6);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[6];
                    System.arraycopy(TITLES_ESIM, 4, eSimTitles, 0, 6);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case APPLICANT_DETAILS_CONFIRMED:
                // Starts at index 5, SIM card types, and keeps 5 titles.
                if (TITLES_PHYSICALSIM.length > 5) {
                    int[] physicalSimTitles = new int[5];
                    System.arraycopy(TITLES_PHYSICALSIM, 5, physicalSimTitles, 0, 5);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[5];
                    System.arraycopy(TITLES_ESIM, 5, eSimTitles, 0, 5);
                    TITLES_ESIM = eSimTitles;
                }
                break;
            case ORDER_SUMMARY:
                // Keeps only the order summary and receipt titles at indices 8 and 9.
                if (TITLES_PHYSICALSIM.length > 2) {
                    int[] physicalSimTitles = new int[2];
                    System.arraycopy(TITLES_PHYSICALSIM, 8, physicalSimTitles, 0, 2);
                    TITLES_PHYSICALSIM = physicalSimTitles;
                    int[] eSimTitles = new int[2];
                    System.arraycopy(TITLES_ESIM, 8, eSimTitles, 0, 2);
                    TITLES_ESIM = eSimTitles;
                }
                break;
        }
    }

    @Override protected int getStepsSize() {
        // Must equal the title list length that initToolbarTitles leaves for the same state,
        // because moveForward indexes TITLES with the pager position. 10 is the full list.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                return 7;
            case NUMBER_RESERVED:
                return 6;
            case APPLICANT_DETAILS_CONFIRMED:
                return 5;
            case ORDER_SUMMARY:
                return 2;
            default:
                return 10;
        }
    }

    /*/++++++++++++/
    /---- Steps ----/
    /++++++++++++*/

    @Override protected EkycStepsStateAdapterBase createAdapter(FragmentActivity activity, int numberOfSteps, IEkycActivity iEkycActivity) {
        // Resumed states get adapters built with the order; only the default adapter for a new
        // order is built without it.
        switch (order.getState()) {
            case NUMBER_RESERVATION:
                return new EkycNumberReservationStepsGuestStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case NUMBER_RESERVED:
                return new EkycNumberReservedStepsGuestStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case APPLICANT_DETAILS_CONFIRMED:
                return new EkycDetailsConfirmedStepsGuestStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            case ORDER_SUMMARY:
                return new EkycOrderSummaryStepsGuestStateAdapter(activity, numberOfSteps, this.order, iEkycActivity);
            default:
                return new EkycStepsGuestStateAdapter(activity, numberOfSteps, iEkycActivity);
        }
    }

    @Override protected void onSegmentPageSelected(int position) {}

    /**
     * Each branch reads the payload its fragment passes in data and stores it on the order. The
     * casts assume that fragment's payload order, so a mismatched call throws ClassCastException.
     * Branches that call finish() return before the pager moves.
     */
    @Override public <T> void moveForward(Class<T> fragmentClass, Object... data) {
        if (FragmentEkycGetStarted.class.equals(fragmentClass)) {
            order.setUserOrigin((Order.UserOrigin) data[0]);
        } else if (FragmentEkycSimTypes.class.equals(fragmentClass)) {
            order.setSimType((Order.SimType) data[0]);
        } else if (FragmentEkycPlans.class.equals(fragmentClass)) {
            order.setPlan((Plan) data[0]);
        } else if (FragmentEkycNumbers.class.equals(fragmentClass)) {
            order.setSelectedNumber((String) data[0]);
        } else if (FragmentEkycInformation.class.equals(fragmentClass)) {
            order.setInformationType((Order.InformationType) data[0]);

            // MANUAL expects the full name in data[1] and the contact number in data[2], then
            // closes the activity instead of advancing. NOT_ELLIGIBLE closes it with nothing
            // stored beyond the type.
            if (data[0].equals(Order.InformationType.MANUAL)) {
                order.setManualFullName((String) data[1]);
                order.setManualContactNumber((String) data[2]);
                finish();
                return;
            } else if (data[0].equals(Order.InformationType.NOT_ELLIGIBLE)) {
                finish();
                return;
            } else {
                order.setSumsubInformation((SumSubInformation) data[1]);
            }
        } else if (FragmentEkycConfirmDetails.class.equals(fragmentClass)) {
            // Unlike the other branches, data may be null or empty here. Without a MANUAL payload
            // the step just advances.
            if (data != null && data.length > 0 && data[0].equals(Order.InformationType.MANUAL)) {
                order.setManualFullName((String) data[1]);
                order.setManualContactNumber((String) data[2]);
                finish();
                return;
            }
        } else if (fragmentClass.equals(FragmentEkycConfirmDetailsSalary.class)) {
            order.setSalaryRange((String) data[0]);
        } else if (fragmentClass.equals(FragmentEkycSimCardTypes.class)) {
            order.setSimCardType((SimCardType) data[0]);

            // A second element, the delivery method, marks a physical SIM and selects the list
            // with delivery details. A single element selects the eSIM list, which has contact
            // details at the same index.
            if (data.length > 1) {
                order.setDeliveryMethod((DeliveryMethod) data[1]);

                TITLES = TITLES_PHYSICALSIM;
            } else {
                TITLES = TITLES_ESIM;
            }
        } else if (fragmentClass.equals(FragmentEkycDeliveryDetails.class)) {
            DeliveryDetails updatedDeliveryDetails = ((DeliveryDetails) data[0]);

            // When earlier delivery details exist and their contact number differs, ignoring case,
            // the stored OTP is cleared so no OTP for the old number stays on the order. On the
            // first pass getDeliveryDetails is null and nothing is cleared.
            if (order.getDeliveryDetails() != null && !order.getDeliveryDetails().getContactNumber().equalsIgnoreCase(updatedDeliveryDetails.getContactNumber())) {
                order.setOtp(null);
            }

            order.setDeliveryDetails(updatedDeliveryDetails);
        } else if (fragmentClass.equals(FragmentEkycOtp.class)) {
            order.setOtp((String) data[0]);
        } else if (fragmentClass.equals(FragmentEkycOrderSummary.class)) {
            order.setReceipt((Receipt) data[0]);
        }

        // The title is read after advancing, so it belongs to the new page. For example, leaving
        // the SIM card types page at index 5 of a fresh order shows TITLES[6], the delivery or
        // contact details title.
        nextFragment();
        setToolbarTitle(TITLES[vpSteps.getCurrentItem()], true);
        // On the confirm details page the activity toolbar title is set to a single space, which
        // leaves it blank.
        if (matchCurrentFragmentClass(FragmentEkycConfirmDetails.class)) {
            setActivityToolbarTitle(" ");
        }
    }

    @Override public <T> void getSumSubToken(Class<T> fragmentClass, Order.InformationType informationType, IEkycActivity.ISumSubTokenListener sumSubTokenListener) {
        displayLoading();
        // The information type is stored before the worker thread starts, so the session saved
        // there includes it.
        order.setInformationType(informationType);
        // this must be on a separate thread
        new Thread(() -> {
            // The session is saved as JSON with state NUMBER_RESERVED before the token is
            // requested with the activity's sessionID.
            DataAccess.getInstance().saveSimOrderSession(order.toJSONString(Order.State.NUMBER_RESERVED));
            DataResult sumSubToken = DataAccess
                    .getInstance()
                    .getSumSubTokenNative(sessionID, true);
            // Results come back through handler. The listener is called only if the page that
            // asked is still the current one; otherwise the loading view is hidden and the result
            // is dropped.
            handler.post(() -> {
                if (sumSubTokenListener != null && adapter.getFragmentById(vpSteps.getCurrentItem()).getClass().equals(fragmentClass)) {
                    // A true result from preProcessResult means the result was already handled, so
                    // only the loading view is closed.
                    if (preProcessResult(sumSubToken)) {
                        hideLoading();
                        return;
                    }

                    // On failure the listener is not called. An API error gets its own display,
                    // and any other failure gets a generic error dialog.
                    if (sumSubToken.failed()) {
                        hideLoading();
                        if (sumSubToken.failedWithApiError()) {
                            displayApiError(sumSubToken.getApiError());
                        } else {
                            displayErrorDialog(sumSubToken);
                        }
                    } else {
                        // On success, the SumSub user ID is kept, the listener gets the token, and
                        // the loading view closes after 1000 ms.
                        ParseProvider.SumSubToken token = (ParseProvider.SumSubToken) sumSubToken.getData();
                        order.setSumsubUserID(token.userID);
                        sumSubTokenListener.onTokenRetrieved(token.token, token.userID);
                        handler.postDelayed(() -> {
                            hideLoading();
                        }, 1000);
                    }

                } else {
                    hideLoading();
                }
            });
        }).start();
    }

    @Override public <T> void getCustomerAddress(Class<T> currentFragmentClass, IEkycActivity.ICustomerAddressListener customerAddressListener) {
        // This activity has no customer address lookup, so a non-null listener is told at once
        // that none is available.
        if (customerAddressListener != null)
            customerAddressListener.onNotAvailable();
    }
}
