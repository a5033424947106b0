/*
 * Turns short link strings into native screens for a guest user, falling back to a webview for
 * unmatched web addresses. openNativeScreen strips any query string, matches the rest against
 * fixed keys and calls one opener, which still receives the full string so it can read query
 * parameters. SIM openers go through openSimOrder and device or eshop openers go through
 * openDeviceOrder; both first ask the subclass whether a saved order should take over, then hand a
 * fresh order object to a callback that fills it and starts the target screen. The device path
 * also makes sure the cached ekyc2Data has a session before any screen opens, and subclasses
 * supply the loading indicator and both saved-session checks.
 */
package com.selnenia.vivabahrain.feature.guest.base;

import android.content.Intent;
import android.net.Uri;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarLoginActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgc;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LineTypes;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Numbers;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimTypes;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.ActivityGuestProductListing;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;
import com.selnenia.vivabahrain.feature.quickpay.ActivityQuickPay;
import com.selnenia.vivabahrain.feature.switchtostc.ui.ActivitySTS;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Abstract base for guest activities; a subclass must implement the loading show and hide hooks
 * and the two saved-session checks that gate the order flows.
 */
public abstract class ActivityBaseGuestNativeUrlsDispatcher extends ActionBarLoginActivityBase {

    /**
     * Shared between device-order flows and passed as the "Ekyc2Data" extra to eshop screens; null
     * means not yet obtained. It is filled from the homepage session id or loaded over the
     * network, and dropped when a saved device session is reported.
     */
    private Ekyc2Data ekyc2Data = null;

    /**
     * The url must be non-null, since contains is called on it directly. Matching is exact and
     * case-sensitive on the part before the query; for example "trackorder?ordernum=55" gives cut
     * "trackorder", and openTrackOrder still reads ordernum from the full url.
     */
    public void openNativeScreen(String url) {
        // Match on the path only, without the query string
        String cut;
        // Only the first '?' splits, so a later '?' stays in the query part and never reaches the
        // switch.
        if (url.contains("?")) {
            int index = url.indexOf("?");
            cut = url.substring(0, index);
        } else {
            cut = url;
        }
        switch (cut){
            case "switchtostc":
                openSTS();
                break;
            case "quickpay":
                openQuickpay();
                break;
            case "trackorder":
                openTrackOrder(url);
                break;
            case "orderpostpaidbbsim":
                openPostpaidBBSimOrder(url);
                break;
            case "orderpostpaidvoicesim":
                openPostpaidVoiceSimOrder(url);
                break;
            case "orderpostpaidsim":
                openPostpaidSimOrder();
                break;
            case "ordersim":
                openNewSimOrder();
                break;
            case "ordersimnumber":
                openSimNumberOrder();
                break;
            case "orderprepaidsim":
                openPrepaidSimOrder();
                break;
            case "orderprepaidbbsim":
                openPrepaidBBSimOrder();
                break;
            case "simselfactivation":
                openActivateSimOrder();
                break;
            case "giftcards":
                openDigitalCards();
                break;
            case "orderhbbsim":
                openOrderHomeBBSim(url);
                break;
            case "eshop/listing":
                openEshopListing(url);
                break;
            case "eshop/device":
                openEshopDeviceConfig(url);
                break;
            case "orderprepaidvoicesim":
                openPrepaidVoiceSimOrder();
                break;
            // Unmatched keys open nothing unless the string starts with "http", which also covers
            // "https" addresses; those go to the webview with a null second argument.
            default:
                if (url.startsWith("http")) {
                    openWebview(url, null);
                }
                break;
        }
    }

