/*
 * Loads plan data for the My Plans feature on a new background thread per request, then posts the
 * outcome to the main thread so callbacks can touch the UI. Each request sends its result to the
 * error listener in two cases: a failed result, or a result whose data is not the expected parse
 * type. Only getMyPlans also refills a single shared MyPlans object owned by the singleton, which
 * the no-argument getMyPlans() returns. That object should be read after the success callback has
 * run.
 */
package com.selnenia.vivabahrain.feature.myplans.controller;

import android.os.Handler;
import android.os.Looper;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.DataHandlerSuccessListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;

import java.util.HashMap;

public class ControllerMyPlans {
    private static ControllerMyPlans instance;
    /**
     * Shared result cache whose lists change only inside posted main-thread callbacks, replaced in
     * full on each successful getMyPlans.
     */
    private final ParseProvider.MyPlans myPlans = new ParseProvider.MyPlans();

    public static ControllerMyPlans getInstance() {
        if (instance == null)
            instance = new ControllerMyPlans();
        return instance;
    }

    /**
     * Returns the live cached object, not a copy, so callers see each later refill.
     */
    public ParseProvider.MyPlans getMyPlans() {
        return myPlans;
    }

    public void getMyPlans(DataHandlerErrorListener el, DataHandlerSuccessListener<ParseProvider.MyPlans> sl) {
        Thread t = new Thread(() -> {
            DataResult res = DataAccess.getInstance().getMyPlans(true);
            // A new Handler on the main looper runs the callback on the UI thread, whichever
            // thread finished the fetch.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (res.failed()) {
                    el.onDataResultError(res, Environment.getDataResultErrorInfo(res), DgcDataHandler.class, "getMyPlans");
                    return;
                }
                // Checked after the failure test so a call that succeeded with missing or wrongly
                // typed data maps to the generic error instead of failing at the cast below.
                if (!res.hasValidData(ParseProvider.MyPlans.class)) {
                    el.onDataResultError(res, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "getMyPlans");
                    return;
                }
                ParseProvider.MyPlans result = (ParseProvider.MyPlans) res.getData();
                // Clearing then adding replaces the contents in place, so anyone holding the
                // cached object sees the new plans; the success listener still gets result itself.
                myPlans.plans.clear();
                myPlans.familyPlans.clear();
                myPlans.plans.addAll(result.plans);
                myPlans.familyPlans.addAll(result.familyPlans);
                myPlans.familyPlansLink = result.familyPlansLink;
                sl.onSuccess(result, "getMyPlans");
            });
        });
        t.start();
    }

    /**
     * Same background-then-main-thread flow as getMyPlans, but nothing is cached; the addons map
     * and flag go straight to the data layer.
     */
    public void getMyPrepaidPlan(String msisdn,
                                 HashMap<String, AddonBenefit> activeAddons,
                                 boolean getFreeResources,
                                 DataHandlerErrorListener el,
                                 DataHandlerSuccessListener<ParseProvider.MyPrepaidPlan> sl) {
        Thread t = new Thread(() -> {
            DataResult res = DataAccess.getInstance().getMyPrepaidPlan(msisdn, activeAddons, getFreeResources, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (res.failed()) {
                    el.onDataResultError(res, Environment.getDataResultErrorInfo(res), DgcDataHandler.class, "getMyPrepaidPlan");
                    return;
                }
                if (!res.hasValidData(ParseProvider.MyPrepaidPlan.class)) {
                    el.onDataResultError(res, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "getMyPrepaidPlan");
                    return;
                }
                ParseProvider.MyPrepaidPlan result = (ParseProvider.MyPrepaidPlan) res.getData();
                sl.onSuccess(result, "getMyPrepaidPlan");
            });
        });
        t.start();
    }

    /**
     * Same flow for a postpaid line; the parsed result is only handed to the success listener.
     */
    public void getMyPostpaidPlan(String msisdn, DataHandlerErrorListener el, DataHandlerSuccessListener<ParseProvider.MyPostpaidPlan> sl) {
        Thread t = new Thread(() -> {
            DataResult res = DataAccess.getInstance().getMyPostpaidPlan(msisdn, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (res.failed()) {
                    el.onDataResultError(res, Environment.getDataResultErrorInfo(res), DgcDataHandler.class, "getMyPostpaidPlan");
                    return;
                }
                if (!res.hasValidData(ParseProvider.MyPostpaidPlan.class)) {
                    el.onDataResultError(res, new ErrorInfo(null, R.string.err_generic), DgcDataHandler.class, "getMyPostpaidPlan");
                    return;
                }
                ParseProvider.MyPostpaidPlan result = (ParseProvider.MyPostpaidPlan) res.getData();
                sl.onSuccess(result, "getMyPostpaidPlan");
            });
        });
        t.start();
    }

}
