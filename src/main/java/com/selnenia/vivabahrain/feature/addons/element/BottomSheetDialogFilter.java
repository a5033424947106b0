/*
 * Shows a bottom sheet of add-on filters: a price slider, a data slider and a single choice of
 * add-on type. Callers pass the current state through loadFilters and then call display, which
 * hides a slider section whose range is null, fills the others and shows the sheet. Each section
 * header toggles its body open or closed and records that in its view tag. On confirm, only open
 * sections contribute slider values, and the listener gets them with the chosen type before the
 * sheet closes.
 */
package com.selnenia.vivabahrain.feature.addons.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.addons.data.AddonRange;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.google.android.material.slider.RangeSlider;

import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint("NonConstantResourceId")
public class BottomSheetDialogFilter extends BottomSheetBase {

  /**
   * Number of steps the whole span is split into; a span of 0 to 20 gets a step of 0.2.
   */
  private final float TICK_COUNT = 100;

  private RangeSlider sliderPrice;
  private RangeSlider sliderData;

  /**
   * Set by display; while it is null, confirm skips the callback but still dismisses.
   */
  private IBottomSheetDialogFilterListener listener = null;

  /**
   * Current type choice; each type-row tap replaces it through setupAddonsTypes, and confirm
   * reports it.
   */
  private StcAddon.State filterState = StcAddon.State.ONETIMEANDRECURRENT;
  private AddonRange priceRange = null;
  private AddonRange dataRange = null;

  private final View.OnClickListener clickListenerConfirmFilter = this::onClickConfirmFilter;
  private final View.OnClickListener clickListenerPriceFilter = this::onClickPriceFilter;
  private final View.OnClickListener clickListenerDataFilter = this::onClickDataFilter;
  private final View.OnClickListener clickListenerTypeFilter = this::onClickTypeFilter;
  /**
   * Each type row carries its State in its view tag (set in initialize), so this one listener
   * serves all four rows.
   */
  private final View.OnClickListener clickListenerTypeValueFilter = view -> setupAddonsTypes((StcAddon.State) view.getTag());

  public BottomSheetDialogFilter(@NonNull Context context) {
    super(context);
    setContentView(R.layout.addons_sheet_filter);
    // The layout must be set before these calls, because both look up views in it.
    loadComponents();
    initialize();
  }

  private void loadComponents() {
    sliderData = findViewById(R.id.sliderData);
    sliderPrice = findViewById(R.id.sliderPrice);
  }

  private void initialize() {
    findViewById(R.id.clPriceFilter).setOnClickListener(this.clickListenerPriceFilter);
    findViewById(R.id.clDataFilter).setOnClickListener(this.clickListenerDataFilter);
    findViewById(R.id.clTypeFilter).setOnClickListener(this.clickListenerTypeFilter);
    findViewById(R.id.llInfoOnetime).setTag(StcAddon.State.ONETIME);
    findViewById(R.id.llInfoOnetime).setOnClickListener(this.clickListenerTypeValueFilter);
    findViewById(R.id.llInfoActive).setTag(StcAddon.State.ACTIVE);
    findViewById(R.id.llInfoActive).setOnClickListener(this.clickListenerTypeValueFilter);
    findViewById(R.id.llInfoRecurring).setTag(StcAddon.State.RECURRENT);
    findViewById(R.id.llInfoRecurring).setOnClickListener(this.clickListenerTypeValueFilter);
    findViewById(R.id.llInfoRecurringAndOnetime).setTag(StcAddon.State.ONETIMEANDRECURRENT);
    findViewById(R.id.llInfoRecurringAndOnetime).setOnClickListener(this.clickListenerTypeValueFilter);
    findViewById(R.id.btnConfirm).setOnClickListener(this.clickListenerConfirmFilter);
  }

  /**
   * Only stores the values; nothing is drawn until display, so call this first.
   */
  public void loadFilters(StcAddon.State filterState, @Nullable AddonRange priceRange, @Nullable AddonRange dataRange) {
    this.filterState = filterState;
    this.priceRange = priceRange;
    this.dataRange = dataRange;
  }

