/*
 * Builds and validates a delivery address form of six EditTextControl fields: house, floor, road,
 * block, city and directions. init sets each field's hint, icons, input type and limits, and gives
 * all six one shared listener. That listener keeps focus styling on one field and opens a city
 * bottom sheet on click. The sheet lists city names from resources with a live search; tapping a
 * row marks it, then after 300 ms fires a hidden confirm button that stores the city and closes
 * the sheet. checkAddress runs every field's error check, and init must run before anything else.
 */
package com.selnenia.vivabahrain.feature.ekyc2.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ControllerDeliveryAddress {
	/**
	 * All six are created in init; the shared listener compares against each of them, so none may
	 * be null when a callback fires.
	 */
	private EditTextControl edcHouseNumber, edcFloorNumber, edcRoadNumber, edcBlockNumber, edcCity, edcDirections;
	/**
	 * Context from init, used to build the sheet, inflate city rows and resolve colors.
	 */
	private Context context;

	/**
	 * House and floor take text but exclude '&', while road and block use a numeric input type.
	 * House, road and block allow up to 10 characters and floor up to 5. City is a non-mandatory
	 * selector, and directions may span up to 5 lines.
	 */
	public void init(Context context, View viewHouse, View viewFloor, View viewRoad, View viewBlock, View viewCity, View viewDirections) {
		this.context = context;
		edcHouseNumber = new EditTextControl(viewHouse);
		edcHouseNumber.setHint(R.string.ekyc2_address_house_number);
		edcHouseNumber.setIcon(R.drawable.ic_ekyc2_house_number, R.drawable.ic_ekyc2_house_number_focused, R.drawable.ic_ekyc2_house_number_error);
		edcHouseNumber.setInputType(InputType.TYPE_CLASS_TEXT);
		edcHouseNumber.setMaxLength(10);
		edcHouseNumber.setMandatory(true);		
		// The same exclusion list object is shared by the house and floor controls.
		ArrayList<Character> exclude = new ArrayList<Character>();
		exclude.add('&');
		edcHouseNumber.setExcludedCahracters(exclude);

		edcFloorNumber = new EditTextControl(viewFloor);
		edcFloorNumber.setHint(R.string.ekyc2_address_floor_number);
		edcFloorNumber.setIcon(R.drawable.ic_ekyc2_floor_number, R.drawable.ic_ekyc2_floor_number_focused, R.drawable.ic_ekyc2_floor_number_error);
		edcFloorNumber.setInputType(InputType.TYPE_CLASS_TEXT);
		edcFloorNumber.setMaxLength(5);
		edcFloorNumber.setMandatory(true);
		edcFloorNumber.setExcludedCahracters(exclude);

		edcRoadNumber = new EditTextControl(viewRoad);
		edcRoadNumber.setHint(R.string.ekyc2_address_road_number);
		edcRoadNumber.setIcon(R.drawable.ic_ekyc2_road_number, R.drawable.ic_ekyc2_road_number_focused, R.drawable.ic_ekyc2_road_number_error);
		edcRoadNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		edcRoadNumber.setMaxLength(10);
		edcRoadNumber.setMandatory(true);

		edcBlockNumber = new EditTextControl(viewBlock);
		edcBlockNumber.setHint(R.string.ekyc2_address_block_number);
		edcBlockNumber.setIcon(R.drawable.ic_ekyc2_block_number, R.drawable.ic_ekyc2_block_number_focused, R.drawable.ic_ekyc2_block_number_error);
		edcBlockNumber.setMandatory(true);
		edcBlockNumber.setMaxLength(10);
		edcBlockNumber.setInputType(InputType.TYPE_CLASS_NUMBER);

		edcCity = new EditTextControl(viewCity);
		edcCity.setHint(R.string.ekyc2_address_city);
		edcCity.setIcon(R.drawable.ic_ekyc2_city, R.drawable.ic_ekyc2_city_focused, R.drawable.ic_ekyc2_city_error);
		edcCity.setMandatory(false);
		edcCity.setSelector(true);

		edcDirections = new EditTextControl(viewDirections);
		edcDirections.setHint(R.string.ekyc2_address_directions);
		edcDirections.setIcon(R.drawable.ic_ekyc2_directions, R.drawable.ic_ekyc2_directions_focused, R.drawable.ic_ekyc2_directions_error);
		edcDirections.setMaxLines(5);

		edcHouseNumber.setListener(listener);
		edcRoadNumber.setListener(listener);
		edcBlockNumber.setListener(listener);
		edcFloorNumber.setListener(listener);
		edcCity.setListener(listener);
		edcDirections.setListener(listener);
	}

	/**
	 * Returns true only if every one of the six checkForError calls returns 0.
	 */
	public boolean checkAddress() {
		// non-short-circuit so every field shows its own error state
		return edcHouseNumber.checkForError() == 0 & edcBlockNumber.checkForError() == 0
				& edcFloorNumber.checkForError() == 0 & edcCity.checkForError() == 0
				& edcRoadNumber.checkForError() == 0 & edcDirections.checkForError() == 0;
	}

	private final EditTextControl.IEditTextControl listener = new EditTextControl.IEditTextControl() {
		@Override
		public void onFocused(EditTextControl edt) {
			// Every field other than the one that gained focus drops its focused state, so only
			// the newly focused control keeps its focused look.
			if (!edcHouseNumber.equals(edt)) edcHouseNumber.loseFocus();
			if (!edcRoadNumber.equals(edt)) edcRoadNumber.loseFocus();
			if (!edcBlockNumber.equals(edt)) edcBlockNumber.loseFocus();
			if (!edcFloorNumber.equals(edt)) edcFloorNumber.loseFocus();
			if (!edcCity.equals(edt)) edcCity.loseFocus();
			if (!edcDirections.equals(edt)) edcDirections.loseFocus();
		}

		@Override
		public void onClick(EditTextControl edt) {
			// A click reported by any of the six controls opens the city sheet; the requestFocus
			// call on directions runs right away, while the sheet is still open.
			showSheetCities();
			edcDirections.requestFocus(2);
		}
	};

	/**
	 * Uses the directions field as the target for hiding the keyboard.
	 */
	public void hideSoftKeyboard(Context context) {
		Environment.hideSoftKeyboard(context, edcDirections.getEdt());
	}
	public void showSoftKeyboard(Context context) {
		Environment.showSoftKeyboard(context, edcHouseNumber.getEdt());
	}

	public String getHouse() {
		return edcHouseNumber.getValue();
	}
	public String getFloor() {
		return edcFloorNumber.getValue();
	}
	public String getRoad() {
		return edcRoadNumber.getValue();
	}

	public String getCity() {
		return edcCity.getValue();
	}
	public String getDisplayCity() {
		return edcCity.getDisplayValue();
	}

	public String getBlock() {
		return edcBlockNumber.getValue();
	}
	public String getDirections() {
		return edcDirections.getValue();
	}

	public void setHouse(String house) {
		edcHouseNumber.setValue(house);
	}
	public void setFloor(String house) {
		edcFloorNumber.setValue(house);
	}
	public void setRoad(String house) {
		edcRoadNumber.setValue(house);
	}
	public void setCity(String en, String ar) {
		edcCity.setPrefilledValue(en, ar);
	}
	public void setBlock(String house) {
		edcBlockNumber.setValue(house);
	}
	public void setDirections(String value) {
		edcDirections.setValue(value);
	}

	/**
	 * Builds a fresh sheet on every call. The confirm button is hidden but still drives the
	 * selection: fillCities enables it with clickListener, and a row tap calls it
	 * programmatically.
	 */
	private void showSheetCities() {
		BottomSheetDialog sheetCities = new BottomSheetDialog(context);
		sheetCities.setContentView(R.layout.sheet_ekyc2_deliverydetails_cities);
		Button btnConfirm = sheetCities.findViewById(R.id.btnCityConfirm);
		btnConfirm.setVisibility(View.GONE);
		LinearLayout llCities = sheetCities.findViewById(R.id.llCities);
		Objects.requireNonNull(llCities).removeAllViews();

		// Both arrays are read by the same index, so they must list cities in the same order, and
		// the English array must be at least as long as listCitiesAr or the loop throws. A
		// repeated name in listCitiesAr keeps only the last English value.
		final List<String> listCitiesAr = Arrays.asList((context.getResources().getStringArray(R.array.ekyc2_bahraincities)));
		final List<String> listCitiesEn = Arrays.asList((context.getResources().getStringArray(R.array.ekyc2_bahraincities_en)));
		final HashMap<String, String> citiesMap = new HashMap<>();
		for(int i = 0; i<listCitiesAr.size(); i++) {
			citiesMap.put(listCitiesAr.get(i), listCitiesEn.get(i));
		}
		final ArrayList<String> listCurrentCities = new ArrayList<>(listCitiesAr);
		final EditText edtSearch = sheetCities.findViewById(R.id.edtSearch);

		// Reads the chosen name from the button's tag, which a row tap sets, then closes the
		// sheet.
		final View.OnClickListener clickListener = v -> {
			onCitySelected((String)v.getTag(), citiesMap);
			sheetCities.dismiss();
		};
		fillCities(edtSearch, btnConfirm, llCities, listCurrentCities, clickListener);
		Objects.requireNonNull(edtSearch).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Search is a case-insensitive substring match over listCitiesAr only; for example,
			// typing ma keeps every name that contains ma in any case, and an empty query restores
			// the full list. Each edit rebuilds all rows and clears the current selection.
			@Override public void afterTextChanged(Editable s) {
				String query = s.toString().toLowerCase();
				final ArrayList<String> filteredList = new ArrayList<>();

				if (query.length()==0) {
					filteredList.addAll(listCitiesAr);
				} else {
					for (String city : listCitiesAr) {
						if (city.toLowerCase().contains(query)) {
							filteredList.add(city);
						}
					}
				}

				fillCities(edtSearch, btnConfirm, llCities, filteredList, clickListener);
			}
		});
		// A peek height equal to the screen height, together with the expanded state, opens the
		// sheet fully rather than halfway.
		sheetCities.getBehavior().setPeekHeight(Environment.getScreenSize(context).y);
		sheetCities.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		// Once shown, the sheet container is stretched to the full display height from system
		// metrics, so a short filtered list does not shrink the sheet.
		sheetCities.setOnShowListener(dialog -> {
			FrameLayout bottomSheet = sheetCities.findViewById(com.google.android.material.R.id.design_bottom_sheet);

			if (bottomSheet!=null) {
				CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();

				layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
				bottomSheet.setLayoutParams(layoutParams);
			}
		});
		sheetCities.show();

	}
	/**
	 * Replaces all rows with one per city in list and resets the confirm button to disabled with
	 * no tag, so a stale selection cannot be confirmed after the list changes.
	 */
	private void fillCities(EditText edt, Button btnConfirm, LinearLayout llCities, ArrayList<String> list, View.OnClickListener listener) {

		llCities.removeAllViews();
		disableButton(btnConfirm);
		btnConfirm.setTag(null);

		for (String city : list) {
			View viewCity = LayoutInflater.from(context).inflate(R.layout.item_ekyc2_deliverydetails_city, null);
			TextView txtTitleCity = viewCity.findViewById(R.id.txtTitleCity);
			txtTitleCity.setText(city);

			// The city name is stored as the row's tag and later copied to the confirm button.
			viewCity.findViewById(R.id.llCityInfo).setTag(city);
			viewCity.findViewById(R.id.llCityInfo).setOnClickListener(v -> {

				Environment.hideSoftKeyboard(context, edt);
				btnConfirm.setTag(v.getTag());
				enableButton(btnConfirm, listener);

				// Every row is reset to the off icon before the tapped row is switched on, so only
				// one choice shows as selected.
				for(int ii = 0; ii<llCities.getChildCount(); ii++) {
					ImageView ivCityChoice = (ImageView) llCities.getChildAt(ii).findViewById(R.id.llCityInfo).findViewById(R.id.ivIconCity);
					ivCityChoice.setImageResource(R.drawable.option_off);
				}
				((ImageView)v.findViewById(R.id.ivIconCity)).setImageResource(R.drawable.option_on);
				// The 300 ms delay lets the on icon show before the button's listener runs;
				// callOnClick invokes the listener that enableButton just attached.
				new Handler(Looper.getMainLooper()).postDelayed(btnConfirm::callOnClick, 300);

			});
			llCities.addView(viewCity);
		}
	}
	/**
	 * With its listener removed, callOnClick on the button does nothing until enableButton runs
	 * again.
	 */
	private void disableButton(Button btn) {
		btn.setBackgroundResource(R.drawable.button_disabled);
		btn.setTextColor(ContextCompat.getColor(context, R.color.colorsubtext));
		btn.setOnClickListener(null);
	}
	private void enableButton(Button btn, View.OnClickListener listener) {
		btn.setBackgroundResource(R.drawable.rippleeffectbutton);
		btn.setTextColor(ContextCompat.getColor(context, R.color.colorwhite));
		btn.setOnClickListener(listener);
	}
	/**
	 * Stores the tapped name together with its English value from the map, which is null for a
	 * name not in the map, then moves focus to directions.
	 */
	private void onCitySelected(String cityAr, HashMap<String, String> mapCities) {
		edcCity.setPrefilledValue(cityAr, mapCities.get(cityAr));
		edcDirections.requestFocus(0);
	}
}
