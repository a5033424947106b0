/*
 * Guest version of the eShop homepage: it overrides the base homepage hooks to load guest data
 * through EoaDataHandler, reveal the sections in timed batches, and route every tap through
 * ActivityGuestMain. A successful load feeds the base class show methods. It also wires the login,
 * register, quickpay and track-order panel, asks the host to auto-open a deeplink, and checks
 * saved eKYC sessions a little later. Registration runs a pre-registration call on a worker thread
 * and posts the result back through the inherited handler. SIM order requests open
 * ActivityEkyc2Plans for result.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.ActivitySTCLogin;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.data.EoaHomepageData;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopCategory;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTrendingDevice;
import com.selnenia.vivabahrain.feature.guest.ActivityGuestMain;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentEoaGuestHomepage extends FragmentEoaHomepage {

    /**
     * Assigned only in the loadData success callback, the same place the register listener is
     * attached, so onRegisterClick can only be reached once this field has been set.
     */
    private View viewGuestLoginRegister;

    /**
     * Quickpay and track order pass the type "native", so onActionLink opens them with
     * openNativeScreen. They do nothing when the host activity is not ActivityGuestMain.
     */
    private final OnSingleClickListener clickListenerQuickpay = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onActionLink(getContext().getString(R.string.quickpay_title), "native", "quickpay");
        }
    };

    private final OnSingleClickListener clickListenerTrackOrder = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onActionLink(getContext().getString(R.string.orders_track_order), "native", "trackorder");
        }
    };

    private final OnSingleClickListener clickListenerRegister = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onRegisterClick();
        }
    };

    @Override
    protected void onInitialize(final Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The header row is hidden for guests as soon as the base class has built the view.
        v.findViewById(R.id.llHeader).setVisibility(View.GONE);
    }

    @Override
    protected int getErrorStringResId() {
        return R.string.eoa_guest_err_major;
    }

    @Override
    protected void showSkeletons() {
        super.showSkeletons();
        // The guest login/register panel is hidden while the skeleton placeholders show.
        v.findViewById(R.id.viewGuestLoginRegister).setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // The cart icon is hidden before the request starts, and hidden again when the data
        // arrives.
        v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);

        EoaDataHandler.getInstance().loadEoaGuestHomepageData(this, new EoaDataHandler.IEoaHomepageDataListener() {
            @Override
            public void onSuccess(final EoaHomepageData homepageData) {
                clearLoadError();

                showTopBanners(homepageData.getTopBanners());
                showQuickServices(homepageData.getQuickServices());

                // Banners and quick services render at once; the rest appear in batches. Each
                // inner delay starts when the outer runnable runs, so featured plans and quick
                // access 1 appear at about 500 ms, quick access 2 and trending devices at 800 ms
                // (500 + 300), and the last five sections at 1000 ms (500 + 300 + 200).
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showFeaturedPlans(homepageData.getFeaturedPlansTitle(), homepageData.getFeaturedPlans());
                    showQuickAccess1(homepageData.getQuickAccessLinks1());

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showQuickAccess2(homepageData.getQuickAccessLinks2());
                        showTrendingDevice(homepageData.getTrendingDevices());

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showCategories(homepageData.getCategories());
                            showLifestyleAndEntertainment(homepageData.getEntertainmentLinks());
                            showWowDeals(homepageData.getWowDeals());
                            showTopBrands(homepageData.getTopBrands());
                            showDgc(homepageData.getDgcTitle(), homepageData.getDgc());
                        }, 200L);
                    }, 300L);
                }, 500L);

                v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);

                // The listeners are attached here and nowhere else in this class, so these panel
                // controls respond only after a successful load.
                viewGuestLoginRegister = v.findViewById(R.id.viewGuestLoginRegister);
                viewGuestLoginRegister.findViewById(R.id.btnActLogin).setOnClickListener(clickListenerLogin);
                viewGuestLoginRegister.findViewById(R.id.btnActRegister).setOnClickListener(clickListenerRegister);
                viewGuestLoginRegister.findViewById(R.id.viewQuickpayClickable).setOnClickListener(clickListenerQuickpay);
                viewGuestLoginRegister.findViewById(R.id.viewTrackOrderClickable).setOnClickListener(clickListenerTrackOrder);

                // set titles
                ((TextView) viewQuickAccess1.findViewById(R.id.txtEoaServicesTitle)).setText(homepageData.getQuickAccess1Title());
                ((SkeletonLayout) viewQuickAccess1.findViewById(R.id.skeletonTxtEoaServiceTitle)).showOriginal();
                ((TextView) viewQuickAccess2.findViewById(R.id.txtEoaServicesTitle)).setText(homepageData.getQuickAccess2Title());
                ((TextView) viewTrendingDevices.findViewById(R.id.txtEoaDevicesTitle)).setText(homepageData.getTrendingDevicesTitle());
                ((TextView) viewCategories.findViewById(R.id.txtEoaDeviceCategoriesTitle)).setText(homepageData.getCategoriesTitle());
                ((TextView) viewEntertainment.findViewById(R.id.txtEoaLifestyleTitle)).setText(homepageData.getEntertainmentTitle());
                ((SkeletonLayout) viewEntertainment.findViewById(R.id.skeletonTxtEoaLifestyleTitle)).showOriginal();
                ((TextView) viewWowDeals.findViewById(R.id.txtEoaWowTitle)).setText(homepageData.getWowDealsTitle());
                ((SkeletonLayout) viewWowDeals.findViewById(R.id.skeletonTxtEoaWowTitle)).showOriginal();
                ((TextView) viewTopBrands.findViewById(R.id.txtEoaBrandsTitle)).setText(homepageData.getTopBrandsTitle());
                ((SkeletonLayout) viewTopBrands.findViewById(R.id.skeletonTxtEoaBrandsTitle)).showOriginal();

                // Deeplink auto-open is requested only when the host is ActivityGuestMain. It runs
                // synchronously here, after the titles are set but before the delayed sections
                // appear.
                if (getActivity() instanceof ActivityGuestMain) {
                    ((ActivityGuestMain) getActivity()).checkDeeplinkAutoOpen();
                }

                // The saved-session check runs about 300 ms after this callback, which is before
                // the 500 ms batch of sections renders.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    checkSavedSessions();
                }, 300L);
            }

            @Override
            public void onError(DataResult dataResult) {
                // Both error callbacks lead to the same error state, whether or not a DataResult
                // is supplied.
                setLoadError();
            }

            @Override
            public void onError() {
                setLoadError();
            }
        });

    }

    @Override
    protected String getSegmentUserType() {
        // This value goes into the user_type property of the login analytics event.
        return "guest";
    }

    @Override
    protected void openEoaOrderPostpaidBBSim(String featuredPlanId) {
        if (getActivity() == null) return;
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);


        Intent myIntent = new Intent(getActivity(), ActivityEkyc2Plans.class);
        myIntent.putExtra("FEATURED_PLAN_ID", featuredPlanId);
        myIntent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(myIntent, 2101);
    }

    @Override
    protected void openEoaOrderPostpaidVoiceSim(String featuredPlanId) {
        if (getActivity() == null) return;
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        // The postpaid voice line differs from the postpaid data line only in its SIM type.
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        Intent myIntent = new Intent(getActivity(), ActivityEkyc2Plans.class);
        myIntent.putExtra("FEATURED_PLAN_ID", featuredPlanId);
        myIntent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(myIntent, 2101);
    }

    @Override
    protected void openEoaOrderPrepaidBBSim(String featuredPlanId) {
        if (getActivity() == null) return;
        SimOrder simOrder = new SimOrder();
        // The prepaid data and voice variants set the same three fields as the postpaid ones, only
        // in a different order.
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.DATA);

        Intent myIntent = new Intent(getActivity(), ActivityEkyc2Plans.class);
        myIntent.putExtra("FEATURED_PLAN_ID", featuredPlanId);
        myIntent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(myIntent, 2101);
    }

    @Override
    protected void openEoaOrderPrepaidVoiceSim(String featuredPlanId) {
        if (getActivity() == null) return;
        SimOrder simOrder = new SimOrder();
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.VOICE);

        Intent myIntent = new Intent(getActivity(), ActivityEkyc2Plans.class);
        myIntent.putExtra("FEATURED_PLAN_ID", featuredPlanId);
        myIntent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(myIntent, 2101);
    }


    @Override
    protected void openEoaOrderHomeBBSim(String featuredPlanId) {
        if (getActivity() == null) return;
        SimOrder simOrder = new SimOrder();
        // The home broadband order uses a POSTPAID line type with SIM type HBB.
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        simOrder.setSimType(SimOrder.SimType.HBB);
        Intent myIntent = new Intent(getActivity(), ActivityEkyc2Plans.class);
        myIntent.putExtra("FEATURED_PLAN_ID", featuredPlanId);
        myIntent.putExtra("SimOrder", simOrder);
        getActivity().startActivityForResult(myIntent, 2101);
    }

    /**
     * At most one saved-session check runs past its start. If the eKYC2 check returns true, the
     * eKYC3 check is skipped. Each lambda resets its own session in DataAccess; when the lambda
     * runs is decided by ActivityGuestMain.
     */
    private void checkSavedSessions() {
        if (getActivity() == null) return;

        if (getActivity() instanceof ActivityGuestMain) {
            if (((ActivityGuestMain) getActivity()).checkEkyc2SavedSession(() -> {
                DataAccess.getInstance().resetEkyc2SimOrderSession();
            })) {
                return;
            }

            ((ActivityGuestMain) getActivity()).checkEkyc3SavedSession(() -> {
                DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);
            });
        }

    }

    /**
     * Shows the spinner and blanks the button text, then calls stcPreRegistration on a new thread
     * so no network work runs on the main thread. The result is handled on the main thread through
     * the inherited handler. The spinner and button text are restored before any branch, so the
     * button also recovers after a failure.
     */
    public void onRegisterClick() {
        viewGuestLoginRegister.findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) viewGuestLoginRegister.findViewById(R.id.btnActRegister)).setText("");

        new Thread(() -> {
            // Created on the worker thread but filled only inside the posted runnable, on the main
            // thread.
            final AccountRegistration accountRegistration = new AccountRegistration();
            final DataResult result = DataAccess.getInstance().stcPreRegistration();

            handler.post(() -> {
                viewGuestLoginRegister.findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) viewGuestLoginRegister.findViewById(R.id.btnActRegister)).setText(R.string.register);

                if (result.failed()) {
                    // An API error is shown with its own message. Any other failure falls back to
                    // the snackbar with code -1 and no action.
                    if (result.failedWithApiError()) {
                        // The cast relies on failedWithApiError meaning the payload is an
                        // APIError.
                        ParseProvider.APIError apiError = (ParseProvider.APIError) result.getData();
                        displayApiError(apiError);
                    } else displayErrorSnackBar(result, -1, null);
                    return;
                }

                // The type check comes before the three casts below, so a result with the wrong
                // payload type shows the generic error instead.
                if (!result.hasValidData(ParseProvider.PreRegistrationResult.class)) {
                    displayErrorSnackBar(R.string.err_generic);
                    return;
                }

                accountRegistration.setToken(((ParseProvider.PreRegistrationResult) result.getData()).token);
                accountRegistration.setType(((ParseProvider.PreRegistrationResult) result.getData()).type);
                accountRegistration.setMsisdn(((ParseProvider.PreRegistrationResult) result.getData()).msisdn);

                // The detach check comes after the button is restored and the data is copied, so
                // the UI is reset even when no activity remains.
                if (getActivity() == null) return;
                Intent myIntent = new Intent(getActivity(), ActivitySTCCreateAccount.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("AccountRegistration", accountRegistration);
                myIntent.putExtras(bundle);

                // The registration token, type and msisdn travel as a parcelable in the extras,
                // and ActivitySTCCreateAccount is started under request code 2008.
                getActivity().startActivityForResult(myIntent, 2008);
            });
        }).start();
    }


    @Override
    protected void onDeviceClicked(ShopTrendingDevice data) {
        if (data == null) return;

        // A product id of 123 gives "eshop/device?id=123", opened natively with a null title. The
        // analytics section title comes from the cached homepage data and is null when nothing is
        // cached.
        String actionLink = "eshop/device?id=" + data.getDevice().getProductId();
        onActionLink(null, "native", actionLink);

        segmentEvent(data.getSegmentEventName(),
                "native",
                data.getSortOrder(),
                actionLink,
                EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getTrendingDevicesTitle() : null,
                data.getNudgeText());
    }

    @Override
    protected void onCategoryClicked(ShopCategory data) {
        if (data == null) return;

        // An action type of "id", in any case, builds a native listing link; for example, id 7
        // gives "eshop/listing?cat=7". Any other type passes the category's own type and link
        // unchanged to onActionLink and to the analytics event.
        if (data.getActionType().equalsIgnoreCase("id")) {
            String actionLink = "eshop/listing?cat=" + data.getId();
            onActionLink(data.getTitle(), "native", actionLink);

            segmentEvent(data.getSegmentEventName(),
                    "native",
                    data.getSortOrder(),
                    actionLink,
                    EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getCategoriesTitle() : null,
                    data.getNudgeText());
        } else {
            onActionLink(data.getTitle(), data.getActionType(), data.getActionLink());

            segmentEvent(data.getSegmentEventName(),
                    data.getActionType(),
                    data.getSortOrder(),
                    data.getActionLink(),
                    EoaDataHandler.getInstance().getEoaHomepageData() != null ? EoaDataHandler.getInstance().getEoaHomepageData().getCategoriesTitle() : null,
                    data.getNudgeText());
        }
    }

    @Override
    protected void onActionLink(String title, String type, String action) {
        // Does nothing unless the host is ActivityGuestMain. The type "native", in any case, opens
        // action as a native route; every other type opens it in a webview with the given title.
        if (getActivity() == null || !(getActivity() instanceof ActivityGuestMain)) return;

        if (type.equalsIgnoreCase("native")) {
            ((ActivityGuestMain) getActivity()).openNativeScreen(action);
        } else {
            ((ActivityGuestMain) getActivity()).openWebview(action, title);
        }
    }

    @Override
    public void onLoginClicked() {
        // Starts the login screen under request code 2013, then sends a "login" analytics event
        // with user type "guest" and source "eshop_homepage". Neither happens unless the host is
        // ActivityGuestMain.
        if (getActivity() != null && getActivity() instanceof ActivityGuestMain) {
            Intent myIntent = new Intent(getActivity(), ActivitySTCLogin.class);
            getActivity().startActivityForResult(myIntent, 2013);

            Properties p = new Properties();
            p.put("user_type", getSegmentUserType());
            p.put("source", "eshop_homepage");
            Analytics.with(getActivity()).track("login", p);
        }
    }
}
