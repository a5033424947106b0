/*
 * Shows a full-height bottom sheet that lists quick services under category headers, laid out in
 * rows of four tiles. display stores the caller's listener, builds the content through
 * displayQuickServices and then shows the dialog. displayQuickServices fills each row by calling
 * addToRow, whose return value tells it when the row is full. Each tile carries its
 * StcQuickService as its view tag, so one shared click listener can read it back, report it to the
 * listener and dismiss the sheet.
 */
package com.selnenia.vivabahrain.feature.quickservices.element;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

public class BottomSheetQuickServices extends BottomSheetBase {

    /**
     * Callback given to display; it receives the service whose tile was tapped, just before the
     * sheet is dismissed.
     */
    public interface IBottomSheetDialogQuickServices {
        void onQuickServiceClick(StcQuickService quickService);
    }

    private View ivClose;

    /**
     * Replaced on every display call and null until then, in which case a tap only dismisses the
     * sheet.
     */
    private IBottomSheetDialogQuickServices listener;

    /**
     * The content view must be set before loadComponents, because findViewById only finds views
     * once the layout exists.
     */
    public BottomSheetQuickServices(Context context) {
        super(context, R.style.AppBottomSheetDialogTheme);
        setContentView(R.layout.sheet_qs_all);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        ivClose = findViewById(R.id.ivHeaderClose);
    }

    private void initialize() {
        ivClose.setOnClickListener(view -> {
            dismiss();
        });
    }

    public void display(ArrayList<ParseProvider.CategoryQuickServices> categoryQuickServices, IBottomSheetDialogQuickServices primaryListener) {
        listener = primaryListener;
        // Setting the expanded state before show() opens the sheet fully instead of at its peek
        // height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Runs once the dialog is on screen, when the Material container view exists, and
        // stretches that container to the device's full screen height in pixels, taken from the
        // system display metrics.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        displayQuickServices(categoryQuickServices);
        show();
    }

    private void displayQuickServices(ArrayList<ParseProvider.CategoryQuickServices> categoryQuickServices) {
        LinearLayout llContent = findViewById(R.id.llContent);
        // Clearing first lets display be called again on the same sheet without duplicating
        // categories.
        llContent.removeAllViews();

        // The current row lives outside the category loop but is attached and reset to null at the
        // end of each category, so a row never mixes services from two categories.
        View view = null;
        for (ParseProvider.CategoryQuickServices categoryQuickService : categoryQuickServices) {
            View viewCategory = getLayoutInflater().inflate(R.layout.view_category_quickservices, null);
            ((TextView) viewCategory.findViewById(R.id.txtHeader)).setText(categoryQuickService.name);
            LinearLayout llCategoryQuickServices = viewCategory.findViewById(R.id.llCategoryQuickServices);
            llCategoryQuickServices.removeAllViews();
            int index = 0;
            for (StcQuickService quickService : categoryQuickService.quickServices) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.view_quickservices_grey, null);
                    // A new row starts with all four slots invisible rather than gone, so a partly
                    // filled row keeps its tiles at the same width and position as a full one.
                    view.findViewById(R.id.viewQuickService1).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.viewQuickService2).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.viewQuickService3).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.viewQuickService4).setVisibility(View.INVISIBLE);
                }
                // index is this service's slot, 0 to 3. With five services, slots 0, 1 and 2
                // return true, slot 3 returns false and the full row is attached; the fifth
                // service opens a new row at slot 0, which is attached after the loop with three
                // empty slots.
                boolean added = addToRow(view, quickService, index++);
                if (!added) {
                    // Row is full: attach it and start a new one
                    llCategoryQuickServices.addView(view);
                    view = null;
                    index = 0;
                }
            }
            // Attaches a last row holding fewer than four services; an empty category creates no
            // row and adds only its header.
            if (view != null) {
                llCategoryQuickServices.addView(view);
                view = null;
            }

            llContent.addView(viewCategory);
        }

    }

    /**
     * Fills slot index of the row with the service's title, icon or image, tag and colours, and
     * returns false once the fourth slot is filled so the caller starts a new row; any index above
     * 2 maps to the fourth slot.
     */
    private boolean addToRow(View view, StcQuickService quickService, int index) {
        View viewQuickService;
        if (index == 0) {
            viewQuickService = view.findViewById(R.id.viewQuickService1);
        } else if (index == 1) {
            viewQuickService = view.findViewById(R.id.viewQuickService2);
        } else if (index == 2) {
            viewQuickService = view.findViewById(R.id.viewQuickService3);
        } else {
            viewQuickService = view.findViewById(R.id.viewQuickService4);
        }
        viewQuickService.setVisibility(View.VISIBLE);
        ((TextView) viewQuickService.findViewById(R.id.txtTitle)).setText(quickService.getText());

        // Icon OR Image
        TextView txtIcon = viewQuickService.findViewById(R.id.txtIcon);
        // The text glyph is shown only when there is no image URL; otherwise the image is loaded
        // into ivIcon and the text view stays invisible, though it still receives the text.
        boolean hasIcon = quickService.getImage() == null || quickService.getImage().isEmpty();
        txtIcon.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
        String icon = quickService.getIcon();
        icon = icon.replace("\\", "\\u");
        String unescapedIcon = StringEscapeUtils.unescapeJava(icon);
        txtIcon.setText(unescapedIcon);
        ImageView ivIcon = viewQuickService.findViewById(R.id.ivIcon);
        ivIcon.setVisibility(hasIcon ? View.INVISIBLE : View.VISIBLE);
        if (!hasIcon) {
            Picasso.get().load(quickService.getImage()).into(ivIcon);
        }

        // Tag
        View viewTag = viewQuickService.findViewById(R.id.clQuickServiceTag);
        viewTag.setVisibility(quickService.hasTag() ? View.VISIBLE : View.GONE);
        TextView txtQuickServiceTag = viewQuickService.findViewById(R.id.txtQuickServiceTag);
        txtQuickServiceTag.setText(quickService.getTagLabel());

        // Color.parseColor throws on a missing or unrecognised colour string; the exception is
        // swallowed so the label keeps the colour from its layout.
        try {
            int fontColor = Color.parseColor(quickService.getTagFontColor());
            txtQuickServiceTag.setTextColor(fontColor);
        } catch (Exception ex) {
            // do nothing
        }

        try {
            int bgColor = Color.parseColor(quickService.getTagBgColor());
            // SRC_ATOP tints the background drawable with the colour while keeping its shape.
            txtQuickServiceTag.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            // do nothing
        }

        // Background Color
        if (quickService.hasCustomBgColor()) {
            // Only services with a custom background tint their tile; a bad colour string leaves
            // the layout's background unchanged.
            try {
                int bgColor = Color.parseColor(quickService.getBgColor());
                viewQuickService.findViewById(R.id.clQuickService).getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ex) {
                // do nothing
            }
        }


        // Storing the service as the tag lets the shared click listener recover it from the tapped
        // view.
        viewQuickService.setTag(quickService);
        viewQuickService.setOnClickListener(clickListenerQuickService);

        return index < 3;
    }

    /**
     * One listener instance serves every tile and casts the view tag back to StcQuickService.
     */
    private final OnSingleClickListener clickListenerQuickService = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            StcQuickService quickService = (StcQuickService) view.getTag();
            quickServiceClicked(quickService);
        }
    };

    private void quickServiceClicked(StcQuickService quickService) {
        if (listener != null) {
            listener.onQuickServiceClick(quickService);
        }
        // The sheet is dismissed even when no listener was set.
        dismiss();
    }

}
