/*
 * Builds and posts a system notification for an incoming push message, but only while the current
 * profile is logged in. showPushNotification looks up the action buttons registered for the
 * message's action. It then builds a tap intent and one intent per button through
 * getIntentTostartDataService, which packs the message fields and the PushInfo analytics fields
 * into a Bundle aimed at ServiceNotificationDispatcher. A dismiss broadcast comes from
 * getDismissIntent, and after posting, setBadge broadcasts the badge count to the launcher.
 */
package com.selnenia.vivabahrain.feature.offers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.ServiceNotificationDispatcher;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.VivaProfile;

import java.util.ArrayList;

public class PushTest {
    public void showPushNotification(Context context, String message,
                                     String action, String badge, String not_id,
                                     String category, String campaignMemberID, String product, PushInfo pushInfo) {
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
        // When the profile is not logged in, nothing is posted and the badge is not updated.
        if (vivaProfile.isLoggedIn()) {
            // The notificationID serves as the notify() id and as the request code of the tap and
            // action PendingIntents below.
            int notificationID = Environment.generatePushNotificationUniqueId(not_id);
            DataResult result = DataAccess.getInstance().getPushNotificationAction(action);
            ArrayList<PushNotificationAction> actions = null;
            // Buttons are added only when the lookup succeeds and returns an ArrayList. Any other
            // result leaves actions null, so the notification has no buttons and the intents carry
            // no action list.
            if ((result.getCode() == DataResult.DATACODE.SUCCESS) && (result.getData() != null) &&
                    (result.getData() instanceof ArrayList)) {
                actions = (ArrayList<PushNotificationAction>) result.getData();
            }

            Intent intentNotification = getIntentTostartDataService(context.getApplicationContext(),
                    ServiceNotificationDispatcher.ServiceStartCmd.NOTIFICATIONOPEN, notificationID,
                    actions, message, action, badge, not_id, category, campaignMemberID, product, pushInfo);
            // The "TAPPED" action keeps this intent distinct from the action-button intents, which
            // share its request code but carry their own action strings.
            intentNotification.setAction("TAPPED").
                    putExtra("id", not_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap intent fire once. FLAG_UPDATE_CURRENT replaces the extras
            // of an existing PendingIntent with the same request code and action, so a newer push
            // with the same ID carries its own data.
            PendingIntent pending = PendingIntent.getService(context.getApplicationContext(),
                    notificationID, intentNotification,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Posts on the "channelgeneral" channel, with the category as title and the full
            // message shown expanded through BigTextStyle.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    "channelgeneral")
                    .setAutoCancel(true)
                    .setContentTitle(category)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_stat_stc)
                    .setContentIntent(pending)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setDeleteIntent(getDismissIntent(context, campaignMemberID))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if (actions != null) {
                for (PushNotificationAction prAction : actions) {
                    // Each button intent uses NOTIFICATIONACTION and puts the button's type in the
                    // action field. The rest of the message data matches the tap intent.
                    Intent intentNotificationAction = getIntentTostartDataService(context.getApplicationContext(),
                            ServiceNotificationDispatcher.ServiceStartCmd.NOTIFICATIONACTION, notificationID,
                            actions, message,prAction.getType(),badge,not_id,category,campaignMemberID,product, pushInfo);

                    // The type string also becomes the Intent action, which keeps each button's
                    // PendingIntent apart despite the shared request code. Two buttons of the same
                    // type resolve to one PendingIntent, and the later extras replace the earlier
                    // ones.
                    intentNotificationAction.setAction(prAction.getType());

                    PendingIntent actionPendingIntent = PendingIntent.getService(context.getApplicationContext(),
                            notificationID, intentNotificationAction, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Action notificationAction = null;
                    // A locale of "ar", in any letter case, picks the Arabic title; every other
                    // locale uses the English one. Icon 0 means the button has no icon.
                    if (vivaProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
                        notificationAction = new NotificationCompat.Action(0, prAction.getTitleArabic(), actionPendingIntent);

                    } else {
                        notificationAction = new NotificationCompat.Action(0, prAction.getTitleEnglish(), actionPendingIntent);
                    }
                    builder = builder.addAction(notificationAction);
                }
            }

            // setPriority returns the same builder, so builder1 is that builder with maximum
            // priority. Priority is what the system uses on versions without notification
            // channels.
            NotificationCompat.Builder builder1 = builder.setPriority(NotificationCompat.PRIORITY_MAX);


            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationID,
                    builder1.build());
            // A badge that is missing or not an integer counts 0.
            setBadge(context.getApplicationContext(), Environment.tryParseInt(badge, 0));
        }
    }

    /**
     * Packs the command ordinal, notification ID, message fields and PushInfo analytics strings
     * into one Bundle on an explicit intent for ServiceNotificationDispatcher. The bundle is
     * attached only at the end, so if any step throws (for example when pushInfo is null), the
     * returned intent has no extras.
     */
    private Intent getIntentTostartDataService(Context context, ServiceNotificationDispatcher.ServiceStartCmd cmd,int notifID,
                                               ArrayList<PushNotificationAction> actions,
                                               String messageNotif,String actionNotif,String badgeNotif,
                                               String itemId,String titleItem,String campmemberID,String productNotif,
                                               PushInfo pushInfo
                                               ){
        Intent intent = null;
        try {
            intent = new Intent(context, ServiceNotificationDispatcher.class);
            // Build intent with the action info
            Bundle bundle = new Bundle();
            // The command travels as its ordinal, so the reader must decode it against the same
            // ServiceStartCmd order; reordering the enum constants changes what pending intents
            // mean.
            bundle.putInt("start", cmd.ordinal());
            bundle.putInt("notid", notifID);
            bundle.putString("message", messageNotif);
            bundle.putString("action", actionNotif);
            bundle.putString("id", itemId);
            bundle.putString("customTitle", titleItem);
            bundle.putString("campaignMemberID", campmemberID);
            bundle.putString("product", productNotif);

            // extra bundle information for analytics purposes
            bundle.putString("campaign_id",pushInfo.campaignID);
            bundle.putString("category",pushInfo.category);
            bundle.putString("sub_category",pushInfo.subCategory);
            bundle.putString("english_title",pushInfo.englishTitle);
            bundle.putString("english_description",pushInfo.englishDescription);
            bundle.putString("arabic_title",pushInfo.arabicTitle);
            bundle.putString("arabic_description",pushInfo.arabicDescription);



            // The action list is added only when present, so the reader must allow the key to be
            // absent.
            if (actions!=null) {
                bundle.putParcelableArrayList("PushNotificationActionlist", actions);
            }
            intent.putExtras(bundle);
        } catch (Exception e) {
            // return whatever intent was built so far
        }
        return intent;

    }

    /**
     * Builds the broadcast fired when the user dismisses the notification, carrying the campaign
     * member ID. The request code is the campaign's hashCode, or 0 for null, so notifications of
     * one campaign share a single dismiss PendingIntent and the newest replaces its extras.
     */
    private PendingIntent getDismissIntent(Context context, String campaign) {
        Intent intent = new Intent();
        intent.setAction("com.selnenia.vivabahrain.data.PUSH_NOTIFICATION_DELETE");
        intent.putExtra("campaign", campaign);
        return PendingIntent.getBroadcast(context, campaign == null ? 0 : campaign.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the launcher badge-count broadcast naming this package and its launcher activity. When
     * the launcher class name cannot be found, it logs and sends nothing.
     */
    private void setBadge(Context context, int count) {
        String launcherClassName = Environment.getAppLauncherClassName(context);
        if (launcherClassName == null) {
            Log.e("classname", "null");
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Analytics strings copied into the service bundle under keys such as campaign_id and
     * english_title. Each field starts null and is package-private, so code in this package fills
     * it in.
     */
    public static class PushInfo
    {
        String campaignID = null;
        String category = null;
        String subCategory = null;
        String englishTitle = null;
        String englishDescription = null;

        String arabicTitle = null;
        String arabicDescription = null;
    }


}
