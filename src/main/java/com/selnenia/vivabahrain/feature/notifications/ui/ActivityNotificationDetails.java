/*
 * Shows one inbox notification, taken either as a parcelled Notification from the intent or
 * fetched by id on a background thread, with skeleton placeholders until it arrives.
 * displayNotification fills the image, date and title, wraps the body in a styled HTML page, and
 * turns up to two actions into buttons or a copyable promo-code row. Button taps send the chosen
 * action by its type to an in-app web view, an external opener, or a dispatcher service. The
 * loaded notification is kept in a field that is saved and restored under "NOTIFICATION", and the
 * click handlers read their actions from it.
 */
package com.selnenia.vivabahrain.feature.notifications.ui;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.ServiceNotificationDispatcher;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.faltenreich.skeletonlayout.Skeleton;
import com.squareup.picasso.Picasso;

public class ActivityNotificationDetails extends ActionBarActivityBase {

    private ImageView ivImage;
    private TextView txtDates;
    private TextView txtTitle;
    private WebView wvContent;
    private Button btnCta1;
    private Button btnCta2;
    /**
     * Set by onCreate, loadNotification or onRestoreState; the button handlers index into its
     * action list, so it has to hold the displayed notification before a tap.
     */
    private Notification notification = null;

    @Override
    protected void onRestoreState(Bundle state) {
        notification = state.getParcelable("NOTIFICATION");
    }

    @Override
    protected void onSaveState(Bundle state) {
        state.putParcelable("NOTIFICATION", notification);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_notification_details;
    }

    @Override
    protected void onCreate() {
        if (getIntent() == null)
            finish();

        loadComponents();

        initialize();

        // A full notification in the extras wins over an id; with neither extra, or with a null
        // parcel, the screen closes.
        if (getIntent().hasExtra("NOTIFICATION")) {
            Notification notification = getIntent().getParcelableExtra("NOTIFICATION");
            this.notification = notification;
            if (notification != null)
                displayNotification(notification);
            else
                finish();
        }
        else if (getIntent().hasExtra("NOTIFICATION_ID"))
            loadNotification(getIntent().getStringExtra("NOTIFICATION_ID"));
        else
            finish();
    }

    @Override
    public void goBack() {

    }

    private void loadComponents() {
        ivImage = findViewById(R.id.ivImage);
        txtDates = findViewById(R.id.txtDates);
        txtTitle = findViewById(R.id.txtTitle);
        wvContent = findViewById(R.id.wvContent);
        btnCta1 = findViewById(R.id.btn1);
        btnCta2 = findViewById(R.id.btn2);
    }

