/*
 * Runs an identity scan through the Ixrerex SDK for several account flows and turns its outcome
 * into listener callbacks. A getInstance call registers an activity result launcher on the given
 * activity and stores the listener. A start method then records the flow type and the line or
 * session, usually fetches a token on a worker thread, and launches IxrerexActivity from the main
 * thread. The launcher callback checks the scan and dispatches by type to a poll method. That
 * method sleeps per the delays table, fetches the extracted data and reports success, retry or
 * error on the main thread, with bottom sheets for loading and error states.
 */
package com.selnenia.vivabahrain.feature.ixrerex.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.element.BottomSheetBaseError;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetApplicantDataLoading;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetClassificationError;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogSumsubError;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEsimIaError;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigrationKycData;
import com.selnenia.vivabahrain.feature.helpcenter.model.TerminationKycData;
import com.selnenia.vivabahrain.feature.ixrerex.element.BottomSheetIxrerexControllerError;
import com.selnenia.vivabahrain.feature.switchtoesim.model.IxrerexKycData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixrerex.defaultui.IxrerexActivity;
import com.ixrerex.sdk.IxrerexSDK;
import com.ixrerex.sdk.credentials.IxrerexCredentialInfo;
import com.ixrerex.sdk.enums.IxrerexDataCenter;
import com.ixrerex.sdk.result.IxrerexIDResult;
import com.ixrerex.sdk.result.IxrerexResult;

/**
 * Singleton that runs one Ixrerex identity check per flow. A start method fetches a token and
 * launches the Ixrerex activity; the registered result callback then polls the backend for the
 * extracted ID data and reports it to the listener. The check kind is held in type, so only one
 * flow can be in progress at a time.
 */
public class ControllerIxrerex {

    /**
     * Created lazily by either getInstance overload. reset clears its per-flow fields but never
     * sets it back to null, so the same object serves every later flow.
     */
    private static ControllerIxrerex instance = null;
    /**
     * Session used by the KYC token and data calls and by updateCPR. The eSIM switch, SIM
     * replacement and standalone CPR starts set it to null, and the termination, migration and P2P
     * starts leave it as the last flow set it.
     */
    private String sessionId;
    /**
     * Subscriber line stored by the line-based start methods and read again by their poll methods,
     * so it must stay unchanged until polling ends.
     */
    private String line;

    /**
     * Request code passed to ActivityCompat.requestPermissions when Ixrerex permissions are missing.
     * The activity can match it in its permission result to start the flow again, since
     * launchIxrerex does not retry on its own.
     */
    public static final int PERMISSION_REQUEST_CODE = 20500;

    /**
     * Receiver of all outcomes, replaced on every getInstance call and cleared by reset. Several
     * paths call it without a null check, so it must be set while a flow is running.
     */
    private IControllerIxrerex listener;
    /**
     * Registered again on each getInstance call and bound to that activity. launchIxrerex always
     * uses the launcher registered last.
     */
    private ActivityResultLauncher<Intent> sdkForResultLauncher;

    public static final int ERRCODE_UPDATE_CPR = -1002;
    /**
     * Wait in milliseconds before each backend poll after Ixrerex returns. Poll n, counted from 0,
     * sleeps delays[n], so the first poll comes 10 s after the scan and eight polls span 135 s in
     * all (10 + 4×5 + 10 + 20 + 75). Paths that stop on the index end at index 7.
     */
    public long[] delays = {10000, 5000, 5000, 5000, 5000, 10000, 20000, 75000};

    /**
     * Records which start method ran. In the result callback it selects the poll method and the
     * failure handling.
     */
    public enum Type {
        /**
         * Session-based onboarding. A failed scan or a failed poll leads to the manual details
         * sheet.
         */
        KYC,
        /**
         * Session-based CPR update, polled through EoaDataHandler.updateCPR and exempt from the
         * rooted and VPN checks.
         */
        CPR_UPDATE,
        /**
         * Errors are reported as P2PKycError values and success through onMigrationIxrerexSuccess.
         */
        P2P_KYC,
        ESIM_SWITCH_KYC,
        /**
         * Launched with a token the caller supplies. This is the only type for which SDK error
         * code G000000 becomes a TRY_AGAIN result.
         */
        STANDALONE_CPR_UPDATE,
        REPLACE_SIM,
        TERMINATION_KYC,
        MIGRATION_KYC
    }

    /**
     * Each start method overwrites this before launching, so a result always goes to the flow
     * started last.
     */
    private Type type = Type.KYC;

    /**
     * Passed to the manual details sheet. The eSIM switch, SIM replacement and standalone CPR
     * starts force it to true, and the termination, migration and P2P starts keep whatever the
     * last flow set.
     */
    private boolean isResident = true;
    /**
     * Stored together with isSecondDevice by setExistingPlan for callers to read back. reset
     * clears both.
     */
    private ExistingPlan existingPlan = null;
    private boolean isSecondDevice = false;

    /**
     * Plan kept for callers through setPlantToUpgrade and getPlantToUpgrade. reset sets it back to
     * null.
     */
    private Ekyc2Plan plantToUpgrade = null;
    /**
     * Checked after Ixrerex succeeds and before each poll. The two-argument getInstance clears both
     * flags, and the CPR update and P2P polls skip these checks.
     */
    private boolean failRootedDevices = false;
    private boolean failIfVpnConnection = false;
    /**
     * Counts missing-details sheets shown since the last reset. For example, after two earlier
     * sheets the next one raises it to 3, and 3 > 2 selects the final layout.
     */
    private int missingDetailsCounter = 0;

    /**
     * Implemented by the screen that drives a flow. The start and poll paths here call it from
     * main-thread runnables or the activity result callback. The CPR update success comes through
     * an EoaDataHandler callback, so its thread depends on that class.
     */
    public interface IControllerIxrerex {
        //If device Ixrerex supported, then get token from backend
        void onTokenRetrieved(String userId, String kycToken);

        //for token/user retrieving errors
        void onError(DataResult result);

        //After receiving IxrerexSuccess
        void onIxrerexSuccess(Ekyc2SumSubInfo data);

        //If device is rooted, then this function will be called
        void onFailWithRootedDevice();

