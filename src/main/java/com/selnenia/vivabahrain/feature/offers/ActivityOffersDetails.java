/*
 * Shows the details of a single offer or notification passed as an intent extra; an offer takes
 * priority. Public offers show an image, a tinted category, an expiry disclaimer and a
 * call-to-action that opens a web page or a native screen. Non-public offers hide those views,
 * cancel their system notification, and take the button label and action from their first action
 * entry. Notifications show only title and text, with no button. The shown item round-trips
 * through the saved-instance bundle, and an expired offer keeps its button but loses its click
 * listener.
 */
package com.selnenia.vivabahrain.feature.offers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.ServiceNotificationDispatcher;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.segment.analytics.Analytics;

public class ActivityOffersDetails extends ActionBarActivityBase {

    //Views
    private ImageView ivImage;
    private TextView txtCategory;
    private TextView txtTitle;
    private TextView txtDesc;
    private TextView txtDisclaimer;
    private Button btnCta;
    //Data
    private Offer offer = null;
    private Notification notification = null;

    //####################################################
    //## Save
    //####################################################
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        offer = savedInstanceState.getParcelable("OFFER");
        notification = savedInstanceState.getParcelable("NOTIFICATION");
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelable("OFFER", offer);
        outState.putParcelable("NOTIFICATION", notification);
    }

    //####################################################
    //## Load
    //####################################################
    @Override
    protected int getContentView() {
        return R.layout.activity_offers_details;
    }

    @Override
    protected void onCreate() {
        if (getIntent() == null)
            finish();
        offer = getIntent().getParcelableExtra("OFFER");
        notification = getIntent().getParcelableExtra("NOTIFICATION");

        loadComponents();
        initialize();

        // If neither an offer nor a notification was supplied, the screen finishes.
        if (offer != null) {
            if (offer.isPublic()) {
                displayPublicOffer(offer);
                Analytics.with(this).screen("OF - CMS Offer");
            } else {
                displayMyOffer(offer);
                Analytics.with(this).screen("OF - CVM Offer");
            }

            //Disable the CTA of an expired offer.
            if(offer.isExpired()) {
                disableButtonCta();
            }
        } else if (notification != null)
            displayNotification(notification);
        else
            finish();
    }

    //####################################################
    //## Click Listeners
    //####################################################
    private final View.OnClickListener clickListenerCta = v -> ctaClick();

    //####################################################
    //## Layout
    //####################################################
    private void loadComponents() {
        ivImage = findViewById(R.id.ivImage);
        txtCategory = findViewById(R.id.txtCategory);
        txtTitle = findViewById(R.id.txtTitle);
        txtDesc = findViewById(R.id.txtDesc);
        txtDisclaimer = findViewById(R.id.txtDisclaimer);
        btnCta = findViewById(R.id.btn1);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.offers, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        btnCta.setOnClickListener(clickListenerCta);
    }

    /**
     * Cancels the status-bar notification whose id Environment derives from the offer id. Any
     * exception from the system service is swallowed so the screen still displays, and a null id
     * skips the call.
     */
    private void clearPushIfPresent(String offerId) {
        if (offerId != null) {
            int notificationId = Environment.generatePushNotificationUniqueId(offerId);
            try {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The button stays visible but greyed, and clearing the listener makes taps do nothing.
     */
    private void disableButtonCta() {
        btnCta.setBackgroundResource(R.drawable.button_disabled);
        btnCta.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnCta.setOnClickListener(null);
    }

    private void displayPublicOffer(Offer offer) {
        setToolbarTitle(R.string.offers_stcoffers, true);

        ivImage.setVisibility(View.VISIBLE);
        txtCategory.setVisibility(View.VISIBLE);
        txtDisclaimer.setVisibility(View.VISIBLE);

        txtCategory.setText(offer.getCategory());
        String color = offer.getCategoryColor();
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException otherwise. SRC_ATOP tints the background drawable while keeping
        // its shape.
        txtCategory.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

        txtTitle.setText(offer.getTitle());
        txtDesc.setText(offer.getSubTitle());
        // The localized disclaimer template is filled with the offer's expiry date through
        // String.format.
        String disclaimer = String.format(getString(R.string.offers_details_disclaimer), offer.getExpiryDate());
        txtDisclaimer.setText(disclaimer);
        btnCta.setText(offer.getActionTitle());

        // The URL is stored as the view tag. The memory cache is tried first, and a null result
        // clears the previous image until the asynchronous fetch posts its bitmap back to the
        // view's UI thread.
        ivImage.setTag(offer.getImageUrl());
        Bitmap bmp = DataAccess.getInstance().getImageFromMemory(offer.getImageUrl(), null, ImageCacheProvider.IMAGETYPE.NORMAL);
        ivImage.setImageBitmap(bmp);
        if (bmp == null) {
            DataAccess.getInstance().getImage(offer.getImageUrl(), null, true, ImageCacheProvider.IMAGETYPE.NORMAL, image -> ivImage.post(() -> ivImage.setImageBitmap(image)));
        }
    }

    private void displayMyOffer(Offer offer) {
        clearPushIfPresent(offer.getId());

        ivImage.setVisibility(View.GONE);
        txtCategory.setVisibility(View.GONE);
        txtDisclaimer.setVisibility(View.GONE);

        txtTitle.setText(offer.getTitle());
        txtDesc.setText(offer.getSubTitle());

        // With no actions the button is hidden, which also keeps ctaClick from reaching
        // getActions().get(0).
        if (offer.getActions() == null || offer.getActions().size() == 0) {
            btnCta.setVisibility(View.GONE);
        } else {
            PushNotificationAction action = offer.getActions().get(0);
            // The label comes from the first action, in Arabic or English depending on layout
            // direction. ctaClick later uses the same first action.
            btnCta.setText(Environment.isRTL(this) ? action.getTitleArabic() : action.getTitleEnglish());
        }
    }

    private void displayNotification(Notification notification) {
        setToolbarTitle(R.string.inbox, true);

        ivImage.setVisibility(View.GONE);
        txtCategory.setVisibility(View.GONE);
        txtDisclaimer.setVisibility(View.GONE);

        txtTitle.setText(notification.getTitle());
        txtDesc.setText(notification.getText());
        btnCta.setVisibility(View.GONE);
    }

    /**
     * The type is matched case-insensitively. "inapp" and "tapped" open the in-app web view,
     * "external" opens the link outside the app, and "native" or any other type is handed to
     * ServiceNotificationDispatcher. Although default is written before "external", a switch
     * matches by value, so "external" still reaches its own case.
     */
    private void processMyOfferCta(PushNotificationAction action) {
        String title = Environment.isRTL(this) ? action.getTitleArabic() : action.getTitleEnglish();
        String url = Environment.isRTL(this) ? action.getLinkArabic() : action.getLinkEnglish();
        switch (action.getType().toLowerCase()) {
            case "inapp":
            case "tapped":
                openWebView(title, url);
                break;
            case "native":
            default:
                Intent intent = new Intent(this, ServiceNotificationDispatcher.class);
                Bundle bundle = new Bundle();
                // The command is sent as an enum ordinal, so the service has to map the int back
                // through the same enum order.
                bundle.putInt("start", ServiceNotificationDispatcher.ServiceStartCmd.INBOXOPEN.ordinal());
                bundle.putParcelable("PushNotificationAction", action);
                intent.putExtras(bundle);
                startService(intent);
                return;
            case "external":
                openExternal(url);
                return;
        }
    }

    private void openWebView(String title, String url) {
        Intent intent = new Intent(this, ActivitySTCWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivityForResult(intent, 2001);
    }

    private void ctaClick() {
        if (offer != null) {
            if(offer.isPublic())
            {
                if (offer.getActionLink().startsWith("https://") || offer.getActionLink().startsWith("http://")) {
                    openWebView(offer.getActionTitle(), offer.getActionLink());
                } else {
                    openNativeScreen(offer.getActionLink(), vivaProfile);
                }
                Analytics.with(this).track("OF - CMS CTA Clicked");
            }else {
                processMyOfferCta(offer.getActions().get(0));
                Analytics.with(this).track("OF - CVM CTA Clicked");
            }
        }
    }

    @Override
    public void goBack() {
    }
}
