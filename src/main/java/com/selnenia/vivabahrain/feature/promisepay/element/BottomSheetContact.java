/*
 * Shows a bottom sheet with contact options (bot, call, WhatsApp) and passes the user's tap to a
 * listener supplied by the caller, then closes. The constructor inflates the layout, looks up the
 * three tap areas, and wires them and the close icon. The caller then picks one of two display
 * overloads. The full listener keeps all three rows; the reduced listener hides the bot row and
 * zeroes the WhatsApp row's top margin. Both overloads expand the sheet, show it and log a Segment
 * screen event.
 */
package com.selnenia.vivabahrain.feature.promisepay.element;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.Objects;

public class BottomSheetContact extends BottomSheetBase {


    private View viewBotClick;
    private View viewCallClick;
    private View viewWhatsappClick;

    /**
     * Each display overload sets only its own listener field, and neither field is ever cleared,
     * so a sheet shown with both overloads notifies both listeners.
     */
    private ContactUsFullListener listenerFull = null;
    private ContactUsListener listener = null;

    private final View.OnClickListener clickListenerBot = view -> botClicked();
    private final View.OnClickListener clickListenerWhatsapp = view -> whatsappClicked();
    private final View.OnClickListener clickListenerCall = view -> callClicked();

    public BottomSheetContact(Context context) {
        super(context);
        // The layout must be set before loadComponents, because findViewById searches it, and
        // initialize needs the fields that loadComponents fills.
        setContentView(R.layout.sheet_pp_contact_us);
        loadComponents();
        initialize();
    }


    private void loadComponents() {
        viewBotClick = findViewById(R.id.viewBotClick);
        viewCallClick = findViewById(R.id.viewCallClick);
        viewWhatsappClick = findViewById(R.id.viewWhatsappClick);
    }

    private void initialize() {
        // If the layout lacks the close icon, requireNonNull throws here, at construction time.
        Objects.requireNonNull(this.<View>findViewById(R.id.ivSheetClose)).setOnClickListener(view -> dismiss());
        viewBotClick.setOnClickListener(clickListenerBot);
        viewCallClick.setOnClickListener(clickListenerCall);
        viewWhatsappClick.setOnClickListener(clickListenerWhatsapp);
    }

    public void display(ContactUsFullListener listener) {
        this.listenerFull = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
        Analytics.with(getContext()).screen("Order track - contact us");
    }

    public void display(ContactUsListener listener) {
        this.listener = listener;
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        findViewById(R.id.clBot).setVisibility(View.GONE);
        View clWhatsapp = findViewById(R.id.clWhatsapp);
        // This cast requires the WhatsApp row's parent to be a LinearLayout; otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clWhatsapp.getLayoutParams();
        params.topMargin = 0;
        clWhatsapp.setLayoutParams(params);
        show();
        Analytics.with(getContext()).screen("Order track - contact us");
    }

    private void botClicked() {
        if (listenerFull != null) {
            listenerFull.onBot();
        }
        // Every tap handler dismisses the sheet after notifying whichever listeners are non-null,
        // even when none are set.
        dismiss();
    }

    private void whatsappClicked() {
        if (listenerFull != null) {
            listenerFull.onWhatsapp();
        }
        if (listener != null) {
            listener.onWhatsapp();
        }
        dismiss();
    }

    private void callClicked() {
        if (listenerFull != null) {
            listenerFull.onCall();
        }
        if (listener != null) {
            listener.onCall();
        }
        dismiss();
    }

    public interface ContactUsListener {
        void onCall();

        void onWhatsapp();
    }

    public interface ContactUsFullListener {
        void onBot();

        void onCall();

        void onWhatsapp();
    }
}
