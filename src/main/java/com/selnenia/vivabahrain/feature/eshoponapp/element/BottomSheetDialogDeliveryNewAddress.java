/*
 * Runs a bottom-sheet form for entering a new delivery address or editing an existing one,
 * validating it and handing the result to a listener the caller supplies. The constructor inflates
 * the layout, binds views and wires listeners. The caller then picks one of the two display
 * overloads, which sets the listener (and, for edits, prefills the fields) before showing the
 * sheet. Typing runs through DeliveryTextWatcher, which toggles hint and error views and forwards
 * each edit to one shared validation callback that adds checks for the email and
 * alternative-number fields. City selection opens a second, searchable sheet that writes the
 * localized name into txtCity's text and the English name into its tag. On Continue,
 * checkMandatoryFields gates the save, the sheet is dismissed, and the listener receives the
 * assembled DeliveryAddress.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.element;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class BottomSheetDialogDeliveryNewAddress extends BottomSheetBase {

    /**
     * Constructor values. The email and alternative number act as baselines: re-entering them
     * unchanged skips the format checks, and an unchanged email is sent back as null.
     */
    private String contactNumber, contactEmail, alternativeNumber;
    private View txtErrorHouse, txtErrorBuilding, txtErrorRoad, txtErrorBlock, txtErrorCity;
    private TextView txtLabelHome, txtLabelOffice, txtLabelCustom;
    private EditText edtHouse, edtBuilding, edtRoad, edtBlock, edtCustomLabel;
    /**
     * Caption of the Home or Office chip when one is chosen. Null means the custom label (or no
     * label) applies, and onContinueClick then falls back to edtCustomLabel.
     */
    private String selectedLabel = null;
    private EditText edtCustomerInfoHintContactNumber, edtCustomerInfoHintEmail, edtAlternativeNumber;
    private View txtErrorAlternativeNumber, txtErrorCustomerInfoHintEmail;
    private View clMakeDefault;
    /**
     * Mirrors the default switch and is changed only through setAsDefault and setAsNotDefault.
     */
    private boolean isDefault = false;
    /**
     * Its tag holds the English city name and is the only signal checkMandatoryFields uses to tell
     * whether a city was chosen. Its text holds the localized name.
     */
    private TextView txtCity;
    private IBottomSheetDialogDeliveryNewAddress listener;
    /**
     * Non-null only after prefillAddress, that is, in edit mode. Its id is copied into the address
     * sent to the listener.
     */
    private DeliveryAddress addressToUpdate = null;

    private NestedScrollView svContent;

    /**
     * Shared callback from every DeliveryTextWatcher; only the email and alternative-number fields
     * get extra checks here. It runs after the watcher has already hidden the error for non-empty
     * text, so for these two fields the result here decides what is finally shown.
     */
    private final IDeliveryTextWatcher textChangedListener = (editText, text) -> {
        if (editText.equals(edtCustomerInfoHintEmail)) {
            if (((contactEmail == null) || (!(edtCustomerInfoHintEmail.getText().toString().equalsIgnoreCase(contactEmail)))) &&
                    (edtCustomerInfoHintEmail.getText().toString().trim().length() == 0 || (Environment.checkFormats(getContext(), "email", edtCustomerInfoHintEmail.getText().toString()) != 0))) {
                txtErrorCustomerInfoHintEmail.setVisibility(View.VISIBLE);
                edtCustomerInfoHintEmail.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            } else {
                edtCustomerInfoHintEmail.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
                txtErrorCustomerInfoHintEmail.setVisibility(View.INVISIBLE);
            }
        } else if (editText.equals(edtAlternativeNumber)) {
            // The number is accepted when it equals the stored alternative number, or when it is
            // non-blank and checkFormats returns 0 for "mobile" with "+973" prefixed. Typing
            // 33334444 is checked as +97333334444. The accepted branch only resets the tint.
            if (((alternativeNumber != null) && (edtAlternativeNumber.getText().toString().equalsIgnoreCase(alternativeNumber))) ||
                    (edtAlternativeNumber.getText().toString().trim().length() != 0 && (Environment.checkFormats(getContext(), "mobile", "+973" + edtAlternativeNumber.getText().toString()) == 0))) {
                edtAlternativeNumber.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
            } else {
                txtErrorAlternativeNumber.setVisibility(View.VISIBLE);
                edtAlternativeNumber.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            }
        }
    };

    /**
     * These wrappers route clicks through OnSingleClickListener's onPerformClick to the handler
     * methods below.
     */
    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContinueClick();
        }
    };

    private final OnSingleClickListener clickListenerLabelHome = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onLabelHomeClick();
        }
    };

    private final OnSingleClickListener clickListenerLabelOffice = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onLabelOfficeClick();
        }
    };

    private final OnSingleClickListener clickListenerLabelCustom = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // A user tap moves focus into the custom-label field; prefillAddress passes false
            // instead.
            onLabelCustomClick(true);
        }
    };

    /**
     * The view tag serves as the switch state: null means off and 1 means on, so each call flips
     * it. display and prefillAddress call this directly and turn the switch on only while the tag
     * is still null from construction.
     */
    private final View.OnClickListener clickListenerMakeDefault = v -> {
        if (v.getTag() == null) {
            v.setTag(1);
            setAsDefault();
        } else {
            v.setTag(null);
            setAsNotDefault();
        }
    };

    private final View.OnClickListener clickListenerCities = v -> showSheetCities();

    /**
     * The layout must be set before loadComponents so findViewById resolves, and initialize needs
     * the bound fields, so these three steps keep this order.
     */
    public BottomSheetDialogDeliveryNewAddress(Context context, String contactNumber, String contactEmail, String alternativeNumber) {
        super(context);
        setContentView(R.layout.sheet_eoa_new_address);
        this.contactNumber = contactNumber;
        this.contactEmail = contactEmail;
        this.alternativeNumber = alternativeNumber;

        loadComponents();
        initialize();
    }

    /**
     * Binds the view fields once. Later methods use these references, except that onContinueClick
     * looks the alternative-number view up again.
     */
    private void loadComponents() {
        svContent = findViewById(R.id.svContent);

        edtHouse = findViewById(R.id.edtHouse);
        txtErrorHouse = findViewById(R.id.txtErrorHouse);
        edtBuilding = findViewById(R.id.edtBuilding);
        txtErrorBuilding = findViewById(R.id.txtErrorBuilding);
        edtRoad = findViewById(R.id.edtRoad);
        txtErrorRoad = findViewById(R.id.txtErrorRoad);
        edtBlock = findViewById(R.id.edtBlock);
        txtErrorBlock = findViewById(R.id.txtErrorBlock);
        txtCity = findViewById(R.id.txtCity);
        txtErrorCity = findViewById(R.id.txtErrorCity);
        edtCustomLabel = findViewById(R.id.edtCustomLabel);
        txtLabelHome = findViewById(R.id.txtLabelHome);
        txtLabelOffice = findViewById(R.id.txtLabelOffice);
        txtLabelCustom = findViewById(R.id.txtLabelCustom);
        clMakeDefault = findViewById(R.id.clMakeDefault);
        edtCustomerInfoHintEmail = findViewById(R.id.edtCustomerInfoHintEmail);
        txtErrorCustomerInfoHintEmail = findViewById(R.id.txtErrorEmail);
        edtCustomerInfoHintContactNumber = findViewById(R.id.edtCustomerInfoHintContactNumber);
        edtAlternativeNumber = findViewById(R.id.edtAlternativeNumber);
        txtErrorAlternativeNumber = findViewById(R.id.txtErrorAlternativeNumber);
    }

    /**
     * Wires the listeners, seeds the contact fields and installs the '&' filter. The watchers are
     * attached before the setText calls below, so the seeded values pass through the same checks
     * as typed text.
     */
    private void initialize() {
        Objects.<View>requireNonNull(findViewById(R.id.ivBack)).setOnClickListener(v -> dismiss());

        Objects.<View>requireNonNull(findViewById(R.id.clCity)).setOnClickListener(clickListenerCities);

        // Each watcher hides its error view (and its hint, when one is given) on construction; the
        // email field passes no hint view.
        edtHouse.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintHouse), edtHouse, txtErrorHouse, textChangedListener));
        edtBuilding.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintBuilding), edtBuilding, txtErrorBuilding, textChangedListener));
        edtRoad.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintRoad), edtRoad, txtErrorRoad, textChangedListener));
        edtBlock.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtHintBlock), edtBlock, txtErrorBlock, textChangedListener));
        edtCustomerInfoHintEmail.addTextChangedListener(new DeliveryTextWatcher(null, edtCustomerInfoHintEmail, txtErrorCustomerInfoHintEmail, textChangedListener));
        edtAlternativeNumber.addTextChangedListener(new DeliveryTextWatcher(findViewById(R.id.txtAlternativeHintNumber), edtAlternativeNumber, txtErrorAlternativeNumber, textChangedListener));

        // The email error starts GONE rather than INVISIBLE, so it takes no space until it is
        // first shown.
        txtErrorCustomerInfoHintEmail.setVisibility(View.GONE);
        txtErrorCity.setVisibility(View.INVISIBLE);

        // The custom-label input stays hidden until the Custom chip is chosen.
        edtCustomLabel.setVisibility(View.GONE);
        txtLabelHome.setOnClickListener(clickListenerLabelHome);
        txtLabelOffice.setOnClickListener(clickListenerLabelOffice);
        txtLabelCustom.setOnClickListener(clickListenerLabelCustom);

        Objects.<View>requireNonNull(findViewById(R.id.btnContinue)).setOnClickListener(clickListenerContinue);

        clMakeDefault.setOnClickListener(clickListenerMakeDefault);
        // Sets the visuals to off while the switch tag is still null, keeping the tag, the visuals
        // and isDefault in step.
        setAsNotDefault(); // initialisation

        // Selecting all means the first keystroke replaces the current email.
        Objects.<View>requireNonNull(findViewById(R.id.ivEditCustomerInfoHintEmail)).setOnClickListener(v -> {
            edtCustomerInfoHintEmail.setEnabled(true);
            edtCustomerInfoHintEmail.selectAll();
            edtCustomerInfoHintEmail.requestFocus();
            edtCustomerInfoHintEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
            Environment.showSoftKeyboard(getContext(), edtCustomerInfoHintEmail);
        });

        edtCustomerInfoHintEmail.setText(contactEmail);
        edtAlternativeNumber.setText(alternativeNumber);
        edtCustomerInfoHintContactNumber.setText(contactNumber);

        // rejects any input containing '&'
        InputFilter ignoreFilter = (source, start, end, dest, dstart, dend) -> {
            // Scans only the inserted range. Returning dest.subSequence(dstart, dend) puts back
            // the text being replaced, so the whole edit is dropped; returning null accepts the
            // input unchanged. Pasting A&B therefore inserts nothing, not just AB.
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '&') {
                    if (dend >= dstart) {
                        return dest.subSequence(dstart, dend);
                    } else {
                        return "";
                    }
                }
            }
            return null;
        };

        // Appends to the existing filter array instead of replacing it, so any filters already on
        // the field stay active. With one existing filter, the new array has length 2 and
        // ignoreFilter lands at index 1.
        InputFilter[] edtHouseFilters = edtHouse.getFilters();
        int edtHouseFiltersLen = edtHouseFilters != null ? edtHouseFilters.length + 1 : 1;
        InputFilter[] edtHouseNewFilters = new InputFilter[edtHouseFiltersLen];
        if (edtHouseFilters != null) {
            System.arraycopy(edtHouseFilters, 0, edtHouseNewFilters, 0, edtHouseFiltersLen - 1);
        }
        edtHouseNewFilters[edtHouseFiltersLen - 1] = ignoreFilter;
        edtHouse.setFilters(edtHouseNewFilters);

        // Same append for the building field; only the house and building fields receive this
        // filter.
        InputFilter[] edtBuildingFilters = edtBuilding.getFilters();
        int edtBuildingFiltersLen = edtBuildingFilters != null ? edtBuildingFilters.length + 1 : 1;
        InputFilter[] edtBuildingNewFilters = new InputFilter[edtBuildingFiltersLen];
        if (edtBuildingFilters != null) {
            System.arraycopy(edtBuildingFilters, 0, edtBuildingNewFilters, 0, edtBuildingFiltersLen - 1);
        }
        edtBuildingNewFilters[edtBuildingFiltersLen - 1] = ignoreFilter;
        edtBuilding.setFilters(edtBuildingNewFilters);
    }

    public void display(IBottomSheetDialogDeliveryNewAddress listener) {
        this.listener = listener;

        // Forces the sheet fully expanded once it is shown, so the form is not cut off at the peek
        // height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Flips the default switch on, since its tag is null from construction. Calling this
        // overload again on the same instance would flip it back off.
        clickListenerMakeDefault.onClick(clMakeDefault);

        // Clears any alternative-number error raised while initialize seeded the field.
        txtErrorAlternativeNumber.setVisibility(View.INVISIBLE);
        edtAlternativeNumber.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));

        show();
        // Reports a screen view to Segment analytics under a fixed screen name.
        Analytics.with(getContext()).screen("EKYC - Delivery New Address");
    }

    /**
     * Edit mode retitles the toolbar and prefills from editAddress before showing. Unlike the
     * other overload, it turns the default switch on only if the address is already the default.
     */
    public void display(DeliveryAddress editAddress, IBottomSheetDialogDeliveryNewAddress listener) {
        this.listener = listener;

        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        ((TextView) Objects.requireNonNull(findViewById(R.id.txtToolbarTitle))).setText(R.string.eoa_cart_step2_delivery_address_edit_title);
        prefillAddress(editAddress);

        show();
        Analytics.with(getContext()).screen("EKYC - Delivery New Address");
    }

    /**
     * Copies an existing address into the form. The house and building fields map to the model's
     * building and floor, mirroring onContinueClick, so an unedited round trip keeps each value in
     * the same slot.
     */
    private void prefillAddress(DeliveryAddress address) {
        addressToUpdate = address;

        edtHouse.setText(address.getBuilding());
        edtBuilding.setText(address.getFloor());
        edtBlock.setText(address.getBlock());
        edtRoad.setText(address.getRoad());
        edtAlternativeNumber.setText(address.getAltNumber());
        if (address.getCity() != null) {
            // The two arrays are paired by index, so they must list cities in the same order. This
            // map goes from English to localized, the reverse of the one in showSheetCities.
            List<String> cities = Arrays.asList(getContext().getResources().getStringArray(R.array.ekyc2_bahraincities));
            List<String> listCitiesEn = Arrays.asList(getContext().getResources().getStringArray(R.array.ekyc2_bahraincities_en));

            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < cities.size(); i++) {
                map.put(listCitiesEn.get(i), cities.get(i));
            }

            // An English name missing from the list yields null, which leaves the text empty while
            // the tag is still set, so checkMandatoryFields treats the city as chosen.
            txtCity.setText(map.get(address.getCity()));
            txtCity.setTag(address.getCity());
            txtCity.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
            txtErrorCity.setVisibility(View.INVISIBLE);
            txtCity.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
        }

        // The tag is matched case-insensitively against the chip captions; any other value becomes
        // a custom label.
        if (address.getTag() != null) {
            if (txtLabelHome.getText().toString().equalsIgnoreCase(address.getTag())) {
                onLabelHomeClick();
            } else if (txtLabelOffice.getText().toString().equalsIgnoreCase(address.getTag())) {
                onLabelOfficeClick();
            } else {
                // Called before setText because onLabelCustomClick clears the custom field.
                // Passing false avoids moving focus while prefilling.
                onLabelCustomClick(false);
                edtCustomLabel.setText(address.getTag());
            }
        }

        // In a freshly built sheet the switch tag is still null here, so the toggle turns it on.
        if (address.isDefault()) {
            clickListenerMakeDefault.onClick(clMakeDefault);
        }

        // Validates right away so that missing fields of the stored address show their errors when
        // the sheet opens; the result is ignored.
        checkMandatoryFields();
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear at once, and
     * returns false if any check fails. It only shows errors and never hides them; hiding is left
     * to the watchers and the city picker.
     */
    private boolean checkMandatoryFields() {
        boolean result = true;

        // Same email rule as the text watcher: an unchanged contact email passes, and otherwise
        // the text must be non-blank with checkFormats returning 0.
        if ((!((contactEmail != null) && (edtCustomerInfoHintEmail.getText().toString().equalsIgnoreCase(contactEmail)))) &&
                (edtCustomerInfoHintEmail.getText().toString().trim().length() == 0 || (Environment.checkFormats(getContext(), "email", edtCustomerInfoHintEmail.getText().toString()) != 0))) {
            txtErrorCustomerInfoHintEmail.setVisibility(View.VISIBLE);
            edtCustomerInfoHintEmail.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }

        if (edtBuilding.getText().toString().trim().length() == 0) {
            txtErrorBuilding.setVisibility(View.VISIBLE);
            edtBuilding.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }
        if (edtBlock.getText().toString().trim().length() == 0) {
            txtErrorBlock.setVisibility(View.VISIBLE);
            edtBlock.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }
        if (edtRoad.getText().toString().trim().length() == 0) {
            txtErrorRoad.setVisibility(View.VISIBLE);
            edtRoad.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }
        if (edtHouse.getText().toString().trim().length() == 0) {
            txtErrorHouse.setVisibility(View.VISIBLE);
            edtHouse.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }
        if (txtCity.getTag() == null) {
            txtErrorCity.setVisibility(View.VISIBLE);
            txtCity.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }
        // Here the alternative number only has to be non-blank; the mobile format check runs only
        // in the text watcher.
        if (edtAlternativeNumber.getText().toString().trim().length() == 0) {
            txtErrorAlternativeNumber.setVisibility(View.VISIBLE);
            edtAlternativeNumber.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorred)));
            result = false;
        }

        return result;
    }

    /**
     * Builds a fresh city-picker dialog on every call. Nothing carries over between openings, so a
     * previous choice is not pre-marked.
     */
    private void showSheetCities() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.sheet_ekyc2_deliverydetails_cities);

        final EditText edtSearch = dialog.findViewById(R.id.edtSearch);
        final Button btnCityConfirm = dialog.findViewById(R.id.btnCityConfirm);
        final LinearLayout llCities = dialog.findViewById(R.id.llCities);

        Objects.requireNonNull(llCities).removeAllViews();

        List<String> listCities = Arrays.asList(getContext().getResources().getStringArray(R.array.ekyc2_bahraincities));
        List<String> listCitiesEn = Arrays.asList(getContext().getResources().getStringArray(R.array.ekyc2_bahraincities_en));

        // Maps the localized name to the English name; the English value is what goes into
        // txtCity's tag and is sent with the address.
        HashMap<String, String> map = new HashMap<>();

        for (int i = 0; i < listCities.size(); i++)
            map.put(listCities.get(i), listCitiesEn.get(i));

        // The list is copied because fillCities takes an ArrayList, while Arrays.asList returns a
        // fixed-size List.
        ArrayList<String> citiesAux = new ArrayList<>(listCities);

        // This listener is attached to the confirm button, so v is the button and its tag is the
        // localized name stored by the last tapped row.
        final View.OnClickListener clickListenerConfirm = v -> {
            String data = (String) v.getTag();
            txtCity.setText(data);
            txtCity.setTag(map.get(data));
            txtCity.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
            txtErrorCity.setVisibility(View.INVISIBLE);
            txtCity.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorgray)));
            dialog.dismiss();
        };
        fillCities(edtSearch, btnCityConfirm, llCities, citiesAux, clickListenerConfirm);

        Objects.requireNonNull(edtSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing happens
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing happens
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matches localized names by case-insensitive substring, and an empty query
                // restores the full list. For example, typing "ma" keeps every name containing ma
                // anywhere.
                String finalText = s.toString().toLowerCase();
                ArrayList<String> result = new ArrayList<>();
                if (finalText.length() == 0) {
                    result.addAll(listCities);
                } else {
                    for (String c : listCities) {
                        if (c.toLowerCase().contains(finalText)) {
                            result.add(c);
                        }
                    }
                }
                // Rebuilding also disables the confirm button and clears its tag, so each
                // keystroke drops the current selection.
                fillCities(edtSearch, btnCityConfirm, llCities, result, clickListenerConfirm);
            }
        });

        // A peek height equal to the screen height, together with the expanded state, keeps the
        // list from opening half-collapsed.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        dialog.setOnShowListener(shownDialog -> {
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // Stretches the sheet container to the display height on show, so the list area
                // fills the screen.
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the rows from result. The confirm button stays disabled with a null tag until a row
     * is tapped.
     */
    private void fillCities(EditText edtSearch, Button btnCityConfirm, LinearLayout llCities, ArrayList<String> result, View.OnClickListener clickListenerConfirm) {
        llCities.removeAllViews();
        disableButton(btnCityConfirm);
        btnCityConfirm.setTag(null);

        View view;
        for (String c : result) {
            view = getLayoutInflater().inflate(R.layout.item_ekyc2_deliverydetails_city, null);

            ((TextView) view.findViewById(R.id.txtTitleCity)).setText(c);
            // The row's city name is kept in the tag of llCityInfo, which the click handler copies
            // to the confirm button.
            view.findViewById(R.id.llCityInfo).setTag(c);
            view.findViewById(R.id.llCityInfo).setOnClickListener(v -> {
                Environment.hideSoftKeyboard(getContext(), edtSearch);

                btnCityConfirm.setTag(v.getTag());
                enableButton(btnCityConfirm, clickListenerConfirm);

                // Resets every row's icon before marking the tapped row, so only one row appears
                // selected. Tapping the second row after the first switches the first one off.
                for (int i = 0; i < llCities.getChildCount(); i++) {
                    ImageView ivIconCity = llCities.getChildAt(i).findViewById(R.id.llCityInfo).findViewById(R.id.ivIconCity);
                    ivIconCity.setImageResource(R.drawable.option_off);
                }
                ImageView ivIconCity = v.findViewById(R.id.ivIconCity);
                ivIconCity.setImageResource(R.drawable.option_on);
            });

            llCities.addView(view);
        }
    }

    /**
     * Removing the click listener, not just restyling the button, is what stops a confirm with no
     * city picked.
     */
    private void disableButton(Button button) {
        button.setBackgroundResource(R.drawable.button_disabled);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        button.setOnClickListener(null);
    }

    private void enableButton(Button button, View.OnClickListener clickListenerConfirm) {
        button.setBackgroundResource(R.drawable.rippleeffectbutton);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        button.setOnClickListener(clickListenerConfirm);
    }

    /**
     * Changes only the visuals and isDefault; the switch tag is managed by
     * clickListenerMakeDefault.
     */
    private void setAsDefault() {
        clMakeDefault.findViewById(R.id.clSwitchDefault).setBackgroundResource(R.drawable.box_switch_purple);
        clMakeDefault.findViewById(R.id.ivDefaultOn).setVisibility(View.VISIBLE);
        clMakeDefault.findViewById(R.id.ivDefaultOff).setVisibility(View.INVISIBLE);
        isDefault = true;
    }

    private void setAsNotDefault() {
        clMakeDefault.findViewById(R.id.clSwitchDefault).setBackgroundResource(R.drawable.box_switch_gray);
        clMakeDefault.findViewById(R.id.ivDefaultOn).setVisibility(View.INVISIBLE);
        clMakeDefault.findViewById(R.id.ivDefaultOff).setVisibility(View.VISIBLE);
        isDefault = false;
    }

    /**
     * Does nothing when validation fails or when no listener was set through display.
     */
    private void onContinueClick() {
        if (checkMandatoryFields()) {
            if (listener != null) {
                DeliveryAddress deliveryAddress = new DeliveryAddress();
                // Only edit mode carries an id; a new address leaves it unset.
                if (addressToUpdate != null) {
                    deliveryAddress.setId(addressToUpdate.getId());
                }
                deliveryAddress.setBuilding(edtHouse.getText().toString());
                deliveryAddress.setFloor(edtBuilding.getText().toString());
                deliveryAddress.setBlock(edtBlock.getText().toString());
                deliveryAddress.setRoad(edtRoad.getText().toString());
                // A Home or Office caption takes priority. Otherwise a non-empty custom label is
                // used, and with neither the tag stays null.
                String label = selectedLabel;
                if (selectedLabel == null && edtCustomLabel.getText().length() > 0) {
                    label = edtCustomLabel.getText().toString();
                }
                deliveryAddress.setTag(label);

                if (txtCity.getTag() != null) {
                    deliveryAddress.setCity((String) txtCity.getTag());
                }

                // Looked up by the same id the field was bound to; the listener is called only
                // when the view is found.
                EditText edtAlternativeNumber = findViewById(R.id.edtAlternativeNumber);

                // Dismissal is requested before the listener runs.
                dismiss();

                if (edtAlternativeNumber != null) {
                    // The default flag is passed as 1 or 0, and an empty alternative number
                    // becomes null. The email is passed only when it differs case-insensitively
                    // from the contact email; with no contact email on record, the typed email is
                    // always sent.
                    listener.onSaveAddress(
                            deliveryAddress,
                            isDefault ? 1 : 0,
                            edtAlternativeNumber.getText().length() > 0 ? edtAlternativeNumber.getText().toString() : null,
                            null,
                            edtCustomerInfoHintEmail.getText().toString().equalsIgnoreCase(contactEmail) ? null : edtCustomerInfoHintEmail.getText().toString()
                    );
                }
            }
        }
    }

    /**
     * Records the Home caption as the label, then clears and hides the custom input so no custom
     * text lingers.
     */
    private void onLabelHomeClick() {
        selectedLabel = txtLabelHome.getText().toString();
        edtCustomLabel.setText("");
        edtCustomLabel.setVisibility(View.GONE);

        txtLabelHome.setBackgroundResource(R.drawable.shape_eoa_address_label_selected);
        txtLabelOffice.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);
        txtLabelCustom.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);

        txtLabelHome.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        txtLabelOffice.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        txtLabelCustom.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
    }

    /**
     * Same steps as onLabelHomeClick, with the Office chip highlighted.
     */
    private void onLabelOfficeClick() {
        selectedLabel = txtLabelOffice.getText().toString();
        edtCustomLabel.setText("");
        edtCustomLabel.setVisibility(View.GONE);

        txtLabelHome.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);
        txtLabelOffice.setBackgroundResource(R.drawable.shape_eoa_address_label_selected);
        txtLabelCustom.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);

        txtLabelHome.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        txtLabelOffice.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        txtLabelCustom.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
    }

    /**
     * Switches to custom-label mode. A null selectedLabel tells onContinueClick to read
     * edtCustomLabel, which is cleared here, so callers that prefill it must set the text
     * afterwards.
     */
    private void onLabelCustomClick(boolean withFocus) {
        selectedLabel = null;
        edtCustomLabel.setText("");
        edtCustomLabel.setVisibility(View.VISIBLE);

        txtLabelHome.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);
        txtLabelOffice.setBackgroundResource(R.drawable.shape_eoa_address_label_unselected);
        txtLabelCustom.setBackgroundResource(R.drawable.shape_eoa_address_label_selected);

        txtLabelHome.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        txtLabelOffice.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        txtLabelCustom.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

        if (withFocus) {
            edtCustomLabel.requestFocus();
        }
    }

    /**
     * Callback through which DeliveryTextWatcher passes the edited field and its new text.
     */
    interface IDeliveryTextWatcher {
        void onNewTextWritten(EditText editText, String text);
    }

    /**
     * Per-field watcher. On non-empty text it shows the hint and hides the error; on empty text it
     * only hides the hint and leaves the error as it is. It then forwards the text to the shared
     * listener.
     */
    private static class DeliveryTextWatcher implements TextWatcher {

        private final View txtError;
        private final TextView txtHint;
        private final EditText edtText;
        private final IDeliveryTextWatcher listener;

        private DeliveryTextWatcher(TextView txtHint, EditText edtText, View txtError, IDeliveryTextWatcher listener) {
            this.txtError = txtError;
            this.txtHint = txtHint;
            this.edtText = edtText;
            this.listener = listener;
            // Starts with the error (and the hint, if any) hidden, whatever the field contains.
            txtError.setVisibility(View.INVISIBLE);
            if (txtHint != null) {
                txtHint.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing happens
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing happens
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                if (txtHint != null) {
                    txtHint.setVisibility(View.INVISIBLE);
                }
            } else {
                if (txtHint != null) {
                    txtHint.setVisibility(View.VISIBLE);
                }
                txtError.setVisibility(View.INVISIBLE);
            }
            // Runs after the visibility changes above, so the listener can show the error again.
            if (listener != null) {
                listener.onNewTextWritten(edtText, s.toString());
            }
        }
    }

    /**
     * Contract through which the sheet reports its result to the caller.
     */
    public interface IBottomSheetDialogDeliveryNewAddress {

        /**
         * isDefault is 1 or 0. alternativeNumber and email may be null, and onContinueClick always
         * passes null for username.
         */
        void onSaveAddress(DeliveryAddress deliveryAddress, int isDefault, String alternativeNumber, String username, String email);

        void onDismissed();
    }
}
