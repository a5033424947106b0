/*
 * Shows a bottom sheet of brand chips, with an "all" entry first, and reports the tapped brand to
 * a listener. display stores the current brand and listener, inflates one item per brand into the
 * ConstraintLayout and its Flow helper, then shows the sheet fully expanded. A tap restyles the
 * item through makeSelection, forwards the brand to onApplyFilter and closes the sheet; resetClick
 * only moves the highlight. allBrandView and selectedBrandView stay null until display builds the
 * items.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.element;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public class SheetBrandFilter extends BottomSheetBase {
	// ui views
	private ConstraintLayout clDetails;
	private Flow flowLayout;
	// member variables
	private String selectedBrand = null;
	/**
	 * selectedBrandView is the item currently styled as chosen, null when no item matched;
	 * allBrandView is the first item built, the inserted "all" entry.
	 */
	private View selectedBrandView = null, allBrandView = null;
	protected ISheetBrandFilter listener = null;
	
	public SheetBrandFilter(final Context context) {
		super(context);
		
		// setting ui
		setContentView(R.layout.sheet_pl_brand_filter);
		
		loadComponents();
		initialize();
	}
	
	private void loadComponents() {
		flowLayout = findViewById(R.id.flowLayout);
		clDetails = findViewById(R.id.clDetails);
		
	}
	
	private void initialize() {
		findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
		
	}
	
	public void display(String selectedBrand, ArrayList<String> brandsList, ISheetBrandFilter listener) {
		// The field gets an empty string for null, but the item marking uses the raw parameter,
		// where equalsIgnoreCase(null) is false, so null highlights nothing.
		this.selectedBrand = (selectedBrand == null ? "" : selectedBrand);
		this.listener = listener;
		
		setOnShowListener(dialogInterface -> {
			FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
				
			}
			
		});
		
		// building brand items
		initialize(selectedBrand, brandsList);
		
		show();
	}
	
	/**
	 * Inserts the localized "all" label at index 0 of the caller's own list, so that list grows by
	 * one entry per call.
	 */
	private void initialize(String selectedBrand, ArrayList<String> brandsList) {
		// adding all item
		brandsList.add(0, getContext().getString(R.string.pl_filter_brand_all));
		
		// adding items and marking the selected one
		View view;
		for (String brand : brandsList) {
			view = getLayoutInflater().inflate(R.layout.view_pl_brand_filter_item, clDetails, false);
			// Flow references its children by id, so each item needs its own generated id before
			// it is added.
			view.setId(View.generateViewId());
			
			// Only the first view ever built is kept, which is the "all" item inserted at index 0.
			if (allBrandView == null) {
				allBrandView = view;
				
			}
			
			((TextView) view.findViewById(R.id.txtFilter)).setText(brand);
			
			// Matching ignores case, so a selected brand "zed" highlights an item labelled "ZED".
			if (brand.equalsIgnoreCase(selectedBrand)) {
				((TextView) view.findViewById(R.id.txtFilter)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
				(view.findViewById(R.id.clBrandFilterContent)).setBackgroundResource(R.drawable.shape_pl_solid_selection_bg);
				
				selectedBrandView = view;
				
			}
			
			// The brand travels on the click target's tag, and clickListenerBrand reads it back.
			view.findViewById(R.id.llClick).setTag(brand);
			view.findViewById(R.id.llClick).setOnClickListener(clickListenerBrand);
			view.setVisibility(View.VISIBLE);
			clDetails.addView(view);
			
			flowLayout.addView(view);
			
		}
		
	}
	
	private void makeSelection(View newSelectedBrandView, String newSelectedBrand) {
		if (selectedBrandView != null) {
			((TextView) selectedBrandView.findViewById(R.id.txtFilter)).setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
			selectedBrandView.findViewById(R.id.clBrandFilterContent).setBackgroundResource(R.drawable.shape_pl_border_bg);
			
		}
		
		// assigning view
		this.selectedBrandView = newSelectedBrandView;
		
		// making selection
		((TextView) selectedBrandView.findViewById(R.id.txtFilter)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
		selectedBrandView.findViewById(R.id.clBrandFilterContent).setBackgroundResource(R.drawable.shape_pl_solid_selection_bg);
		
		// applying selection
		selectedBrand = newSelectedBrand;
		
	}
	
	protected void resetClick() {
		// reset state
		selectedBrand = "All";
		
		// applying selection
		makeSelection(allBrandView, "All");
		
	}
	
	/**
	 * The view passed in is the tapped llClick; makeSelection restyles the view two parent levels
	 * above it, expected to be the item holding txtFilter and clBrandFilterContent.
	 */
	protected void brandFilterClick(View view, String brand) {
		// applying selection
		selectedBrand = brand;
		
		// making selection
		makeSelection((View) view.getParent().getParent(), selectedBrand);
		
		// apply filter
		if (listener != null) {
			listener.onApplyFilter(selectedBrand);
			
		}
		
		dismiss();
		
	}
	
	protected final View.OnClickListener clickListenerBrand = view -> brandFilterClick(view, (String) view.getTag());
	
	public interface ISheetBrandFilter {
		void onApplyFilter(String selectedBrand);
		
		void onDismissed();
		
	}
	
}
