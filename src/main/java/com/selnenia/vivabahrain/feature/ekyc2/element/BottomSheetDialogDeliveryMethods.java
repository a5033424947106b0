/*
 * Lists SIM delivery methods as swipeable pages and reports the one the user picks. display stores
 * the listener, builds the pager through fillMethodsViewPager, shows the sheet and logs a screen
 * view. Picking a page dismisses the sheet and calls onSelected; the header close button dismisses
 * it and calls onDismissed.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.adapter.AdapterEkyc2DeliveryMethods;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class BottomSheetDialogDeliveryMethods extends BottomSheetBase {

    public interface IBottomSheetDialogDeliveryMethods {
        void onDismissed();
        void onSelected(SimDeliveryMethod selectedMethod);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private IBottomSheetDialogDeliveryMethods listener;

    private View txtHeaderClose;


    public BottomSheetDialogDeliveryMethods(Context context) {
        super(context);
        setContentView(R.layout.sheet_ekyc2_deliverymethods);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        txtHeaderClose = findViewById(R.id.txtHeaderClose);
    }

    private void initialize() {
        txtHeaderClose.setOnClickListener(clickListenerCancel);
    }

    /**
     * The show listener expands the sheet once it is on screen, and the pager is filled before
     * show so the pages exist when it opens.
     */
    public void display(ArrayList<SimDeliveryMethod> deliveryMethods,
                        IBottomSheetDialogDeliveryMethods listener) {
        this.listener = listener;

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        fillMethodsViewPager(deliveryMethods);
        show();

        Analytics.with(getContext()).screen("EKYC - Delivery Method Selector");

    }

    private void fillMethodsViewPager(ArrayList<SimDeliveryMethod> deliveryMethods) {
        // Copying the list means reversing it for right-to-left layouts leaves the caller's list
        // untouched.
        ArrayList<SimDeliveryMethod> orderedMethods = new ArrayList<>(deliveryMethods);

        if (Environment.isRTL(getContext())) {
            // reverse scroll; initial position is last item
            Collections.reverse(orderedMethods);
        }

        // On selection the sheet is dismissed first, then the listener is notified, then the
        // chosen method's name is logged.
        AdapterEkyc2DeliveryMethods methodsAdapter = new AdapterEkyc2DeliveryMethods(getContext()
                , orderedMethods, selectedMethod -> {
            dismiss();

            if (listener != null)
                listener.onSelected(selectedMethod);

            Analytics.with(getContext()).screen("EKYC - Delivery Method Selected", new Properties().putValue("Label", selectedMethod.getName()));
        });

        ViewPagerWrapContent vpDeliveryMethods = findViewById(R.id.vpDeliveryMethods);

        float offsetPX = getContext().getResources().getDimension(R.dimen.generic_padding_10);
        @SuppressWarnings("UnnecessaryLocalVariable")
        int pageMargin = -(int) (1.5 * offsetPX);
        Objects.requireNonNull(vpDeliveryMethods).setPageMargin(pageMargin);
        // Keeps up to five pages on each side of the current one, so they are not rebuilt on every
        // swipe.
        vpDeliveryMethods.setOffscreenPageLimit(5);
        vpDeliveryMethods.setAdapter(methodsAdapter);

        // In right-to-left mode the list is reversed, so starting at the last index shows the
        // original first method. For [A, B, C] the pager holds [C, B, A] and opens on index 2,
        // which is A. The size check skips this for an empty list.
        if (Environment.isRTL(getContext()) && orderedMethods.size() > 0) {
            vpDeliveryMethods.setCurrentItem(orderedMethods.size() - 1);
        }
    }

    private void cancelClicked() {
        dismiss();

        if (listener != null) {
            listener.onDismissed();
        }
    }

    private final OnSingleClickListener clickListenerCancel = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            cancelClicked();
        }
    };

}