    /**
     * Resolves a session for the eshop flows, then calls the listener with a new DeviceOrder. If
     * checkEkyc3SavedSession returns true the method stops, and the lambda handed over resets the
     * saved device order session and does the same resolution later. Resolution reuses ekyc2Data
     * if cached, else builds one from the homepage session id, else loads it from the network and
     * calls the listener only on success.
     */
    private void openDeviceOrder(IDeviceOrder listener) {
        if (checkEkyc3SavedSession(() -> {
            DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);

            if (ekyc2Data == null) {
                ekyc2Data = new Ekyc2Data();
                ekyc2Data.setSessionID(EoaDataHandler.getInstance() != null &&
                        EoaDataHandler.getInstance().getEoaHomepageData() != null ?
                        EoaDataHandler.getInstance().getEoaHomepageData().getSessionId() :
                        null);

                // Clearing the half-built object before loading means a failed load leaves no
                // cache without a session, so the next call tries again.
                if (ekyc2Data.getSessionID() == null) {
                    ekyc2Data = null;
                    loadEkyc2DataForEkyc3(ekyc2Data1 -> {
                        ekyc2Data = ekyc2Data1;
                        listener.onStartNewOrder(new DeviceOrder());
                    });
                } else {
                    listener.onStartNewOrder(new DeviceOrder());
                }
            } else {
                listener.onStartNewOrder(new DeviceOrder());
            }
        }))
        {
            // Dropping the cache when a saved session is reported keeps the cancel callback from
            // reusing data tied to the earlier order.
            ekyc2Data = null;
            return;
        }