  /**
   * display reads this after setupAddonsTypes has run, and that method sets it true for every type
   * except NA, so its last write decides whether the peek height becomes the full screen height.
   */
  private boolean openFullScreen = false;

  public void display(@NonNull IBottomSheetDialogFilterListener listener) {
    this.listener = listener;

    // A null range removes both the slider and its header, so the section cannot be opened and
    // confirm reports null for its bounds.
    if (this.priceRange == null) {
      this.sliderPrice.setVisibility(View.GONE);
      findViewById(R.id.clPriceFilter).setVisibility(View.GONE);
    } else
      setupSliderPrice(this.priceRange);

    if (this.dataRange == null) {
      this.sliderData.setVisibility(View.GONE);
      findViewById(R.id.clDataFilter).setVisibility(View.GONE);
    } else
      setupSliderData(this.dataRange);

    // Runs after the slider setup, so the openFullScreen value it leaves is the one the check
    // below sees.
    setupAddonsTypes(this.filterState);

    if (this.openFullScreen)
      this.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

    show();
  }

  private void setupSliderPrice(AddonRange price) {
    // Step is a hundredth of the span; a price range of 1 to 11 gives a step of 0.1.
    this.sliderPrice.setStepSize((float)(price.getMax() - price.getMin()) / this.TICK_COUNT);
    this.sliderPrice.setValueFrom((float) price.getMin());
    this.sliderPrice.setValueTo((float) price.getMax());

    ArrayList<Float> values = new ArrayList<>();
    // Snaps each bound down to a multiple of the step counted from the slider minimum. Example: a
    // minimum of 0, a step of 0.5 and a low of 3.7 give floor(7.4) = 7, times 0.5 = 3.5.
    values.add(this.sliderPrice.getValueFrom() + (int)Math.floor((price.getSelectedBoundLow() - this.sliderPrice.getValueFrom()) / this.sliderPrice.getStepSize()) * this.sliderPrice.getStepSize());
    values.add(this.sliderPrice.getValueFrom() + (int)Math.floor((price.getSelectedBoundHigh() - this.sliderPrice.getValueFrom()) / this.sliderPrice.getStepSize()) * this.sliderPrice.getStepSize());

    this.sliderPrice.setValues(values);

    this.sliderPrice.setTrackActiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorpink)));
    this.sliderPrice.setTrackInactiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorbackground)));
    this.sliderPrice.setTickActiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorpink)));
    this.sliderPrice.setTickInactiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorbackground)));
    this.sliderPrice.setThumbRadius((int) getContext().getResources().getDimension(R.dimen.generic_8));

    // Labels show the range ends, not the selected bounds, passed through
    // Environment.formatBigDecimal with a scale argument of 2.
    String priceFormatHigh = Environment.formatBigDecimal(BigDecimal.valueOf(price.getMax()), 2).toString();
    String priceFormatLow = Environment.formatBigDecimal(BigDecimal.valueOf(price.getMin()), 2).toString();

    ((TextView) findViewById(R.id.txtPriceRangeHigh)).setText(priceFormatHigh + " BD");
    ((TextView) findViewById(R.id.txtPriceRangeLow)).setText(priceFormatLow + " BD");

    // A bound that differs from its edge opens the price section by simulating a header click,
    // which also sets the header tag so confirm reads this slider.
    if (price.isApplied()) {
      this.openFullScreen = true;
      this.findViewById(R.id.clPriceFilter).callOnClick();
    }

    // When a drag ends, the filter container is invalidated 50 ms later through this handler,
    // which posts to the looper of the thread that built the sheet.
    Handler handler = new Handler();
    this.sliderPrice.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
      @Override
      public void onStartTrackingTouch(@NonNull RangeSlider slider) {
      }

      @Override
      public void onStopTrackingTouch(@NonNull RangeSlider slider) {
        handler.postDelayed(() -> findViewById(R.id.llSheetFilters).invalidate(), 50);
      }
    });
  }

  private void setupSliderData(AddonRange data) {

    // Same stepping as the price slider, but the division is done in double before the float cast.
    this.sliderData.setStepSize((float)((data.getMax() - data.getMin()) / this.TICK_COUNT));
    this.sliderData.setValueFrom((float) data.getMin());
    this.sliderData.setValueTo((float) data.getMax());

    ArrayList<Float> values = new ArrayList<>();
    // Bounds snap down to the step grid as for price: a data range of 0 to 50 has a step of 0.5,
    // so a low of 12.3 gives floor(24.6) = 24, times 0.5 = 12.0.
    values.add(this.sliderData.getValueFrom() + (int)Math.floor((data.getSelectedBoundLow() - this.sliderData.getValueFrom()) / this.sliderData.getStepSize()) * this.sliderData.getStepSize());
    values.add(this.sliderData.getValueFrom() + (int)Math.floor((data.getSelectedBoundHigh() - this.sliderData.getValueFrom()) / this.sliderData.getStepSize()) * this.sliderData.getStepSize());

    this.sliderData.setValues(values);

    this.sliderData.setTrackActiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorpink)));
    this.sliderData.setTrackInactiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorbackground)));
    this.sliderData.setTickActiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorpink)));
    this.sliderData.setTickInactiveTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorbackground)));
    this.sliderData.setThumbRadius((int) getContext().getResources().getDimension(R.dimen.generic_8));

    ((TextView) findViewById(R.id.txtDataRangeLow)).setText(((float) data.getMin()) + " GB");

    // hasUnlimited only swaps the high label for the infinity string; the slider itself still ends
    // at max.
    if (data.hasUnlimited())
      ((TextView) findViewById(R.id.txtDataRangeHigh)).setText(getContext().getResources().getString(R.string.generic_infinity));
    else
      ((TextView) findViewById(R.id.txtDataRangeHigh)).setText(((float) data.getMax()) + " GB");

    // Opens the data section the same way, so confirm reports its values.
    if (data.isApplied()) {
      this.openFullScreen = true;
      this.findViewById(R.id.clDataFilter).callOnClick();
    }

    Handler handler = new Handler();
    this.sliderData.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
      @Override
      public void onStartTrackingTouch(@NonNull RangeSlider slider) {
      }

      @Override
      public void onStopTrackingTouch(@NonNull RangeSlider slider) {
        handler.postDelayed(() -> findViewById(R.id.llSheetFilters).invalidate(), 50);
      }
    });
  }

  /**
   * Clears all four radio icons, then turns on the one for value. NA has no row of its own: it
   * marks the combined one-time and recurrent row and toggles the type section with a simulated
   * header click. filterState stays NA, so confirm reports NA unless the user taps a row.
   */
  private void setupAddonsTypes(StcAddon.State value) {
    this.filterState = value;
    ((ImageView) findViewById(R.id.ivIconActive)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconRecurringAndOnetime)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconRecurring)).setImageResource(R.drawable.option_off);
    ((ImageView) findViewById(R.id.ivIconOnetime)).setImageResource(R.drawable.option_off);
    openFullScreen = true;
    switch (this.filterState) {
      case ACTIVE -> ((ImageView) findViewById(R.id.ivIconActive)).setImageResource(R.drawable.option_on);
      case ONETIMEANDRECURRENT -> ((ImageView) findViewById(R.id.ivIconRecurringAndOnetime)).setImageResource(R.drawable.option_on);
      case RECURRENT -> ((ImageView) findViewById(R.id.ivIconRecurring)).setImageResource(R.drawable.option_on);
      case ONETIME -> ((ImageView) findViewById(R.id.ivIconOnetime)).setImageResource(R.drawable.option_on);
      case NA -> {
        openFullScreen = false;
        findViewById(R.id.clTypeFilter).callOnClick();
        ((ImageView) findViewById(R.id.ivIconRecurringAndOnetime)).setImageResource(R.drawable.option_on);
      }
    }
  }

  /**
   * Each pair stays null unless its header tag is set, which means the section is open; index 0 of
   * the slider values is the low thumb and index 1 the high one.
   */
  private void onClickConfirmFilter(View view) {
    Double priceLowValue = null, priceHighValue = null, dataLowValue = null, dataHighValue = null;

    if (findViewById(R.id.clPriceFilter).getTag() != null) {
      priceLowValue = Double.valueOf(this.sliderPrice.getValues().get(0));
      priceHighValue = Double.valueOf(this.sliderPrice.getValues().get(1));
    }

    if (findViewById(R.id.clDataFilter).getTag() != null) {
      dataLowValue = Double.valueOf(this.sliderData.getValues().get(0));
      dataHighValue = Double.valueOf(this.sliderData.getValues().get(1));
    }

    if (this.listener != null)
      this.listener.onConfirmed(priceLowValue, priceHighValue, dataLowValue, dataHighValue, this.filterState);

    // Dismisses whether or not a listener was set.
    this.dismiss();
  }

  /**
   * The header tag doubles as the open flag: null is closed, 1 is open. Toggling it here decides
   * whether onClickConfirmFilter includes or omits price values.
   */
  private void onClickPriceFilter(View view) {
    if (view.getTag() == null) {
      view.setTag(1);
      this.sliderPrice.setVisibility(View.VISIBLE);
      findViewById(R.id.clPriceRange).setVisibility(View.VISIBLE);
    } else {
      view.setTag(null);
      this.sliderPrice.setVisibility(View.GONE);
      findViewById(R.id.clPriceRange).setVisibility(View.GONE);
    }

    ImageView ivIcon = this.findViewById(R.id.ivArrowPriceFilter);
    // The arrow image follows the new state, and the icon then turns 180 degrees from zero, in
    // opposite directions for opening and closing.
    ivIcon.setImageResource(view.getTag() == null ? R.drawable.arrow_up_black : R.drawable.arrow_down_black);
    ivIcon.setRotation(0);
    ivIcon.animate().rotation(view.getTag() == null ? -180 : 180).start();
  }

  private void onClickDataFilter(View view) {
    if (view.getTag() == null) {
      view.setTag(1);
      this.sliderData.setVisibility(View.VISIBLE);
      findViewById(R.id.clDataRange).setVisibility(View.VISIBLE);
    } else {
      view.setTag(null);
      this.sliderData.setVisibility(View.GONE);
      findViewById(R.id.clDataRange).setVisibility(View.GONE);
    }

    ImageView ivIcon = this.findViewById(R.id.ivArrowDataFilter);
    ivIcon.setImageResource(view.getTag() == null ? R.drawable.arrow_up_black : R.drawable.arrow_down_black);
    ivIcon.setRotation(0);
    ivIcon.animate().rotation(view.getTag() == null ? -180 : 180).start();
  }

  /**
   * Toggles the four type rows; here the tag only tracks whether they are shown, since the type
   * choice is sent on confirm either way.
   */
  private void onClickTypeFilter(View view) {
    if (view.getTag() == null) {
      view.setTag(1);
      findViewById(R.id.llRecurringAndOnetime).setVisibility(View.VISIBLE);
      findViewById(R.id.llRecurring).setVisibility(View.VISIBLE);
      findViewById(R.id.llOnetime).setVisibility(View.VISIBLE);
      findViewById(R.id.llActive).setVisibility(View.VISIBLE);
      ((NestedScrollView) findViewById(R.id.svFilters)).postDelayed(new Runnable() {
        @Override
        public void run() {
          ((NestedScrollView) findViewById(R.id.svFilters)).smoothScrollTo(0, Integer.MAX_VALUE);
        }
      }, 300);
    } else {
      view.setTag(null);
      findViewById(R.id.llRecurringAndOnetime).setVisibility(View.GONE);
      findViewById(R.id.llRecurring).setVisibility(View.GONE);
      findViewById(R.id.llOnetime).setVisibility(View.GONE);
      findViewById(R.id.llActive).setVisibility(View.GONE);
    }

    ImageView ivIcon = this.findViewById(R.id.ivArrowTypeFilter);
    ivIcon.setImageResource(view.getTag() == null ? R.drawable.arrow_up_black : R.drawable.arrow_down_black);
    ivIcon.setRotation(0);
    ivIcon.animate().rotation(view.getTag() == null ? -180 : 180).start();
  }

  /**
   * Receives the bounds of each open section, null for a closed or hidden section, together with
   * the chosen type.
   */
  public interface IBottomSheetDialogFilterListener {
    void onConfirmed(Double priceLowFilter, Double priceHighFilter, Double dataLowFilter, Double dataHighFilter, StcAddon.State typeAddon);
  }
}
