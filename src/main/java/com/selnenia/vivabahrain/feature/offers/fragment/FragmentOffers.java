/*
 * Shows an inbox of offers and notifications in a RecyclerView through AdapterInbox, with at most
 * five offers and three notifications, each group under a header and followed by a "view all" row.
 * loadData either reuses the inbox result cached in DataAccess or shows skeleton placeholders,
 * fetches on a worker thread and posts back through handler, then shows an error view, an empty
 * view or the built list. inboxResult and inboxItems are shared by the display, click and delete
 * handlers, and deletes and read marks change the adapter and the cached lists in place while
 * server calls run on plain threads. Index lists returned by the "view all" screens are replayed
 * onto the adapter by refreshList.
 */
package com.selnenia.vivabahrain.feature.offers.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.notifications.ui.ActivityNotificationDetails;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersAll;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersDetails;
import com.selnenia.vivabahrain.feature.offers.adapter.AdapterInbox;
import com.selnenia.vivabahrain.feature.offers.model.Header;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;

public class FragmentOffers extends FragmentBase {

    /**
     * Caps on rows per group in showContent; the refresh and delete paths also use them to decide
     * whether a removed item was on screen and which hidden item moves up to replace it.
     */
    private final int MAX_OFFERS_COUNT = 5;
    private final int MAX_NOTIFICATIONS_COUNT = 3;

    private RecyclerView rvInboxItems;
    /**
     * The same offer and notification lists are handed to the "view all" screen and changed by the
     * delete handlers, so click and delete callbacks rely on this being set before an adapter
     * exists.
     */
    ParseProvider.InboxResult inboxResult = null;
    /**
     * Flat row list mixing Header objects, Offer or Notification items, and Integer string
     * resource ids that stand for the "view all" rows.
     */
    ArrayList<Object> inboxItems = new ArrayList<>();

    /**
     * Non-null only while the error view is attached, which refreshIfNeeded takes as a reason to
     * reload.
     */
    private View viewErrorMajor = null;
    private View viewNocontent = null;

    /**
     * Set only when a network fetch starts, not when the cached result is reused.
     */
    private long lastCallTimeMs = 0;

