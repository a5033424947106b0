/*
 * Bottom sheet offering chat bot, call and WhatsApp contact options; it reports the tapped option
 * to the registered listener and then dismisses itself. The constructor inflates the layout, finds
 * the three tap areas and wires them and the close icon. display picks the variant. The full
 * listener shows all three options, while the short listener hides the bot row and removes the
 * WhatsApp row's top margin. Both variants expand the sheet before showing it and log an analytics
 * screen view.
 */
package com.selnenia.vivabahrain.feature.orders.element;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.Objects;

/**
 * Contact us bottom sheet
 */
public class BottomSheetContact extends BottomSheetBase
{
    /**
     * Assigned in loadComponents and dereferenced in initialize, so that order of calls is
     * required.
     */
    private View viewBotClick, viewCallClick, viewWhatsappClick;

    /**
     * Each display overload sets only its own listener field. A listener from an earlier display
     * on the same sheet therefore stays set, and both listeners can fire on one tap.
     */
    private ContactUsFullListener listenerFull = null;
    private ContactUsListener listener = null;

    private final View.OnClickListener clickListenerBot = view -> botClicked();

    private final View.OnClickListener clickListenerWhatsapp = view -> whatsappClicked();

    private final View.OnClickListener clickListenerCall = view -> callClicked();

    public BottomSheetContact(Context context)
    {
        super(context);

        setContentView(R.layout.sheet_orders_contact_us);

        loadComponents();
        initialize();
    }

    private void loadComponents()
    {
        viewBotClick         = findViewById(R.id.viewBotClick);
        viewCallClick        = findViewById(R.id.viewCallClick);
        viewWhatsappClick    = findViewById(R.id.viewWhatsappClick);
    }

    private void initialize()
    {
        ((View) Objects.requireNonNull(findViewById(R.id.ivSheetClose))).setOnClickListener(__ -> dismiss());

        viewBotClick.setOnClickListener(clickListenerBot);
        viewCallClick.setOnClickListener(clickListenerCall);
        viewWhatsappClick.setOnClickListener(clickListenerWhatsapp);
    }

    public void display(ContactUsFullListener l)
    {
        listenerFull = l;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
        Analytics.with(getContext()).screen("Order track - contact us");
    }

    public void display(ContactUsListener l)
    {
        listener = l;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // The bot row is hidden because ContactUsListener has no bot callback.
        findViewById(R.id.clBot).setVisibility(View.GONE);
        View whatsapp = findViewById(R.id.clWhatsapp);
        // The cast assumes the WhatsApp row's parent is a LinearLayout; any other parent makes it
        // throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)whatsapp.getLayoutParams();
        params.topMargin = 0;
        whatsapp.setLayoutParams(params);
        show();
        Analytics.with(getContext()).screen("Order track - contact us");
    }

    private void botClicked()
    {
        // Only the full listener has a bot callback, so with the short listener alone this tap
        // just dismisses.
        if (listenerFull != null)
        {
            listenerFull.onBot();
        }
        // The sheet closes whether or not any listener was set.
        dismiss();
    }

    private void whatsappClicked()
    {
        if (listenerFull != null)
        {
            listenerFull.onWhatsapp();
        }
        if (listener != null)
        {
            listener.onWhatsapp();
        }
        dismiss();
    }

    private void callClicked()
    {
        if (listenerFull != null)
        {
            listenerFull.onCall();
        }
        if (listener != null)
        {
            listener.onCall();
        }
        dismiss();
    }

    public interface ContactUsFullListener
    {
        void onBot();

        void onWhatsapp();

        void onCall();
    }

    public interface ContactUsListener
    {
        void onWhatsapp();

        void onCall();
    }
}
