/*
 * Routes an in-app link to a native screen. openNativeScreen takes the path before the first '?'
 * and switches on it. Unmatched links that start with "http" go to a web view, and all other
 * unmatched links are dropped. Device-shop links go through openDeviceOrder, which first asks the
 * subclass about a saved device-order session and makes sure eKYC2 data is cached in ekyc2Data
 * before the callback builds the intent. That cached data is then sent to each device screen. SIM
 * links go through openSimOrder, which checks the saved SIM session and then gives a fresh
 * SimOrder to a callback that presets its fields and opens the first step.
 */
package com.selnenia.vivabahrain.base;

import android.content.Intent;
import android.net.Uri;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LineTypes;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Numbers;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2SimTypes;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3DeviceConfig;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Devices;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.activatesim.ActivityActivateSimTutorial;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.orders.ActivityOrdersTrackOrder;
import com.selnenia.vivabahrain.feature.quickpay.ActivityQuickPay;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public abstract class ActivityBaseGuestNativeUrlsDispatcherOld extends ActionBarActivityBase
{
    /**
     * Receives a new SimOrder once any saved-session prompt is resolved; the callbacks here fill
     * in its line type, SIM type and origin before starting a screen.
     */
    protected abstract interface ISimOrder{
        void onStartNewOrder(SimOrder simOrder);
    }

    /**
     * Called once eKYC2 data is cached; the callbacks in this class ignore the order they get and
     * build their own DeviceOrder.
     */
    protected abstract interface IDeviceOrder{
        void onStartNewOrder(DeviceOrder deviceOrder);
    }

    /**
     * Called only from a successful eKYC2 load, with the loaded data.
     */
    private interface IEkyc2DataForEkyc3{
        void onEkyc2DataReturned(Ekyc2Data ekyc2Data);
    }

    /**
     * Given to checkEkyc2SavedSession; the implementation passed here resets the saved SIM session
     * and then starts a fresh order.
     */
    public abstract interface ISavedSimOrderListener{
        void onCancelSavedOrder();
    }

    public abstract interface ISavedDeviceOrderListener{
        void onCancelSavedOrder();
    }
    
    /**
     * eKYC2 data shared by all device-shop flows. It is filled by the first successful load and
     * reused afterwards. It is cleared when a saved device session is found so that it gets
     * fetched again.
     */
    private Ekyc2Data ekyc2Data = null;

    /**
     * As used here, true means a saved session exists and starting the order is left to the
     * listener, while false means a new order starts at once.
     */
    protected abstract boolean checkEkyc2SavedSession(ISavedSimOrderListener listener);
    protected abstract boolean checkEkyc3SavedSession(ISavedDeviceOrderListener listener);
    /**
     * Driven by the eKYC2 load's progress callbacks.
     */
    protected abstract void displayLoading();
    protected abstract void hideLoading();

    /**
     * url must not be null. The route key is the text before the first '?', or the whole string
     * when there is none. For example, "eshop/listing?cat=x" gives end 13 and key "eshop/listing".
     * The full url is still passed to handlers that read query parameters.
     */
    public void openNativeScreen(String url){
        int end = url.indexOf("?");
        // indexOf gives -1 when there is no '?', and substring(0, -1) would throw, so end is reset
        // to the full length.
        if (!url.contains("?")) { end = url.length(); }
        switch(url.substring(0,end)){
            case "eshop/listing":
                openEshopListing(url);
                return;
            case "eshop/device":
                openEshopDeviceConfig(url);
                return;
            case "ordersim":
                openNewSimOrder();
                return;
            case "orderhbbsim":
                openOrderHomeBBSim();
                return;
            case "ordersimnumber":
                openSimNumberOrder();
                return;
            case "orderprepaidvoicesim":
                openPrepaidVoiceSimOrder();
                return;
            case "orderpostpaidvoicesim":
                openPostpaidVoiceSimOrder();
                return;
            case "orderpostpaidbbsim":
                openPostpaidBBSimOrder();
                return;
            case "orderpostpaidsim":
                openPostpaidSimOrder();
                return;
            case "orderprepaidbbsim":
                openPrepaidBBSimOrder();
                return;
            case "orderprepaidsim":
                openPrepaidSimOrder();
                return;
            case "simselfactivation":
                openActivateSimOrder();
                return;
            case "quickpay":
                openQuickpay();
                return;
            case "trackorder":
                openTrackOrder(url);
                return;
            default:
                // "http" also matches "https" links; any other unmatched key opens nothing.
                if(url.startsWith("http"))openWebview(url, null);
                return;
        }
    }

    private void openDeviceOrder(IDeviceOrder listener){
        // When a saved device session exists, starting moves into this callback. It resets the
        // session and then loads or reuses eKYC2 data the same way as the normal path below.
        if (checkEkyc3SavedSession(() -> { //saved order dialog dismiss listener
            DataAccess.getInstance().resetEkyc3DeviceOrderSession(false);
            if (ekyc2Data == null) {
                //load ekyc2data
                loadEkyc2DataForEkyc3(ekyc2Data -> {
                    // The lambda parameter shadows the field, so this. is needed to cache the
                    // result.
                    this.ekyc2Data = ekyc2Data;
                    listener.onStartNewOrder(new DeviceOrder());
                });
            }
            else listener.onStartNewOrder(new DeviceOrder());
        })) {
            // Clearing the cache here means the callback, when it runs later, finds ekyc2Data null
            // and fetches it again before the order starts.
            this.ekyc2Data = null;
            return;
        }
        // No saved session: start at once if the data is cached, otherwise load it first. The
        // order starts only after a successful load.
        if (ekyc2Data == null) {
            //load ekyc2data
            loadEkyc2DataForEkyc3(ekyc2Data -> {
                this.ekyc2Data = ekyc2Data;
                listener.onStartNewOrder(new DeviceOrder());
            });
        }
        else listener.onStartNewOrder(new DeviceOrder());
    }

    private void openSimOrder(ISimOrder listener){
        if (!checkEkyc2SavedSession(() -> { //saved order dialog dismiss listener
            DataAccess.getInstance().resetEkyc2SimOrderSession();
            listener.onStartNewOrder(new SimOrder());
        })) {
            // No saved SIM session, so the callback gets a fresh order straight away.
            listener.onStartNewOrder(new SimOrder());
        }
    }

    private void loadEkyc2DataForEkyc3(IEkyc2DataForEkyc3 listener){
        // The handler's progress callbacks show and hide the loading indicator, and both API and
        // data errors show the generic error dialog. The listener is called only from onSuccess,
        // so on any failure no order screen opens.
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
            public <T> void onError(DataResult dataResult, Class<T> tClass, String methodName) {
                displayErrorDialog(com.selnenia.vivabahrain.R.string.err_generic);
            }

            @Override
            public void onDataError() {
                ActivityBaseGuestNativeUrlsDispatcherOld.this.displayErrorDialog(com.selnenia.vivabahrain.R.string.err_generic);
            }
        }, new Ekyc3DataHandler.IEkyc2DataListener() {
            @Override
            public void onSuccess(Ekyc2Data data) {
                listener.onEkyc2DataReturned(data);
            }

            @Override
            public void onError(DataResult result) {

            }

            @Override
            public void onError() {

            }
        });
    }


    private void openEshopDeviceConfig(String url) {
        // The callback's order is not used. A new DeviceOrder carrying the "id" query parameter is
        // sent instead, so "eshop/device?id=42" gives device id "42".
        openDeviceOrder((DeviceOrder deviceOrder) -> {
            Uri uri = Uri.parse(url);
            String itemId = uri.getQueryParameter("id");
            // Without an id nothing opens, even though the session check and data load have
            // already run.
            if(itemId==null)return;
            DeviceOrder order = new DeviceOrder();

            order.setDeviceID(itemId);

            Intent i = new Intent(this, ActivityEkyc3DeviceConfig.class);
            i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            i.putExtra("Ekyc2Data",ekyc2Data);
            i.putExtra("DeviceOrder",order);
            startActivityForResult(i, 2111);
        });
    }

    private void openEshopListing(String url){
        // Query parameters choose the listing. cat plus brand gives a brand within a category, cat
        // alone a category, brand alone a brand list, and neither gives the "all" category. search
        // may be null. For "eshop/listing?brand=b1" the call is openEshopBrand(null, "b1").
        openDeviceOrder((DeviceOrder deviceOrder) -> {
            if (url != null) {
                Uri uri = Uri.parse(url);
                String brand = uri.getQueryParameter("brand");
                String cat = uri.getQueryParameter("cat");
                String search = uri.getQueryParameter("search");
                if (cat != null && brand != null) {
                    // Each helper calls openDeviceOrder again, so the saved-session check repeats
                    // inside this callback. The eKYC2 load is skipped because ekyc2Data is now
                    // cached, unless that check clears it.
                    openEshopBrandCategory(search,new DeviceCategory(cat, "all", ""), brand);
                } else if (cat != null) {
                    openEshopCategory(search,new DeviceCategory(cat, "all", ""));
                } else if (brand != null) {
                    openEshopBrand(search,brand);
                } else {
                    openEshopCategory(search,new DeviceCategory("all", "all", ""));
                }
            } else {
                // Reached only for a null url; this overload sends no SEARCH extra.
                openEshopCategory(new DeviceCategory("all", "all", ""));
            }
        });
    }

    /*
    * method use for opening Devices by Category
    * */
    private void openEshopCategory(DeviceCategory category) {
        // A null category opens nothing.
        if (category == null) return;

        openDeviceOrder((DeviceOrder deviceOrder) -> {

            // No session id is set on this order, unlike the brand variants below.
            DeviceOrder order = new DeviceOrder();

            Intent i = new Intent(this, ActivityEkyc3Devices.class);
            i.putExtra("DeviceCategory", category);
            i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            i.putExtra("Ekyc2Data",ekyc2Data);
            i.putExtra("DeviceOrder",order);
            startActivityForResult(i, 2110);
        });
    }

    /*
     * method use for opening Devices by Category with search
     * */
    private void openEshopCategory(String search,DeviceCategory category) {
        if (category == null) return;

        openDeviceOrder((DeviceOrder deviceOrder) -> {

            DeviceOrder order = new DeviceOrder();

            Intent i = new Intent(this, ActivityEkyc3Devices.class);
            i.putExtra("DeviceCategory", category);
            // search may be null, in which case the extra holds null.
            i.putExtra("SEARCH", search);
            i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            i.putExtra("Ekyc2Data",ekyc2Data);
            i.putExtra("DeviceOrder",order);
            startActivityForResult(i, 2110);
        });
    }

    /*
     * method use for opening Devices by Category and Brand id
     * */
    private void openEshopBrandCategory(String search,DeviceCategory category, String brandId) {
        if (category == null) return;

        openDeviceOrder((DeviceOrder deviceOrder) -> {

            DeviceOrder order = new DeviceOrder();
            // The order's session id comes from getEoaData, while the SESSIONID extra comes from
            // getEoaHomepageData.
            order.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

            Intent i = new Intent(this, ActivityEkyc3Devices.class);
            i.putExtra("DeviceCategory", category);
            i.putExtra("BRAND_ID", brandId);
            i.putExtra("SEARCH", search);
            i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            i.putExtra("Ekyc2Data",ekyc2Data);
            i.putExtra("DeviceOrder",order);
            startActivityForResult(i, 2110);
        });

    }

    /*
     * method use for opening Devices by Brand id
     * */
    private void openEshopBrand(String search,String brandId) {
        // A null brand opens nothing; this variant sends no DeviceCategory extra.
        if (brandId == null) return;

        openDeviceOrder((DeviceOrder deviceOrder) -> {

            DeviceOrder order = new DeviceOrder();
            order.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

            Intent i = new Intent(this, ActivityEkyc3Devices.class);
            i.putExtra("BRAND_ID", brandId);
            i.putExtra("SEARCH", search);
            i.putExtra("SESSIONID", EoaDataHandler.getInstance().getEoaHomepageData().getSessionId());
            i.putExtra("Ekyc2Data",ekyc2Data);
            i.putExtra("DeviceOrder",order);
            startActivityForResult(i, 2110);
        });
    }


    /**
     * Opens directly, with no saved-session check and no eKYC2 load.
     */
    private void openQuickpay(){
        Intent intent = new Intent(this, ActivityQuickPay.class);
        startActivityForResult(intent, 2141);

        //analytics
        Analytics.with(this).track("EKYC - Quickpay Clicked", new Properties().putValue("Label", "Quickpay"));
    }

    private void openNewSimOrder(){
        // Line type is left unset and SIM type is NA, so the first screen asks for the line type.
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setSimType(SimOrder.SimType.NA);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

            Intent i = new Intent(this, ActivityEkyc2LineTypes.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2100);
        });
    }

    private void openSimNumberOrder(){
        // Number-first flow: a postpaid voice resident order that starts on the number picker.
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setFlowPath(SimOrder.FlowPath.NUMBER_FIRST);
            Intent i = new Intent(this, ActivityEkyc2Numbers.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2102);
        });
    }

    private void openPostpaidSimOrder(){
        // Line type is fixed and SIM type is NA, so the SIM-type screen comes next; the prepaid
        // variant uses the same screen and request code.
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.NA);
            Intent i = new Intent(this, ActivityEkyc2SimTypes.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2109);
        });
    }

    private void openPostpaidBBSimOrder(){
        // Line and SIM type are both fixed, so the user goes straight to plans; every plan entry
        // uses request code 2101.
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.DATA);
            Intent i = new Intent(this, ActivityEkyc2Plans.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2101);
        });
    }

    private void openPostpaidVoiceSimOrder(){
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            Intent i = new Intent(this, ActivityEkyc2Plans.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2101);
        });
    }

    private void openPrepaidSimOrder(){
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.NA);
            Intent i = new Intent(this, ActivityEkyc2SimTypes.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2109);
        });
    }

    private void openPrepaidBBSimOrder(){
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.DATA);
            Intent i = new Intent(this, ActivityEkyc2Plans.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2101);
        });
    }

    private void openPrepaidVoiceSimOrder(){
        openSimOrder((SimOrder simOrder) -> {
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setLineType(SimOrder.LineType.PREPAID);
            simOrder.setSimType(SimOrder.SimType.VOICE);
            Intent i = new Intent(this, ActivityEkyc2Plans.class);
            i.putExtra("SimOrder",simOrder);
            startActivityForResult(i, 2101);
        });
    }

    private void openActivateSimOrder(){
        // Passes through the SIM session check but does not use the order; the tutorial gets only
        // a fixed discount label.
        openSimOrder((SimOrder simOrder) -> {
            Intent i =  new Intent(this, ActivityActivateSimTutorial.class);
            i.putExtra("SAS_DISCOUNT","BHD 0.300");
            startActivityForResult(i, 2194);
        });
    }

    /**
     * ordernum is optional; without it the screen opens with no ORDER_NUMBER extra. No session
     * check runs.
     */
    private void openTrackOrder(String url){
        Uri uri = Uri.parse(url);
        String ordernum = uri.getQueryParameter("ordernum");
        Intent i = new Intent(this, ActivityOrdersTrackOrder.class);
        if (ordernum != null)
            i.putExtra("ORDER_NUMBER", ordernum);
        startActivityForResult(i, 2171);

        Analytics.with(this).track("ORDERS - Track Order", new Properties().putValue("Label", "Track Order"));
    }

    /**
     * Protected, unlike the other openers, so subclasses can call or override it; it builds a
     * postpaid HBB order and opens plans.
     */
    protected void openOrderHomeBBSim(){
        openSimOrder(simOrder -> {
            simOrder.setLineType(SimOrder.LineType.POSTPAID);
            simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
            simOrder.setSimType(SimOrder.SimType.HBB);
            Intent i = new Intent(this, ActivityEkyc2Plans.class);
            i.putExtra("SimOrder", simOrder);
            startActivityForResult(i,2101);
        });
    }
}
