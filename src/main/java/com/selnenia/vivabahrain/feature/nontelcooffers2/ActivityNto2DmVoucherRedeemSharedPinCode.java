/*
 * Redeemed-voucher screen that replaces the base screen's single pin box with a swipeable pager of
 * code pages and a row of pointers. initialize sets viewDmCodes, which showCodes and
 * adjustTopBannersPointers both search, so initialize must run before either of them. showCodes
 * fills the pager and builds the pointers. The page-change listener then keeps the wide selected
 * pointer in step with the current page, mirroring the index for right-to-left layouts.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.adapter.AdapterNto2SharedCodes;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;

import java.util.ArrayList;

public class ActivityNto2DmVoucherRedeemSharedPinCode extends ActivityNtoVoucherRedeemSharedPinCode {

	private View	viewDmCodes;

	@Override
	protected void initialize(boolean hasPassedInPin) {
		super.initialize(hasPassedInPin);

		// Dm codes container
		viewDmCodes = findViewById(R.id.viewDmCodes);
		viewDmCodes.setVisibility(View.VISIBLE);

		if (merchant.isInsureTechMerchant(voucher))
			findViewById(R.id.txtInsureTech).setVisibility(View.VISIBLE);

		findViewById(R.id.viewEstimatedSavings).setVisibility(View.GONE);

		// The single pin box is hidden because the pager below shows the same sharedPin.
		findViewById(R.id.clSharedPinCode).setVisibility(View.GONE);

		showCodes();
	}

	//region *** Slider Handlers ***

	private void showCodes() {
		// The list holds sharedPin twice, or once when isHalaMerchant is true, so the pager has
		// one or two pages.
		ArrayList<String> codes = new ArrayList<>();
		codes.add(sharedPin);
		if (!merchant.isHalaMerchant(voucher))
			codes.add(sharedPin);

		ViewPagerWrapContent viewPagerCodes = viewDmCodes.findViewById(R.id.vpCodes);
		// Whichever page is tapped, the copy callback puts sharedPin on the clipboard under the
		// label Promo Code.
		AdapterNto2SharedCodes adapter = new AdapterNto2SharedCodes(this, codes, view -> {
			ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData myClip = ClipData.newPlainText("Promo Code", sharedPin);
			myClipboard.setPrimaryClip(myClip);
		});
		// With at most two pages, a limit of 2 keeps every page built while swiping.
		viewPagerCodes.setOffscreenPageLimit(2);
		viewPagerCodes.setAdapter(adapter);
		viewPagerCodes.addOnPageChangeListener(pageChangeListenerCodes);

		// In RTL the pager opens on the last index, which the first pointer (the rightmost) marks
		// below.
		if (Environment.isRTL(this) && !codes.isEmpty())
			viewPagerCodes.setCurrentItem(codes.size() - 1);

		// Slider Pointers
		if (codes.size() <= 1) {
			viewDmCodes.findViewById(R.id.hsvCodesPointers).setVisibility(View.GONE);
		} else {
			LinearLayout llSliderPointer = viewDmCodes.findViewById(R.id.llCodesPointers);
			// Clearing first keeps pointers from piling up if showCodes runs again.
			llSliderPointer.removeAllViews();
			for (int i = 0; i < codes.size(); i++) {
				View view = getLayoutInflater().inflate(R.layout.view_nto2_dm_pointer, null);
				View pointerView = view.findViewById(R.id.viewPointer);
				ViewGroup.LayoutParams params = pointerView.getLayoutParams();
				// The selected pointer starts at index 0, which marks the first page in LTR and the
				// last page in RTL, and it is drawn wider than the others.
				params.width = (int) (getResources().getDimension(i == 0 ? R.dimen.nto2_dm_pointer_width_selected : R.dimen.nto2_dm_pointer_size));
				pointerView.setBackgroundResource(i == 0 ? R.drawable.shape_nto2_dm_pointer_selected : R.drawable.shape_nto2_dm_pointer_unselected);

				ViewGroup vg = (ViewGroup) view;
				// This assumes the inflated pointer layout has a LayoutTransition; enabling
				// CHANGING makes the width swaps done in adjustTopBannersPointers animate over 300
				// ms.
				vg.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
				vg.getLayoutTransition().setDuration(300);

				llSliderPointer.addView(view);
			}
		}
	}

	private final ViewPager.OnPageChangeListener pageChangeListenerCodes = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			adjustTopBannersPointers(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	protected void adjustTopBannersPointers(int pos) {
		LinearLayout llPointers = viewDmCodes.findViewById(R.id.llCodesPointers);
		// Mirrors the page index onto pointer order: with two pointers in RTL, page 1 gives 2 - 1
		// - 1 = 0, the first pointer.
		if (Environment.isRTL(this))
			pos = llPointers.getChildCount() - pos - 1;
		for (int i = 0; i < llPointers.getChildCount(); i++) {
			View pointerView = llPointers.getChildAt(i).findViewById(R.id.viewPointer);

			if (pos == i) {
				pointerView.setBackgroundResource(R.drawable.shape_nto2_dm_pointer_selected);

				ViewGroup.LayoutParams params = pointerView.getLayoutParams();
				params.width = (int) (getResources().getDimension(R.dimen.nto2_dm_pointer_width_selected));
			} else {
				ViewGroup.LayoutParams params = pointerView.getLayoutParams();
				params.width = (int) (getResources().getDimension(R.dimen.nto2_dm_pointer_size));
				pointerView.setBackgroundResource(R.drawable.shape_nto2_dm_pointer_unselected);
			}
		}
	}

	//endregion

}