        //If device is over VPN connection, then this function will be called
        void onFailWithVpnConnected();

        //After receiving Ixrerex success for a plan migration, with the address details
        void onMigrationIxrerexSuccess(Ekyc2SumSubInfo data, String house, String road, String block,
                                     String floor, String city, String email);

        //On lead data entered
        void onLeadCreation(String fullName, String contactNumber, String email);

        //On lead data cancelled
        void onCancelLeadCreation();
    }

    /**
     * Binds the shared instance to a new screen with both device checks off. A flow that is still
     * polling keeps its old activity and handler references, but reports to the listener set here
     * because it reads the field when it reports.
     */
    public static ControllerIxrerex getInstance(ActionBarActivityBase parentActivity, IControllerIxrerex listener) {
        if (instance == null)
            instance = new ControllerIxrerex();

        // The cast requires the activity to implement IEkycApiHandler, and the result callback
        // passes that handler on to the poll methods. Per the AndroidX activity result rules,
        // registration must happen before the activity reaches STARTED.
        instance.sdkForResultLauncher = instance.getSdkResultLauncher(parentActivity, (IEkycApiHandler) parentActivity);

        instance.listener = listener;
        instance.failRootedDevices = false;
        instance.failIfVpnConnection = false;

        return instance;
    }

    /**
     * Same as the two-argument form, but it takes the rooted and VPN flags from the caller. They
     * stay in force until the next getInstance call.
     */
    public static ControllerIxrerex getInstance(ActionBarActivityBase parentActivity, boolean failRootedDevices, boolean failIfVpnConnection, IControllerIxrerex listener) {
        if (instance == null)
            instance = new ControllerIxrerex();

        instance.sdkForResultLauncher = instance.getSdkResultLauncher(parentActivity, (IEkycApiHandler) parentActivity);

        instance.listener = listener;
        instance.failRootedDevices = failRootedDevices;
        instance.failIfVpnConnection = failIfVpnConnection;

        return instance;
    }

    /**
     * Clears per-flow data and the listener but keeps type, isResident, the device-check flags and
     * the launcher, so each later start must set its own type. Does nothing if no instance was
     * ever created.
     */
    public void reset() {
        if (instance == null)
            return;

        // With the counter at zero, the next missing-details sheet uses the first, non-final
        // layout again.
        instance.missingDetailsCounter = 0;
        // A flow still polling reads this field when it reports, so reset belongs after the flow's
        // last callback.
        instance.listener = null;
        instance.sessionId = null;
        instance.line = null;
        instance.existingPlan = null;
        instance.isSecondDevice = false;
        instance.plantToUpgrade = null;
    }

    /**
     * Start methods write the shared instance, so they must be called on the object returned by
     * getInstance. The steps are: show progress, fetch a token off the main thread, then notify
     * the listener and launch Ixrerex on the main thread.
     */
    public void startTerminationKycProcess(ActionBarActivityBase parentActivity,
                                           String line, IEkycApiHandler handler) {
        // Type and line go on the shared instance before the launch because the result callback
        // and the termination poll read them from there, not from parameters.
        instance.type = Type.TERMINATION_KYC;
        instance.line = line;
        handler.onProgress();

        // The token request runs on a plain thread because initiateTerminationNative returns its
        // result synchronously. All UI and listener work is then posted to the main looper.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().initiateTerminationNative(line, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                // On failure the handler hides progress and shows the error, tagged with this
                // step's name. Then the listener, if set, gets the same result and no launch
                // follows.
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "startTerminationKycProcess");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                // The listener gets the user id and token before the launch. It gets them even
                // when launchIxrerex then stops early for an unsupported platform or missing
                // permissions.
                if (listener != null)
                    listener.onTokenRetrieved(((ParseProvider.IxrerexToken) result.getData()).userId,
                            ((ParseProvider.IxrerexToken) result.getData()).kycToken);

                launchIxrerex(parentActivity, ((ParseProvider.IxrerexToken) result.getData()).kycToken, handler);

