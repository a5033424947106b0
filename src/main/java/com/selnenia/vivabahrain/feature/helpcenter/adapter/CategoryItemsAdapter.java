/*
 * Builds one list row per Artifact from the given list, reusing a recycled row when the list
 * passes one. getView sets the row's title, tints its arrow grey and stores the Artifact in the
 * row's tag, so the one click listener given to the constructor can read which artifact was
 * tapped.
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
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;

/**
 * One row per artifact of a sub-category, showing its title. Each row's tag holds its Artifact, for the shared click
 * listener.
 */
public class CategoryItemsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final ArrayList<Artifact> artifacts;
    private final View.OnClickListener clickListenerItem;

    public CategoryItemsAdapter(Context context, ArrayList<Artifact> artifacts, View.OnClickListener clickListenerItem) {
        this.context = context;
        this.artifacts = artifacts;
        this.clickListenerItem = clickListenerItem;
        // Looked up once here so that getView can inflate rows without fetching the service each
        // time.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows and getItem and getView are
        // not reached.
        return artifacts == null ? 0 : artifacts.size();
    }

    @Override
    public Object getItem(int position) {
        return artifacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list's order changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // No parent is passed to inflate, so the layout's root params are dropped. A recycled row
        // keeps whatever it last showed, which is why every field below is set again.
        if (view == null) view = layoutInflater.inflate(R.layout.item_helpcenter_subcategory, null);

        Artifact artifact = artifacts.get(position);

        ImageView ivSubCategoryArrow = view.findViewById(R.id.ivSubCategoryArrow);
        ivSubCategoryArrow.setColorFilter(context.getResources().getColor(R.color.arrowgrey));

        TextView txtTitle = view.findViewById(R.id.txtSubCatergory);
        txtTitle.setText(artifact.getTitle());

        // The tag is replaced on each bind, so a recycled row reports the artifact it shows now
        // and not the one it first held.
        view.setTag(artifact);
        view.setOnClickListener(clickListenerItem);

        return view;
    }
}
