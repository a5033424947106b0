/*
 * Shows the digital gift cards available to one line, grouped under category chips, and lets the
 * user switch line and category. onCreate binds views, styles the toolbar for guest or signed-in
 * use, then calls loadCards, which shows skeleton rows and asks the DgcDataHandler singleton for
 * data. When that call returns, the chips are rebuilt and the selected one is clicked in code,
 * which renders its card rows. selectedMsisdn and selectedCardCategoryId are the shared state: the
 * line sheet changes the first and reloads, chip clicks change the second, and both are passed to
 * the details screen.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.feature.digitalgiftcards.adapter.AdapterDigitalGiftCards;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityDgc extends ActionBarActivityBase implements DataHandlerErrorListener {

    private RecyclerView rvGiftCards;
    private TextView txtMSISDN;
    private View llMSISDN;
    private View ivArrowMSISDN;
    private View viewCategories;

    /**
     * Starts as the profile username and is replaced by selectLine; card and category lookups use
     * it.
     */
    private String selectedMsisdn = null;
    /**
     * First taken from the CATEGORY_ID extra to preselect a chip, then overwritten by each chip
     * click, including -1 for the all-cards chip.
     */
    private String selectedCardCategoryId = null;

    /**
     * The chip tag is the category id set in getCategoryView.
     */
    private final View.OnClickListener clickListenerCategory = view -> onSelectcategory(view, (String) view.getTag());

    private final AdapterDigitalGiftCards.DgcListener listener = this::openCardDetails;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
          if (!vivaProfile.isLoggedIn()) {
            if (data != null) {
                if (data.getIntExtra("DONE", 0) == 1) {
                    finish();
                    return;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dgc;
    }

    @Override
    protected void onCreate() {
        loadComponents();
        initialize();
        loadCards();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public <T> void onDataResultError(DataResult result, ErrorInfo error, Class<T> clazz, String tag) {
        // preProcessResult may consume the result first. Otherwise the dialog uses the message
        // resource id when there is no message text, else the title and message; in both cases OK
        // finishes the activity.
        if (preProcessResult(result)) return;
        if (error.getMessage() == null)
            displaySTCDialog(-1, error.getMessageResId(), R.string.generic_ok, this::finish);
        else
            displaySTCDialog(error.getTitle(), error.getMessage(), R.string.generic_ok, this::finish);
    }

    @Override
    public void goBack() {
        finish();
    }

    private void loadComponents() {
        rvGiftCards = findViewById(R.id.rvGiftCards);
        txtMSISDN = findViewById(R.id.txtMSISDN);
        llMSISDN = findViewById(R.id.llMSISDN);
        ivArrowMSISDN = findViewById(R.id.ivArrowMSISDN);
        viewCategories = findViewById(R.id.viewCategories);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guests get a different title, a white status bar and toolbar, dark title text and the
        // primary back icon; that styling is applied only when an action bar exists.
        setToolbarTitle(vivaProfile.isLoggedIn() ? R.string.dgc : R.string.dgc_guest_voucher, true);
        if (vivaProfile.isLoggedIn()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
                changeStatusBarColor(R.color.colorwhite, false);
                TextView txtToolbarTitle = findViewById(R.id.txtToolbarTitle);
                txtToolbarTitle.setTextColor(ContextCompat.getColor(ActivityDgc.this, R.color.colortext));
                View clToolbar = findViewById(R.id.clToolbar);
                clToolbar.setBackgroundResource(R.color.colorwhite);
                setActivityToolbarTitle(getString(R.string.dgc));

            }
        }
        selectedCardCategoryId = getIntent().getStringExtra("CATEGORY_ID");
        selectedMsisdn = vivaProfile.getUsername();
        txtMSISDN.setText(selectedMsisdn);
        // loadCards, which runs right after initialize, removes this listener again until the data
        // arrives.
        llMSISDN.setOnClickListener(clickListenerMsisdn);
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        // Guests see no line selector at all.
        if (!vivaProfile.isLoggedIn()) {
            findViewById(R.id.llMSISDN).setVisibility(View.GONE);
        }
    }

    /**
     * Installs an empty adapter with a no-op listener and overlays four row_dgc placeholder rows;
     * displayCards later replaces the adapter.
     */
    private void displaySkeletons() {
        ArrayList<DigitalGiftCardsRow> cardsRows = new ArrayList<>();
        AdapterDigitalGiftCards adapter = new AdapterDigitalGiftCards(ActivityDgc.this, cardsRows, card -> {
        });
        rvGiftCards.setLayoutManager(new LinearLayoutManager(ActivityDgc.this));
        rvGiftCards.setAdapter(adapter);
        SkeletonLayoutUtils.applySkeleton(rvGiftCards, R.layout.row_dgc, 4).showSkeleton();
    }

    /**
     * Puts the screen into a loading state while the request runs: categories hidden, line arrow
     * hidden and line picker disabled.
     */
    private void loadCards() {
        displaySkeletons();
        viewCategories.setVisibility(View.GONE);
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        DgcDataHandler.getInstance().loadDigitalGiftCards(selectedMsisdn,
                ActivityDgc.this,
                (view, error) -> {
                    // Clicking the returned chip runs onSelectcategory, which renders the cards,
                    // so the first cards after each load come from this click.
                    displayCardCategories().
                            findViewById(R.id.txtCategory).
                            callOnClick();
                    // The arrow and picker come back only when there is more than one line; with a
                    // single line the picker stays disabled.
                    if (DgcDataHandler.getInstance().getLines().size() > 1) {
                        ivArrowMSISDN.setVisibility(View.VISIBLE);
                        llMSISDN.setOnClickListener(clickListenerMsisdn);
                    }
                });
    }

    /**
     * Rebuilds all chips from scratch on each load. An all-cards chip with id -1, holding every
     * card of the line, goes first and is the default; a category chip replaces it when its id
     * equals the incoming id after Environment.replaceEscape on both sides, and the last match
     * wins. Returns the chip item view, so the caller looks up txtCategory inside it.
     */
    private View displayCardCategories() {
        viewCategories.setVisibility(View.VISIBLE);
        LinearLayout llCardsCategories = viewCategories.findViewById(R.id.llCardsCategories);
        llCardsCategories.removeAllViews();
        ArrayList<DigitalGiftCardCategory> categories = DgcDataHandler.getInstance().getCategories(selectedMsisdn);
        DigitalGiftCardCategory allCategory = new DigitalGiftCardCategory();
        allCategory.setName(getString(R.string.dgc_all_cards));
        allCategory.setId("-1");
        allCategory.addAllCards(DgcDataHandler.getInstance().getAllCards(selectedMsisdn));
        View selectedCategory = getCategoryView(allCategory);
        llCardsCategories.addView(selectedCategory);
        for (DigitalGiftCardCategory category : categories) {
            View cardCategoryView = getCategoryView(category);
            if (selectedCardCategoryId != null
                    && Environment.replaceEscape(selectedCardCategoryId).equals(Environment.replaceEscape(category.getId()))) {
                selectedCategory = cardCategoryView;
            }
            llCardsCategories.addView(cardCategoryView);
        }

        HorizontalScrollView hsvCategories = findViewById(R.id.hsvCategories);
        View finalSelectedCategory = selectedCategory;

        // scroll the selected category into view once the layout is done
        hsvCategories.post(() -> {
            // In LTR the target scrollX is the chip's left minus half its width minus the
            // scroller's left, e.g. 600 - 200/2 - 0 = 500; in RTL it is the chip's right minus the
            // scroller's right. The scroll animates over 375 ms.
            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(hsvCategories, "scrollX",
                    Environment.isRTL(ActivityDgc.this) ?
                            finalSelectedCategory.getRight() - hsvCategories.getRight()
                            :
                            finalSelectedCategory.getLeft() - (finalSelectedCategory.getWidth() / 2) - hsvCategories.getLeft());
            scrollAnimator.setDuration(375);
            scrollAnimator.start();

        });

        // Sets the row visible again on a later main-loop pass, 1 ms out.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            viewCategories.setVisibility(View.VISIBLE);
        }, 1);

        return selectedCategory;
    }

    /**
     * Inflated with no parent. Each chip starts in the off style with subtext color, and its tag
     * holds the category id that clickListenerCategory reads back.
     */
    private View getCategoryView(DigitalGiftCardCategory category) {
        View itemCategory = getLayoutInflater().inflate(R.layout.item_dgc_category, null);
        TextView txtCategory = itemCategory.findViewById(R.id.txtCategory);
        txtCategory.setText(category.getName());
        txtCategory.setTag(category.getId());
        txtCategory.setOnClickListener(clickListenerCategory);
        txtCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
        txtCategory.setTextColor(ContextCompat.getColor(ActivityDgc.this, R.color.colorsubtext));
        return itemCategory;
    }

    /**
     * Fetches the rows for the line and category and installs a fresh adapter wired to
     * openCardDetails; the parameters shadow the fields of the same names.
     */
    private void displayCards(String selectedMsisdn, String selectedCardCategoryId) {
        ArrayList<DigitalGiftCardsRow> cardsRows = DgcDataHandler.getInstance().getCategoryCardsRows(selectedMsisdn, selectedCardCategoryId);
        rvGiftCards.setLayoutManager(new LinearLayoutManager(ActivityDgc.this));
        AdapterDigitalGiftCards cardsAdapter = new AdapterDigitalGiftCards(ActivityDgc.this, cardsRows, listener);
        rvGiftCards.setAdapter(cardsAdapter);
    }

    private final View.OnClickListener clickListenerMsisdn = view -> showSheetSelectLines();

    /**
     * btnConfirm's tag carries the choice: it starts as the current msisdn string and becomes the
     * tapped line's StcLine once a line is clicked.
     */
    private void showSheetSelectLines() {
        BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(R.layout.acct_summary_sheet_lines);
        LinearLayout llLines = sheetDialog.findViewById(R.id.llLines);
        View btnConfirm = sheetDialog.findViewById(R.id.btnConfirm);
        ArrayList<View> lineViews = new ArrayList<>();
        // Turns every line's radio icon off, then turns the tapped one on.
        View.OnClickListener clickListener = view -> {
            for (View childLineView : lineViews) {
                ImageView ivIconLine = childLineView.findViewById(R.id.ivIconLine);
                ivIconLine.setImageResource(R.drawable.option_off);
            }
            ImageView ivIconLine = view.findViewById(R.id.ivIconLine);
            ivIconLine.setImageResource(R.drawable.option_on);
            Objects.requireNonNull(btnConfirm).setTag(view.getTag());
        };
        Objects.requireNonNull(btnConfirm).setTag(selectedMsisdn);
        for (StcLine accLine : DgcDataHandler.getInstance().getLines()) {
            View lineView = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);

            // Each line is inserted before the last existing child of llLines, so the lines keep
            // their order ahead of it: with one child, the first line goes at index 0 and the next
            // at 1.
            int childIndex = Objects.requireNonNull(llLines).getChildCount() - 1;
            llLines.addView(lineView, childIndex);
            lineViews.add(lineView);

            View llLineInfo = lineView.findViewById(R.id.llLineInfo);
            llLineInfo.setTag(accLine);
            llLineInfo.setOnClickListener(clickListener);

            ImageView ivIconLine = lineView.findViewById(R.id.ivIconLine);

            ivIconLine.setImageResource(R.drawable.option_off);
            // Preselects the line whose stripped msisdn matches the current one, ignoring case.
            if (accLine.getMsisdnStripped().equalsIgnoreCase(selectedMsisdn))
                ivIconLine.setImageResource(R.drawable.option_on);

            TextView txtTitle = lineView.findViewById(R.id.txtTitleLine);
            // A missing or blank nickname falls back to the stripped msisdn.
            String title = accLine.getNickname() != null && accLine.getNickname().trim().length() > 0 ? accLine.getNickname() : accLine.getMsisdnStripped();
            txtTitle.setText(title);
            TextView txtSubitle = lineView.findViewById(R.id.txtSubitleLine);
            txtSubitle.setText(accLine.getServicePlan());
            txtSubitle.setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            lineView.findViewById(R.id.txtTitleLine)
                    .setTextDirection(!Environment.isRTL(this) ?
                            View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        }

        // Acts 300 ms after the tap, then reloads through selectLine even when the same line is
        // confirmed.
        Objects.requireNonNull(btnConfirm).setOnClickListener(v -> handler.postDelayed(() -> {
            // the tag is still the current msisdn string when no line was picked
            Object selectedTag = v.getTag();
            String msisdn = selectedTag instanceof StcLine ? ((StcLine) selectedTag).getMsisdnStripped() : (String) selectedTag;
            selectLine(msisdn);
            sheetDialog.dismiss();
        }, 300));

        // The peek height is set to the screen height, so the sheet opens as tall as the screen
        // allows.
        sheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(this).y);
        sheetDialog.show();
    }

    /**
     * The category id is kept, so the reload preselects the same chip if the new line has it, else
     * the all-cards chip.
     */
    private void selectLine(String selectedMsisdn) {
        this.selectedMsisdn = selectedMsisdn;
        txtMSISDN.setText(selectedMsisdn);
        loadCards();
    }

    /**
     * Guests open the guest details screen; the result for request code 2147 comes back through
     * onActivityResult.
     */
    private void openCardDetails(DigitalGiftCard card) {
        Intent intent = new Intent(ActivityDgc.this, vivaProfile.isLoggedIn() ? ActivityDgcDetails.class : com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcDetails.class);
        intent.putExtra("MSISDN", selectedMsisdn);
        intent.putExtra("CATEGORY_ID", selectedCardCategoryId);
        intent.putExtra("CARD_NAME", card.getName());
        intent.putParcelableArrayListExtra("VARIANTS", card.getVariants());
        startActivityForResult(intent, 2147);
    }

    /**
     * Every chip is reset to the off style before the cards render, then only the tapped one is
     * styled on; txtCategory is the chip's TextView, hence the cast.
     */
    private void onSelectcategory(View txtCategory, String categoryId) {
        selectedCardCategoryId = categoryId;
        LinearLayout parentLayout = viewCategories.findViewById(R.id.llCardsCategories);
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View childView = parentLayout.getChildAt(i);
            TextView txtCard = childView.findViewById(R.id.txtCategory);
            txtCard.setBackgroundResource(R.drawable.ripple_item_category_off);
            txtCard.setTextColor(ContextCompat.getColor(ActivityDgc.this, R.color.colorsubtext));
        }
        displayCards(selectedMsisdn, selectedCardCategoryId);
        txtCategory.setBackgroundResource(R.drawable.ripple_item_category_on);
        ((TextView) txtCategory).setTextColor(ContextCompat.getColor(ActivityDgc.this, R.color.colorwhite));
    }

    public enum Source {
        ESHOP, ACCOUNT_SUMMARY;
    }
}
