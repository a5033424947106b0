/*
 * Shows a full-height bottom sheet in which the user picks a phone number from candidates supplied
 * by the caller, and reports the choice back through IBottomSheetDialogOthernumbers. display()
 * records the line type and the currently held number, shows the sheet and calls loadNumbers,
 * which asks the listener for numbers with an optional search term. The maps returned are cached
 * in fields. Prepaid lines get one flat list, and other lines get category tabs sorted by rank.
 * Category clicks, paging through startIndex in steps of MAX_DISPLAY, and the Continue button all
 * read that cached state together with selectedCategory. Tapping a number row enables Continue,
 * which sends the number, duration, category and vanity key to the listener and dismisses the
 * sheet.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BottomSheetDialogOtherNumbers extends BottomSheetBase {

    /**
     * Page size for both the per-category list and the merged prepaid list. With 12 numbers, pages
     * start at 0, 5 and 10, and the third page holds 2 numbers; refresh is disabled there because
     * 10 + 5 >= 12.
     */
    private static final int MAX_DISPLAY = 5; // how many numbers to display at a time - disable refresh if less than ths

    private Button btnCancel, btnContinue, btnSearch;
    private LinearLayout llNumbers;
    private View viewNoContent, pbLoadingSearch, viewShowDifferent;
    private EditText edtSearch;

    /**
     * Only CHANGE shows the keep-number button and blocks continuing with the number already held.
     */
    private Mode mode = Mode.SELECT;
    /**
     * Stays NA until the first load result resolves it from the isPrepaid flag; after that, loads
     * keep the resolved value.
     */
    private SimOrder.LineType lineType = SimOrder.LineType.NA;
    private IBottomSheetDialogOthernumbers listener = null;

    /**
     * initialSelectedNumber is overwritten each time a row is tapped, so later redraws re-select
     * that number if it appears again. A duration of "0" means the category has no duration.
     */
    private String initialSelectedNumber = null, selectedCategory = null, selectedNumberDuration = "0";
    /**
     * mapVanity is keyed by category name and holds a duration. mapSorting is keyed by vanity key
     * and holds a rank, because the sort compares vanity keys.
     */
    private HashMap<String, Integer> mapVanity = null, mapSorting = null;
    private HashMap<String, String> mapVanityKeyMapping = null; // key = category name, value = vanity key
    /**
     * Keyed by vanity key, so a price is looked up through mapVanityKeyMapping from the selected
     * category name.
     */
    private HashMap<String, BigDecimal> mapVanityPrices = null;
    private HashMap<String, java.util.ArrayList<String>> mapNumbers = null; // key = category name, value=list of numbers
    /**
     * Offset of the first visible number in the current list; it is reset to 0 on every load and
     * every category change.
     */
    private int startIndex = 0;
    /**
     * One shared handler, so each displayNumbers call can cancel a draw that an earlier call still
     * has pending.
     */
    private final Handler displayHandler = new Handler();

    public enum Mode {
        SELECT,
        CHANGE,
        EXPIRED
    }

    public BottomSheetDialogOtherNumbers(Context context) {
        super(context, R.style.BottomSheetDialogDefaultTheme);

        setContentView(R.layout.sheet_ekyc2_othernumbers);
        loadComponents();
        initialize();
    }

    /**
     * mode must be assigned before initialize(), which reads it to decide whether the cancel
     * button is shown.
     */
    public BottomSheetDialogOtherNumbers(Context context, Mode mode) {
        super(context, R.style.BottomSheetDialogDefaultTheme);

        setContentView(R.layout.sheet_ekyc2_othernumbers);

        this.mode = mode;

        loadComponents();
        initialize();
    }

    @Override
    public void onBackPressed() {

        // With search text present, the first back press only clears the search and reloads; the
        // sheet closes on a back press with an empty field.
        if (edtSearch.getText().toString().length() > 0) {
            resetSearch();
        } else {
            // Closing by back press notifies onDismiss before the dialog closes.
            if (listener != null)
                listener.onDismiss();

            Environment.hideSoftKeyboard(getContext(), edtSearch);

            super.onBackPressed();
        }
    }

    private void resetSearch() {
        // setText fires onTextChanged, which shows btnSearch again, so hiding the button has to
        // come after this line.
        edtSearch.setText("");

        Environment.hideSoftKeyboard(getContext(), edtSearch);
        btnSearch.setVisibility(View.GONE);

        // Full reload without a search term, using the non-overlay loading state.
        loadNumbers(false, null);
    }

    /**
     * Must be called to populate the sheet, because loadNumbers does nothing until a listener is
     * stored here.
     */
    public void display(SimOrder.LineType lineType, String initialSelectedNumber, IBottomSheetDialogOthernumbers listener) {
        this.lineType = lineType;
        this.initialSelectedNumber = initialSelectedNumber;

        btnCancel.setText(String.format(getContext().getString(R.string.ekyc2_numbers_selection_keep_number), initialSelectedNumber));
        // The held number is kept as the cancel button's tag; enableButtonContinue compares the
        // picked number against it in CHANGE mode.
        btnCancel.setTag(initialSelectedNumber);

        this.listener = listener;

        // Peek height is set to the screen height and the state to expanded, so the sheet opens
        // fully rather than half-way.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Registered before show() so it runs for this showing; it stretches the material sheet
        // container to the full display height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        show();

        // Loading starts after show(), so the loading views are visible while the listener
        // fetches.
        loadNumbers(false, null);

        Analytics.with(getContext()).screen("EKYC - Number Selector");
    }

    private void loadComponents() {
        viewNoContent = findViewById(R.id.viewNoContent);
        // The empty-state refresh button clears any search and does a full reload; requireNonNull
        // throws if the layout lacks this view.
        Objects.requireNonNull(viewNoContent).findViewById(R.id.btnNoContentRefresh).setOnClickListener(v -> resetSearch());
        ((Button) viewNoContent.findViewById(R.id.btnNoContentRefresh)).setText(R.string.generic_refresh);
        btnCancel = findViewById(R.id.btnCancel);
        btnContinue = findViewById(R.id.btnContinue);
        pbLoadingSearch = findViewById(R.id.pbLoadingSearch);
        llNumbers = findViewById(R.id.llNumbers);
        edtSearch = findViewById(R.id.edtSearch);
        btnSearch = findViewById(R.id.btnSearch);
        // The search button stays hidden until the user types.
        Objects.requireNonNull(btnSearch).setVisibility(View.GONE);
        viewShowDifferent = findViewById(R.id.viewShowDifferent);
    }

    private void initialize() {
        Objects.<View>requireNonNull(findViewById(R.id.btnSearch)).setOnClickListener(clickListenerSearch);

        // Continue starts with no click listener and disabled colours until a number is picked.
        btnContinue.setOnClickListener(null);
        btnContinue.setBackgroundResource(R.color.colorbuttondisabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));

        // Outside CHANGE mode, the cancel button keeps the visibility it has in the layout.
        if (mode.equals(Mode.CHANGE)) {
            btnCancel.setVisibility(View.VISIBLE);

            // Cancel closes without calling onDismiss or onContinue.
            btnCancel.setOnClickListener(v -> dismiss());
        }

        viewShowDifferent.setOnClickListener(clickListenerLoadOtherNumbers);

        final View ivSheetClose = findViewById(R.id.ivSheetClose);
        if (ivSheetClose != null) {
            // The close icon dismisses without notifying the listener, unlike the back icon with
            // an empty search.
            ivSheetClose.setOnClickListener(v -> {
                Environment.hideSoftKeyboard(getContext(), edtSearch);

                dismiss();
            });
        }

        final View ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> {

                // Mirrors onBackPressed, but here dismiss() runs before the listener is notified.
                if (edtSearch.getText().toString().length() > 0) {
                    resetSearch();
                } else {
                    Environment.hideSoftKeyboard(getContext(), edtSearch);

                    dismiss();

                    if (listener != null)
                        listener.onDismiss();
                }
            });
        }

        final TextView txtNumbersDisclaimer = findViewById(R.id.txtNumbersDisclaimer);
        if (txtNumbersDisclaimer != null) {
            // This text is set and then hidden; displayVanityDisclaimer later replaces it and
            // makes it visible when a category is chosen.
            setTextViewHTML(txtNumbersDisclaimer, String.format(getContext().getString(R.string.ekyc2_numbers_disclaimer), "24"), new ActionBarActivityBase.IURLLink() {
                @Override
                public void onLinkClicked(String url) {
                    if (listener != null)
                        listener.onTermsAndConditions();
                }
            });

            txtNumbersDisclaimer.setVisibility(View.GONE);
        }

        // Any editor action runs the search. Returning false leaves the default handling of the
        // action in place.
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {

            clickListenerSearch.onClick(btnSearch);

            return false;
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first keystroke after a search reveals the search button and restores the
                // generic hint; clickListenerSearch hides it again.
                if (btnSearch.getVisibility() == View.GONE) {
                    btnSearch.setVisibility(View.VISIBLE);
                    edtSearch.setHint(R.string.generic_search);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showLoading() {
        // Full-load state: the category row is hidden, existing rows are cleared, and paging and
        // Continue are disabled until results arrive.
        pbLoadingSearch.setVisibility(View.VISIBLE);

        final HorizontalScrollView hsvNumbersCategories = findViewById(R.id.hsvNumbersCategories);
        if (hsvNumbersCategories != null)
            hsvNumbersCategories.setVisibility(View.GONE);

        llNumbers.removeAllViews();

        disableRefresh();
        disableButtonContinue();
    }

    private void hideLoading() {
        // Only the spinner is hidden here; content is drawn by onNumbersReturned.
        pbLoadingSearch.setVisibility(View.GONE);
    }

    private void showSearchLoading() {
        // Search-load state dims the current categories and list instead of removing them, and
        // shows the clSearchProgress overlay on top.
        final HorizontalScrollView hsvNumbersCategories = findViewById(R.id.hsvNumbersCategories);
        if (hsvNumbersCategories != null)
            hsvNumbersCategories.setAlpha(0.2f);

        final NestedScrollView svNumbers = findViewById(R.id.svNumbers);
        if (svNumbers != null)
            svNumbers.setAlpha(0.2f);

        disableRefresh();
        disableButtonContinue();

        Objects.<View>requireNonNull(findViewById(R.id.clSearchProgress)).setVisibility(View.VISIBLE);
    }

    private void enableRefresh() {
        // The click listener, the clickable flag and the alpha are changed together, so a dimmed
        // control can never page.
        viewShowDifferent.setOnClickListener(clickListenerLoadOtherNumbers);
        viewShowDifferent.setClickable(true);
        viewShowDifferent.setAlpha(1.0f);
    }

    private void disableRefresh() {
        viewShowDifferent.setOnClickListener(null);
        viewShowDifferent.setAlpha(0.3f);
        viewShowDifferent.setClickable(false);
    }

    private void hideSearchLoading() {
        final HorizontalScrollView hsvNumbersCategories = findViewById(R.id.hsvNumbersCategories);
        if (hsvNumbersCategories != null)
            hsvNumbersCategories.setAlpha(1f);

        final NestedScrollView svNumbers = findViewById(R.id.svNumbers);
        if (svNumbers != null)
            svNumbers.setAlpha(1f);

        // Clears the number rows; displayNumbers adds the new rows later in a post delayed by 200
        // ms.
        llNumbers.removeAllViews();

        Objects.<View>requireNonNull(findViewById(R.id.clSearchProgress)).setVisibility(View.GONE);
    }

    /**
     * Loads the numbers categories & display them first, then selects the first category which will trigger the loading
     * of a list of numbers for that category
     */
    private void loadNumbers(boolean isLoadingSearch, String search) {

        // Without a listener, nothing is cleared or fetched.
        if (listener != null) {
            viewNoContent.setVisibility(View.GONE);

            // Clearing the category makes the first tab click after a reload go through, because
            // numberCategoryClicked ignores a click on the category that is already selected.
            selectedCategory = null;
            startIndex = 0;

            if (isLoadingSearch)
                showSearchLoading();
            else
                showLoading();

            // search is null for an unfiltered load. The listener answers through this callback,
            // which restores whichever loading state was used.
            listener.onLoadOtherNumbers(search, new Ekyc2ActivityBase.IOtherNumbersListener() {
                @Override
                public void onDoneLoading() {
                    if (isLoadingSearch)
                        hideSearchLoading();
                    else
                        hideLoading();
                }

                @Override
                public void onNumbersReturned(HashMap<String, java.util.ArrayList<String>> mapNumbers, HashMap<String, Integer> mapVanity, HashMap<String, String> mapVanityKeyMapping, HashMap<String, Integer> mapSorting, HashMap<String, BigDecimal> mapVanityPrices, boolean isPrepaid) {

                    // On an empty result the empty-state view is shown, but the empty maps still
                    // replace the cached ones and drawing continues with nothing to list.
                    if (mapNumbers.size() == 0) {
                        viewNoContent.setVisibility(View.VISIBLE);
                    }

                    BottomSheetDialogOtherNumbers.this.mapNumbers = mapNumbers;
                    BottomSheetDialogOtherNumbers.this.mapVanity = mapVanity;
                    BottomSheetDialogOtherNumbers.this.mapVanityKeyMapping = mapVanityKeyMapping;
                    BottomSheetDialogOtherNumbers.this.mapSorting = mapSorting;
                    BottomSheetDialogOtherNumbers.this.mapVanityPrices = mapVanityPrices;

                    // NA is resolved once from isPrepaid; a type that is already PREPAID or
                    // POSTPAID is kept.
                    lineType = lineType.equals(SimOrder.LineType.NA) ? (isPrepaid ? SimOrder.LineType.PREPAID : SimOrder.LineType.POSTPAID) : lineType;

                    // Prepaid numbers are shown as one merged list with no tabs; every other line
                    // type gets category tabs.
                    if (lineType.equals(SimOrder.LineType.PREPAID)) {

                        displayPrepaidNumbers(mapNumbers);
                    } else {

                        displayCategories();
                    }
                }
            });
        }
    }

    private void displayPrepaidNumbers(final HashMap<String, java.util.ArrayList<String>> mapNumbers) {
        final HorizontalScrollView hsvNumbersCategories = findViewById(R.id.hsvNumbersCategories);
        // requireNonNull throws if the category row is missing from the layout.
        Objects.requireNonNull(hsvNumbersCategories).setVisibility(View.GONE);

        // display all the numbers (they're grouped by category, but for prepaid numbers we don't display them by category)
        startIndex = 0;
        // The merged list is paged with the same startIndex that onLoadOtherNumbersClicked
        // advances.
        displayNumbers(getAllNumbers(mapNumbers, startIndex));

        Objects.<View>requireNonNull(findViewById(R.id.txtNumbersDisclaimer)).setVisibility(View.GONE);

        selectedNumberDuration = "0";

        // selectedCategory becomes the first key in HashMap iteration order, which is unspecified;
        // this category is what onContinue later reports for a prepaid pick.
        for (Map.Entry<String, java.util.ArrayList<String>> entry : mapNumbers.entrySet()) {
            selectedCategory = entry.getKey();

            break;
        }
    }

    private void displayCategories() {
        LinearLayout llNumbersCategories = findViewById(R.id.llNumbersCategories);
        Objects.requireNonNull(llNumbersCategories).removeAllViews();

        final HorizontalScrollView hsvNumbersCategories = findViewById(R.id.hsvNumbersCategories);
        Objects.requireNonNull(hsvNumbersCategories).setVisibility(View.VISIBLE);

        // Collects the vanity keys, plus a reverse map from vanity key to category name, so tabs
        // can be ordered by rank and then shown by name.
        java.util.ArrayList<String> arrList = new java.util.ArrayList<>();
        HashMap<String, String> reverseHashMap = new HashMap<>();
        for (HashMap.Entry<String, String> entry : mapVanityKeyMapping.entrySet()) {
            arrList.add(entry.getValue());
            reverseHashMap.put(entry.getValue(), entry.getKey());
        }

        // Sorts ascending by mapSorting rank. Each vanity key needs a rank, or requireNonNull
        // throws during the sort.
        Collections.sort(arrList, (s, t1) -> Objects.requireNonNull(mapSorting.get(s)).compareTo(Objects.requireNonNull(mapSorting.get(t1))));

        java.util.ArrayList<String> arrListSorting = new java.util.ArrayList<>();
        // Maps back to names in rank order. For example, with platinum at rank 1 and gold at rank
        // 2, the platinum category's tab comes first.
        for (String item : arrList) {
            arrListSorting.add(reverseHashMap.get(item));
        }

        // display all the numbers categories
        View firstView = null;
        for (String vanity : arrListSorting) {
            View view = getNumberCategoryView(vanity);
            if (firstView == null)
                firstView = view;

            llNumbersCategories.addView(view);
        }

        // select first category
        if (firstView != null) {
            View llCategory = firstView.findViewById(R.id.llCategory);
            // Clicking the first tab programmatically runs clickListenerNumberCategory, which
            // styles the tab and draws its first page.
            llCategory.callOnClick();

            // In right-to-left layouts the row is scrolled to its right end after 500 ms;
            // otherwise it is scrolled to the left end on the next frame.
            if (Environment.isRTL(getContext()))
                hsvNumbersCategories.postDelayed(() -> hsvNumbersCategories.fullScroll(View.FOCUS_RIGHT), 500);
            else {

                hsvNumbersCategories.post(() -> hsvNumbersCategories.fullScroll(View.FOCUS_LEFT));
            }
        }
    }

    /**
     * Return a filtered list of numbers corresponding to a category & index
     */
    private java.util.ArrayList<String> getFilteredNumbers(String category, int index) {

        // An unknown category gives an empty list and leaves the refresh control as it was.
        java.util.ArrayList<String> numbers = mapNumbers.get(category);
        if (numbers == null)
            return new java.util.ArrayList<>();

        // pool is the exclusive end of the page. With 7 numbers and index 5, pool is 10, which is
        // >= 7, so refresh is disabled and indexes 5 and 6 are returned; an index at or past the
        // size returns an empty list.
        int pool = index + MAX_DISPLAY;
        if (pool >= numbers.size())
            disableRefresh();
        else
            enableRefresh();

        java.util.ArrayList<String> arr = new java.util.ArrayList<>();
        for (int i = index; i < Math.min(pool, numbers.size()); i++) {
            arr.add(numbers.get(i));
        }

        return arr;
    }

    /**
     * Return a list of numbers from all categories starting at index
     */
    private java.util.ArrayList<String> getAllNumbers(HashMap<String, java.util.ArrayList<String>> mapNumbers, int index) {

        // Categories are concatenated in the map's iteration order on every call; the order stays
        // the same between pages while the same map is cached.
        java.util.ArrayList<String> arr = new java.util.ArrayList<>();
        for (HashMap.Entry<String, java.util.ArrayList<String>> entry : mapNumbers.entrySet()) {
            arr.addAll(entry.getValue());
        }

        // Same paging rule as getFilteredNumbers, applied to the merged list.
        int pool = index + MAX_DISPLAY;
        if (pool >= arr.size())
            disableRefresh();
        else
            enableRefresh();

        java.util.ArrayList<String> endarr = new java.util.ArrayList<>();
        for (int i = index; i < Math.min(pool, arr.size()); i++) {
            endarr.add(arr.get(i));
        }

        return endarr;
    }

    private void displayNumbers(final java.util.ArrayList<String> numbers) {
        // list numbers
        llNumbers.removeAllViews();

        // Continue is disabled because the rows are gone; it is re-enabled only by a row tap or by
        // the preload click below.
        disableButtonContinue();

        // display the result with a slight delay
        final Handler handler = displayHandler;
        // Cancelling pending draws means that after quick category or page changes, only the list
        // from the last call is drawn.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {

            String strPrice = null;
            // Prices apply only to postpaid lines. The lookup runs when the delayed draw executes,
            // so it uses whatever selectedCategory is at that moment.
            if (lineType.equals(SimOrder.LineType.POSTPAID)) {

                BigDecimal oldPrice = mapVanityPrices.get(mapVanityKeyMapping.get(selectedCategory));
                // If no price exists for the category's vanity key, strPrice stays null and the
                // rows show no price views.
                strPrice = oldPrice != null ? Environment.formatBigDecimal(oldPrice.stripTrailingZeros(), 2).toPlainString() : null;
            }

            for (String number : numbers) {
                View view = getLayoutInflater().inflate(R.layout.item_ekyc2_numbers_number, null);
                ((TextView) view.findViewById(R.id.txtTitleNumber)).setText(number);

                // append new price if any
                if (strPrice != null) {
                    view.findViewById(R.id.txtNumberPrice).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txtNumberOriginalPrice).setVisibility(View.VISIBLE);

                    // The formatted original-price text gets a strikethrough across its whole
                    // length.
                    SpannableString spanString = new SpannableString(String.format(getContext().getString(R.string.ekyc2_numbers_selection_original_price), strPrice));
                    // The strikethrough covers the whole formatted original-price text.
                    spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.txtNumberOriginalPrice)).setText(spanString);

                    // This is the same lookup as oldPrice. For a price of 0, the struck-through
                    // label becomes INVISIBLE and still keeps its space in the row.
                    BigDecimal newPrice = mapVanityPrices.get(mapVanityKeyMapping.get(selectedCategory));
                    if (newPrice != null && newPrice.doubleValue() <= 0)
                        view.findViewById(R.id.txtNumberOriginalPrice).setVisibility(View.INVISIBLE);
                }

                // The tag carries the number into the shared click handler.
                view.findViewById(R.id.llClick).setTag(number);
                view.findViewById(R.id.llClick).setOnClickListener(clickedView -> {
                    // Storing the tap here lets later redraws, such as paging back or switching
                    // category, mark the same number again.
                    initialSelectedNumber = (String) clickedView.getTag();

                    // select number radio button
                    ((ImageView) ((View) clickedView.getParent()).findViewById(R.id.ivIconNumber)).setImageResource(R.drawable.option_on);

                    // continue button
                    btnContinue.setTag(initialSelectedNumber);
                    enableButtonContinue();

                    Environment.hideSoftKeyboard(getContext(), edtSearch);

                    // de-select others
                    for (int i = 0; i < llNumbers.getChildCount(); i++) {
                        // Rows are told apart by comparing each row's llNumberInfo with the
                        // clicked row's; every other row gets the off icon.
                        if (!llNumbers.getChildAt(i).findViewById(R.id.llNumberInfo).equals(((View) clickedView.getParent()).findViewById(R.id.llNumberInfo)))
                            ((ImageView) llNumbers.getChildAt(i).findViewById(R.id.llNumberInfo).findViewById(R.id.ivIconNumber)).setImageResource(R.drawable.option_off);
                    }
                });

                // preload the selected number
                if (number.equalsIgnoreCase(initialSelectedNumber))
                    view.findViewById(R.id.llClick).callOnClick();

                llNumbers.addView(view);
            }
        }, 200);
    }

    private void displayVanityDisclaimer(String category, String time) {
        final TextView txtNumbersDisclaimer = findViewById(R.id.txtNumbersDisclaimer);
        if (txtNumbersDisclaimer != null) {
            txtNumbersDisclaimer.setVisibility(View.VISIBLE);

            // A time of "0" selects the bronze text; any other value formats the category name and
            // duration into the vanity text.
            setTextViewHTML(txtNumbersDisclaimer, time.equalsIgnoreCase("0") ? getContext().getString(R.string.ekyc2_bronze_numbers_disclaimer) : String.format(getContext().getString(R.string.ekyc2_vanity_numbers_disclaimer), category, time), new ActionBarActivityBase.IURLLink() {
                @Override
                public void onLinkClicked(String url) {
                    if (listener != null)
                        listener.onTermsAndConditions();
                }
            });
        }
    }

    private View getNumberCategoryView(String category) {
        View view = getLayoutInflater().inflate(R.layout.view_ekyc2_numbers_selection_category, null);

        TextView txtCategory = view.findViewById(R.id.txtCategory);
        View llCategory = view.findViewById(R.id.llCategory);
        ImageView ivCategory = view.findViewById(R.id.ivCategory);

        txtCategory.setText(category);
        // The category name is stored as the tag; both the click listener and the de-select loop
        // in numberCategoryClicked read it.
        llCategory.setTag(category);
        llCategory.setOnClickListener(clickListenerNumberCategory);

        llCategory.setBackgroundResource(R.drawable.ripple_ekyc2_numbers_selection);
        ivCategory.setImageResource(getVanityIconUnselected(category));

        return view;
    }

    private void disableButtonContinue() {

        btnContinue.setText(R.string.ekyc2_select_number);
        btnContinue.setOnClickListener(null);
        btnContinue.setBackgroundResource(R.color.colorbuttondisabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
    }

    private void enableButtonContinue() {
        // select the number - enable the continue button
        String tag = (String) btnContinue.getTag();

        // In CHANGE mode, picking the number already held (the cancel button's tag, compared
        // ignoring case) keeps Continue disabled. The tag is set just before each call.
        if (mode.equals(Mode.CHANGE) && tag.equalsIgnoreCase((String) btnCancel.getTag())) {
            disableButtonContinue();
        } else {
            // The label and the click listener differ only in wording between CHANGE and the other
            // modes.
            String strNumberContinue = mode.equals(Mode.CHANGE) ? String.format(getContext().getString(R.string.ekyc2_numbers_selection_change_to_number), tag) : String.format(getContext().getString(R.string.ekyc2_select_specific_number), tag);
            btnContinue.setText(strNumberContinue);
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerContinue);
        }
    }

    private void setTextViewHTML(TextView textView, String html, ActionBarActivityBase.IURLLink listener) {
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Every URL span in the parsed HTML is swapped for one that calls the given listener, so a
        // tap reports the URL and the link is not opened.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, listener);
        }
        textView.setText(strBuilder);
    }

    /**
     * Replaces the url span with a clickable span that notifies the listener
     *
     * @param strBuilder the string to process
     * @param span       the url
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final ActionBarActivityBase.IURLLink listener) {
        // The original span's range and flags are copied before it is removed, so the clickable
        // span covers exactly the same text.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLinkClicked(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private int getVanityIconUnselected(String category) {
        // Categories without a vanity key, or with an unlisted key, get the empty icon;
        // getVanityIconSelected below follows the same rule.
        String vanityKey = mapVanityKeyMapping.get(category);

        if (vanityKey == null)
            return R.drawable.ic_icon_empty;

        switch (vanityKey) {
            case "platinum_numbers":
                return R.drawable.ic_ekyc2_vanity_platinum_gray;
            case "gold_numbers":
                return R.drawable.ic_ekyc2_vanity_gold_gray;
            case "goldplus_numbers":
                return R.drawable.ic_ekyc2_vanity_gold_plus_gray;
            case "silver_numbers":
                return R.drawable.ic_ekyc2_vanity_silver_gray;
            case "bronze_numbers":
                return R.drawable.ic_ekyc2_vanity_bronze_gray;
            default:
                return R.drawable.ic_icon_empty;
        }
    }

    private int getVanityIconSelected(String category) {
        String vanityKey = mapVanityKeyMapping.get(category);

        if (vanityKey == null)
            return R.drawable.ic_icon_empty;

        switch (vanityKey) {
            case "platinum_numbers":
                return R.drawable.ic_ekyc2_vanity_platinum_white;
            case "gold_numbers":
                return R.drawable.ic_ekyc2_vanity_gold_white;
            case "goldplus_numbers":
                return R.drawable.ic_ekyc2_vanity_gold_plus_white;
            case "silver_numbers":
                return R.drawable.ic_ekyc2_vanity_silver_white;
            case "bronze_numbers":
                return R.drawable.ic_ekyc2_vanity_bronze_white;
            default:
                return R.drawable.ic_icon_empty;
        }
    }

    private int getVanityBgSelected(String category) {
        String vanityKey = mapVanityKeyMapping.get(category);

        if (vanityKey == null)
            return R.drawable.ic_icon_empty;

        // Returns a colour resource used to tint the selected tab; unlisted keys fall back to
        // pink.
        switch (vanityKey) {
            case "platinum_numbers":
                return R.color.vanity_platinum;
            case "gold_numbers":
                return R.color.vanity_gold;
            case "goldplus_numbers":
                return R.color.vanity_gold_plus;
            case "silver_numbers":
                return R.color.vanity_silver;
            case "bronze_numbers":
                return R.color.vanity_bronze;
            default:
                return R.color.colorpink;
        }
    }

    private void numberCategoryClicked(View view, final String category) {
        // A tap on the active category (ignoring case) is ignored; loadNumbers clears
        // selectedCategory so the first tab after a reload is not skipped.
        if (category.equalsIgnoreCase(selectedCategory))
            return;

        Environment.hideSoftKeyboard(getContext(), edtSearch);

        TextView txtCategory = view.findViewById(R.id.txtCategory);
        ImageView ivCategory = view.findViewById(R.id.ivCategory);

        // Assigned before displayNumbers, because its delayed draw reads selectedCategory for the
        // price.
        selectedCategory = category;

        LinearLayout llNumbersCategories = findViewById(R.id.llNumbersCategories);

        // de-select all categories
        for (int i = 0; i < Objects.requireNonNull(llNumbersCategories).getChildCount(); i++) {
            View vCategory = llNumbersCategories.getChildAt(i).findViewById(R.id.llCategory);

            vCategory.setBackgroundResource(R.drawable.ripple_ekyc2_numbers_selection);
            ImageView ivCategoryTemp = vCategory.findViewById(R.id.ivCategory);
            ivCategoryTemp.setImageResource(getVanityIconUnselected((String) vCategory.getTag()));
            TextView txtCategoryTemp = vCategory.findViewById(R.id.txtCategory);
            txtCategoryTemp.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        }

        // display numbers
        startIndex = 0;
        displayNumbers(getFilteredNumbers(category, startIndex));

        // Select number category
        view.setBackgroundResource(R.drawable.shape_ekyc2_numbers_selection);
        // The selection shape is tinted with the category's colour using SRC_ATOP.
        view.getBackground().setColorFilter(getContext().getResources().getColor(getVanityBgSelected(category)), PorterDuff.Mode.SRC_ATOP);
        ivCategory.setImageResource(getVanityIconSelected(category));
        txtCategory.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

        // set the duration of the selected category
        if (mapVanity.containsKey(category)) {
            Integer duration = mapVanity.get(category);
            selectedNumberDuration = duration != null && duration != 0 ? duration.toString() : "0";
        } else
            selectedNumberDuration = "0";

        displayVanityDisclaimer(category, selectedNumberDuration);
    }

    private void onContinueClicked(View view) {
        if (listener != null)
            listener.onContinue((String) view.getTag(), selectedNumberDuration, selectedCategory, mapVanityKeyMapping.get(selectedCategory));

        Environment.hideSoftKeyboard(getContext(), edtSearch);

        dismiss();
    }

    private void onLoadOtherNumbersClicked() {
        // Advances one page. There is no wrap-around: the refresh control is disabled on the last
        // page, so a further page cannot be requested.
        startIndex += MAX_DISPLAY;
        displayNumbers(lineType.equals(SimOrder.LineType.PREPAID) ? getAllNumbers(mapNumbers, startIndex) : getFilteredNumbers(selectedCategory, startIndex));
    }

    private void onSearchClick() {
        // An empty field searches with null, which is an unfiltered reload shown with the search
        // overlay.
        if (edtSearch.getText().length() > 0)
            loadNumbers(true, edtSearch.getText().toString());
        else
            loadNumbers(true, null);

        Environment.hideSoftKeyboard(getContext(), edtSearch);
    }

    /**
     * Continue reports the choice first and then logs an analytics event.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContinueClicked(v);

            // Segment
            {
                Analytics.with(getContext()).track("EKYC - Continue Clicked");
            }
        }
    };

    private final View.OnClickListener clickListenerLoadOtherNumbers = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLoadOtherNumbersClicked();

            // Segment
            {
                Analytics.with(getContext()).track("EKYC - Show Different Number Clicked");
            }
        }
    };

    private final View.OnClickListener clickListenerNumberCategory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the category name set in getNumberCategoryView.
            final String categoryName = (String) v.getTag();

            numberCategoryClicked(v, categoryName);

            // Segment
            {
                Analytics.with(getContext()).track("EKYC - Number Filter Clicked", new Properties().putValue("Label", categoryName));
            }
        }
    };

    private final OnSingleClickListener clickListenerSearch = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The button is hidden and the preferred-number hint is restored; the next keystroke
            // shows the button again.
            btnSearch.setVisibility(View.GONE);
            edtSearch.setHint(R.string.ekyc2_numbers_enter_preferred_number);

            onSearchClick();
        }
    };

    /**
     * onLoadOtherNumbers must answer through the supplied callback for loading to finish.
     * onDismiss is called only by a back press or the back icon with an empty search field; the
     * close icon, cancel and continue do not call it.
     */
    public interface IBottomSheetDialogOthernumbers {
        void onLoadOtherNumbers(String search, Ekyc2ActivityBase.IOtherNumbersListener listener);

        void onContinue(String number, String duration, String category, String vanityKey);

        void onTermsAndConditions();

        void onDismiss();
    }
}