    /**
     * Applies read and delete changes from the "view all" screens to the current list without
     * reloading; any other request code, including the details screens, goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2066: returned from "view all offers", 2067: returned from "view all notifications"
        if (requestCode == 2066 || requestCode == 2067) {
            if (data != null) {
                // Each list holds positions in inboxResult's offer or notification list, used as
                // indices by refreshOffers and refreshNotifications.
                ArrayList<Integer> deletedOffers = data.getIntegerArrayListExtra("DELETED_OFFERS");
                ArrayList<Integer> deletedNotifications = data.getIntegerArrayListExtra("DELETED_NOTIFICATIONS");
                ArrayList<Integer> readOffers = data.getIntegerArrayListExtra("READ_OFFERS");
                ArrayList<Integer> readNotifications = data.getIntegerArrayListExtra("READ_NOTIFICATIONS");

                refreshList(readOffers, readNotifications, deletedOffers, deletedNotifications);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_offers;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // loadComponents must run first, since initialize and loadData use rvInboxItems and
        // viewNocontent.
        loadComponents();
        initialize();

        loadData();

        if (getActivity() != null) Analytics.with(getActivity()).screen("OF - Offers Screen");
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public void update(Object... data) {
        loadData();
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // 300 * 1000 ms is five minutes; for example, a fetch 200 s ago gives false, and without
        // force or an error view the method returns without reloading.
        boolean refreshNeeded = (new Date().getTime() - lastCallTimeMs > 300 * 1000);
        if (!force && !refreshNeeded && viewErrorMajor == null) {
            return false;
        }

        loadData();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

//region OnInititalize OnDestroy

    private void loadComponents() {
        rvInboxItems = v.findViewById(R.id.rvOffersAndNotifications);
        viewNocontent = v.findViewById(R.id.viewNoOffers);
        // Stays hidden until a load finds both lists empty.
        viewNocontent.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    private void initialize() {
        SkeletonLayout skeletonLayout = v.findViewById(R.id.skeleton0);
        // The placeholder rows stay visible until showContent, the empty branch or
        // displayMajorError hides svSkeleton.
        skeletonLayout.showSkeleton();

        // Setting the width in the layout params before the first layout pass collapses the
        // flDelete area inside each placeholder row.
        v.findViewById(R.id.view1).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view2).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view3).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view4).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view5).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view7).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view8).findViewById(R.id.flDelete).getLayoutParams().width = 0;
        v.findViewById(R.id.view9).findViewById(R.id.flDelete).getLayoutParams().width = 0;
    }

//endregion

//region Load Data

    private void showSkeletons() {
        v.findViewById(R.id.svSkeleton).setVisibility(View.VISIBLE);
        rvInboxItems.setVisibility(View.GONE);
    }


    private void loadData() {
        if (getActivity() == null) {
            return;
        }

        // Runs before either branch, so rows, the empty view and an error from an earlier load
        // never stay on screen beside new results.
        clearContent();
        removeMajorError();

        // The cached branch makes no network call and leaves lastCallTimeMs unchanged, so
        // refreshIfNeeded still measures from the last real fetch.
        if (DataAccess.getInstance().getInboxResult() != null) {
            clearPushNotifications();

            inboxResult = DataAccess.getInstance().getInboxResult();

            if (inboxResult.offers.size() == 0 && inboxResult.notifications.size() == 0) {
                viewNocontent.setVisibility(View.VISIBLE);
                return;
            }

            showContent(inboxResult);
            return;
        }

        showSkeletons();

        lastCallTimeMs = new Date().getTime();

        // The blocking fetch runs off the UI thread, and all view changes are posted through
        // handler rather than made on the worker.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getInboxNative(true);

            handler.post(() -> {
                // A true result means the base class has already dealt with this result, so
                // nothing more is shown here.
                if (preProcessResult(result)) {
                    return;
                }

                // A failed call and data of the wrong type both end in the same full-screen error.
                if (result.failed() || !result.hasValidData(ParseProvider.InboxResult .class)) {
                    displayMajorError();
                    return;
                }

                clearPushNotifications();

                inboxResult = ((ParseProvider.InboxResult ) result.getData());
                if (inboxResult.offers.isEmpty() && inboxResult.notifications.isEmpty()) {
                    // The recycler is made visible with no adapter and the skeleton is hidden, so
                    // the empty view is the only content left.
                    rvInboxItems.setVisibility(View.VISIBLE);
                    rvInboxItems.setAdapter(null);
                    v.findViewById(R.id.svSkeleton).setVisibility(View.GONE);
                    viewNocontent.setVisibility(View.VISIBLE);
                    return;
                }

                showContent(inboxResult);
            });
        }).start();
    }

//endregion

//region Show Data

    private void showContent(ParseProvider.InboxResult inboxResult) {
        if (getContext() == null) {
            return;
        }

        // Example: 7 offers and 2 notifications give 11 rows: offers header at 0, offers 1 to 5,
        // offers "view all" at 6, notifications header at 7, notifications 8 and 9, notifications
        // "view all" at 10. The insert positions in the refresh and delete code assume this order.
        int offersDisplayed = Math.min(MAX_OFFERS_COUNT, inboxResult.offers.size());
        if (offersDisplayed > 0) {
            inboxItems.add(new Header(Header.HeaderType.OFFERS));
            for (int index = 0; index < offersDisplayed; index++) {
                inboxItems.add(inboxResult.offers.get(index));
            }

            inboxItems.add(R.string.offers_viewall);
        }

        int notificationsDisplayed = Math.min(MAX_NOTIFICATIONS_COUNT, inboxResult.notifications.size());
        if (notificationsDisplayed > 0) {
            inboxItems.add(new Header(Header.HeaderType.NOTIFICATIONS));
            for (int index = 0; index < notificationsDisplayed; index++) {
                inboxItems.add(inboxResult.notifications.get(index));
            }

            inboxItems.add(R.string.offers_notifications_viewall);
        }

        rvInboxItems.setVisibility(View.VISIBLE);
        v.findViewById(R.id.svSkeleton).setVisibility(View.GONE);

        rvInboxItems.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives inboxItems itself, which clearContent empties on the next load.
        AdapterInbox adapterInbox = new AdapterInbox(requireContext(), inboxItems, inboxListener);
        rvInboxItems.setAdapter(adapterInbox);
    }

//endregion

//region Show Errors

    private void displayMajorError() {
        // Returns early when isLayoutInflaterInvalid reports the inflater cannot be used here.
        if (isLayoutInflaterInvalid()) {
            return;
        }

        v.findViewById(R.id.svSkeleton).setVisibility(View.GONE);
        rvInboxItems.setVisibility(View.GONE);

        // Removes any earlier error view so that repeated failures leave a single one attached.
        if (viewErrorMajor != null) {
            ((RelativeLayout) v).removeView(viewErrorMajor);
        }

        // Inflated with no parent and added as the last child so it is drawn above the other
        // children; its layout params are set after addView because the ones the container
        // generates are cast to RelativeLayout.LayoutParams here.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(param);

        ((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc)).setText(R.string.err_major_inbox);
    }

    private void removeMajorError() {
        if (viewErrorMajor == null) {
            return;
        }

        ((RelativeLayout) v).removeView(viewErrorMajor);
        // Clearing the field lets refreshIfNeeded stop treating the screen as failed.
        viewErrorMajor = null;
    }

//endregion

//region Helper Methods

    private void clearContent() {
        inboxItems.clear();

        rvInboxItems.setAdapter(null);
        viewNocontent.setVisibility(View.GONE);
    }

    private void refreshList(ArrayList<Integer> readOffers, ArrayList<Integer> readNotifications, ArrayList<Integer> deletedOffers, ArrayList<Integer> deletedNotifications) {
        refreshOffers(readOffers, deletedOffers);
        refreshNotifications(readNotifications, deletedNotifications);
    }

    /**
     * Returns without change when no adapter is set, as after an error or an empty load.
     */
    private void refreshOffers(ArrayList<Integer> readOffers, ArrayList<Integer> deletedOffers) {
        AdapterInbox inboxAdapter = (AdapterInbox) rvInboxItems.getAdapter();
        if (inboxAdapter == null) {
            return;
        }

        for (int offerIndex : readOffers) {
            if (inboxResult.offers.get(offerIndex) == null) {
                continue;
            }

            inboxAdapter.setOfferRead(inboxResult.offers.get(offerIndex));
        }

        // Deleted offers are resolved to objects before any removal, because removing by index one
        // at a time would shift the later indices.
        ArrayList<Offer> deletedOffersItems = new ArrayList<>();
        for (int index : deletedOffers) {
            if (inboxResult.offers.get(index) == null) {
                continue;
            }

            deletedOffersItems.add(inboxResult.offers.get(index));
        }

        int deletedOffersCount = 0;

        // Only indices below MAX_OFFERS_COUNT were on screen, so only those count as freed rows to
        // refill.
        for (int offerIndex : deletedOffers) {
            if (offerIndex < 0 || offerIndex >= MAX_OFFERS_COUNT) {
                continue;
            }

            deletedOffersCount++;
            inboxAdapter.removeOffer(inboxResult.offers.get(offerIndex));
        }

        inboxResult.offers.removeAll(deletedOffersItems);

        int offersShown = inboxAdapter.getOffersCount();

        // Example: 7 offers, indices 1 and 6 deleted; only index 1 counts, the adapter drops to 4
        // offers, the list drops to 5, so the offer now at list index 4 is inserted at position 5,
        // one past the header.
        for (int index = 0; index < deletedOffersCount; index++) {
            if (inboxResult.offers.size() > offersShown + index) {
                inboxAdapter.insertOffer(offersShown + index + 1, inboxResult.offers.get(offersShown + index));
            }
        }

        // With no offers left, the header and "view all" row for offers are removed as well.
        if (inboxAdapter.getOffersCount() == 0) {
            inboxAdapter.removeOffersViews();
        }
    }

