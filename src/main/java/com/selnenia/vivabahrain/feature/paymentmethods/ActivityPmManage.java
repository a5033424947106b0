/*
 * Shows an admin user's saved payment cards as a list and lets them add, update or delete cards.
 * Loading and each change run the data call on a background thread and post the outcome to the
 * main thread, with skeleton rows shown in the meantime. Adding and updating both go through
 * startCardDataInput, which fetches gateway form data and opens a payment web view; that
 * activity's result comes back in onActivityResult and is routed to addNewCard or
 * updateCardDetails. After a successful change the list is reloaded and a banner slides in, then
 * slides out about five seconds later. Users who are not admins get a dialog whose callback closes
 * the screen.
 */
package com.selnenia.vivabahrain.feature.paymentmethods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.payment.ActivityPaymentWebView;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.paymentmethods.adapter.AdapterPmManage;
import com.selnenia.vivabahrain.feature.paymentmethods.model.RvPmItem;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class ActivityPmManage extends ActionBarActivityBase {

    /**
     * Written to the saved state under "METHODS" and read back on restore; the list on screen
     * always comes from a fresh load in onCreate, not from this field.
     */
    private ArrayList<PaymentMethod> savedCards = null;

    /**
     * The three banners inside the notification view; displayNotification hides all of them and
     * then shows exactly one per call.
     */
    private LinearLayoutSwipeToRemove llSave, llDelete, llCancel;
    private RecyclerView rvSavedCards;

    /**
     * Handles events from the real card list: edit opens the bottom sheet, add starts the gateway
     * flow with no card, and the empty signal switches to the no-content view.
     */
    private final AdapterPmManage.Listener managePaymentMethodsListener = new AdapterPmManage.Listener() {
        @Override
        public void onEditSavedCard(PaymentMethod savedCard) {
            editSavedCard(savedCard);
        }

        @Override
        public void onAddNewCard() {
            ActivityPmManage.this.onAddNewCard();
        }

        @Override
        public void onNoMoreSavedCards() {
            displayNoContent();
        }
    };

    /**
     * Passes the gateway's form and its redirect and cancel URLs to the web view, together with
     * the card being updated (null when adding). onActivityResult reads a card back under the same
     * "SAVED_CARD" key to choose between update and add.
     */
    private final IPaymentGatewayDataListener paymentGatewayDataListener =
            new IPaymentGatewayDataListener() {
                @Override
                public void onGatewayDataReady(PaymentMethod savedCard, String redirectUrl, String cancelUrl, String paymentForm) {
                    Intent intent = new Intent(ActivityPmManage.this, ActivityPaymentWebView.class);
                    intent.putExtra("FORM_SUBMIT", paymentForm);
                    intent.putExtra("REDIRECT_URL", redirectUrl);
                    intent.putExtra("CANCEL_URL", cancelUrl);
                    intent.putExtra("SAVED_CARD", savedCard);
                    intent.putExtra("TITLE", getString(R.string.pm_payment_gateway_title));
                    // This request code must match the check in onActivityResult, or the result
                    // goes to the base class and is not handled here.
                    startActivityForResult(intent, 2060);
                }
            };

    private final View.OnClickListener clickListenerInfo = view -> {
        displaySTCDialog(R.string.pm_main_info_dialog_title, R.string.pm_main_info_dialog_message, R.string.generic_ok);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CANCELLED is checked before SUCCEEDED, so it wins if both are set to 1. A null intent,
        // or one with neither flag set, falls through to the base class.
        if (requestCode == 2060) {
            if (data != null && data.getIntExtra("CANCELLED", 0) == 1) {
                HashMap<String, String> params = (HashMap<String, String>) data.getSerializableExtra("PARAMS");

                // Only a statusCode of exactly "999" counts as a cancel and shows the cancel
                // banner. Null params, a missing key or any other code shows the error dialog
                // instead.
                if (params != null && params.containsKey("statusCode") && params.get("statusCode") != null && Objects.requireNonNull(params.get("statusCode")).equals("999")) {
                    onPaymentCancelled(params);
                } else {
                    onPaymentFailed(params);
                }
            } else if (data != null && data.getIntExtra("SUCCEEDED", 0) == 1) {

                HashMap<String, String> params = (HashMap<String, String>) data.getSerializableExtra("PARAMS");
                // A null card here means the gateway flow was started to add a card; a non-null
                // card means its details are updated.
                PaymentMethod savedCard = data.getParcelableExtra("SAVED_CARD");
                onPaymentSucceeded(savedCard, params);

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onRestoreState(@NonNull Bundle state) {
        savedCards = state.getParcelableArrayList("METHODS");
    }

    @Override
    protected void onSaveState(@NonNull Bundle state) {
        state.putParcelableArrayList("METHODS", savedCards);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_pm_manage;
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.pm_main_title, true);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);


        // Must run before loadCards, because displaySkeletons uses rvSavedCards, which is bound
        // here.
        loadComponents();

        findViewById(R.id.ivHeaderInfo).setOnClickListener(clickListenerInfo);

        // An empty result shows the add-first-card view instead of a list holding only the add
        // row.
        loadCards(true, result -> {
            if (result.paymentMethods.size() > 0) {
                displaySavedCards(getRecyclerViewItems(result.paymentMethods));
            } else {
                displayNoContent();
            }
        });

    }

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
     * Both toolbar back and system back end up here and just finish the activity.
     */
    @Override
    public void goBack() {
        finish();
    }

    /**
     * The modal progress needs both views shown; hideProgress hides both and always reports true.
     */
    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    private void loadComponents() {
        View notificationView = findViewById(R.id.viewNotification);
        llSave = notificationView.findViewById(R.id.llSave);
        llDelete = notificationView.findViewById(R.id.llDelete);
        llCancel = notificationView.findViewById(R.id.llCancel);
        rvSavedCards = findViewById(R.id.rvSavedCards);


        // The empty-state add button takes the same path as the list's add row.
        findViewById(R.id.llNoContent).findViewById(R.id.btnAddNew).setOnClickListener(view -> {
            ActivityPmManage.this.onAddNewCard();
        });
    }

    /**
     * Makes the content visible and installs an empty adapter whose listener ignores every event,
     * then overlays three placeholder rows. Because this replaces the current adapter, callers
     * that may fail grab the old adapter first so they can restore it.
     */
    private void displaySkeletons() {

        findViewById(R.id.clContent).setVisibility(View.VISIBLE);
        findViewById(R.id.llNoContent).setVisibility(View.GONE);

        ArrayList<RvPmItem> items = new ArrayList<>();

        AdapterPmManage adapter = new AdapterPmManage(ActivityPmManage.this, items, new AdapterPmManage.Listener() {
            @Override
            public void onEditSavedCard(PaymentMethod savedCard) {

            }

            @Override
            public void onAddNewCard() {

            }

            @Override
            public void onNoMoreSavedCards() {

            }
        });
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(this);
        rvSavedCards.setLayoutManager(rvLayoutManager);
        rvSavedCards.setAdapter(adapter);
        SkeletonLayoutUtils.applySkeleton(rvSavedCards, R.layout.rv_view_pm_skeleton_saved_card, 3).showSkeleton();

    }

    /**
     * Only admins reach the data call. The listener runs on the main thread and only on success.
     * Every failure shows an error and passes finish as the dialog callback, so a failed load
     * leads out of the screen. showSkeletons is false when a caller has already shown them.
     */
    private void loadCards(boolean showSkeletons, ISavedCardsLoadListener listener) {

        if (showSkeletons) {
            displaySkeletons();
        }

        if (vivaProfile.isAdmin()) {
            new Thread(() -> {
                DataResult dataResult = DataAccess.getInstance().getManagePaymentMethods(true);
                handler.post(() -> {

                    // A true result means the base class has already handled this result, so
                    // nothing more is done here.
                    if (preProcessResult(dataResult)) return;

                    if (dataResult.failed()) {
                        if (dataResult.failedWithApiError()) {
                            displayApiError(dataResult.getApiError(), this::finish);
                        } else {
                            displayErrorDialog(dataResult, this::finish);
                        }
                        return;
                    }

                    // The cast below relies on this check passing for ManagePaymentsResult; any
                    // other payload counts as a generic error.
                    if (!dataResult.hasValidData(ParseProvider.ManagePaymentsResult.class)) {
                        displayErrorDialog(getString(R.string.err_generic), this::finish);
                        return;
                    }

                    listener.onSavedCardsReady((ParseProvider.ManagePaymentsResult) dataResult.getData());
                });
            }).start();
        } else {
            displaySTCDialog(R.string.pm_main_nonadmin_notallowed_title, R.string.pm_main_nonadmin_notallowed_message, R.string.generic_ok, this::finish);
        }
    }

    /**
     * Builds a fresh adapter with the real listener on each call, replacing any skeleton adapter.
     * The custom animator slides removed rows out to the right.
     */
    private void displaySavedCards(ArrayList<RvPmItem> items) {

        findViewById(R.id.clContent).setVisibility(View.VISIBLE);
        findViewById(R.id.llNoContent).setVisibility(View.GONE);

        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvSavedCards.setLayoutManager(rvLayoutManager);
        rvSavedCards.setItemAnimator(new RecyclerViewAnimator());

        AdapterPmManage adapter = new AdapterPmManage(ActivityPmManage.this, items, managePaymentMethodsListener);
        rvSavedCards.setAdapter(adapter);

    }

    /**
     * Wraps each method in a card row and always appends one add-new row at the end. For example,
     * two cards give three rows, and an empty list gives only the add row.
     */
    private ArrayList<RvPmItem> getRecyclerViewItems(ArrayList<PaymentMethod> paymentMethods) {

        ArrayList<RvPmItem> rvpmItems = new ArrayList<>();

        for (PaymentMethod paymentMethod : paymentMethods) {
            rvpmItems.add(new RvPmItem(paymentMethod));
        }

        rvpmItems.add(new RvPmItem(RvPmItem.RvPmItemType.ADD_NEW_CARD));

        return rvpmItems;
    }

    private void displayNoContent() {
        findViewById(R.id.clContent).setVisibility(View.GONE);
        findViewById(R.id.llNoContent).setVisibility(View.VISIBLE);
    }

    /**
     * Both actions wait 300 ms on the handler before acting and dismissing the sheet, so the tap
     * feedback can play first.
     */
    private void displayEditSavedCardSheet(PaymentMethod savedCard) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ActivityPmManage.this);
        bottomSheetDialog.setContentView(R.layout.sheet_pm_edit_saved_card);

        View llUpdateCard = bottomSheetDialog.findViewById(R.id.llUpdateCard);
        if (llUpdateCard != null) {
            llUpdateCard.setOnClickListener(v -> handler.postDelayed(() -> {
                onUpdateCardDetails(savedCard);
                bottomSheetDialog.dismiss();
            }, 300));
        }

        View llDeleteCard = bottomSheetDialog.findViewById(R.id.llDeleteCard);
        if (llDeleteCard != null) {
            llDeleteCard.setOnClickListener(v -> handler.postDelayed(() -> {

                onDeleteCard(savedCard);

                bottomSheetDialog.dismiss();
            }, 300));
        }

        bottomSheetDialog.show();

        Analytics.with(this).screen("EKYC - Payment Method Selector");
    }

    /**
     * Progress is hidden before any outcome is handled. API and data failures leave the screen
     * open because their callbacks are null, but an invalid payload finishes the activity. On
     * success the listener receives the card unchanged, or null for a new card.
     */
    private void startCardDataInput(PaymentMethod savedCard, IPaymentGatewayDataListener listener) {


        displayProgress();

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getPaymentMethodGatewayUrl(true);
            new Handler(Looper.getMainLooper()).post(() -> {

                hideProgress();

                if (preProcessResult(dataResult)) return;

                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        displayErrorDialog(dataResult, null);
                    }
                    return;
                }

                if (!dataResult.hasValidData(ParseProvider.PaymentNewCardResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic), this::finish);
                    return;
                }

                ParseProvider.PaymentNewCardResult newCardResult = (ParseProvider.PaymentNewCardResult) dataResult.getData();
                listener.onGatewayDataReady(savedCard, newCardResult.redirectUrl, newCardResult.cancelUrl, newCardResult.paymentForm);
            });
        }).start();

    }

    /**
     * The current adapter is captured before displaySkeletons replaces it. On failure it is put
     * back, or the empty view is shown if there was none. Note that a non-API failure shows the
     * payment error dialog, not the generic one. On success the list is reloaded without new
     * skeletons, since they are already showing.
     */
    private void addNewCard(HashMap<String, String> result) {

        AdapterPmManage adapterPmManage = (rvSavedCards.getAdapter() != null && rvSavedCards.getAdapter() instanceof AdapterPmManage) ? (AdapterPmManage) rvSavedCards.getAdapter() : null;

        displaySkeletons();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().addNewPaymentMethod(result, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (preProcessResult(dataResult)) return;

                if (dataResult.failed()) {

                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        onPaymentFailed(null);
                    }

                    if (adapterPmManage == null) {
                        displayNoContent();
                    } else {
                        rvSavedCards.setAdapter(adapterPmManage);
                    }

                    return;
                }

                loadCards(false, result2 -> {
                    if (result2.paymentMethods.size() > 0) {
                        displaySavedCards(getRecyclerViewItems(result2.paymentMethods));
                        // The 300 ms delay lets the rebuilt list appear before the SAVE banner
                        // slides in.
                        handler.postDelayed(() -> displayNotification(NotificationType.SAVE), 300);
                    } else {
                        displayNoContent();
                    }
                });


            });
        }).start();

    }

    /**
     * Follows the same capture, restore and reload pattern as addNewCard, but sends the card's id
     * with the gateway data so the existing card is updated.
     */
    private void updateCardDetails(PaymentMethod savedCard, HashMap<String, String> data) {

        AdapterPmManage adapterPmManage = (rvSavedCards.getAdapter() != null && rvSavedCards.getAdapter() instanceof AdapterPmManage) ? (AdapterPmManage) rvSavedCards.getAdapter() : null;

        displaySkeletons();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().updateNewPaymentMethod(savedCard.getId(), data, true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (preProcessResult(dataResult)) return;

                if (dataResult.failed()) {

                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        onPaymentFailed(null);
                    }

                    if (adapterPmManage == null) {
                        displayNoContent();
                    } else {
                        rvSavedCards.setAdapter(adapterPmManage);
                    }

                    return;
                }

                loadCards(false, result2 -> {
                    if (result2.paymentMethods.size() > 0) {
                        displaySavedCards(getRecyclerViewItems(result2.paymentMethods));
                        handler.postDelayed(() -> displayNotification(NotificationType.SAVE), 300);
                    } else {
                        displayNoContent();
                    }
                });


            });
        }).start();

    }

    /**
     * The old adapter is captured before the skeletons take over, then restored right after
     * preProcessResult, before the failure check. So the previous list comes back whether or not
     * the delete succeeded.
     */
    private void deleteSavedCard(PaymentMethod savedCard) {

        AdapterPmManage adapterPmManage = (rvSavedCards.getAdapter() != null && rvSavedCards.getAdapter() instanceof AdapterPmManage) ? (AdapterPmManage) rvSavedCards.getAdapter() : null;

        displaySkeletons();
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().deletePaymentMethod(savedCard.getId(), savedCard.getLastFourDigit(), true);
            new Handler(Looper.getMainLooper()).post(() -> {

                if (preProcessResult(dataResult)) return;

                rvSavedCards.setAdapter(adapterPmManage);

                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError(), null);
                    } else {
                        displayErrorDialog(dataResult, null);
                    }
                    return;
                }

                // The value returned by removeSavedCard is treated as an index, and -1 is used
                // when there is no card adapter. The DELETE banner is shown only when this index
                // is above zero.
                int index = rvSavedCards.getAdapter() != null && rvSavedCards.getAdapter() instanceof AdapterPmManage ? (((AdapterPmManage) rvSavedCards.getAdapter()).removeSavedCard(savedCard)) : -1;


                if (index > 0) {
                    handler.postDelayed(() -> displayNotification(NotificationType.DELETE), 300);

                }


            });
        }).start();

    }

    /**
     * All three banners are hidden first so only the chosen one is visible. It slides in after 200
     * ms and slides back up by 500 px once a background thread has slept for 5000 ms.
     */
    private void displayNotification(NotificationType notificationType) {

        llSave.setVisibility(View.GONE);
        llDelete.setVisibility(View.GONE);
        llCancel.setVisibility(View.GONE);

        // SAVE and DELETE map to their own banners; any other type picks the cancel banner.
        LinearLayoutSwipeToRemove notification = notificationType.equals(NotificationType.SAVE) ? llSave : notificationType.equals(NotificationType.DELETE) ? llDelete : llCancel;
        // The banner is made non-draggable while it is being animated by code.
        notification.disableDrag();

        // the tag identifies the latest request so stale callbacks are ignored
        long currentTime = new Date().getTime();
        notification.setTag(currentTime);

        // Both delayed steps compare the tag with the time stamped here. For example, SAVE shown
        // at t=0 and again at t=3000 ms: the first slide-out near t=5000 sees the newer tag and
        // does nothing, so the banner stays until about t=8000.
        handler.postDelayed(() -> {
            if (((Long) notification.getTag()) == currentTime) {
                notification.setVisibility(View.VISIBLE);
                notification.animate().setDuration(500).translationY(0);
            }
        }, 200);

        // The sleep runs on its own thread so the main thread is not blocked. An interruption only
        // ends the wait early.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }
            handler.post(() -> {
                if (((Long) notification.getTag()) == currentTime) {
                    notification.animate().setDuration(500).translationY(-500);
                }
            });
        }).start();
    }

    /**
     * The params are ignored; every failure shows the same payment error dialog.
     */
    private void onPaymentFailed(HashMap<String, String> paramList) {
        displayApiError(R.string.pm_error_dialog_title, R.string.pm_error_dialog_message);
    }

    private void onPaymentCancelled(HashMap<String, String> paramList) {
        // The 500 ms delay gives the returning screen time to settle before the cancel banner
        // slides in.
        handler.postDelayed(() -> displayNotification(NotificationType.CANCEL), 500);
    }

    /**
     * A null card means the flow was started from an add action, so the params create a new card;
     * otherwise they update the given card.
     */
    private void onPaymentSucceeded(PaymentMethod savedCard, HashMap<String, String> params) {
        if (savedCard == null) {
            addNewCard(params);
        } else {
            updateCardDetails(savedCard, params);
        }
    }

    private void editSavedCard(PaymentMethod savedCard) {
        displayEditSavedCardSheet(savedCard);
    }

    private void onAddNewCard() {
        startCardDataInput(null, paymentGatewayDataListener);
    }

    private void onUpdateCardDetails(PaymentMethod savedCard) {
        startCardDataInput(savedCard, paymentGatewayDataListener);
    }

    private void onDeleteCard(PaymentMethod savedCard) {
        // The title is filled with the card type and last four digits. Only the positive button
        // deletes; the negative one does nothing and the dialog simply closes.
        displaySTCDialog(String.format(getString(R.string.pm_main_card_delete_dialog_title), savedCard.getCardType(), savedCard.getLastFourDigit()), getString(R.string.pm_main_card_delete_dialog_description), R.string.pm_main_delete, R.string.cancel, new ISTCDialog() {

            @Override
            public void onPositive() {
                deleteSavedCard(savedCard);
            }

            @Override
            public void onNegative() {

            }
        });


    }


    /**
     * Chooses which of the three banners displayNotification shows.
     */
    private enum NotificationType {
        SAVE,
        DELETE,
        CANCEL
    }

    /**
     * Replaces the default remove animation with a 200 ms slide to the right. Returning false
     * tells RecyclerView there is no pending animation to run later. dispatchRemoveFinished at the
     * end of the slide lets the removed row's holder be released.
     */
    private class RecyclerViewAnimator extends DefaultItemAnimator {
        @Override
        public boolean animateRemove(RecyclerView.ViewHolder holder) {
            dispatchRemoveStarting(holder);
            final Animation animSlideOut = AnimationUtils.loadAnimation(ActivityPmManage.this, android.R.anim.slide_out_right);
            animSlideOut.setDuration(200);
            animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dispatchRemoveFinished(holder);
                    runPendingAnimations();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.itemView.startAnimation(animSlideOut);
            return false;
        }
    }

    /**
     * Invoked on the main thread, and only after a load passes every failure and data check.
     */
    private interface ISavedCardsLoadListener {

        void onSavedCardsReady(ParseProvider.ManagePaymentsResult dataResult);
    }

    /**
     * The card is null when a new card is being added, and is the card to update otherwise.
     */
    private interface IPaymentGatewayDataListener {
        void onGatewayDataReady(PaymentMethod savedCard, String redirectUrl, String cancelUrl, String paymentForm);
    }


}
