/*
 * Shows a bottom sheet with a swipeable tutorial pager and a row of pointer indicators that follow
 * the current page. The constructor only sets the layout; the views are wired when display or
 * displayModal calls initialize, which builds the adapter from the host activity and registers
 * pageCallback. Each page change resizes and recolours the pointers, and dismissing the sheet
 * unregisters the callback.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.eshoponapp.adapter.AdapterDevicePlanEsimTutorial;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetDevicePlanEsimTutorial extends BottomSheetBase {

    /**
     * Kept for the adapter, which initialize casts to FragmentActivity; any other Activity would
     * throw ClassCastException there.
     */
    private final Activity parentActivity;
    private boolean cancellable = true;

    private LinearLayout llEoaPointers;
    private ViewPager2 vpImages;

    public SheetDevicePlanEsimTutorial(Activity activity) {
        super(activity);

        parentActivity = activity;
        setContentView(R.layout.sheet_eoa_device_plan_esim_tutorial);
    }

    /**
     * Swipe-to-hide and tap-outside dismissal follow the flag together, and onBackPressed reads
     * the stored value.
     */
    public void setCancelable(boolean cancellable) {
        this.cancellable = cancellable;

        if (cancellable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    public void onBackPressed() {
        if (cancellable)
            super.onBackPressed();
    }

    /**
     * Expanding before show makes the sheet open at full height instead of peeking.
     */
    public void display() {
        initialize();

        setOnDismissListener(arg -> {
            if (vpImages != null)
                vpImages.unregisterOnPageChangeCallback(pageCallback);
        });
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        show();
    }
    /**
     * Unlike display, this leaves the default sheet state and blocks back, swipe and outside taps;
     * only the close icon dismisses.
     */
    public void displayModal() {
        initialize();

        setOnDismissListener(arg -> {
            if (vpImages != null)
                vpImages.unregisterOnPageChangeCallback(pageCallback);
        });
        setCancelable(false);
        show();
    }
    private void initialize() {
        findViewById(R.id.ivClose).setOnClickListener(view -> dismiss());

        llEoaPointers = findViewById(R.id.llEoaPointers);

        vpImages = findViewById(R.id.vpImages);
        vpImages.setUserInputEnabled(true);
        vpImages.registerOnPageChangeCallback(pageCallback);

        AdapterDevicePlanEsimTutorial adapter = new AdapterDevicePlanEsimTutorial((FragmentActivity) parentActivity);
        // Keeps up to four pages on each side of the current one alive, so nearby tutorial pages
        // are not rebuilt while swiping.
        vpImages.setOffscreenPageLimit(4);
        vpImages.setAdapter(adapter);

        // Highlights the first pointer right away, since the callback may not fire for the initial
        // page.
        adjustPointers(0);
    }

    private final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            adjustPointers(position);
            super.onPageSelected(position);
        }
    };

    /**
     * Pointer child index is matched to the page position; for example, position 2 gives the third
     * child the selected drawable and selected width, and every other pointer gets the unselected
     * size and drawable.
     */
    private void adjustPointers(int selectedItem) {
        for (int index = 0; index < llEoaPointers.getChildCount(); index++) {
            View view = llEoaPointers.getChildAt(index).findViewById(R.id.viewPointer);

            if (selectedItem == index) {
                view.setBackgroundResource(R.drawable.shape_eoa_device_plan_esim_instructions_pointer_selected);
                view.getLayoutParams().width = (int) (getContext().getResources().getDimension(R.dimen.eoa_hp_pointer_width_selected));
            } else {
                view.getLayoutParams().width = (int)(getContext().getResources().getDimension(R.dimen.eoa_hp_pointer_size));
                view.setBackgroundResource(R.drawable.shape_eoa_device_plan_esim_instructions_pointer_unselected);
            }
        }
    }
}