        if (ekyc2Data == null) {
            ekyc2Data = new Ekyc2Data();
            ekyc2Data.setSessionID(EoaDataHandler.getInstance() != null &&
                    EoaDataHandler.getInstance().getEoaHomepageData() != null ?
                    EoaDataHandler.getInstance().getEoaHomepageData().getSessionId() :
                    null);

            if (ekyc2Data.getSessionID() == null) {
                ekyc2Data = null;
                loadEkyc2DataForEkyc3(ekyc2Data1 -> {
                    ekyc2Data = ekyc2Data1;
                    listener.onStartNewOrder(new DeviceOrder());
                });
            } else {
                listener.onStartNewOrder(new DeviceOrder());
            }
        } else {
            listener.onStartNewOrder(new DeviceOrder());
        }
    }

    /**
     * Passes null as the first loader argument. Progress callbacks drive the subclass's loading
     * hooks, and API or data errors show the generic error dialog. Both IEkyc2DataListener error
     * methods are empty, so on failure the listener is never called and no eshop screen opens.
     */
    private void loadEkyc2DataForEkyc3(IEkyc2DataForEkyc3 listener) {
        Ekyc3DataHandler.getInstance().loadEkyc2Data(null, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayLoading();
            }

            @Override
            public void onEndProgress() {
                hideLoading();
            }

            @Override
            public <T> void onError(DataResult result, Class<T> theClass, String methodName) {
                displayErrorDialog(R.string.err_generic);
            }

            @Override
            public void onDataError() {
                displayErrorDialog(R.string.err_generic);
            }
        }, new Ekyc3DataHandler.IEkyc2DataListener() {
            @Override
            public void onSuccess(Ekyc2Data data) {
                listener.onEkyc2DataReturned(data);
            }

            @Override
            public void onError(DataResult result) {}

            @Override
            public void onError() {}
        });
    }

    /**
     * Session id from the homepage data, or from the cached ekyc2Data when the homepage data is
     * absent.
     */
    private String getGuestSessionId() {
        return EoaDataHandler.getInstance() != null &&
                EoaDataHandler.getInstance().getEoaHomepageData() != null ?
                EoaDataHandler.getInstance().getEoaHomepageData().getSessionId() :
                ekyc2Data.getSessionID();
    }

    /**
     * Example: "eshop/device?id=42" opens the device configuration screen with a DeviceOrder whose
     * device id is "42", using request code 2111. Without an id nothing opens, though
     * openDeviceOrder may already have loaded and cached ekyc2Data.
     */
    private void openEshopDeviceConfig(String url) {
        openDeviceOrder(deviceOrder -> {

            String id = Uri.parse(url).getQueryParameter("id");

            if (id == null) return;

            DeviceOrder newDeviceOrder = new DeviceOrder();
            newDeviceOrder.setDeviceID(id);

            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc3DeviceConfig.class);
            intent.putExtra("SESSIONID", getGuestSessionId());
            intent.putExtra("Ekyc2Data", ekyc2Data);
            intent.putExtra("DeviceOrder", newDeviceOrder);
            startActivityForResult(intent, 2111);
        });
    }

    /**
     * Each opener chosen inside this callback calls openDeviceOrder again, so the saved-session
     * check runs a second time; with ekyc2Data now cached, that pass goes straight to its own
     * listener unless a saved session is reported.
     */
    private void openEshopListing(String url) {
        openDeviceOrder(deviceOrder -> {
            if (url == null) {
                openEshopCategory(new DeviceCategory("all", "all", ""));
                return;
            }

            Uri parsed = Uri.parse(url);
            String brandId = parsed.getQueryParameter("brand");
            String catId = parsed.getQueryParameter("cat");
            String keyword = parsed.getQueryParameter("search");

            // A category wins over a brand-only listing when both are given. For example
            // "?cat=phones&brand=7" opens the brand-and-category listing, "?brand=7" the brand
            // listing, and "?search=tv" alone the "all" category with that keyword.
            if (catId != null && brandId != null) {
                openEshopBrandCategory(keyword, new DeviceCategory(catId, "all", ""), brandId);
            } else if (catId != null) {
                openEshopCategory(keyword, new DeviceCategory(catId, "all", ""));
            } else if (brandId != null) {
                openEshopBrand(keyword, brandId);
            } else {
                openEshopCategory(keyword, new DeviceCategory("all", "all", ""));
            }
        });
    }

    /**
     * Unlike the keyword overload, this sends no SEARCH extra and leaves the DeviceOrder session
     * id unset; the session reaches the screen only through the SESSIONID extra.
     */
    private void openEshopCategory(DeviceCategory deviceCategory) {
        if (deviceCategory == null) return;

        openDeviceOrder(deviceOrder -> {
            DeviceOrder newDeviceOrder = new DeviceOrder();

            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityGuestProductListing.class);
            intent.putExtra("DeviceCategory", deviceCategory);
            intent.putExtra("SESSIONID", getGuestSessionId());
            intent.putExtra("Ekyc2Data", ekyc2Data);
            intent.putExtra("DeviceOrder", newDeviceOrder);
            startActivityForResult(intent, 2110);
        });
    }

    /**
     * The keyword may be null when the link has no search parameter. The DeviceOrder session id
     * and the SESSIONID extra come from the same getGuestSessionId call. All listing openers share
     * request code 2110.
     */
    private void openEshopCategory(String keyword, DeviceCategory deviceCategory) {
        if (deviceCategory == null) return;

        openDeviceOrder(deviceOrder -> {
            DeviceOrder newDeviceOrder = new DeviceOrder();
            newDeviceOrder.setSessionId(getGuestSessionId());

            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityGuestProductListing.class);
            intent.putExtra("DeviceCategory", deviceCategory);
            intent.putExtra("SEARCH", keyword);
            intent.putExtra("SESSIONID", getGuestSessionId());
            intent.putExtra("Ekyc2Data", ekyc2Data);
            intent.putExtra("DeviceOrder", newDeviceOrder);
            startActivityForResult(intent, 2110);
        });
    }

    /**
     * The DeviceOrder session id is read from the handler's eoa data, while the SESSIONID extra
     * comes from getGuestSessionId (homepage data or cached ekyc2Data), so the two values can come
     * from different sources.
     */
    private void openEshopBrandCategory(String keyword, DeviceCategory deviceCategory, String brandId) {
        if (deviceCategory == null) return;

        openDeviceOrder(deviceOrder -> {
            DeviceOrder newDeviceOrder = new DeviceOrder();
            newDeviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityGuestProductListing.class);
            intent.putExtra("DeviceCategory", deviceCategory);
            intent.putExtra("BRAND_ID", brandId);
            intent.putExtra("SEARCH", keyword);
            intent.putExtra("SESSIONID", getGuestSessionId());
            intent.putExtra("Ekyc2Data", ekyc2Data);
            intent.putExtra("DeviceOrder", newDeviceOrder);
            startActivityForResult(intent, 2110);
        });
    }

    /**
     * A brand-only listing sends no DeviceCategory extra, only the brand id and optional keyword.
     */
    private void openEshopBrand(String keyword, String brandId) {
        if (brandId == null) return;

        openDeviceOrder(deviceOrder -> {
            DeviceOrder newDeviceOrder = new DeviceOrder();
            newDeviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityGuestProductListing.class);
            intent.putExtra("BRAND_ID", brandId);
            intent.putExtra("SEARCH", keyword);
            intent.putExtra("SESSIONID", getGuestSessionId());
            intent.putExtra("Ekyc2Data", ekyc2Data);
            intent.putExtra("DeviceOrder", newDeviceOrder);
            startActivityForResult(intent, 2110);
        });
    }

    /**
     * Skips any saved-session check. The analytics event is tracked after the screen is started,
     * with request code 2141.
     */
    private void openQuickpay() {
        Intent intent = new Intent(this, ActivityQuickPay.class);
        startActivityForResult(intent, 2141);
        Analytics.with(this).track("EKYC - Quickpay Clicked", new Properties().putValue("Label", "Quickpay"));
    }

    /**
     * If checkEkyc2SavedSession returns true nothing starts now; the lambda passed resets the
     * saved sim order session and then starts a new order. Otherwise a blank SimOrder goes to the
     * listener at once, and each caller sets its fields before launching a screen.
     */
    private void openSimOrder(ISimOrder listener) {
        if (checkEkyc2SavedSession(() -> {
            DataAccess.getInstance().resetEkyc2SimOrderSession();
            listener.onStartNewOrder(new SimOrder());
        }))
        {
            return;
        }
        listener.onStartNewOrder(new SimOrder());
    }

    /**
     * Line type is left unset and sim type is NA, so the line types screen (request 2100) lets the
     * user choose both.
     */
    private void openNewSimOrder() {
        openSimOrder(simOrder -> {
            simOrder.setSimType(SimOrder.SimType.NA);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2LineTypes.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2100);
        });
    }

    /**
     * Number-first flow: a postpaid voice order for a resident that starts at the numbers screen,
     * with request code 2102.
     */
    private void openSimNumberOrder() {
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Numbers.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2102);
        });
    }

    /**
     * Sim type NA sends the user to the sim types screen; prepaid uses the same screen and request
     * code 2109.
     */
    private void openPostpaidSimOrder() {
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.NA);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2SimTypes.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2109);
        });
    }

    /**
     * Example: "orderpostpaidbbsim?contract=12" adds CONTRACT_DURATION "12" as a string. If the
     * url cannot be parsed the exception is swallowed, the duration stays null and the extra is
     * left off. All plan screen openers use request code 2101.
     */
    private void openPostpaidBBSimOrder(String url) {
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.DATA);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Plans.class);
            intent.putExtra("SimOrder", simOrder);

            String contractDuration = null;
            try {
                contractDuration = Uri.parse(url).getQueryParameter("contract");
            } catch (Exception ignoring){}

            if (contractDuration != null) {
                intent.putExtra("CONTRACT_DURATION", contractDuration);
            }
            startActivityForResult(intent, 2101);
        });
    }

    /**
     * Same as the postpaid data order except the sim type is VOICE; the contract parameter is read
     * the same way.
     */
    private void openPostpaidVoiceSimOrder(String url) {
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Plans.class);
            intent.putExtra("SimOrder", simOrder);

            String contractDuration = null;
            try {
                contractDuration = Uri.parse(url).getQueryParameter("contract");
            } catch (Exception ignoring){}

            if (contractDuration != null) {
                intent.putExtra("CONTRACT_DURATION", contractDuration);
            }
            startActivityForResult(intent, 2101);
        });
    }

    /**
     * Prepaid with sim type NA, so the sim types screen decides the kind of SIM.
     */
    private void openPrepaidSimOrder() {
        openSimOrder(simOrder -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.NA);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2SimTypes.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2109);
        });
    }

    /**
     * Takes no url, so any query string on "orderprepaidbbsim" is ignored and no contract duration
     * is sent.
     */
    private void openPrepaidBBSimOrder() {
        openSimOrder(simOrder -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.DATA);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Plans.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2101);
        });
    }

    /**
     * Prepaid voice order straight to the plans screen; like the prepaid data order it reads no
     * query parameters.
     */
    private void openPrepaidVoiceSimOrder() {
        openSimOrder(simOrder -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Plans.class);
            intent.putExtra("SimOrder", simOrder);
            startActivityForResult(intent, 2101);
        });
    }

    /**
     * Goes through openSimOrder so the saved-order check runs first. The tutorial screen receives
     * only a fixed discount label, not the SimOrder, with request code 2194.
     */
    private void openActivateSimOrder() {
        openSimOrder(simOrder -> {
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityActivateSimTutorial.class);
            intent.putExtra("SAS_DISCOUNT", "BHD 0.300");
            startActivityForResult(intent, 2194);
        });
    }

    /**
     * The ordernum parameter is optional; without it the tracking screen opens with no
     * ORDER_NUMBER extra. No saved-session check runs here, and analytics is tracked after the
     * start.
     */
    private void openTrackOrder(String url) {
        String orderNo = Uri.parse(url).getQueryParameter("ordernum");

        Intent intent = new Intent(this, ActivityOrdersTrackOrder.class);
        if (orderNo != null) {
            intent.putExtra("ORDER_NUMBER", orderNo);
        }
        startActivityForResult(intent, 2171);
        Analytics.with(this).track("ORDERS - Track Order", new Properties().putValue("Label", "Track Order"));
    }

    /**
     * Protected so subclasses can open it directly. Postpaid order with sim type HBB; reads the
     * contract parameter the same way as the other postpaid plan orders.
     */
    protected void openOrderHomeBBSim(String url) {
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.HBB);
            Intent intent = new Intent(ActivityBaseGuestNativeUrlsDispatcher.this, ActivityEkyc2Plans.class);
            intent.putExtra("SimOrder", simOrder);

            String contractDuration = null;
            try {
                contractDuration = Uri.parse(url).getQueryParameter("contract");
            } catch (Exception ignoring){}

            if (contractDuration != null) {
                intent.putExtra("CONTRACT_DURATION", contractDuration);
            }
            startActivityForResult(intent, 2101);
        });
    }

    /**
     * Opens with request code 2146 and no extras.
     */
    private void openDigitalCards() {
        startActivityForResult(new Intent(this, ActivityDgc.class), 2146);
    }

    /**
     * The only opener using plain startActivity, so no result comes back to this activity.
     */
    private void openSTS() {
        startActivity(new Intent(this, ActivitySTS.class));
    }

    protected abstract void displayLoading();

    protected abstract void hideLoading();

    /**
     * A true return makes openSimOrder stop. The listener it passes resets the saved sim order
     * session and starts a fresh order, so implementations call it when the saved order is
     * cancelled.
     */
    public abstract boolean checkEkyc2SavedSession(ISavedSimOrderListener listener);

    /**
     * Same contract as the sim check: true stops openDeviceOrder, and the listener later resets
     * the device order session and resolves the guest session before starting.
     */
    public abstract boolean checkEkyc3SavedSession(ISavedDeviceOrderListener listener);

    /**
     * Receives a blank SimOrder from openSimOrder; implementations fill it and launch the next
     * screen.
     */
    protected interface ISimOrder {
        void onStartNewOrder(SimOrder simOrder);
    }

    /**
     * Called by openDeviceOrder once a session is resolved; the shown callers build their own
     * DeviceOrder for the intent.
     */
    protected interface IDeviceOrder {
        void onStartNewOrder(DeviceOrder deviceOrder);
    }

    /**
     * Carries the Ekyc2Data loaded by loadEkyc2DataForEkyc3; called only on success.
     */
    private interface IEkyc2DataForEkyc3 {
        void onEkyc2DataReturned(Ekyc2Data ekyc2Data);
    }

    /**
     * Has the same shape as the sim listener but stays a separate type so the two saved-session
     * checks cannot be mixed up.
     */
    public interface ISavedDeviceOrderListener {
        void onCancelSavedOrder();
    }

    public interface ISavedSimOrderListener {
        void onCancelSavedOrder();
    }
}
