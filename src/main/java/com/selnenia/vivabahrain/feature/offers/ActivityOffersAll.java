/*
 * Shows every offer, every notification, or both in one RecyclerView. The lists come as intent
 * extras or, when opened from the account summary, are fetched from the inbox on a background
 * thread. When a list is displayed, a shallow clone is kept as the "original" snapshot. Clicks and
 * deletes record positions in that snapshot into read and deleted index lists, and send read or
 * delete calls on background threads. All of this state round-trips through the saved-instance
 * bundle under matching keys, and goBack hands the four index lists back to the caller in the
 * result intent.
 */
package com.selnenia.vivabahrain.feature.offers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.notifications.ui.ActivityNotificationDetails;
import com.selnenia.vivabahrain.feature.offers.adapter.AdapterInbox;
import com.selnenia.vivabahrain.feature.offers.model.Header;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityOffersAll extends ActionBarActivityBase {

    /**
     * Travels as an ordinal int extra keyed by the simple class name "Source", and a missing extra
     * gives 0, which is OFFERS. Reordering the constants changes what callers' ints mean.
     */
    public enum Source {
        OFFERS, ACCOUNT_SUMMARY
    }

    private RecyclerView rvAll;
    //Data
    private ArrayList<Offer> allOffers = null;
    /**
     * The working lists lose items on delete, while the snapshots below stay fixed so recorded
     * indexes never shift.
     */
    private ArrayList<Notification> allNotifications = null;
    /**
     * Snapshot of the offers as first displayed, used only for indexOf lookups. Example: originals
     * [A,B,C], delete B records 1, then delete C records 2, not 1.
     */
    private ArrayList<Offer> allOffersOriginal = null;
    private ArrayList<Notification> allNotificationsOriginal = null;
    /**
     * Positions in the snapshots, reported back in goBack. Clicking the same item twice adds its
     * index twice, because nothing removes duplicates.
     */
    private final ArrayList<Integer> deletedOffers = new ArrayList<>();
    private final ArrayList<Integer> deletedNotifications = new ArrayList<>();
    private final ArrayList<Integer> readOffers = new ArrayList<>();
    private final ArrayList<Integer> readNotifications = new ArrayList<>();

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        allOffers = savedInstanceState.getParcelableArrayList("OFFERS");
        allNotifications = savedInstanceState.getParcelableArrayList("NOTIFICATIONS");
        allOffersOriginal = savedInstanceState.getParcelableArrayList("OFFERS_ORIGINAL");
        allNotificationsOriginal = savedInstanceState.getParcelableArrayList("NOTIFICATIONS_ORIGINAL");
        restoreIndexes(savedInstanceState, "DELETED_OFFERS", deletedOffers);
        restoreIndexes(savedInstanceState, "DELETED_NOTIFICATIONS", deletedNotifications);
        restoreIndexes(savedInstanceState, "READ_OFFERS", readOffers);
        restoreIndexes(savedInstanceState, "READ_NOTIFICATIONS", readNotifications);
    }

    /**
     * The target lists are final fields, so saved values are copied into them. A missing key
     * leaves the target unchanged.
     */
    private static void restoreIndexes(Bundle state, String key, ArrayList<Integer> target) {
        ArrayList<Integer> saved = state.getIntegerArrayList(key);
        if (saved != null) {
            target.clear();
            target.addAll(saved);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelableArrayList("OFFERS", allOffers);
        outState.putParcelableArrayList("NOTIFICATIONS", allNotifications);
        outState.putParcelableArrayList("OFFERS_ORIGINAL", allOffersOriginal);
        outState.putParcelableArrayList("NOTIFICATIONS_ORIGINAL", allNotificationsOriginal);
        outState.putIntegerArrayList("DELETED_OFFERS", deletedOffers);
        outState.putIntegerArrayList("DELETED_NOTIFICATIONS", deletedNotifications);
        outState.putIntegerArrayList("READ_OFFERS", readOffers);
        outState.putIntegerArrayList("READ_NOTIFICATIONS", readNotifications);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_offers_all;
    }

    @Override
    protected void onCreate() {
        if (getIntent() == null || !getIntent().hasExtra("OFFERS") || !getIntent().hasExtra("NOTIFICATIONS"))
            finish();
        allOffers = getIntent().getParcelableArrayListExtra("OFFERS");
        allNotifications = getIntent().getParcelableArrayListExtra("NOTIFICATIONS");

        // values()[ordinal] turns the int extra back into a constant.
        Source source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];

        loadComponents();
        initialize();
        // The account-summary path ignores the intent lists for display and reloads offers from
        // the inbox, and loadAllOffers later overwrites allOffers.
        if (source.equals(Source.ACCOUNT_SUMMARY)) {
            Analytics.with(this).screen("OF - All Offers Screen");
            loadAllOffers();
        } else {
            ArrayList<Object> all = new ArrayList<>();
            if (allOffers != null) {
                // clone is a shallow copy, so the snapshot holds the same Offer objects and
                // indexOf on a clicked item finds it through equals.
                allOffersOriginal = (ArrayList<Offer>) allOffers.clone();
                Analytics.with(this).screen("OF - All Offers Screen");

                all.addAll(allOffers);
                displayAllOffers(all);
            }
            // When both lists are present, the shared list grows across both display calls. For
            // offers [O1,O2] and notifications [N1], it ends as [notifications header, offers
            // header, O1, O2, N1], and the second adapter replaces the first.
            if (allNotifications != null) {
                setToolbarTitle(R.string.inbox, true);
                allNotificationsOriginal = (ArrayList<Notification>) allNotifications.clone();

                Analytics.with(this).screen("OF - All Notifications Screen");

                all.addAll(allNotifications);
                displayAllNotifications(all);
            }
        }
    }

    //####################################################
    //## Click Listeners
    //####################################################
    //Inbox Listener
    private final AdapterInbox.InboxListener inboxListener = new AdapterInbox.InboxListener() {
        // Every adapter callback is forwarded to the activity's own handler, so the bookkeeping
        // stays in one place.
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

        @Override
        public void onViewAllOffersClicked() {
        }

        @Override
        public void onViewAllNotificationsClicked() {
        }
    };

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The result always carries all four lists, which may be empty, whether or not anything was
     * displayed.
     */
    @Override
    public void goBack() {
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra("DELETED_OFFERS", deletedOffers);
        intent.putIntegerArrayListExtra("DELETED_NOTIFICATIONS", deletedNotifications);
        intent.putIntegerArrayListExtra("READ_OFFERS", readOffers);
        intent.putIntegerArrayListExtra("READ_NOTIFICATIONS", readNotifications);
        finishWithIntent(intent);
    }

    //################################################
    //### Layout
    //################################################
    private void loadComponents() {
        rvAll = findViewById(R.id.rvAll);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.offers, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
    }

    /**
     * Shows a placeholder while the inbox loads: an empty adapter with a do-nothing listener,
     * overlaid with five skeleton rows. The real adapter set later in displayAllOffers replaces
     * it.
     */
    private void displaySkeletons() {
        SkeletonLayout skeletonHeading = findViewById(R.id.skeletonHeading);
        skeletonHeading.setVisibility(View.VISIBLE);
        skeletonHeading.showSkeleton();
        ArrayList<Object> list = new ArrayList<>();
        AdapterInbox inboxAdapter = new AdapterInbox(this, list, new AdapterInbox.InboxListener() {
            @Override
            public void onOfferClick(Offer offer) {

            }

            @Override
            public void onOfferDelete(Offer offer) {

            }

            @Override
            public void onNotificationClick(Notification notification) {

            }

            @Override
            public void onNotificationDelete(Notification notification) {

            }

            @Override
            public void onViewAllOffersClicked() {

            }

            @Override
            public void onViewAllNotificationsClicked() {

            }
        });
        rvAll.setLayoutManager(new LinearLayoutManager(this));
        rvAll.setAdapter(inboxAdapter);
        SkeletonLayoutUtils.applySkeleton(rvAll, R.layout.listitem_offers_offer_skeleton, 5).showSkeleton();
    }

    //################################################
    //### Inbox Operations (Load, Read, Delete)
    //################################################
    private void loadAllOffers() {
        displaySkeletons();
        // The inbox fetch runs off the main thread, and handler.post returns the result to the UI
        // thread before any view is touched.
        Thread thread = new Thread(() -> {
            DataResult inboxResult = DataAccess.getInstance().getInboxNative(true);

            handler.post(() -> {
                findViewById(R.id.skeletonHeading).setVisibility(View.GONE);
                // On error the heading skeleton is already hidden, and the list skeleton stays up,
                // since no adapter replaces it.
                if (checkDataResultError(inboxResult, ParseProvider.InboxResult.class))
                    return;

                ParseProvider.InboxResult inbox = (ParseProvider.InboxResult) inboxResult.getData();
                allOffers = inbox.offers;
                // The snapshot is taken from the freshly loaded list, and a copy is displayed so
                // the header inserted at index 0 never enters allOffers.
                allOffersOriginal = (ArrayList<Offer>) allOffers.clone();
                displayAllOffers(new ArrayList<>(allOffers));
            });
        });
        thread.start();
    }

    private void displayAllOffers(ArrayList<Object> all) {
        // The header is inserted into the caller's list, which is why callers pass a copy rather
        // than allOffers itself.
        all.add(0, new Header(Header.HeaderType.OFFERS));
        rvAll.setLayoutManager(new LinearLayoutManager(this));
        AdapterInbox inboxAdapter = new AdapterInbox(this, all, inboxListener);
        rvAll.setAdapter(inboxAdapter);
    }

    private void displayAllNotifications(ArrayList<Object> all) {
        all.add(0, new Header(Header.HeaderType.NOTIFICATIONS));
        rvAll.setLayoutManager(new LinearLayoutManager(this));
        AdapterInbox inboxAdapter = new AdapterInbox(this, all, inboxListener);
        rvAll.setAdapter(inboxAdapter);
    }

    //Offer Click
    private void offerClick(Offer offer) {
        // The read index is recorded before branching, so both public and non-public offers are
        // reported as read to the caller.
        readOffers.add(allOffersOriginal.indexOf(offer));
        //Mark offer as read if not
        if (!offer.isPublic() && !offer.isRead())
            new Thread(() -> DataAccess.getInstance().readInboxNative(offer.getId(), true)).start();

        // A non-public offer opens its embedded notification instead of the offer screen. Through
        // notificationClick this records a notification index only if that notification is in the
        // notifications snapshot.
        if (!offer.isPublic()) {
            notificationClick(offer.getEmbeddedNotification());
            return;
        }

        Intent intent = new Intent(this, ActivityOffersDetails.class);
        intent.putExtra("OFFER", offer);
        // Request code 2068 is shared with notification clicks.
        startActivityForResult(intent, 2068);

        if (offer.isPublic())
            Analytics.with(this).track("OF - CMS Offer Clicked", new Properties().putValue("Label", offer.getTitle()));
        else
            Analytics.with(this).track("OF - CVM Offer Clicked", new Properties().putValue("Label", offer.getTitle()));
    }

    //Notification Click
    private void notificationClick(Notification notification) {
        Intent intent = new Intent(this, ActivityNotificationDetails.class);
        intent.putExtra("NOTIFICATION", notification);
        startActivityForResult(intent, 2068);

        // The guard covers screens showing only offers, where the snapshot is null, and embedded
        // notifications that aren't in the list.
        if (allNotificationsOriginal != null && allNotificationsOriginal.contains(notification))
            readNotifications.add(allNotificationsOriginal.indexOf(notification));

        if (!notification.isRead())
            new Thread(() -> DataAccess.getInstance().readInboxNative(notification.getId(), true)).start();

        Analytics.with(this).track("OF - Notification Clicked", new Properties().putValue("Label", notification.getTitle()));
    }

    //Offer Delete
    private void offerDelete(Offer offer) {
        // allOffers is not the list the adapter holds, since the adapter got a copy with a header.
        // This removal affects only the saved state, and the recorded index comes from the
        // unchanged snapshot.
        allOffers.remove(offer);
        deletedOffers.add(allOffersOriginal.indexOf(offer));
        new Thread(() -> DataAccess.getInstance().deleteInboxNative(offer.getId(), true)).start();

        Analytics.with(this).track("OF - Offer Deleted");
    }

    //Notification Delete
    private void notificationDelete(Notification notification) {
        // Reached only from displayed notifications, which exist only after onCreate set
        // allNotificationsOriginal.
        allNotifications.remove(notification);
        deletedNotifications.add(allNotificationsOriginal.indexOf(notification));
        new Thread(() -> DataAccess.getInstance().deleteInboxNative(notification.getId(), true)).start();

        Analytics.with(this).track("OF - Notification Deleted");
    }
}
