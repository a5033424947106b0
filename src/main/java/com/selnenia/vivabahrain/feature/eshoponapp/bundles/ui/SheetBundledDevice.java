/*
 * Bottom sheet that shows a bundled device's brand, name and main image and lets the user pick one
 * of its colours. Each call to display refills the sheet and keeps the listener; each colour
 * becomes an inflated row tagged with its DeviceColor. Rows act like radio buttons: picking one
 * resets every row, marks the tapped one and copies its tag to the confirm button. Confirming
 * dismisses the sheet and hands that DeviceColor to the listener.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.bundles.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.model.BundleDevice;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

/**
 * Sheet used to display bundled device.
 * Will display bundled images and all the available colors.
 */
public class SheetBundledDevice extends BottomSheetDialog {

    private Button btnConfirm;

    private LinearLayout llColor;

    /**
     * The button's tag is null until a row is selected, and in that case the listener receives
     * null.
     */
    private final View.OnClickListener clickListenerConfirm = view -> confirmDeviceColor((DeviceColor) view.getTag());

    /**
     * Handles clicks on unselected rows only, since a selected row has its click listener removed.
     */
    private final View.OnClickListener clickListenerDeviceColor = this::changeDeviceColor;

    /**
     * Replaced on each display call.
     */
    private IBuncleDeviceListener listener = null;

    public SheetBundledDevice(Context context) {
        super(context);

        setContentView(R.layout.sheet_bundle_device);

        loadComponents();

        initialize();
    }

    private void loadComponents() {
        btnConfirm = findViewById(R.id.btnConfirm);

        llColor = findViewById(R.id.llColor);
    }

    private void initialize() {
        btnConfirm.setOnClickListener(clickListenerConfirm);

        // The close icon may be missing from the layout, hence the null check.
        final View view = findViewById(R.id.ivHeaderClose);
        if (view != null) {
            view.setOnClickListener(v -> dismiss());
        }
    }

    public void display(BundleDevice bundleDevice, DeviceColor selectedDeviceColor, IBuncleDeviceListener listener) {
        this.listener = listener;

        // Clearing the rows and the confirm tag stops colours or a choice from an earlier display
        // from carrying over when the sheet is reused.
        llColor.removeAllViews();
        btnConfirm.setTag(null);

        ((TextView) findViewById(R.id.txtDeviceBrand)).setText(bundleDevice.getBrand());
        ((TextView) findViewById(R.id.txtDeviceName)).setText(bundleDevice.getName());

        ((ImageView) findViewById(R.id.ivBundleDevice)).setImageBitmap(null);
        // The image is cleared first so an earlier device's picture does not remain when this
        // device has no main image.
        if (bundleDevice.hasMainImage()) {
            Picasso.get().load(bundleDevice.getMainImage()).into(((ImageView) findViewById(R.id.ivBundleDevice)));
        }

        fillDeviceAvailableColors(bundleDevice, selectedDeviceColor);

        // Opened fully expanded so the whole sheet is visible at once.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    private void fillDeviceAvailableColors(final BundleDevice bundleDevice, final DeviceColor selectedDeviceColor) {
        View deviceColorSelected = null;
        int indexColorSelected = 0;

        int indexDeviceColor = 0;
        View itemDeviceColor;
        // Each row is first reset to unselected, which also tags it and makes it clickable. The
        // row whose key matches the selected colour, ignoring case, is then marked selected.
        for (final DeviceColor deviceColor : bundleDevice.getBundleDeviceAvailableColors()) {
            itemDeviceColor = getLayoutInflater().inflate(R.layout.item_ekyc3_device_color, null);

            // Tints the swatch background with the colour's hex code.
            itemDeviceColor.findViewById(R.id.ivColor).getBackground().setColorFilter(Color.parseColor(deviceColor.getColorHexCode()), PorterDuff.Mode.SRC_ATOP);
            ((TextView) itemDeviceColor.findViewById(R.id.txtColorValue)).setText(Environment.capitalizeWords(deviceColor.getDisplayValue()));

            unselectDeviceColor(itemDeviceColor, deviceColor);

            // selectedDeviceColor is dereferenced on every pass, so it must not be null when the
            // device has colours.
            if (deviceColor.getKey().equalsIgnoreCase(selectedDeviceColor.getKey())) {
                selectDeviceColor(itemDeviceColor);

                deviceColorSelected = itemDeviceColor;
                indexColorSelected = indexDeviceColor;
            }

            llColor.addView(itemDeviceColor);

            indexDeviceColor++;
        }

        // Scrolls only when the match sits at index 2 or later; a match at index 0 or 1 leaves the
        // list unscrolled. For example, a match at index 3 scrolls to that row's left edge.
        if (deviceColorSelected != null && indexColorSelected > 1) {
            final HorizontalScrollView hsvColor = findViewById(R.id.hsvColor);
            final View finalDeviceColorSelected = deviceColorSelected;
            // Posted so the row's left position is read after layout has placed it.
            hsvColor.post(() -> {
                final int scrollTo = finalDeviceColorSelected.getLeft();

                hsvColor.smoothScrollTo(scrollTo, 0);
            });
        }
    }

    private void unselectDeviceColor(final View deviceColorView, DeviceColor deviceColor) {
        deviceColorView.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        deviceColorView.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        deviceColorView.findViewById(R.id.clColorInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);

        deviceColorView.setTag(deviceColor);
        deviceColorView.setOnClickListener(clickListenerDeviceColor);
    }

    private void selectDeviceColor(final View deviceColorView) {
        deviceColorView.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
        deviceColorView.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
        deviceColorView.findViewById(R.id.clColorInfo).setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);

        // A selected row ignores taps, so tapping it again changes nothing.
        deviceColorView.setOnClickListener(null);

        btnConfirm.setTag(deviceColorView.getTag());
    }

    private void changeDeviceColor(final View selectedView) {
        // Every row is reset and re-tagged with its own colour before the tapped one is marked.
        for (int index = 0; index < llColor.getChildCount(); index++) {
            unselectDeviceColor(llColor.getChildAt(index), (DeviceColor) llColor.getChildAt(index).getTag());
        }

        selectDeviceColor(selectedView);
    }

    private void confirmDeviceColor(final DeviceColor deviceColor) {
        // The sheet closes before the listener runs.
        dismiss();

        if (this.listener != null) {
            this.listener.onColorSelected(deviceColor);
        }
    }

    /**
     * Callback that receives the confirmed colour, or null if none was selected.
     */
    public interface IBuncleDeviceListener {
        void onColorSelected(DeviceColor selectedDeviceColor);
    }
}
