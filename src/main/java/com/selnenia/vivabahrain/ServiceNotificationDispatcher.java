/*
 * Handles taps on push notifications and inbox items for a started-only Android service. The
 * "start" extra selects a ServiceStartCmd by ordinal, and the work is done only for a logged-in
 * profile. Notification taps and action buttons are first reported to Segment analytics. The
 * chosen action then runs: an in-app screen (through the splash screen when the app is not
 * running), an external link, SMS, email, dialer or settings. A server status update then runs on
 * a background thread. Each path ends in stop or stopWhenIdle, and pendingUpdates with the
 * main-thread handler keeps the service alive until every server update started by stop has
 * finished.
 */
package com.selnenia.vivabahrain;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.providers.ApplicationStateProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ServiceNotificationDispatcher extends Service {

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread, so callbacks posted from worker threads run there.
     */
    private Handler handler = new Handler();

    /**
     * Server updates started by stop that have not finished yet. Only touched on the main thread.
     */
    private int pendingUpdates = 0;

    /**
     * The ordinal is what senders put in the "start" extra (0 open, 1 action, 2 inbox), so
     * reordering or inserting constants changes the meaning of existing intents.
     */
    public enum ServiceStartCmd
    {
        NOTIFICATIONOPEN,
        NOTIFICATIONACTION,
        INBOXOPEN
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Only logged-in users may act on notifications
        try{
            // A missing profile or any exception from this lookup is treated like a logged-out
            // user: nothing runs and the service stops.
            if(!DataAccess.getInstance().getCurrentProfile().isLoggedIn())
            {
                stopWhenIdle();
                return;
            }
        }catch (Exception e){
            stopWhenIdle();
            return;
        }
        try {
            // A null intent throws here, and the outer catch stops the service.
            Bundle bundle = intent.getExtras();

            if(bundle != null){
                // Bundle.getInt returns 0 for a missing key, so an intent without "start" is
                // handled as NOTIFICATIONOPEN.
                int cmdOrdinal = bundle.getInt("start");
                // With three constants, ordinal 3 or more is skipped and falls through to
                // stopWhenIdle. A negative ordinal passes this check, throws on the array index,
                // and is stopped by the catch.
                if(ServiceStartCmd.values().length > cmdOrdinal){
                    ServiceStartCmd cmd = ServiceStartCmd.values()[cmdOrdinal];
                    if(cmd == ServiceStartCmd.NOTIFICATIONOPEN){
                        int notId = bundle.getInt("notid");
                        String msg = bundle.getString("message");
                        String mcId = bundle.getString("id");
                        String custTitle = bundle.getString("customTitle");
                        String campaignMemberID = bundle.getString("campaignMemberID");
                        String product = bundle.getString("product");
                        PushInfo pi = new PushInfo();
                        pi.campaignID = bundle.getString("campaign_id");
                        pi.category = bundle.getString("category");
                        pi.subCategory = bundle.getString("sub_category");
                        pi.englishTitle = bundle.getString("english_title");
                        pi.englishDescription = bundle.getString("english_description");
                        pi.arabicTitle = bundle.getString("arabic_title");
                        pi.arabicDescription = bundle.getString("arabic_description");
                        // Only the type from "action" is set here. stop uses it to pick the status
                        // sent to the server.
                        PushNotificationAction action = new PushNotificationAction();
                        // Only the type is filled in here. If "action" is absent the type is null,
                        // stop throws when comparing it, and the outer catch stops the service.
                        action.setType(intent.getExtras().getString("action"));
                        ArrayList<PushNotificationAction> pa = bundle.getParcelableArrayList("PushNotificationActionlist");
                        // Analytics and navigation run before stop, so the server update is only
                        // started after the screen has been opened.
                        processTappedPushNotification(notId, mcId, custTitle, msg, pa, campaignMemberID, product, pi);
                        stop(mcId, action);
                        return;
                    } else if(cmd == ServiceStartCmd.NOTIFICATIONACTION){
                        int notId = bundle.getInt("notid");
                        String msg = bundle.getString("message");
                        String mcId = bundle.getString("id");
                        String custTitle = bundle.getString("customTitle");
                        String campaignMemberID = bundle.getString("campaignMemberID");
                        String product = bundle.getString("product");
                        PushInfo pi = new PushInfo();
                        pi.campaignID = bundle.getString("campaign_id");
                        pi.category = bundle.getString("category");
                        pi.subCategory = bundle.getString("sub_category");
                        pi.englishTitle = bundle.getString("english_title");
                        pi.englishDescription = bundle.getString("english_description");
                        pi.arabicTitle = bundle.getString("arabic_title");
                        pi.arabicDescription = bundle.getString("arabic_description");
                        ArrayList<PushNotificationAction> pa = bundle.getParcelableArrayList("PushNotificationActionlist");
                        // If no listed action matches the requested type, nothing runs and no
                        // server update is sent; control falls through to stopWhenIdle below.
                        PushNotificationAction action = getPushAction(intent.getExtras().getString("action"), pa);
                        if(action != null) {
                            processPushNotification(notId, action, msg, mcId, custTitle, campaignMemberID, product, pi);
                            stop(mcId, action);
                            return;
                        }
                    } else if(cmd == ServiceStartCmd.INBOXOPEN){
                        // Inbox opens send no analytics event and no server update, so the service
                        // can stop as soon as the action has been launched.
                        PushNotificationAction a =  bundle.getParcelable("PushNotificationAction");
                        if(a != null) {
                            processInboxAction(a);
                            stopWhenIdle();
                            return;
                        }
                    }
                }
            }
            // Reached when there are no extras, the ordinal is out of range, or no action was
            // found.
            stopWhenIdle();
        }catch (Exception e)
        {
            stopWhenIdle();
        }
    }

    /**
     * Carries campaign fields from the extras only as far as segmentAnalyticsTrack; keys missing
     * from the bundle stay null.
     */
    private class PushInfo
    {
        String campaignID = null;
        String category = null;
        String subCategory = null;
        String englishTitle = null;
        String englishDescription = null;
        String arabicTitle = null;
        String arabicDescription = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Android calls onCreate before the first onStartCommand, so the configuration is loaded
        // before any command is handled.
        Environment.LoadConfig(this.getApplicationContext(), false);
    }

    @Override
    public void onDestroy() {

    }

    private void processTappedPushNotification(int notId, String mcId, String custTitle, String msg, ArrayList<PushNotificationAction> actions, String campaignMemberID, String product, PushInfo pi){
        segmentAnalyticsTrack(campaignMemberID, product, pi);
        // A running app gets the notification screen directly; otherwise the splash screen is
        // opened with the same data.
        if(DataAccess.getInstance().getAppState() != ApplicationStateProvider.APPSTATE.NOTRUNNING) {
            Environment.openNotification(this.getApplicationContext(), actions, mcId, custTitle, msg, campaignMemberID, product);
        }
        else{
            Environment.openSplash(this.getApplicationContext(), actions, mcId, custTitle, msg, campaignMemberID, product);
        }
    }

    private void processInboxAction(PushNotificationAction action){
        // The default case shares the in-app branch, so any unrecognised type opens the
        // notification screen; no message id or campaign data is passed for inbox items.
        switch (action.getType()){
            case "INAPP":
            case "NATIVE":
            case "TAPPED":
            default:
                Environment.openNotification(this.getApplicationContext(), action, "", "", "");
                break;
            case "EXTERNAL":
                // The comparison ignores case, so "AR" also selects the Arabic link; any other
                // language uses the English link.
                if(DataAccess.getInstance().getCurrentProfile().getLocaleLanguage().compareToIgnoreCase("ar")== 0){
                    openExternal(action.getLinkArabic());//Ar
                }
                else{
                    openExternal(action.getLinkEnglish());//En
                }
                break;
            case "SMS":
                // The link holds "number|body": "12345|Hi" gives number 12345 and body "Hi", and a
                // link without a pipe gives an empty body.
                String[] lines = action.getLinkEnglish().split("\\|");
                openSMS(lines[0], lines.length > 1 ? lines[1] : "");
                break;
            case "EMAIL":
                String[] emailLines = action.getLinkEnglish().split("\\|");
                // The link holds "address|subject|body", and missing parts become empty strings.
                openEmail(emailLines[0], emailLines.length > 1 ? emailLines[1] : "", emailLines.length > 2 ? emailLines[2] : "");
                break;
            case "CALL":
                openCall(action.getLinkEnglish());//En
                break;
            case "SETTING":
                openSettings();
                break;
        }
    }

    private void processPushNotification(int notId, PushNotificationAction action, String msg, String mcId, String custTitle, String campaignMemberID, String product, PushInfo pi){
        segmentAnalyticsTrack(campaignMemberID, product, pi);
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the tapped notification by the id it was posted with.
        nm.cancel(notId);
        try {
            // Closing system dialogs collapses the notification shade; any exception from the
            // broadcast is ignored so the action still runs.
            this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
        }
        if(DataAccess.getInstance().getAppState() != ApplicationStateProvider.APPSTATE.NOTRUNNING) {
            switch (action.getType()){
                case "INAPP":
                case "NATIVE":
                case "TAPPED":
                default:
                    // Uses the foreground activity as context when DataAccess reports one,
                    // otherwise the service itself.
                    if(DataAccess.getInstance().getTopActivity() != null)
                        Environment.openNotification(DataAccess.getInstance().getTopActivity(), action, mcId, campaignMemberID, product);
                    else
                        Environment.openNotification(this, action, mcId, campaignMemberID, product);
                    break;
                case "EXTERNAL":
                    if(DataAccess.getInstance().getCurrentProfile().getLocaleLanguage().compareToIgnoreCase("ar")== 0){
                        openExternal(action.getLinkArabic());//Ar
                    }
                    else{
                        openExternal(action.getLinkEnglish());//En
                    }
                    break;
                case "SMS":
                    String[] lines = action.getLinkEnglish().split("\\|");
                    openSMS(lines[0], lines.length > 1 ? lines[1] : "");
                    break;
                case "EMAIL":
                    String[] emailLines = action.getLinkEnglish().split("\\|");
                    openEmail(emailLines[0], emailLines.length > 1 ? emailLines[1] : "", emailLines.length > 2 ? emailLines[2] : "");
                    break;
                case "CALL":
                    openCall(action.getLinkEnglish());//En
                    break;
                case "SETTING":
                    openSettings();
                    break;
            }
        }
        else
        {
            // With the app not running, the in-app kinds go through the splash screen; the
            // external kinds behave the same as in the running branch.
            switch (action.getType()){
                case "INAPP":
                case "NATIVE":
                case "TAPPED":
                default:
                    Environment.openSplash(this, action, mcId, campaignMemberID, product);
                    break;
                case "EXTERNAL":
                    if(DataAccess.getInstance().getCurrentProfile().getLocaleLanguage().compareToIgnoreCase("ar")== 0){
                        openExternal(action.getLinkArabic());//Ar
                    }
                    else{
                        openExternal(action.getLinkEnglish());//En
                    }
                    break;
                case "SMS":
                    String[] lines = action.getLinkEnglish().split("\\|");
                    openSMS(lines[0], lines.length > 1 ? lines[1] : "");
                    break;
                case "EMAIL":
                    String[] emailLines = action.getLinkEnglish().split("\\|");
                    openEmail(emailLines[0], emailLines.length > 1 ? emailLines[1] : "", emailLines.length > 2 ? emailLines[2] : "");
                    break;
                case "CALL":
                    openCall(action.getLinkEnglish());//En
                    break;
                case "SETTING":
                    openSettings();
                    break;
            }
        }
    }

    /**
     * Returns the first action whose type matches, ignoring case, or null. A null list throws,
     * which the caller's catch turns into a stop.
     */
    private PushNotificationAction getPushAction(String type, ArrayList<PushNotificationAction> pa){
        for(PushNotificationAction a : pa){
            if(a.getType().compareToIgnoreCase(type) == 0)
                return a;
        }
        return null;
    }

    private void openEmail(String address, String subject, String msg){

        try{
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // Only the subject and body are percent-encoded, so "Hi there" becomes "Hi%20there";
            // the address is inserted as given.
            intent.setData(Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject) + "&body="
                    + Uri.encode(msg)));
            // NEW_TASK is required to start an activity from a Service context; without it
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch(Exception e){

        }
    }

    private void openSMS(String number, String body){
        try{
            // The smsto: scheme opens a compose screen, and "sms_body" pre-fills the text.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            smsIntent.putExtra("sms_body",body);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(smsIntent);
        }catch(Exception e){

        }
    }

    private void openCall(String number){
        try{
            // ACTION_DIAL only pre-fills the dialer and does not place the call, so no call
            // permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch(Exception e){

        }
    }

    private void openSettings(){
        try{
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch(Exception e){

        }
    }

    private void openExternal(String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failure such as no app handling the URI is swallowed, and the caller still goes on
            // to the server update.
            startActivity(intent);
        }catch(Exception e){

        }
    }

    /**
     * Sends "Clicked on URL" for in-app actions and "Converted" for every other type. The counter
     * is raised on the main thread before the worker starts, so a stopWhenIdle call in between
     * cannot stop the service.
     */
    private void stop(String mcId, PushNotificationAction action){
        if(action.getType().compareToIgnoreCase("inapp") == 0){
            pendingUpdates++;
            new Thread(() -> {
                // Runs off the main thread; the service stays alive until the posted callback
                // lowers the counter.
                DataAccess.getInstance().updateServer(mcId, "success", "Clicked on URL", "");
                // Lowering the counter through the handler keeps pendingUpdates confined to the
                // main thread.
                handler.post(() -> {pendingUpdates--; stopWhenIdle();});
            }).start();
        }
        else{
            pendingUpdates++;
            new Thread(() -> {
                DataAccess.getInstance().updateServer(mcId, "success", "Converted", "");
                handler.post(() -> {pendingUpdates--; stopWhenIdle();});
            }).start();
        }
    }

    /**
     * Stops the service unless a server update started by stop is still running; the last one to
     * finish stops it.
     */
    private void stopWhenIdle(){
        // Example: two actions start two updates, so the count is 2; the first to finish leaves 1
        // and the service keeps running; the second leaves 0 and stops it.
        if(pendingUpdates == 0) stopSelf();
    }

    /**
     * Both tap paths send the same event name; fields missing from the intent are sent as null
     * values.
     */
    private void segmentAnalyticsTrack(String campaignMemberID, String product, PushInfo pi) {
        Properties properties = new Properties();
        properties.putValue("product", product);
        properties.putValue("campaign_member_id", campaignMemberID);
        properties.putValue("campaign_id", pi.campaignID);
        properties.putValue("category", pi.category);
        properties.putValue("sub_category", pi.subCategory);
        properties.putValue("english_title", pi.englishTitle);
        properties.putValue("english_description", pi.englishDescription);
        properties.putValue("arabic_title", pi.arabicTitle);
        properties.putValue("arabic_description", pi.arabicDescription);

        Analytics.with(this).track("Push Notification Tapped", properties);
    }
}