    private void refreshNotifications(ArrayList<Integer> readNotifications, ArrayList<Integer> deletedNotifications) {
        AdapterInbox inboxAdapter = (AdapterInbox) rvInboxItems.getAdapter();
        if (inboxAdapter == null) {
            return;
        }

        for (int notificationIndex : readNotifications) {
            if (inboxResult.notifications.get(notificationIndex) == null) {
                continue;
            }

            inboxAdapter.setNotificationRead(inboxResult.notifications.get(notificationIndex));
        }

        ArrayList<Notification> deletedNotificationsItems = new ArrayList<>();
        for (int index : deletedNotifications) {
            if (inboxResult.notifications.get(index) == null) {
                continue;
            }

            deletedNotificationsItems.add(inboxResult.notifications.get(index));
        }

        int deletedNotifsCount = 0;
        for (int notificationIndex : deletedNotifications) {
            if (notificationIndex < 0 || notificationIndex >= MAX_NOTIFICATIONS_COUNT) {
                continue;
            }

            deletedNotifsCount++;
            inboxAdapter.removeNotification(inboxResult.notifications.get(notificationIndex));
        }

        inboxResult.notifications.removeAll(deletedNotificationsItems);

        int notifsShown = inboxAdapter.getNotificationsCount();
        int offersShown = inboxAdapter.getOffersCount();

        // The first notification position skips the offers block (offersShown plus its header and
        // "view all" row, or nothing when no offers show) and then the notifications header; for
        // example, 3 offers and 2 notifications left give 3 + 2 + 2 + 0 + 1 = 8.
        for (int index = 0; index < deletedNotifsCount; index++) {
            if (inboxResult.notifications.size() > notifsShown + index) {
                inboxAdapter.insertNotification(
                        (offersShown > 0 ? offersShown + 2 : 0) + notifsShown + index + 1,
                        inboxResult.notifications.get(notifsShown + index));
            }
        }

        if (inboxAdapter.getNotificationsCount() == 0) {
            inboxAdapter.removeNotificationsViews();
        }
    }

