/*
 * Lists winners grouped by category in a bottom sheet. display clears the container, builds one
 * section per category with getWinnerCategoryView, expands the sheet and shows it. Each section
 * holds the category name and one row per winner. Each photo is loaded by Picasso, and the photo
 * and comment views are hidden when a winner has none.
 */
package com.selnenia.vivabahrain.feature.billnudging.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.feature.billnudging.model.Winner;
import com.selnenia.vivabahrain.feature.billnudging.model.WinnerCategory;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SheetWinners extends BottomSheetBase {


    // Views
    private View ivDetailsClose;
    /**
     * Cleared at the start of each display so sections from an earlier call are not kept.
     */
    private LinearLayout llWinnersCategories;

    // Data
    ArrayList<WinnerCategory> categories;


    public SheetWinners(Context context) {
        super(context);
        setContentView(R.layout.sheet_bn_all_winners);

        loadComponents();
        initialize();
    }

    @SuppressLint("WrongViewCast")
    private void loadComponents() {
        ivDetailsClose = findViewById(R.id.ivDetailsClose);
        llWinnersCategories = findViewById(R.id.llWinnersCategories);
    }

    private void initialize() {
        ivDetailsClose.setOnClickListener(clickListenerClose);
    }

    /**
     * categories and each category's winner list must be non-null because both are iterated
     * directly. An empty list gives an empty sheet.
     */
    public void display(ArrayList<WinnerCategory> categories) {
        this.categories = categories;

        llWinnersCategories.removeAllViews();

        for (WinnerCategory category : categories) {
            View categoryView = getWinnerCategoryView(category);
            llWinnersCategories.addView(categoryView);
        }

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    private View getWinnerCategoryView(WinnerCategory category) {
        // Inflated without a parent; the caller attaches it with addView.
        View view = getLayoutInflater().inflate(R.layout.view_bn_winners_category, null, false);

        TextView txtWinnersDate = view.findViewById(R.id.txtWinnersDate);
        txtWinnersDate.setText(category.getName());

        LinearLayout llWinners = view.findViewById(R.id.llWinners);
        // Starts the winner list empty so only the rows built below appear.
        llWinners.removeAllViews();

        for (Winner winner : category.getWinners()) {
            View winnerView = getLayoutInflater().inflate(R.layout.view_bn_winner, null, false);

            // Picasso loads the image into the view asynchronously. Without an image, the view is
            // set to GONE so it takes no space.
            if (winner.hasImage()) {
                ShapeableImageView sivWinner = winnerView.findViewById(R.id.sivWinner);
                Picasso.get().load(winner.getImage()).into(sivWinner);
            } else {
                winnerView.findViewById(R.id.sivWinner).setVisibility(View.GONE);
            }

            TextView txtName = winnerView.findViewById(R.id.txtName);
            txtName.setText(winner.getName());

            TextView txtDate = winnerView.findViewById(R.id.txtDate);
            // The date field shows the winner's title text.
            txtDate.setText(winner.getTitle());

            if (winner.hasMessage()) {
                TextView txtComment = winnerView.findViewById(R.id.txtComment);
                txtComment.setText(winner.getMessage());
            } else {
                winnerView.findViewById(R.id.txtComment).setVisibility(View.GONE);
            }

            llWinners.addView(winnerView);
        }

        return view;
    }

    // Listeners
    private final OnSingleClickListener clickListenerClose = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Closes the sheet; the built sections stay until the next display clears them.
            SheetWinners.this.dismiss();
        }
    };
}
