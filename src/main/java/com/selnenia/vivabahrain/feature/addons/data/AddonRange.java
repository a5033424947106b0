/*
 * Holds a numeric range (min, max) and an optional chosen sub-range inside it. A bound of -1 means
 * not chosen, so the getters fall back to min or max, and isApplied reports whether either chosen
 * bound differs from its edge.
 */
package com.selnenia.vivabahrain.feature.addons.data;

public class AddonRange {
  private double min;
  private double max;
  private double selectedBoundLow;
  private double selectedBoundHigh;
  private boolean unlimited = false;

  public double getMin() {
    return min;
  }

  public void setMin(double min) {
    this.min = min;
  }

  public double getMax() {
    return max;
  }

  public void setMax(double max) {
    this.max = max;
  }

  public AddonRange() {
    this.selectedBoundLow = -1;
    this.selectedBoundHigh = -1;
  }

  public double getSelectedBoundLow() {
    return this.selectedBoundLow == -1 ? this.min : this.selectedBoundLow;
  }

  public void setSelectedBoundLow(Double selectedBoundLow) {
    // A null bound is stored as the current min, so call setMin first; isApplied then counts that
    // bound as not applied.
    this.selectedBoundLow = selectedBoundLow != null ? selectedBoundLow : this.min;
  }

  public double getSelectedBoundHigh() {
    return this.selectedBoundHigh == -1 ? this.max : this.selectedBoundHigh;
  }

  public void setSelectedBoundHigh(Double selectedBoundHigh) {
    this.selectedBoundHigh = selectedBoundHigh != null ? selectedBoundHigh : this.max;
  }

  public void setUnlimited(boolean unlimited){
    this.unlimited = unlimited;
  }

  // A max of 9999 is treated as unlimited
  public boolean hasUnlimited(){
    return this.unlimited || max == 9999.0;
  }

  public boolean isApplied() {
    return (this.selectedBoundLow != -1 && this.selectedBoundLow != this.min) ||
        (this.selectedBoundHigh != -1 && this.selectedBoundHigh != this.max);
  }
}