    private void clearPushNotifications() {
        if (getContext() == null) {
            return;
        }

        // Cancels every notification the app has posted once the inbox is shown; any exception is
        // ignored so loading goes on.
        try {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
        }
    }

//endregion

//region Click Actions
    private void viewAllOffersClick() {
        if (getContext() == null) {
            return;
        }

        Intent viewAll = new Intent(getContext(), ActivityOffersAll.class);
        // The live offer list goes to the screen and notifications are left null, so it lists
        // offers only; request code 2066 brings its result back to onActivityResult.
        viewAll.putParcelableArrayListExtra("OFFERS", inboxResult.offers);
        viewAll.putParcelableArrayListExtra("NOTIFICATIONS", null);

        startActivityForResult(viewAll, 2066);

        Analytics.with(getContext()).track("OF - View All Offers Clicked");
    }

    private void viewAllNotificationsClick() {
        if (getContext() == null) {
            return;
        }

        Intent viewAll = new Intent(getContext(), ActivityOffersAll.class);
        viewAll.putParcelableArrayListExtra("OFFERS", null);
        viewAll.putParcelableArrayListExtra("NOTIFICATIONS", inboxResult.notifications);

        startActivityForResult(viewAll, 2067);

        Analytics.with(getContext()).track("OF - View All Notifications Clicked");
    }

    private void offerClick(Offer offer) {
        if (getContext() == null) {
            return;
        }

        // Unread non-public offers are marked read on the server in the background; the UI does
        // not wait for it.
        if (!offer.isPublic() && !offer.isRead()) {
            new Thread(() -> {
                DataAccess.getInstance().readInboxNative(offer.getId(), true);
            }).start();
        }

        // Non-public offers open as their embedded notification, and notificationClick then makes
        // its own read call for that notification.
        if (!offer.isPublic()) {
            this.notificationClick(offer.getEmbeddedNotification());
            return;
        }

        Intent details = new Intent(getContext(), ActivityOffersDetails.class);
        details.putExtra("OFFER", offer);

        startActivityForResult(details, 2068);

        if (offer.isPublic()) {
            Analytics.with(getContext()).track("OF - CMS Offer Clicked", new Properties().putValue("Label", offer.getTitle()));
        } else {
            Analytics.with(getContext()).track("OF - CVM Offer Clicked", new Properties().putValue("Label", offer.getTitle()));
        }
    }

