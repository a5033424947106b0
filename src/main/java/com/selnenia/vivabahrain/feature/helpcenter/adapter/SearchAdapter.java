/*
 * Shows help-center artifacts in a RecyclerView and narrows them by a search string. The adapter
 * starts by showing the whole list. The filter builds a new list of matching rows on a worker
 * thread, and publishResults swaps it into filteredList and redraws. Binding, counting and click
 * handling all read filteredList, so positions refer to the current results, while originalList
 * stays as the source for every new search.
 */
package com.selnenia.vivabahrain.feature.helpcenter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> implements Filterable {

    private final Context context;
    private final ISearchListener listener;
    /**
     * The source for each filtering pass; it is never reassigned.
     */
    private final List<Artifact> originalList;
    /**
     * Starts as the same list object as originalList and is reassigned by publishResults.
     */
    private List<Artifact> filteredList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtSubtitle;
        public ImageView ivIcon;

        public MyViewHolder(View view) {
            super(view);

            txtTitle = view.findViewById(R.id.txtSearchItemTitle);
            txtSubtitle = view.findViewById(R.id.txtSearchItemSubtitle);
            ivIcon = view.findViewById(R.id.ivSearchItem);

            // The item is resolved when the click happens, through getAdapterPosition, so a
            // recycled holder reports the row it currently shows.
            view.setOnClickListener(v -> {
                listener.onItemSelected(filteredList.get(getAdapterPosition()));
            });

        }
    }

    public SearchAdapter(Context context, List<Artifact> list, ISearchListener searchListener) {
        this.context = context;
        this.listener = searchListener;
        originalList = list;
        filteredList = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_helpcenter_searchresult, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, final int position) {
        Artifact item = filteredList.get(position);
        viewHolder.txtTitle.setText(item.getTitle());

        // Fills the subtitle string resource with the category first and the subcategory second.
        String subtitle = String.format(context.getString(R.string.helpcenter_search_subtitle), item.getCategory(), item.getSubCategory());
        viewHolder.txtSubtitle.setText(subtitle);
        viewHolder.ivIcon.setImageResource(item.getIconResource());
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<Artifact> result;
                // An empty query restores the whole original list instead of testing each row.
                if (charSequence.toString().isEmpty()) {
                    result = originalList;
                } else {
                    // This local list shadows the field; it is handed over in publishResults.
                    List<Artifact> filteredList = new ArrayList<>();
                    for (Artifact row : originalList) {
                        // The matching rule belongs to Artifact.isSearchMatch, and each row is
                        // tested against the whole query string.
                        if (row.isSearchMatch(charSequence.toString())) {
                            filteredList.add(row);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the displayed list in one step and redraws every row, since no
                // item-level change information is kept.
                filteredList = (ArrayList<Artifact>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Implemented by the host to react to a tapped result.
     */
    public interface ISearchListener {
        void onItemSelected(Artifact item);
    }
}