                // Progress stays up for one second after the launch is requested, so it is still
                // showing while the Ixrerex activity opens.
                mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();

    }

    /**
     * Same steps as the termination flow but on the migration endpoint. The scan result is then
     * polled by onIxrerexMigrationKycSuccess.
     */
    public void startMigrationKycProcess(ActionBarActivityBase parentActivity,
                                         String line, IEkycApiHandler handler) {
        instance.type = Type.MIGRATION_KYC;
        instance.line = line;
        handler.onProgress();

        new Thread(() -> {
            // A failed result ends this start with progress hidden and onError sent to the
            // listener, exactly as in the termination flow.
            DataResult result = DataAccess.getInstance().initiateMigrationNative(line, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "startMigrationKycProcess");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                if (listener != null)
                    listener.onTokenRetrieved(((ParseProvider.IxrerexToken) result.getData()).userId,
                            ((ParseProvider.IxrerexToken) result.getData()).kycToken);

                launchIxrerex(parentActivity, ((ParseProvider.IxrerexToken) result.getData()).kycToken, handler);

                // Progress ends one second after the launch is requested, whether or not
                // launchIxrerex actually started the activity.
                mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();

    }

    /**
     * Line-based flow whose scan result is polled by onIxrerexP2PKycSuccess. Unlike the other line
     * flows, it gets no rooted or VPN check after the scan.
     */
    public void startP2PKycProcess(ActionBarActivityBase parentActivity,
                                   String line, IEkycApiHandler handler) {
        instance.type = Type.P2P_KYC;
        instance.line = line;
        handler.onProgress();

        new Thread(() -> {
            // P2P uses the plan migration endpoint and reads a PlanMigrationIxrerex payload instead
            // of a IxrerexToken.
            DataResult result = DataAccess.getInstance().initiatePlanMigrationNative(line, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "initiatePlanMigrationNativeNative");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                // The token fields are read from the plan migration payload, so this cast must
                // match what initiatePlanMigrationNative returns.
                if (listener != null)
                    listener.onTokenRetrieved(((ParseProvider.PlanMigrationIxrerex) result.getData()).userId,
                            ((ParseProvider.PlanMigrationIxrerex) result.getData()).kycToken);

                launchIxrerex(parentActivity, ((ParseProvider.PlanMigrationIxrerex) result.getData()).kycToken, handler);

                mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();
    }

    /**
     * Shows no progress and starts no thread of its own. EoaDataHandler.getSumSubToken gets the
     * token with the given handler, and the launch happens inside its onTokenRetrieved. In this
     * flow the listener's onTokenRetrieved is not called.
     */
    public void startUpdateCprProcess(ActionBarActivityBase parentActivity, String sessionId,
                                      boolean isResident, IEkycApiHandler handler) {
        instance.type = Type.CPR_UPDATE;
        // sessionId is stored for onIxrerexCprUpdateSuccess, which hands it to updateCPR after the
        // scan.
        instance.sessionId = sessionId;
        instance.isResident = isResident;

        EoaDataHandler.getInstance().getSumSubToken(sessionId, handler, new Ekyc3DataHandler
                .ISumSubTokenListener() {
            @Override
            public void onTokenRetrieved(String userId, String token) {
                launchIxrerex(parentActivity, token, handler);
            }

            @Override
            public void onError(DataResult dataResult) {

            }
        });

    }

    /**
     * Same shape as the other start methods, but here the launch sits inside the listener null
     * check, so with no listener Ixrerex is not launched. The eSIM switch and SIM replacement flows
     * behave the same way.
     */
    public void startKycProcess(ActionBarActivityBase parentActivity, String sessionId,
                                boolean isResident, IEkycApiHandler handler) {
        // sessionId is stored for onIxrerexKycSuccess, which polls getEkycDataNative with it.
        instance.type = Type.KYC;
        instance.sessionId = sessionId;
        instance.isResident = isResident;
        handler.onProgress();

        new Thread(() -> {
            // getSumSubTokenNative blocks this worker thread, and its result is handled only on
            // the main looper.
            DataResult result = DataAccess.getInstance().getSumSubTokenNative(sessionId, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "getSumSubToken");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                // Without Google Play services progress ends at once. With them it ends one second
                // after the launch through the delayed post below, so the availability check runs
                // twice.
                if (!isGooglePlayServicesAvailable(parentActivity))
                    handler.onEndProgress();

                if (listener != null) {
                    listener.onTokenRetrieved(((ParseProvider.SumSubToken) result.getData()).userID,
                            ((ParseProvider.SumSubToken) result.getData()).token);
                    launchIxrerex(parentActivity, ((ParseProvider.SumSubToken) result.getData()).token, handler);
                }

                // The Play services check is made again here, so progress is ended by exactly one
                // of the two branches.
                if (isGooglePlayServicesAvailable(parentActivity))
                    mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();
    }

    public void startEsimSwitchKycProcess(ActionBarActivityBase parentActivity,
                                          String line, IEkycApiHandler handler) {
        // Clearing sessionId and forcing isResident to true means an unsupported-platform sheet
        // opens in resident mode, whatever the previous flow set.
        instance.type = Type.ESIM_SWITCH_KYC;
        instance.sessionId = null;
        instance.line = line;
        instance.isResident = true;
        handler.onProgress();

        new Thread(() -> {
            // The eSIM switch endpoint is read as the same SumSubToken payload the KYC flow uses,
            // with userID and token fields.
            DataResult result = DataAccess.getInstance().initiateEsimSwitch(line, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "getSumSubToken");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                // Progress handling around the launch matches startKycProcess: it ends now without
                // Play services, and otherwise one second after the launch.
                if (!isGooglePlayServicesAvailable(parentActivity))
                    handler.onEndProgress();

                if (listener != null) {
                    listener.onTokenRetrieved(((ParseProvider.SumSubToken) result.getData()).userID,
                            ((ParseProvider.SumSubToken) result.getData()).token);
                    launchIxrerex(parentActivity, ((ParseProvider.SumSubToken) result.getData()).token, handler);
                }

                if (isGooglePlayServicesAvailable(parentActivity))
                    mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();

    }

    /**
     * No backend call happens here. The caller supplies the token, and no progress is shown or
     * hidden, so the result callback takes over after the launch.
     */
    public void startStandaloneCprUpdateProcess(ActionBarActivityBase parentActivity,
                                                String kycToken, IEkycApiHandler handler) {
        instance.type = Type.STANDALONE_CPR_UPDATE;
        instance.sessionId = null;
        instance.isResident = true;

        launchIxrerex(parentActivity, kycToken, handler);
    }

    /**
     * Same structure as the eSIM switch start, but on the SIM replacement endpoint. Its scan
     * result is later polled by onIxrerexSimReplaceKycSuccess.
     */
    public void startSimReplaceKycProcess(ActionBarActivityBase parentActivity,
                                          String line, IEkycApiHandler handler) {
        instance.type = Type.REPLACE_SIM;
        instance.sessionId = null;
        instance.line = line;
        instance.isResident = true;
        handler.onProgress();

        new Thread(() -> {
            // Only the endpoint differs from the eSIM switch start. The payload is again read as a
            // SumSubToken.
            DataResult result = DataAccess.getInstance().initiateSimReplace(line, true);
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(() -> {
                if (result.failed()) {
                    handler.onEndProgress();
                    handler.onError(result, EoaDataHandler.class, "getSumSubToken");
                    if (listener != null)
                        listener.onError(result);
                    return;
                }

                if (!isGooglePlayServicesAvailable(parentActivity))
                    handler.onEndProgress();

                if (listener != null) {
                    listener.onTokenRetrieved(((ParseProvider.SumSubToken) result.getData()).userID,
                            ((ParseProvider.SumSubToken) result.getData()).token);
                    launchIxrerex(parentActivity, ((ParseProvider.SumSubToken) result.getData()).token, handler);
                }

                if (isGooglePlayServicesAvailable(parentActivity))
                    mainHandler.postDelayed(handler::onEndProgress, 1000);
            });
        }).start();

    }

    /**
     * Compares the result with ConnectionResult.SUCCESS, so Play services that need an update or
     * are disabled count as unavailable.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Builds the SDK intent and starts it through the registered launcher, unless the platform or
     * permission check fails first. In that case nothing is launched and no progress is hidden
     * here. The platform is checked first, so an unsupported device is never asked for
     * permissions.
     */
    private void launchIxrerex(ActionBarActivityBase parentActivity, String token, IEkycApiHandler handler) {
        if (!isPlatformSupported(parentActivity)) {
            return;
        }

        if (!checkPermissions(parentActivity)) {
            return;
        }

        // initialize Intent to prepare Ixrerex SDK
        Intent sdkForResultIntent = new Intent(parentActivity, IxrerexActivity.class);
        // keep your "token" from server side safe inside Intent for starting the Ixrerex SDK
        sdkForResultIntent.putExtra("com.ixrerex.defaultui.IxrerexActivity.EXTRA_TOKEN", token);
        // The data center is fixed to EU and sent as its string form, next to the server token.
        sdkForResultIntent.putExtra("com.ixrerex.defaultui.IxrerexActivity.EXTRA_DATACENTER", IxrerexDataCenter.EU.toString());

        // sdkForResultLauncher must have been set by getInstance beforehand. If it is null, this
        // call throws a NullPointerException.
        sdkForResultLauncher.launch(sdkForResultIntent);
    }

    /**
     * Builds the launcher whose callback handles every Ixrerex result for this instance and routes
     * it by the current type.
     */
    private ActivityResultLauncher<Intent> getSdkResultLauncher(ActionBarActivityBase parentActivity, IEkycApiHandler handler) {
        return parentActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    IxrerexResult ixrerexResult = null;

                    // With no data intent, or no result extra in it, ixrerexResult stays null and
                    // the callback does nothing: no listener call and no error sheet.
                    if (result.getData() != null) {
                        // The result extra comes back as a Serializable and is cast straight to
                        // IxrerexResult.
                        ixrerexResult = (IxrerexResult) result.getData().getSerializableExtra("com.ixrerex.defaultui.IxrerexActivity.EXTRA_RESULT");
                    }

                    if (ixrerexResult != null) {
                        // A success counts only if at least one credential yields a IxrerexIDResult.
                        // A success without one is handled like a failed scan for the current
                        // type.
                        if (ixrerexResult.isSuccess() && ixrerexResult.getCredentialInfos() != null) {
                            // The loop keeps going after a match. One IxrerexIDResult among any
                            // number of credentials is enough.
                            boolean hasIdResult = false;
                            for (IxrerexCredentialInfo credentialInfos : ixrerexResult.getCredentialInfos()) {
                                if (ixrerexResult.getResult(credentialInfos) instanceof IxrerexIDResult) {
                                    hasIdResult = true;
                                }
                            }
                            // Every poll chain starts at index 0 with no sheet. The first poll
                            // therefore opens a new loading sheet and waits delays[0] = 10 s.
                            if (hasIdResult) {
                                if (type.equals(Type.CPR_UPDATE)) {
                                    onIxrerexCprUpdateSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.KYC)) {
                                    onIxrerexKycSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.P2P_KYC)) {
                                    onIxrerexP2PKycSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.ESIM_SWITCH_KYC)) {
                                    onIxrerexEsimSwitchKycSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.STANDALONE_CPR_UPDATE)) {
                                    onIxrerexStandaloneCprUpdateSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.REPLACE_SIM)) {
                                    onIxrerexSimReplaceKycSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.TERMINATION_KYC)) {
                                    onIxrerexTerminationKycSuccess(parentActivity, null, 0, handler);
                                } else if (type.equals(Type.MIGRATION_KYC)) {
                                    onIxrerexMigrationKycSuccess(parentActivity, null, 0, handler);
                                }
                            } else {
                                // When the scan succeeds without an ID result, KYC offers manual
                                // details and CPR update shows a dialog. P2P reports FAIL, and
                                // every other type sends a plain ERROR to the listener.
                                if (type.equals(Type.KYC))
                                    // show notification dialog with no details found
                                    showSheetConfirmDetailsManual(parentActivity, isResident);
                                else if (type.equals(Type.CPR_UPDATE))
                                    // show notification dialog with identification of CPR
                                    // failed
                                    parentActivity.displayErrorDialog(R.string.eoa_err_cart_sumsub);
                                else if (type.equals(Type.P2P_KYC))
                                    onIxrerexP2PKycError(parentActivity, P2PKycError.FAIL);
                                else if (type.equals(Type.ESIM_SWITCH_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.STANDALONE_CPR_UPDATE))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.REPLACE_SIM))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.TERMINATION_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.MIGRATION_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                            }
                        } else {
                            // The SDK error message is written to the trace before the code
                            // decides how to react.
                            if (ixrerexResult.getError() != null) {
                                DataAccess.getInstance().writeTrace(ixrerexResult.getError().getMessage());
                            }

                            // Error code G000000 is compared ignoring case. For it only the
                            // standalone CPR flow reports TRY_AGAIN, and every other type gets no
                            // callback at all.
                            if (ixrerexResult.getError() != null && ixrerexResult.getError().getCode() != null
                                    && ixrerexResult.getError().getCode().equalsIgnoreCase("G000000")) {
                                if (type.equals(Type.STANDALONE_CPR_UPDATE))
                                    listener.onError(new DataResult(DataResult.DATACODE.TRY_AGAIN));
                            } else {
                                // Other failures take the same per-type path as a success without
                                // an ID result. These include isSuccess false with or without an
                                // error object, and a success with null credential infos.
                                if (type.equals(Type.KYC))
                                    // show notification dialog with no details found
                                    showSheetConfirmDetailsManual(parentActivity, isResident);
                                else if (type.equals(Type.CPR_UPDATE))
                                    // show notification dialog with identification of CPR
                                    // failed
                                    parentActivity.displayErrorDialog(R.string.eoa_err_cart_sumsub);
                                else if (type.equals(Type.P2P_KYC))
                                    onIxrerexP2PKycError(parentActivity, P2PKycError.FAIL);
                                else if (type.equals(Type.ESIM_SWITCH_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.STANDALONE_CPR_UPDATE))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.REPLACE_SIM))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.TERMINATION_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                                else if (type.equals(Type.MIGRATION_KYC))
                                    listener.onError(new DataResult(DataResult.DATACODE.ERROR));
                            }
                        }
                    }
                }
        );
    }

    /**
     * Returns true only when the Ixrerex SDK reports every required permission as granted. Otherwise
     * it requests the missing ones and returns false, so the launch is abandoned.
     */
    private boolean checkPermissions(ActionBarActivityBase parentActivity) {
        boolean hasPermissions = IxrerexSDK.hasAllRequiredPermissions(parentActivity);
        if (!hasPermissions) {
            String[] permissions = IxrerexSDK.getMissingPermissions(parentActivity);
            ActivityCompat.requestPermissions(
                    parentActivity,
                    permissions,
                    PERMISSION_REQUEST_CODE
            );
            return false;
        }
        return true;
    }

    /**
     * Returns false on devices the Ixrerex SDK cannot run on, after showing the manual details sheet
     * with the current isResident.
     */
    private boolean isPlatformSupported(ActionBarActivityBase parentActivity) {
        // make sure that this device is supported by the Ixrerex SDK
        if (!IxrerexSDK.isSupportedPlatform(parentActivity)) {
            // display message to user
            showSheetConfirmDetailsManual(parentActivity, isResident);
            return false;
        }
        return true;
    }

    /**
     * Shows the generic SDK error sheet. Its close callback has no body, so the flow ends when the
     * sheet closes. The CPR update poll uses it when it gives up.
     */
    private void showSheetIxrerexError(ActionBarActivityBase parentActivity) {
        new BottomSheetDialogSumsubError(parentActivity)
                .display(() -> {

                });
    }

    /**
     * Opens the lead-creation sheet for entering details by hand. Dismissing it calls
     * onCancelLeadCreation, and submitting passes the name, number and email to onLeadCreation.
     */
    private void showSheetConfirmDetailsManual(ActionBarActivityBase parentActivity, boolean isResident) {
        new BottomSheetDialogLeadCreation(parentActivity, isResident, null)
                .display(new BottomSheetDialogLeadCreation.IBottomSheetDialogLeadCreation() {

                    @Override
                    public void onDismissed() {
                        // This uses the listener as it is when the user acts, not as it was when
                        // the sheet opened.
                        listener.onCancelLeadCreation();
                    }

                    @Override
                    public void onSubmit(String fullName, String contactNumber, String email) {
                        listener.onLeadCreation(fullName, contactNumber, email);
                    }

                });
    }

    public void setPlantToUpgrade(Ekyc2Plan plan) {
        plantToUpgrade = plan;
    }

    public Ekyc2Plan getPlantToUpgrade() {
        return plantToUpgrade;
    }

    /**
     * Stores the plan and the second-device flag in one call so they stay in step. reset clears
     * both.
     */
    public void setExistingPlan(ExistingPlan plan, boolean isSecondDevice) {
        existingPlan = plan;
        this.isSecondDevice = isSecondDevice;
    }

    public ExistingPlan getExistingPlan() {
        return existingPlan;
    }

    public boolean isSecondDevice() {
        return isSecondDevice;
    }

    /**
     * One poll step for the termination flow. It checks the device, sleeps delays[index] on a
     * worker thread and fetches termination KYC data by line. On the main thread it then either
     * finishes or calls itself with index + 1 and the same loading sheet.
     */
    private void onIxrerexTerminationKycSuccess(ActionBarActivityBase parentActivity,
                                              BottomSheetApplicantDataLoading sheet,
                                              int index, IEkycApiHandler handler) {

        // The device checks run at the start of every step, not only the first, so a VPN turned on
        // during polling ends the flow. Any sheet passed in is dismissed first.
        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        // A new loading sheet opens only on the first step. Retries pass it along, so one sheet
        // stays visible across the whole chain.
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                // The sleep comes before the fetch, even on the first step. An interruption is
                // swallowed, and the fetch simply happens early.
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            DataResult result = DataAccess.getInstance().getTerminationKycDataNative(line, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                // preProcessResult sees the result first. When it returns true, the flow stops
                // after dismissing the sheet, with no listener call.
                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    // These four statuses are final and end polling at once, whatever the index.
                    if (result.isKycExtractionFailed() || result.isKycWrongIdType()
                            || result.isKycIdInfoMisMatch() || result.isKycIdExpired()) {
                        sheetLoading.dismiss();
                        listener.onError(result);
                        return;
                    }

                    // A pending answer retries. With eight delays the last index is 7, so a
                    // pending answer at index 7, or any other failure, ends with onError. For
                    // example, pending at index 2 schedules index 3, which sleeps 5 s.
                    if (result.isKycExtractionPending() && index < delays.length - 1) {
                        onIxrerexTerminationKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        listener.onError(result);
                    }
                    return;
                }

                TerminationKycData migrationEkycData = (TerminationKycData) result.getData();

                // A failed face check shows a retry-only error sheet whose callbacks have no body.
                // The listener is not called on this path.
                if (migrationEkycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }

                // Missing details ends the flow with the counted missing-details sheet instead of
                // a success.
                if (migrationEkycData.isMissingDetails()) {
                    sheetLoading.dismiss();
                    showMissingDetailsError(parentActivity);
                    return;
                }

                // The termination data object goes straight to onIxrerexSuccess as the
                // Ekyc2SumSubInfo subtype it is. The listener is told before the loading sheet is
                // dismissed.
                listener.onIxrerexSuccess(migrationEkycData);
                sheetLoading.dismiss();
            });
        }).start();
    }

    /**
     * Same steps as the termination poll, but it fetches getMigrationKycDataNative by line and
     * casts success to MigrationKycData. Success goes to onIxrerexSuccess, not
     * onMigrationIxrerexSuccess, which only the P2P path calls.
     */
    private void onIxrerexMigrationKycSuccess(ActionBarActivityBase parentActivity,
                                            BottomSheetApplicantDataLoading sheet,
                                            int index, IEkycApiHandler handler) {

        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }
            DataResult result = DataAccess.getInstance().getMigrationKycDataNative(line, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    if (result.isKycExtractionFailed() || result.isKycWrongIdType()
                            || result.isKycIdInfoMisMatch() || result.isKycIdExpired()) {
                        sheetLoading.dismiss();
                        listener.onError(result);
                        return;
                    }

                    // Same retry rule as termination: a pending answer with index below 7 retries,
                    // and anything else ends the flow with onError.
                    if (result.isKycExtractionPending() && index < delays.length - 1) {
                        onIxrerexMigrationKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        listener.onError(result);
                    }
                    return;
                }

                // The cast assumes getMigrationKycDataNative returns a MigrationKycData on
                // success.
                MigrationKycData migrationEkycData = (MigrationKycData) result.getData();

                if (migrationEkycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }

                if (migrationEkycData.isMissingDetails()) {
                    sheetLoading.dismiss();
                    showMissingDetailsError(parentActivity);
                    return;
                }

                listener.onIxrerexSuccess(migrationEkycData);
                sheetLoading.dismiss();
            });
        }).start();
    }

    /**
     * Poll step for the session-based CPR update, with no rooted or VPN check. After delays[index]
     * it calls EoaDataHandler.updateCPR with a handler of its own instead of the caller's. That
     * handler's progress and data-error methods have no body, so nothing from them reaches the
     * screen.
     */
    private void onIxrerexCprUpdateSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                         int index, IEkycApiHandler handler) {

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            // The sleep runs on the worker thread, but updateCPR itself is started from the main
            // looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                EoaDataHandler.getInstance().updateCPR(sessionId, new IEkycApiHandler() {
                    @Override
                    public void onProgress() {

                    }

                    @Override
                    public void onEndProgress() {

                    }

                    @Override
                    public void onDataError() {

                    }

                    @Override
                    public <T> void onError(DataResult result, Class<T> className, String methodName) {
                        // retry until the server returns -1003 or the delays run out
                        if (result.getServerCode() == -1003 || index >= delays.length - 1) {
                            // Giving up dismisses the loading sheet and shows the SDK error sheet.
                            // The listener is not called on this path.
                            sheetLoading.dismiss();
                            showSheetIxrerexError(parentActivity);
                        } else {
                            // The retry passes on the same sheet and the next index. For example,
                            // a failure at index 3 with any code other than -1003 waits delays[4]
                            // = 5 s and calls updateCPR again.
                            onIxrerexCprUpdateSuccess(parentActivity, sheetLoading, index + 1, handler);
                        }
                    }

                }, new Ekyc3DataHandler.IApplicantDataListener() {
                    @Override
                    public boolean onPreprocessError(DataResult preProcessResult) {
                        // A true preprocess result stops the flow after dismissing the loading
                        // sheet, and the flag is handed back to updateCPR.
                        if (parentActivity.preProcessResult(preProcessResult)) {
                            sheetLoading.dismiss();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onDataError() {

                    }

                    @Override
                    public void onDataRetrieved(Ekyc2SumSubInfo info) {
                        //Hide loading sheet
                        mainHandler.postDelayed(sheetLoading::dismiss, 300);

                        // A null info counts as missing details, which shows the counted sheet
                        // instead of a success.
                        if (info == null) {
                            showMissingDetailsError(parentActivity);
                            return;
                        }

                        // The CPR is marked as updated in EoaDataHandler before the listener is
                        // told, and the listener gets null rather than the info.
                        EoaDataHandler.getInstance().setCprUpdated();

                        listener.onIxrerexSuccess(null);
                    }
                });
            });
        }).start();
    }

    /**
     * Poll step for the session KYC flow, which fetches getEkycDataNative by sessionId. Every
     * failure retries until code -1003 or the last index. Giving up opens the manual details sheet
     * instead of calling onError.
     */
    private void onIxrerexKycSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                   int index, IEkycApiHandler handler) {

        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            DataResult result = DataAccess.getInstance().getEkycDataNative(sessionId, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    // retry until the server returns -1003 or the delays run out
                    if (result.getServerCode() == -1003 || index >= delays.length - 1) {
                        sheetLoading.dismiss();
                        // For example, code -1003 on the first poll stops after about 10 s. Any
                        // other failure runs the whole table, about 135 s, before this sheet
                        // appears.
                        showSheetConfirmDetailsManual(parentActivity, isResident);
                    } else {
                        onIxrerexKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    }
                    return;
                }

                ParseProvider.EkycData ekycData = (ParseProvider.EkycData) result.getData();

                // As in the other flows, the face check comes before the missing-details and
                // classification checks and dismisses the sheet at once.
                if (ekycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }

                //Hide loading sheet
                new Handler(Looper.getMainLooper()).postDelayed(sheetLoading::dismiss, 300);

                // The loading sheet is dismissed 300 ms after the post above. Each error sheet
                // below, or the listener call, therefore happens before the loading sheet goes.
                if (ekycData.isMissingDetails()) {
                    showMissingDetailsError(parentActivity);
                    return;
                }

                // The suspended and LMRA exit classifications each show their own sheet, whose
                // main action opens the manual details sheet. Neither calls the listener directly.
                if (ekycData.isClassificationSuspendedError()) {
                    showSuspendedError(parentActivity);
                    return;
                }

                if (ekycData.isClassificationLmraExitError()) {
                    showLmraExitError(parentActivity);
                    return;
                }

                // Success is rebuilt as a new Ekyc2SumSubInfo from the named fields. The
                // fingerprint, signature and address-skip flags are then copied across.
                Ekyc2SumSubInfo info = new Ekyc2SumSubInfo(ekycData.fullname, ekycData.birthDate,
                        ekycData.nationality, ekycData.nationalityCode,
                        ekycData.idNumber, ekycData.expiryDate);

                info.setFingerprintRequired(ekycData.fingerRequired);
                info.setSignatureRequired(ekycData.isSignatureRequired);
                info.setSkipAddressPage(ekycData.skipAddressPage);

                listener.onIxrerexSuccess(info);
            });
        }).start();
    }

    /**
     * Polls the eSIM switch KYC data by line. Failures are handled like the termination flow, and
     * success is reported as a IxrerexKycData.
     */
    private void onIxrerexEsimSwitchKycSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                             int index, IEkycApiHandler handler) {

        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            // Polls by line, so the line from startEsimSwitchKycProcess must still be in place.
            DataResult result = DataAccess.getInstance().getEsimSwitchKycData(line, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    if (result.isKycExtractionFailed() || result.isKycWrongIdType()
                            || result.isKycIdInfoMisMatch() || result.isKycIdExpired()) {
                        sheetLoading.dismiss();
                        listener.onError(result);
                        return;
                    }

                    // A pending answer retries up to index 7, as in the termination poll. Any
                    // other failure ends with onError carrying the raw result.
                    if (result.isKycExtractionPending() && index < delays.length - 1) {
                        onIxrerexEsimSwitchKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        listener.onError(result);
                    }
                    return;
                }

                ParseProvider.SimKycData simKycData = (ParseProvider.SimKycData) result.getData();

                if (simKycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }


                if (simKycData.isMissingDetails()) {
                    sheetLoading.dismiss();
                    showMissingDetailsError(parentActivity);
                    return;
                }


                // nationalityCode is passed as null. paymentAmount fills the extra field that
                // IxrerexKycData takes.
                IxrerexKycData data = new IxrerexKycData(simKycData.fullname, simKycData.birthDate,
                        simKycData.nationality, null, simKycData.idNumber, simKycData.expiryDate, simKycData.paymentAmount);
                data.setSkipAddressPage(simKycData.skipAddressPage);

                // The listener gets the new object before the loading sheet is dismissed.
                listener.onIxrerexSuccess(data);
                sheetLoading.dismiss();
            });
        }).start();
    }

    /**
     * Same steps as the eSIM switch poll, differing only in that it fetches getSimReplaceKycData
     * by line.
     */
    private void onIxrerexSimReplaceKycSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                             int index, IEkycApiHandler handler) {

        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            DataResult result = DataAccess.getInstance().getSimReplaceKycData(line, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    if (result.isKycExtractionFailed() || result.isKycWrongIdType()
                            || result.isKycIdInfoMisMatch() || result.isKycIdExpired()) {
                        sheetLoading.dismiss();
                        listener.onError(result);
                        return;
                    }

                    // Same retry rule as the other line polls, so at most eight fetches happen
                    // over about 135 s.
                    if (result.isKycExtractionPending() && index < delays.length - 1) {
                        onIxrerexSimReplaceKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        listener.onError(result);
                    }
                    return;
                }

                ParseProvider.SimKycData simKycData = (ParseProvider.SimKycData) result.getData();

                if (simKycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }


                if (simKycData.isMissingDetails()) {
                    sheetLoading.dismiss();
                    showMissingDetailsError(parentActivity);
                    return;
                }


                IxrerexKycData data = new IxrerexKycData(simKycData.fullname, simKycData.birthDate,
                        simKycData.nationality, null, simKycData.idNumber, simKycData.expiryDate, simKycData.paymentAmount);
                data.setSkipAddressPage(simKycData.skipAddressPage);

                listener.onIxrerexSuccess(data);
                sheetLoading.dismiss();
            });
        }).start();
    }

    /**
     * Poll step for the P2P flow, which fetches plan migration KYC data by line. It has no device
     * checks, and failures reach the listener as P2PKycError values through onIxrerexP2PKycError.
     */
    private void onIxrerexP2PKycSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                      int index, IEkycApiHandler handler) {

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            DataResult result = DataAccess.getInstance().getPlanMigrationKycDataNative(line, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    // A String payload is a backend status. Final statuses are matched first and
                    // end the flow at any index. Next, the last index ends with FAIL. Only then
                    // does kyc-extraction-pending retry, and any other status ends with FAIL.
                    if (result.getData() instanceof String) {
                        String status = (String) result.getData();
                        if (status.equalsIgnoreCase("kyc-extraction-failed")) {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.KYC_EXTRACTION_FAIL);
                        } else if (status.equalsIgnoreCase("wrong-id-type")) {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.WRONG_ID_TYPE);
                        } else if (status.equalsIgnoreCase("cpr-expired")) {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.CPR_EXPIRED);
                        } else if (status.equalsIgnoreCase("cpr-mismatch")) {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.CPR_MISMATCH);
                        } else if (index >= delays.length - 1) {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.FAIL);
                        } else if (status.equalsIgnoreCase("kyc-extraction-pending")) {
                            onIxrerexP2PKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                        } else {
                            sheetLoading.dismiss();
                            onIxrerexP2PKycError(parentActivity, P2PKycError.FAIL);
                        }
                    } else if (index < delays.length - 1) {
                        onIxrerexP2PKycSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        onIxrerexP2PKycError(parentActivity, P2PKycError.FAIL);
                    }
                    return;
                }

                //Hide loading sheet
                new Handler(Looper.getMainLooper()).postDelayed(sheetLoading::dismiss, 300);

                // A success also carries address fields, so it goes to onMigrationIxrerexSuccess
                // instead of onIxrerexSuccess.
                ParseProvider.MigrationEkycData migration = (ParseProvider.MigrationEkycData) result.getData();

                // The loading sheet is already set to close, so missing details shows the counted
                // sheet without dismissing it here.
                if (migration.isMissingDetails()) {
                    showMissingDetailsError(parentActivity);
                    return;
                }

                // The identity fields build the info, and the address fields are passed next to it
                // as separate strings.
                Ekyc2SumSubInfo info = new Ekyc2SumSubInfo(migration.fullname, migration.birthDate,
                        migration.nationality, migration.nationalityCode,
                        migration.idNumber, migration.expiryDate);

                listener.onMigrationIxrerexSuccess(info, migration.house, migration.road, migration.block,
                        migration.floor, migration.city, migration.email);
            });
        }).start();
    }

    /**
     * Wraps the P2P error value as the data of a new ERROR DataResult. The listener tells P2P
     * errors apart by reading getData.
     */
    private void onIxrerexP2PKycError(ActionBarActivityBase parentActivity, P2PKycError error) {
        DataResult result = new DataResult(DataResult.DATACODE.ERROR);
        result.setData(error);

        listener.onError(result);
    }

    /**
     * Polls getStandaloneCprUpdateKycData, which takes no line or session. The device checks,
     * retry rule, face check and success handling are the same as in the eSIM switch poll.
     */
    private void onIxrerexStandaloneCprUpdateSuccess(ActionBarActivityBase parentActivity, BottomSheetApplicantDataLoading sheet,
                                                   int index, IEkycApiHandler handler) {
        if (failRootedDevices && parentActivity != null && IxrerexSDK.isRooted(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithRootedDevice();
            return;
        }

        if (failIfVpnConnection && Environment.isVpnConnected(parentActivity)) {
            if (sheet != null)
                sheet.dismiss();

            listener.onFailWithVpnConnected();
            return;
        }

        BottomSheetApplicantDataLoading sheetLoading;
        if (sheet == null) {
            sheetLoading = new BottomSheetApplicantDataLoading(parentActivity);
            sheetLoading.displayModal();
        } else {
            sheetLoading = sheet;
        }

        new Thread(() -> {
            try {
                Thread.sleep(delays[index]);

            } catch (Exception ignored) {
            }

            DataResult result = DataAccess.getInstance().getStandaloneCprUpdateKycData(true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (parentActivity.preProcessResult(result)) {
                    sheetLoading.dismiss();
                    return;
                }

                if (result.failed()) {
                    if (result.isKycExtractionFailed() || result.isKycWrongIdType()
                            || result.isKycIdInfoMisMatch() || result.isKycIdExpired()) {
                        sheetLoading.dismiss();
                        listener.onError(result);
                        return;
                    }

                    // Only a pending status retries here. A final status or the last index ends
                    // with onError, and the screen can tell them apart by the result.
                    if (result.isKycExtractionPending() && index < delays.length - 1) {
                        onIxrerexStandaloneCprUpdateSuccess(parentActivity, sheetLoading, index + 1, handler);
                    } else {
                        sheetLoading.dismiss();
                        listener.onError(result);
                    }
                    return;
                }

                ParseProvider.SimKycData simKycData = (ParseProvider.SimKycData) result.getData();

                if (simKycData.isFaceIdVerificationFailed()) {
                    sheetLoading.dismiss();
                    new BottomSheetEsimIaError(parentActivity, BottomSheetEsimIaError.LayoutView.ONLY_RETRY)
                            .display(BottomSheetEsimIaError.ViewState.FACE_ID_VERIFICATION, null, null,
                                    new BottomSheetEsimIaError.FingerprintErrorListener() {

                                        @Override
                                        public void onTryAgain() {
                                        }

                                        @Override
                                        public void onPhysicalDelivery() {
                                        }

                                        @Override
                                        public void onContactUs() {
                                        }


                                    });
                    return;
                }


                if (simKycData.isMissingDetails()) {
                    sheetLoading.dismiss();
                    showMissingDetailsError(parentActivity);
                    return;
                }


                IxrerexKycData data = new IxrerexKycData(simKycData.fullname, simKycData.birthDate,
                        simKycData.nationality, null, simKycData.idNumber, simKycData.expiryDate, simKycData.paymentAmount);
                data.setSkipAddressPage(simKycData.skipAddressPage);

                listener.onIxrerexSuccess(data);
                sheetLoading.dismiss();
            });
        }).start();
    }

    /**
     * The counter is raised before the layout is chosen. The first and second sheets since reset
     * use MISSING_DETAILS, and the third onward use MISSING_DETAILS_FINAL.
     */
    private void showMissingDetailsError(ActionBarActivityBase parentActivity) {
        missingDetailsCounter++;
        BottomSheetIxrerexControllerError sheet = new BottomSheetIxrerexControllerError(
                parentActivity, missingDetailsCounter > 2 ?
                BottomSheetIxrerexControllerError.LayoutView.MISSING_DETAILS_FINAL :
                BottomSheetIxrerexControllerError.LayoutView.MISSING_DETAILS);

        sheet.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetIxrerexControllerError.LayoutView>() {

            @Override
            public void onActMain(BottomSheetIxrerexControllerError.LayoutView viewType) {
                // Only on the final layout does the main action open the manual sheet, always in
                // resident mode. The counter is read when the button is pressed.
                if (missingDetailsCounter > 2)
                    showSheetConfirmDetailsManual(parentActivity, true);

            }

            @Override
            public void onActSecondary(BottomSheetIxrerexControllerError.LayoutView viewType) {
            }
        });
    }

    /**
     * Shows the suspended classification sheet. Its main action opens the manual details sheet in
     * resident mode, and the secondary action does nothing.
     */
    private void showSuspendedError(ActionBarActivityBase parentActivity) {
        BottomSheetClassificationError sheet = new BottomSheetClassificationError(parentActivity, BottomSheetClassificationError.LayoutView.SUSPENDED);

        sheet.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetClassificationError.LayoutView>() {

            @Override
            public void onActMain(BottomSheetClassificationError.LayoutView viewType) {
                showSheetConfirmDetailsManual(parentActivity, true);
            }

            @Override
            public void onActSecondary(BottomSheetClassificationError.LayoutView viewType) {
            }
        });
    }

    /**
     * Shows the LMRA exit classification sheet, handled the same way as the suspended one.
     */
    private void showLmraExitError(ActionBarActivityBase parentActivity) {
        BottomSheetClassificationError sheet = new BottomSheetClassificationError(parentActivity, BottomSheetClassificationError.LayoutView.LMRA_EXIT);

        sheet.display(null, null, new BottomSheetBaseError.BottomSheetErrorListener<BottomSheetClassificationError.LayoutView>() {

            @Override
            public void onActMain(BottomSheetClassificationError.LayoutView viewType) {
                showSheetConfirmDetailsManual(parentActivity, true);
            }

            @Override
            public void onActSecondary(BottomSheetClassificationError.LayoutView viewType) {
            }
        });
    }

    /**
     * Carried as the data of an ERROR result from onIxrerexP2PKycError. FAIL covers a scan without
     * an ID result, a pending status at the last index, and any unrecognised status.
     */
    public enum P2PKycError {
        FAIL,
        /**
         * Set when the P2P status is kyc-extraction-failed.
         */
        KYC_EXTRACTION_FAIL,
        /**
         * Set when the P2P status is cpr-mismatch.
         */
        CPR_MISMATCH,
        /**
         * Set when the P2P status is cpr-expired.
         */
        CPR_EXPIRED,
        /**
         * Set when the P2P status is wrong-id-type.
         */
        WRONG_ID_TYPE
    }
}
