/*
 * Shows each sub-category name of the given list as one row with a grey arrow. getView takes the
 * name through getItem, so the row's text and its tag are the same String. The shared listener
 * passed in reads that tag to learn which sub-category was tapped.
 */
package com.selnenia.vivabahrain.feature.helpcenter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;

import java.util.ArrayList;

/**
 * One row per sub-category name of a category. Each row's tag holds its name, for the shared click listener.
 */
public class TopSearchCategorySubcategoriesAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final ArrayList<String> subcategories;
    private final View.OnClickListener clickListenerSubCategory;

    public TopSearchCategorySubcategoriesAdapter(Context context, ArrayList<String> subcategories, View.OnClickListener clickListenerSubCategory) {
        this.context = context;
        this.subcategories = subcategories;
        this.clickListenerSubCategory = clickListenerSubCategory;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows as empty, so getItem is never asked for a row of it.
        return subcategories == null ? 0 : subcategories.size();
    }

    @Override
    public Object getItem(int position) {
        return subcategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not kept when the list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and its title and tag are set again below so that no
        // stale name remains.
        if (view == null) view = layoutInflater.inflate(R.layout.item_helpcenter_subcategory, null);

        ImageView ivSubCategoryArrow = view.findViewById(R.id.ivSubCategoryArrow);
        ivSubCategoryArrow.setColorFilter(context.getResources().getColor(R.color.arrowgrey));

        TextView txtSubCategory = view.findViewById(R.id.txtSubCatergory);
        txtSubCategory.setText((String) getItem(position));

        // The tag is the name String itself, so the listener casts it back to String.
        view.setTag(getItem(position));
        view.setOnClickListener(clickListenerSubCategory);

        return view;
    }
}
