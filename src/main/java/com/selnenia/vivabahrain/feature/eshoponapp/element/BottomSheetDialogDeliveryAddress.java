/*
 * Lists the user's saved delivery addresses in a bottom sheet and lets the caller react when one
 * is selected, added or edited. The constructor keeps the currently selected address and reads the
 * current profile, whose customer name appears on every card. display builds one card per address,
 * shows the sheet expanded and logs an analytics screen event. Each card marks the selected or
 * default address. Tapping another card, the edit link or the add link dismisses the sheet and
 * calls the matching listener method.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class BottomSheetDialogDeliveryAddress extends BottomSheetBase {
    private LinearLayout llAddresses;
    private IBottomSheetDialogDeliveryAddress listener;
    private VivaProfile profile;
    /**
     * The address to mark as chosen; when it is null, the address flagged as default is marked
     * instead.
     */
    private final DeliveryAddress selectedaddress;

    public BottomSheetDialogDeliveryAddress(Context context, DeliveryAddress selectedaddress) {
        super(context);
        setContentView(R.layout.sheet_eoa_delivery_address);
        loadComponents();
        this.selectedaddress = selectedaddress;
        initialize();
    }

    private void loadComponents() {
        llAddresses =findViewById(R.id.llAddresses);
    }

    private void initialize() {
        profile = DataAccess.getInstance().getCurrentProfile();

        Objects.<View>requireNonNull(findViewById(R.id.txtAddNew)).setOnClickListener(clickListenerAddAddress);
    }

    /**
     * number is shown on every card. The header count comes from addresses.size(), so an empty
     * list shows a count of 0 and no cards.
     */
    public void display(String number, ArrayList<DeliveryAddress> addresses, IBottomSheetDialogDeliveryAddress listener) {
        this.listener = listener;
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Header
        String title = String.format(getContext().getString(R.string.eoa_cart_step2_delivery_address_saved), addresses.size());
        ((TextView) Objects.requireNonNull(findViewById(R.id.txtSavedAddresses))).setText(title);

        // Addresses
        fillAddresses(number, addresses);

        // Cards are built before show, and the expand-on-show listener is set just above, so the
        // sheet opens expanded with its content already in place.
        show();

        // Segment
        Analytics.with(this.getContext()).screen("EKYC - Delivery Address Selector");

    }

    private void fillAddresses(String number, ArrayList<DeliveryAddress> addresses) {
        llAddresses.removeAllViews();
        // Reversing a copy leaves the caller's list in its order, while right-to-left layouts list
        // the cards from the other end.
        ArrayList<DeliveryAddress> copy = new ArrayList<>(addresses);
        if (Environment.isRTL(getContext())) {
            Collections.reverse(copy);
        }
        for(DeliveryAddress address : copy) {

            View view = getViewAddress(number, address);
            llAddresses.addView(view);
            // The card is inflated without a parent, so it has layout params only after addView
            // supplies the container's defaults; that is why the fixed width is set afterwards.
            view.getLayoutParams().width = (int)getContext().getResources().getDimension(R.dimen.eoa_delivery_address_size);
        }
    }

    private View getViewAddress(String number, DeliveryAddress address) {
        View view = getLayoutInflater().inflate(R.layout.view_sheet_eoa_delivery_address,null);
        // A null or empty tag shows a dash as the card title.
        if (address.getTag() != null && address.getTag().length() > 0) {
            ((TextView)view.findViewById(R.id.txtAddressTitle)).setText(address.getTag());
        }else
            ((TextView)view.findViewById(R.id.txtAddressTitle)).setText("-");
        ((TextView)view.findViewById(R.id.txtAddressName)).setText(profile.getCustomerName());
        ((TextView)view.findViewById(R.id.txtAddressNumber)).setText(number);
        ((TextView)view.findViewById(R.id.txtAddressDesc)).setText(getAddressDesc(getContext(), address));
        // The address is stored on the edit link's tag so the shared edit listener knows which
        // card was tapped.
        view.findViewById(R.id.txtAddressEdit).setTag(address);
        view.findViewById(R.id.txtAddressEdit).setOnClickListener(clickListenerEditAddress);

        View clDeliveryMethod = view.findViewById(R.id.clDeliveryMethod);

        // A card is marked when no address was passed in and it is the default, or when its id
        // equals the passed address's id ignoring case. For example, with selected id abc, a card
        // with id ABC is marked.
        if ((selectedaddress == null) && address.isDefault() ||
                (selectedaddress != null) && selectedaddress.getId().equalsIgnoreCase(address.getId())) {
            clDeliveryMethod.setBackgroundResource(R.drawable.shape_eoa_box_selector_selected);
            clDeliveryMethod.findViewById(R.id.llDeliveryCheck).setVisibility(View.VISIBLE);
        } else {
            clDeliveryMethod.setBackgroundResource(R.drawable.ripple_eoa_box_selector);
            clDeliveryMethod.findViewById(R.id.llDeliveryCheck).setVisibility(View.GONE);

            // Only unmarked cards get the address tag and click listener, so tapping the already
            // selected card does nothing.
            clDeliveryMethod.setTag(address);
            clDeliveryMethod.setOnClickListener(clickListenerAddress);

        }
        return view;
    }

    /**
     * Joins the non-empty parts in the order building, block, road, city, putting each of the
     * first three after its localized label, with a comma and space between parts. For example,
     * only road 5 and a city give "<road label> 5, <city>". A null context returns null, and an
     * address with no parts gives an empty string.
     */
    public static String getAddressDesc(Context context, DeliveryAddress address) {
        if (context == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        // Building
        if (address.getBuilding() != null && address.getBuilding().length() > 0) {
            // The separator is added only when something is already written, so the first part
            // present never starts with a comma.
            sb.append(sb.length() > 0 ? ", " : "");
            sb.append(context.getString(R.string.eoa_cart_step2_delivery_address_building));
            sb.append(" ");
            sb.append(address.getBuilding());
        }

        // Block
        if (address.getBlock() != null && address.getBlock().length() > 0) {
            sb.append(sb.length() > 0 ? ", " : "");
            sb.append(context.getString(R.string.eoa_cart_step2_delivery_address_block));
            sb.append(" ");
            sb.append(address.getBlock());
        }

        // Road
        if (address.getRoad() != null && address.getRoad().length() > 0) {
            sb.append(sb.length() > 0 ? ", " : "");
            sb.append(context.getString(R.string.eoa_cart_step2_delivery_address_road));
            sb.append(" ");
            sb.append(address.getRoad());
        }

        // City
        if (address.getCity() != null && address.getCity().length() > 0) {
            sb.append(sb.length() > 0 ? ", " : "");
            sb.append(address.getCity());
        }

        return sb.toString();
    }
    /**
     * The tapped card's tag holds its address, which is passed to onSelected before the sheet is
     * dismissed.
     */
    private final OnSingleClickListener clickListenerAddress = new OnSingleClickListener() {

        @Override
        public void onPerformClick(View view) {
            if (listener != null) {
                listener.onSelected((DeliveryAddress)view.getTag());
            }
            // Dismiss
            dismiss();
        }
    };

    private final OnSingleClickListener clickListenerAddAddress = new OnSingleClickListener() {

        @Override
        public void onPerformClick(View view) {
            addAddressClicked();
        }
    };

    private final OnSingleClickListener clickListenerEditAddress = new OnSingleClickListener() {

        @Override
        public void onPerformClick(View view) {
            editAddressClicked((DeliveryAddress) view.getTag());
        }
    };

    private void cancelClicked() {
        // Dismiss
        dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private void addAddressClicked() {
        // Dismiss
        dismiss();

        if (listener != null) {
            listener.onAddNewAddress();
        }
    }

    /**
     * As with adding, the sheet is dismissed before the listener is told which address to edit.
     */
    private void editAddressClicked(DeliveryAddress address) {
        // Dismiss
        dismiss();

        if (listener != null) {
            listener.onEditAddress(address);
        }
    }

    /**
     * Listener between dialog and its caller
     */
    public interface IBottomSheetDialogDeliveryAddress {
        void onSelected(DeliveryAddress address);

        void onDismissed();

        void onAddNewAddress();

        void onEditAddress(DeliveryAddress address);
    }

}
