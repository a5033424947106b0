/*
 * Shows a bottom sheet with three fixed sort options, each tagged with its key string, and reports
 * the tapped key to a listener. display stores the current key, marks the matching option's icon,
 * then shows the sheet expanded. A tap stores the tag as the new key, re-marks the icons, calls
 * onApplySort and dismisses; resetClick only re-marks DEFAULT.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class SheetSort extends BottomSheetBase {
	// ui views
	protected View viewDefault, viewPriceHighToLow, viewPriceLowToHigh;
	// member variables
	private String selectedSort = null;
	protected ISheetSort listener = null;
	
	public SheetSort(final Context context) {
		super(context);
		
		// setting ui
		setContentView(R.layout.sheet_pl_sort);
		
		loadComponents();
		initialize();
	}
	
	private void loadComponents() {
		viewDefault = findViewById(R.id.viewDefault);
		viewPriceHighToLow = findViewById(R.id.viewPriceHighToLow);
		viewPriceLowToHigh = findViewById(R.id.viewPriceLowToHigh);
		
	}
	
	private void initialize() {
		// These tags are the keys sent to onApplySort and matched in makeSelection, so the strings
		// must stay identical in both places.
		viewDefault.setTag("DEFAULT");
		viewDefault.setOnClickListener(clickListenerSortItem);
		
		viewPriceHighToLow.setTag("PRICE_HIGH_TO_LOW");
		viewPriceHighToLow.setOnClickListener(clickListenerSortItem);
		
		viewPriceLowToHigh.setTag("PRICE_LOW_TO_HIGH");
		viewPriceLowToHigh.setOnClickListener(clickListenerSortItem);
		
		findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
		
	}
	
	public void display(String selectedSort, ISheetSort listener) {
		// Switching on a null String throws NullPointerException, so null becomes an empty string;
		// an empty or unknown key leaves all three icons off.
		this.selectedSort = (selectedSort == null ? "" : selectedSort);
		this.listener = listener;
		
		setOnShowListener(dialogInterface -> {
			FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
				
			}
			
		});
		
		// making selection
		makeSelection();
		
		show();
	}
	
	/**
	 * Clears all three icons first so at most one is on afterwards; requireNonNull throws if an
	 * option lacks ivSortItemIcon.
	 */
	private void makeSelection() {
		// resetting all
		((ImageView) Objects.requireNonNull(viewPriceLowToHigh.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_off);
		((ImageView) Objects.requireNonNull(viewPriceHighToLow.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_off);
		((ImageView) Objects.requireNonNull(viewDefault.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_off);
		
		// making selection
		switch (selectedSort) {
			case "DEFAULT":
				((ImageView) Objects.requireNonNull(viewDefault.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
				
				break;
			
			case "PRICE_HIGH_TO_LOW":
				((ImageView) Objects.requireNonNull(viewPriceHighToLow.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
				
				break;
			
			case "PRICE_LOW_TO_HIGH":
				((ImageView) Objects.requireNonNull(viewPriceLowToHigh.findViewById(R.id.ivSortItemIcon))).setImageResource(R.drawable.option_on);
				
				break;
			
		}
		
	}
	
	/**
	 * Marks DEFAULT without notifying the listener or closing the sheet.
	 */
	protected void resetClick() {
		// reset state
		selectedSort = "DEFAULT";
		
		// applying selection
		makeSelection();
		
	}
	
	protected void sortItemClick(View view, String sort) {
		// applying selection
		selectedSort = sort;
		
		// making selection
		makeSelection();
		
		// apply sort
		if (listener != null) {
			listener.onApplySort(selectedSort);
			
		}
		
		dismiss();
		
	}
	
	/**
	 * The tapped option's tag is the sort key, e.g. viewPriceLowToHigh sends "PRICE_LOW_TO_HIGH".
	 */
	protected final View.OnClickListener clickListenerSortItem = view -> sortItemClick(view, (String) view.getTag());
	
	public interface ISheetSort {
		void onApplySort(String selectedSort);
		
		void onDismissed();
		
	}
	
}