    private void notificationClick(Notification notification) {
        if (getContext() == null) {
            return;
        }

        Intent details = new Intent(getContext(), ActivityNotificationDetails.class);
        details.putExtra("NOTIFICATION", notification);

        startActivityForResult(details, 2068);

        if (!notification.isRead()) {
            new Thread(() -> {
                DataAccess.getInstance().readInboxNative(notification.getId(), true);
            }).start();
        }

        Analytics.with(getContext()).track("OF - Notification Clicked", new Properties().putValue("Label", notification.getTitle()));
    }

    private void offerDelete(Offer offer) {
        if (getContext() == null) {
            return;
        }

        AdapterInbox inboxAdapter = (AdapterInbox) rvInboxItems.getAdapter();
        if (inboxAdapter == null) {
            return;
        }

        inboxResult.offers.remove(offer);
        // When at least MAX_OFFERS_COUNT offers remain, the offer now at index MAX_OFFERS_COUNT -
        // 1 is passed to the adapter at position MAX_OFFERS_COUNT + 1 to fill the freed row; when
        // none remain, the whole offers section goes.
        if (inboxResult.offers.size() >= MAX_OFFERS_COUNT) {
            inboxAdapter.insertOffer(MAX_OFFERS_COUNT + 1, inboxResult.offers.get(MAX_OFFERS_COUNT - 1));
        } else if (inboxResult.offers.isEmpty()) {
            inboxAdapter.removeOffersViews();
        }

        // The server delete runs after the local update and its result is not checked here.
        new Thread(() -> {
            DataAccess.getInstance().deleteInboxNative(offer.getId(), true);
        }).start();

        Analytics.with(getContext()).track("OF - Offer Deleted");
    }

    private void notificationDelete(Notification notification) {
        if (getContext() == null) {
            return;
        }

        AdapterInbox inboxAdapter = (AdapterInbox) rvInboxItems.getAdapter();
        if (inboxAdapter == null) {
            return;
        }

        inboxResult.notifications.remove(notification);
        if (inboxResult.notifications.size() >= MAX_NOTIFICATIONS_COUNT) {
            // The position adds the offers block (header, up to five offers and "view all", or
            // nothing when there are no offers) to 4; for example, 3 offers give 2 + 3 + 4 = 9.
            inboxAdapter.insertNotification((inboxResult.offers.isEmpty() ? 0 : 2 + Math.min(inboxResult.offers.size(), MAX_OFFERS_COUNT)) + 4, inboxResult.notifications.get(MAX_NOTIFICATIONS_COUNT - 1));
        } else if (inboxResult.notifications.size() == 0) {
            inboxAdapter.removeNotificationsViews();
        }

        new Thread(() -> {
            DataAccess.getInstance().deleteInboxNative(notification.getId(), true);
        }).start();

        Analytics.with(getContext()).track("OF - Notification Deleted");
    }

//endregion

    private final AdapterInbox.InboxListener inboxListener = new AdapterInbox.InboxListener() {
        // Each callback from AdapterInbox forwards to the matching click or delete method above.
        @Override
        public void onViewAllOffersClicked() {
            viewAllOffersClick();
        }

        @Override
        public void onViewAllNotificationsClicked() {
            viewAllNotificationsClick();
        }

        @Override
        public void onOfferClick(Offer offer) {
            offerClick(offer);
        }

        @Override
        public void onOfferDelete(Offer offer) {
            offerDelete(offer);
        }

        @Override
        public void onNotificationClick(Notification notification) {
            notificationClick(notification);
        }

        @Override
        public void onNotificationDelete(Notification notification) {
            notificationDelete(notification);
        }
    };
}
