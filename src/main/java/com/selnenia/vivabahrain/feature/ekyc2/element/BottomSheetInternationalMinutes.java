/*
 * Shows a searchable, full-screen list of countries with their international minutes in a bottom
 * sheet. display stores the full list in minutes, renders it through fillCountriesMinutes and
 * opens the sheet expanded at full height. As the search text changes, watcherSearch filters that
 * stored list by country and renders again. The stored list itself is never changed, so each
 * search starts from all entries.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public class BottomSheetInternationalMinutes extends BottomSheetBase {

    private EditText edtSearch;
    private LinearLayout llMinutes;
    /**
     * Full list from display; the search filter always starts from it, and while it is null typing
     * does nothing.
     */
    private ArrayList<Ekyc2Plan.InternationalMinute> minutes;

    public BottomSheetInternationalMinutes(Context context) {
        super(context);
        setContentView(R.layout.acct_summary_sheet_minutes);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        edtSearch = findViewById(R.id.edtSearch);
        llMinutes = findViewById(R.id.llMinutes);
    }

    private void initialize() {
        edtSearch.addTextChangedListener(watcherSearch);
    }

    /**
     * Rebuilds every row from scratch; a null list leaves the list empty after clearing it.
     */
    private void fillCountriesMinutes(ArrayList<Ekyc2Plan.InternationalMinute> minutesToDisplay) {
        llMinutes.removeAllViews();
        View v;

        if (minutesToDisplay == null) return;

        for (Ekyc2Plan.InternationalMinute min : minutesToDisplay) {
            if (getContext() == null) return;

            v = getLayoutInflater().inflate(R.layout.acct_summary_item_minutes , null);
            TextView t;

            t = v.findViewById(R.id.txtTitleMinutes);
            t.setText(min.getCountry());

            t = v.findViewById(R.id.txtTitleMinutesValue);
            // The minutes value aligns to START in right-to-left layouts and to END otherwise.
            t.setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
            t.setText(min.getMinutesValue());

            llMinutes.addView(v);
        }
    }

    public void display(String header, ArrayList<Ekyc2Plan.InternationalMinute> minutesIn) {
        minutes = minutesIn;

        // A null header keeps the text from the layout.
        if (header != null) {
            TextView t = findViewById(R.id.txtHeader);
            t.setText(header);
        }

        fillCountriesMinutes(minutesIn);

        // Peek height equals the screen height so even the collapsed state covers the screen.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // On show, the sheet container is stretched to the full display height instead of being
        // sized to its content.
        setOnShowListener(dialog -> {
            //fullscreen sheet
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                int windowHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

                layoutParams.height = windowHeight;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        show();
    }

    private final TextWatcher watcherSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (minutes == null) return;

            // The match is a case-insensitive substring of the country name, e.g. "bah" matches
            // "Bahrain"; empty text brings back the whole list.
            String filter = s.toString().toLowerCase();

            ArrayList<Ekyc2Plan.InternationalMinute> filteredListMinutes = new ArrayList<>();
            if (filter.length() == 0) {
                filteredListMinutes.addAll(minutes);
            } else {
                for (Ekyc2Plan.InternationalMinute i : minutes) {
                    if (i.getCountry().toLowerCase().contains(filter)) {
                        filteredListMinutes.add(i);
                    }
                }
            }

            fillCountriesMinutes(filteredListMinutes);
        }
    };
}