    @SuppressWarnings("ConstantConditions")
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.inbox, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        // These are the default bindings; displayNotification rebinds btnCta1 when the first
        // action is a promo.
        btnCta1.setOnClickListener(clickListenerCta1);
        btnCta2.setOnClickListener(clickListenerCta2);
    }

    private void loadNotification(String notificationId) {
        displaySkeletons();
        // The fetch runs off the main thread and its result is posted back to the main looper,
        // because views may only be changed there; on failure the skeletons stay up and
        // checkDataResultError handles the result.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getNotificationNative(notificationId, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result.failed())
                    checkDataResultError(result, Notification.class, true);
                else {
                    hideSkeletons();
                    // The field is assigned before display so the button handlers see the fetched
                    // actions.
                    displayNotification(notification = (Notification)result.getData());
                }
            });
        }).start();
    }

    private void displaySkeletons() {
        ((Skeleton)findViewById(R.id.skeletonIvImage)).showSkeleton();
        ((Skeleton)findViewById(R.id.skeletonTxtDates)).showSkeleton();
        ((Skeleton)findViewById(R.id.skeletonTxtTitle)).showSkeleton();
    }

    private void hideSkeletons() {
        ((Skeleton)findViewById(R.id.skeletonIvImage)).showOriginal();
        ((Skeleton)findViewById(R.id.skeletonTxtDates)).showOriginal();
        ((Skeleton)findViewById(R.id.skeletonTxtTitle)).showOriginal();
    }

    /**
     * The tray id is derived from the notification id with
     * Environment.generatePushNotificationUniqueId, so cancelling it removes the matching push
     * entry; a null id skips this, and any exception from the service is ignored.
     */
    private void clearPushIfPresent(String notificationId) {
        if (notificationId != null) {
            int id = Environment.generatePushNotificationUniqueId(notificationId);

            try {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }
            catch (Exception ex) {}
        }
    }

    private void displayNotification(Notification notification) {

        clearPushIfPresent(notification.getId());

        // A null or blank URL hides the image view instead of starting a load.
        if (notification.getImageUrl() == null || notification.getImageUrl().trim().isEmpty())
            ivImage.setVisibility(View.GONE);
        else
            Picasso.get().load(notification.getImageUrl()).into(ivImage);

        txtDates.setText(notification.getDate());
        txtTitle.setText(notification.getTitle());

        // The body text is inserted as raw HTML into a page whose style sets a bundled asset font,
        // a dark text colour and 15px size.
        String html = "<html>\n<head>\n" +
                "<style type=\"text/css\">\n" +
                "@font-face {\n" +
                "    font-family: MyFont;\n" +
                "    src: url(\"file:///android_asset/fonts/stcforward_regular.ttf\")\n" +
                "}\n" +
                "body {\n" +
                "    font-family: MyFont;\n" +
                "    color: #1D252D;\n" +
                "    font-size: 15px;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>" + notification.getText() + "</body>\n</html>";
        wvContent.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        // Both buttons start hidden, so only the actions present make them visible again.
        btnCta1.setVisibility(View.GONE);
        btnCta2.setVisibility(View.GONE);

        // Only the first two actions are used, for example [promo, link] shows action 0's code in
        // the promo row and action 1 on btnCta1; [link, promo] shows action 0 on btnCta1 and
        // action 1's code; [link, link] uses both buttons.
        if (!notification.getActions().isEmpty()) {

            if (notification.getActions().get(0).isPromoType()) {
                findViewById(R.id.llPromo).setVisibility(View.VISIBLE);
                // The tag carries the code that clickListenerCopy reads back when the row is
                // tapped.
                findViewById(R.id.llPromo).setTag(notification.getActions().get(0).getLinkEnglish());
                findViewById(R.id.llPromo).setOnClickListener(clickListenerCopy);
                ((TextView)findViewById(R.id.llPromo).findViewById(R.id.txtPromo)).setText(notification.getActions().get(0).getLinkEnglish());
                Environment.applyRipple(findViewById(R.id.llPromo));
                if (notification.getActions().size() > 1) {
                    btnCta1.setVisibility(View.VISIBLE);
                    // btnCta1 now shows action 1, so its listener is switched to the one that
                    // processes index 1 rather than the promo at index 0.
                    btnCta1.setOnClickListener(clickListenerCta2);
                    // The Arabic title is used only in right-to-left layouts and only when it is
                    // non-null; otherwise the English title is shown.
                    btnCta1.setText(Environment.isRTL(this) ? notification.getActions().get(1).getTitleArabic() == null ?
                            notification.getActions().get(1).getTitleEnglish() : notification.getActions().get(1).getTitleArabic() : notification.getActions().get(1).getTitleEnglish());
                }
            }
            else {
                btnCta1.setVisibility(View.VISIBLE);
                btnCta1.setText(Environment.isRTL(this) ? notification.getActions().get(0).getTitleArabic() == null ?
                        notification.getActions().get(0).getTitleEnglish() : notification.getActions().get(0).getTitleArabic() : notification.getActions().get(0).getTitleEnglish());

                if (notification.getActions().size() > 1) {
                    if (notification.getActions().get(1).isPromoType()) {
                        findViewById(R.id.llPromo).setVisibility(View.VISIBLE);
                        findViewById(R.id.llPromo).setTag(notification.getActions().get(1).getLinkEnglish());
                        findViewById(R.id.llPromo).setOnClickListener(clickListenerCopy);
                        ((TextView) findViewById(R.id.llPromo).findViewById(R.id.txtPromo)).setText(notification.getActions().get(1).getLinkEnglish());
                        Environment.applyRipple(findViewById(R.id.llPromo));
                    }
                    else {
                        btnCta2.setVisibility(View.VISIBLE);
                        btnCta2.setText(Environment.isRTL(this) ? notification.getActions().get(1).getTitleArabic() == null ?
                                notification.getActions().get(1).getTitleEnglish() : notification.getActions().get(1).getTitleArabic() : notification.getActions().get(1).getTitleEnglish());
                    }
                }
            }
        }
    }

    /**
     * Title and link each fall back to English unless the layout is right-to-left and the Arabic
     * value is non-null.
     */
    private void processNotificationCta(PushNotificationAction action) {
        String title = action.getTitleEnglish();
        if (Environment.isRTL(this) && action.getTitleArabic() != null)
            title = action.getTitleArabic();

        String link = action.getLinkEnglish();
        if (Environment.isRTL(this) && action.getLinkArabic() != null)
            link = action.getLinkArabic();

        // The type is matched case-insensitively; "inapp" and "tapped" open the in-app web view,
        // "external" goes to openExternal, and "native" or any other type falls through to the
        // dispatcher service below.
        switch (action.getType().toLowerCase()) {
            case "native":
                break;
            case "inapp":
            case "tapped":
                openWebView(title, link);
                return;
            case "external":
                openExternal(link);
                return;
        }
        // The service receives the INBOXOPEN start command as its ordinal plus the whole action
        // parcel.
        Intent intent = new Intent(this, ServiceNotificationDispatcher.class);
        Bundle bundle = new Bundle();
        bundle.putInt("start", ServiceNotificationDispatcher.ServiceStartCmd.INBOXOPEN.ordinal());
        bundle.putParcelable("PushNotificationAction", action);
        intent.putExtras(bundle);
        startService(intent);
    }

    private void openWebView(String title, String link) {
        Intent intent = new Intent(this, ActivitySTCWebView.class);
        intent.putExtra("url", link);
        intent.putExtra("title", title);
        startActivityForResult(intent, 2001);
    }

    private void cta1Click() {
        processNotificationCta(notification.getActions().get(0));
    }

    private void cta2Click() {
        processNotificationCta(notification.getActions().get(1));
    }

    /**
     * The code goes on the clipboard and the copy icon switches to a tick as confirmation.
     */
    private void copyPromo(String promoCode) {
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Promo Code", promoCode));
        ((ImageView)findViewById(R.id.llPromo).findViewById(R.id.ivPromoCopy)).setImageResource(R.drawable.tick);
    }

    /**
     * Field initializers run at construction, before onCreate, so the listeners already exist when
     * initialize binds them.
     */
    private final View.OnClickListener clickListenerCta1 = view -> cta1Click();
    private final View.OnClickListener clickListenerCta2 = view -> cta2Click();
    private final View.OnClickListener clickListenerCopy = view -> copyPromo((String)view.getTag());
}
