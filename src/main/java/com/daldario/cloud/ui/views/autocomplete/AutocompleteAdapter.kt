/*
 * Shows autocomplete suggestions as Spannable rows in a dropdown. It keeps them in its own list
 * rather than in ArrayAdapter's storage, so getCount, getItem and clear all work on that list.
 * Callers push results through update. The Filter does no matching and only reports the current
 * list, and each row view comes from the UI config's factory.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.text.Spannable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter

@Deprecated(message = "Will be removed in a future release")
class AutocompleteAdapter(context: Context, resource: Int) : ArrayAdapter<Spannable>(context, resource) {
    /**
     * The source for every row. update replaces its contents and clear empties it.
     */
    private val suggestions = mutableListOf<Spannable>()
    override fun getCount(): Int {
        return suggestions.size
    }

    /**
     * An out-of-range position gives null instead of throwing, and getView passes that null on to
     * the factory.
     */
    override fun getItem(position: Int): Spannable? {
        return if (position in 0 until suggestions.size) {
            suggestions[position]
        } else {
            null
        }
    }

    internal var uiConfig: CustomedAutocompleteUIConfig.SuggestionUIConfig = CustomedAutocompleteUIConfig.SuggestionUIConfig(context)

    /**
     * Synchronized so that concurrent updates cannot interleave their clear and addAll. An empty
     * list invalidates the data set instead of just marking it changed.
     */
    @Synchronized
    fun update(suggestions: List<Spannable>) {
        Log.v("autocomplete", "${Thread.currentThread().name }:update: got new ${suggestions.size} suggestions")
        this.suggestions.clear()
        this.suggestions.addAll(suggestions)
        if (suggestions.isEmpty()) {
            this.notifyDataSetInvalidated()
        } else {
            this.notifyDataSetChanged()
        }
    }

    override fun clear() {
        suggestions.clear()
        this.notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                Log.v("autocomplete", "${Thread.currentThread().name}: publishResults: results: ${results?.count ?: "no results"}")
                if ((results?.count ?: 0) > 0) {
                    this@AutocompleteAdapter.notifyDataSetChanged()
                } else {
                    this@AutocompleteAdapter.notifyDataSetInvalidated()
                }
            }

            /**
             * The constraint's content is ignored. Any non-null constraint returns the current
             * list, while a null one leaves count at 0, so publishResults invalidates.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()

                constraint?.let {
                    filterResults.values = suggestions
                    filterResults.count = suggestions.size
                }
                return filterResults
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val suggestion: Spannable? = getItem(position)

        // Reuses the recycled row when one is given and otherwise builds a new one. In both cases
        // the row is rebound to the suggestion and row style.
        val view: View = convertView ?: uiConfig.overrideFactory.create(context, parent)
        uiConfig.overrideFactory.update(view, suggestion, uiConfig.rowStyleConfig)
        return view
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
