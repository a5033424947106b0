/*
 * Feeds an animated expandable list with help-center categories as groups and their subcategory
 * names as children. Group rows come from the categories list by position. Child rows come from
 * mapCategories, looked up by the category string at that position. Both row builders reuse a
 * recycled view when one is passed, or inflate a fresh layout, and then rebind the text and arrow.
 * Each subcategory row carries its name as its tag and shares one click listener, so the listener
 * can tell rows apart by reading the tag.
 */
package com.selnenia.vivabahrain.feature.helpcenter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final ArrayList<String> categories;
    /**
     * Keyed by the exact category strings held in categories; a missing key or a key mapped to
     * null gives that group no children.
     */
    private final HashMap<String, ArrayList<String>> mapCategories;
    /**
     * Shared by every subcategory row; the view it receives holds the subcategory name as its tag.
     */
    private final View.OnClickListener clickListenerSubCategory;


    public CategoriesAdapter(Context context, ArrayList<String> categories, HashMap<String, ArrayList<String>> mapCategories, View.OnClickListener clickListenerSubCategory) {
        this.context = context;
        this.categories = categories;
        this.mapCategories = mapCategories;
        this.clickListenerSubCategory = clickListenerSubCategory;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only the position within the group, so they repeat across groups, and
        // hasStableIds returning false tells the list not to rely on them.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Guards both a missing key and a key mapped to null by returning an empty string; a valid
        // group with an out-of-range childPosition still throws from the inner list.
        if (mapCategories.containsKey(categories.get(groupPosition)) && mapCategories.get(categories.get(groupPosition)) != null)
            return mapCategories.get(categories.get(groupPosition)).get(childPosition);
        return "";
    }

    @SuppressLint("InflateParams")
    @Override
    public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // A recycled view skips inflation but is fully rebound below, because it may have shown
        // another subcategory.
        if (view == null) view = layoutInflater.inflate(R.layout.item_helpcenter_subcategory, null);

        ImageView ivSubCategoryArrow = view.findViewById(R.id.ivSubCategoryArrow);
        ivSubCategoryArrow.setColorFilter(context.getResources().getColor(R.color.arrowgrey));

        TextView txtArticleTitle = view.findViewById(R.id.txtSubCatergory);
        txtArticleTitle.setText((String) getChild(groupPosition, childPosition));

        // The tag is reset on every bind so a recycled row never keeps an earlier name; the shared
        // click listener reads it to know which subcategory was tapped.
        view.setTag(getChild(groupPosition, childPosition));
        view.setOnClickListener(clickListenerSubCategory);

        return view;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Uses the same missing-or-null guard as getChild, so such a group reports zero children
        // and getChild is never asked for one.
        if (mapCategories.containsKey(categories.get(groupPosition)) && mapCategories.get(categories.get(groupPosition)) != null)
            return mapCategories.get(categories.get(groupPosition)).size();
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) view = layoutInflater.inflate(R.layout.item_helpcenter_catergory, null);

        // Stores the expansion state as a Boolean tag on the row, refreshed on each bind.
        view.setTag(isExpanded);

        ImageView ivCategoryArrow = view.findViewById(R.id.ivCategoryArrow);
        ivCategoryArrow.setColorFilter(context.getResources().getColor(R.color.arrowgrey));
        // The arrow points up when the group is expanded and down when it is collapsed; it is set
        // on every bind because a recycled view may carry the other state.
        ivCategoryArrow.setImageResource(isExpanded ? R.drawable.arrow_up_black : R.drawable.arrow_down_black);

        TextView txtArticleTitle = view.findViewById(R.id.txtCatergory);
        txtArticleTitle.setText((String) getGroup(groupPosition));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
