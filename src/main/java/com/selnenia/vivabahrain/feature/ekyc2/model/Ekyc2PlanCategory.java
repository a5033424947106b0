/*
 * Groups filter strings under a category name and tracks which filter is selected, parceling the
 * name, the filter list and the explicit selection in that order. While no filter has been chosen,
 * the selection falls back to the first filter in descending case-insensitive order, or to "24"
 * when the list is empty.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

public class Ekyc2PlanCategory implements Parcelable {

    public final static Creator<Ekyc2PlanCategory> CREATOR = new Creator<Ekyc2PlanCategory>() {
        @Override
        public Ekyc2PlanCategory createFromParcel(Parcel source) {
            return new Ekyc2PlanCategory(source);
        }

        @Override
        public Ekyc2PlanCategory[] newArray(int size) {
            return new Ekyc2PlanCategory[size];
        }
    };

    private final String category;
    private final ArrayList<String> filters = new ArrayList<>();
    private String selectedFilter = null;

    public Ekyc2PlanCategory(String category) {
        this.category = category;
    }

    public Ekyc2PlanCategory(Parcel source) {
        category = source.readString();
        // Appends into the already empty final list instead of replacing it.
        source.readStringList(filters);
        selectedFilter = source.readString();
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<String> getFilters() {
        // Sorts the stored list in place, descending and ignoring case, so ["a","C","b"] becomes
        // ["C","b","a"]; the live field is returned, so a caller's edits change the category.
        Collections.sort(filters, (o1, o2) -> o2.compareToIgnoreCase(o1));
        return filters;
    }

    public String getSelectedFilter() {
        // Calling getFilters here also re-sorts the stored list as a side effect.
        if (selectedFilter == null)
            return filters.size() == 0 ? "24" : getFilters().get(0);
        else
            return selectedFilter;
    }

    public void setSelectedFilter(String selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    public void addFilter(String value) {
        filters.add(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeStringList(filters);
        dest.writeString(selectedFilter);
    }
}
