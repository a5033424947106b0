/*
 * Declares an empty model type with no fields or methods.
 */
package com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model;

public class FilterView {
}
