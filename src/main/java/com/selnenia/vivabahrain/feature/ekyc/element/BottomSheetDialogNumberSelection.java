/*
 * Bottom sheet that shows phone numbers as selectable rows, lets the user search for other numbers
 * by pattern, and returns the chosen number through IBottomSheetDialognumberSelection. display
 * flattens the supplied map of number lists into a single list of rows, expands the sheet to full
 * screen and shows it. A search hands the pattern and an IOtherNumbersListener callback to the
 * listener, which reports completion and results back into the sheet. The chosen number travels as
 * the tag of the Continue button, and onContinueClick reads it back from there.
 */
package com.selnenia.vivabahrain.feature.ekyc.element;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BottomSheetDialogNumberSelection extends BottomSheetBase {

    private Button btnContinue;
    private Button btnSearch;
    private View pbLoadingSearch;
    private LinearLayout llNumbers;
    private EditText edtPattern;

    /**
     * Needed for both Continue and searching: loadNumbers does nothing while it is null.
     */
    private IBottomSheetDialognumberSelection listener = null;

    //region private members
    private final View.OnClickListener clickListenerContinue = this::onContinueClick;
    private final View.OnClickListener clickListenerSearch = this::onSearchClick;
    //endregion

    public BottomSheetDialogNumberSelection(@NonNull Context context) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_ekyc_numbers_choose);
        loadComponents();
        initialize();
    }

    private void loadComponents() {
        this.btnContinue = findViewById(R.id.btnContinue);
        btnSearch = findViewById(R.id.btnSearch);
        pbLoadingSearch = findViewById(R.id.pbLoadingSearch);
        this.llNumbers = findViewById(R.id.llNumbers);
        this.edtPattern = findViewById(R.id.edtSearch);
    }

    private void initialize() {
        // Search starts enabled, while Continue starts disabled, with no handler, until a row is
        // picked.
        this.btnSearch.setOnClickListener(clickListenerSearch);
        this.btnContinue.setOnClickListener(null);
        this.btnContinue.setBackgroundResource(R.color.colorbuttondisabled);
        this.btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        View viewClose = findViewById(R.id.ivSheetClose);
        if (viewClose != null) {
            viewClose.setOnClickListener(view -> dismiss());
        }
    }

    public void display(String profile, HashMap<String, ArrayList<String>> mapNumbers, IBottomSheetDialognumberSelection listener) {
        this.listener = listener;
        setup();
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        ArrayList<String> numbers = new ArrayList<>();
        // All lists in the map are merged into one. The order of the groups follows HashMap
        // iteration, which is not defined.
        for (Map.Entry<String, ArrayList<String>> entry : mapNumbers.entrySet()) {
            numbers.addAll(entry.getValue());
        }
        displayNumbers(numbers);
        this.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        show();
        Analytics analytics = Analytics.with(getContext());
        analytics.screen("EKYC - Number Selection");
    }

    private void loadNumbers(String pattern) {
        // Before the request, the list is cleared, Continue is disabled, and Search is disabled
        // with the progress bar shown. A second search therefore cannot start until onDoneLoading
        // restores them.
        if (this.listener != null) {
            llNumbers.removeAllViews();
            this.btnContinue.setOnClickListener(null);
            this.btnContinue.setBackgroundResource(R.color.colorbuttondisabled);
            this.btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            pbLoadingSearch.setVisibility(View.VISIBLE);
            btnSearch.setOnClickListener(null);
            btnSearch.setBackgroundResource(R.drawable.button_disabled);
            btnSearch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            this.listener.onRequestSearch(pattern, new IEkycActivity.IOtherNumbersListener() {
                @Override
                public void onDoneLoading() {
                    // Called when the request finishes. It restores the Search button and hides
                    // the progress bar, while Continue stays disabled until a row is tapped.
                    pbLoadingSearch.setVisibility(View.GONE);
                    btnSearch.setOnClickListener(clickListenerSearch);
                    btnSearch.setBackgroundResource(R.drawable.rippleeffectbutton);
                    btnSearch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                }

                @Override
                public void onNumbersReturned(HashMap<String, ArrayList<String>> result) {
                    ArrayList<String> numbers = new ArrayList<>();
                    for (Map.Entry<String, ArrayList<String>> entry : result.entrySet()) {
                        numbers.addAll(entry.getValue());
                    }
                    displayNumbers(numbers);
                }
            });
        }
    }

    private void displayNumbers(ArrayList<String> numbers) {
        for (String number : numbers) {
            // Rows are only appended here, because clearing happens in loadNumbers; a display on a
            // sheet that already has rows adds to them.
            View numberView = getLayoutInflater().inflate(R.layout.item_ekyc_numbers_number, null);
            ((TextView) numberView.findViewById(R.id.txtTitleNumber)).setText(number);
            // The number is stored as the row tag so the click handler can copy it onto the
            // Continue button.
            numberView.findViewById(R.id.llNumberInfo).setTag(number);
            numberView.findViewById(R.id.llNumberInfo).setOnClickListener(view -> {
                ((ImageView) view.findViewById(R.id.ivIconNumber)).setImageResource(R.drawable.option_on);
                // Continue carries the number picked last as its tag; for example, tapping the row
                // for 33334444 makes onContinueClick pass "33334444" on.
                this.btnContinue.setTag(view.getTag());
                this.btnContinue.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
                this.btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                this.btnContinue.setOnClickListener(this.clickListenerContinue);
                // Every other row's icon is turned off, so only the tapped row appears selected.
                for (int ind = 0; ind < this.llNumbers.getChildCount(); ind++) {
                    if (!this.llNumbers.getChildAt(ind).findViewById(R.id.llNumberInfo).equals(view)) {
                        ((ImageView) this.llNumbers.getChildAt(ind).findViewById(R.id.llNumberInfo).findViewById(R.id.ivIconNumber)).setImageResource(R.drawable.option_off);
                    }
                }
            });
            this.llNumbers.addView(numberView);
        }
    }

    private void setup() {
    }

    private void onContinueClick(View view) {
        if (this.listener != null) {
            // The view here is the Continue button, so its tag is the number picked last; the
            // listener is called before the sheet is dismissed.
            this.listener.onContinue((String) view.getTag());
        }
        dismiss();
    }

    private void onSearchClick(View view) {
        // An empty search box sends null as the pattern rather than an empty string.
        if (this.edtPattern.getText().length() > 0)
            loadNumbers(this.edtPattern.getText().toString());
        else
            loadNumbers(null);
        // The keyboard is hidden after the request starts, whether or not a listener is set.
        Environment.hideSoftKeyboard(getContext(), edtPattern);
    }

    public interface IBottomSheetDialognumberSelection {
        void onContinue(String selectedNumber);

        void onRequestSearch(String pattern, IEkycActivity.IOtherNumbersListener listener);
    }
}
