/*
 * FAQ browser: an expandable list of questions, filtered by a category spinner or by a query typed
 * into a toolbar SearchView. Both paths call loadFaqs, which fetches through DataAccess on a new
 * thread, posts the result to the inherited handler, and replaces the list's adapter with one
 * built from the result's list and map. Spinner positions become category ids via getCategory,
 * while searches always use category 101. The host must call setupSearchView with the menu item
 * that holds the SearchView; onInitialize sets up the list and spinner and starts the first load.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.core.internal.view.SupportMenuItem;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBaseWithBanners;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.adapters.AdapterFaqs;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentFaqs extends FragmentBaseWithBanners {

    /**
     * This is set only by setupSearchView and stays null if the host never calls it.
     */
    private SearchView searchView = null;
    private Spinner spFaqs = null;
    private AnimatedExpandableListView lstFaqs = null;

    // Maps a spinner position to the server-side FAQ category id (101 = all)
    private int getCategory(int position) {

        // Case order must match the entry order of arr_faq: position 10 gives 64 and position 30
        // gives 31. A position outside 0 to 34 falls out of the switch and gets 101, the same as
        // position 0.
        switch (position) {
            case 0:
                return 101;
            case 1:
                return 9;
            case 2:
                return 11;
            case 3:
                return 14;
            case 4:
                return 15;
            case 5:
                return 10;
            case 6:
                return 12;
            case 7:
                return 13;
            case 8:
                return 6;
            case 9:
                return 7;
            case 10:
                return 64;
            case 11:
                return 67;
            case 12:
                return 65;
            case 13:
                return 66;
            case 14:
                return 68;
            case 15:
                return 69;
            case 16:
                return 18;
            case 17:
                return 74;
            case 18:
                return 75;
            case 19:
                return 19;
            case 20:
                return 20;
            case 21:
                return 122;
            case 22:
                return 123;
            case 23:
                return 124;
            case 24:
                return 125;
            case 25:
                return 118;
            case 26:
                return 22;
            case 27:
                return 23;
            case 28:
                return 24;
            case 29:
                return 26;
            case 30:
                return 31;
            case 31:
                return 29;
            case 32:
                return 27;
            case 33:
                return 28;
            case 34:
                return 30;
        }
        return 101;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_faqs;
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        this.lstFaqs = v.findViewById(R.id.lstFaqs);
        // The header is added before the first setAdapter call, because older ListView versions
        // reject headers added after an adapter is set.
        View view = getLayoutInflater().inflate(R.layout.header_fragmentfaqs, null);
        this.lstFaqs.addHeaderView(view);
        // The list starts with an empty adapter so the header shows before any data arrives.
        this.lstFaqs.setAdapter(new AdapterFaqs(getActivity(), new ArrayList<>(), new HashMap<>()));
        this.lstFaqs.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view,
                                        int groupPosition, long id) {
                // Groups toggle through the animated methods. Returning true consumes the click so
                // the default instant expand or collapse does not also run.
                if (lstFaqs.isGroupExpanded(groupPosition)) {
                    lstFaqs.collapseGroupWithAnimation(groupPosition);
                } else {
                    lstFaqs.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        this.spFaqs = v.findViewById(R.id.spFaqCategories);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(), R.array.arr_faq, R.layout.spinneritemcolored);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spFaqs.setAdapter(adapter);

        // Each selection reloads the list with that position's category and no search word.
        this.spFaqs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int category = getCategory(position);
                loadFaqs(category, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        super.onInitialize(bundle);

        // The first load uses category 101 with no search word, the same as spinner position 0.
        loadFaqs(101, null);
    }

    /**
     * The host calls this with the menu item whose action view is an androidx SearchView; nothing
     * is wired if that action view is null.
     */
    public void setupSearchView(SupportMenuItem supportMenuItem) {
        this.searchView = (SearchView) supportMenuItem.getActionView();

        final String queryHint = getResources().getString(R.string.faqs_search);
        if (this.searchView != null) {
            searchView.setQueryHint(queryHint);

            if (supportMenuItem != null) {
                // Both handlers return true, so the item is allowed to expand and collapse
                // normally.
                supportMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });

                supportMenuItem.setActionView(this.searchView);
            }

            searchView.setQueryHint(queryHint);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // Only a submitted query triggers a search; typing alone does nothing.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    //Execute Search
                    loadFaqs(101, query);
                    // The search always uses category 101, whatever the spinner shows. Returning
                    // false leaves the default submit handling to the SearchView.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
    }

    /**
     * Each call shows progress, fetches on a new thread and swaps in a whole new adapter.
     * Overlapping calls each post their own result, so the one that finishes last decides what is
     * shown.
     */
    private void loadFaqs(final int cat, final String searchWord) {
        this.displayProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DataResult result = DataAccess.getInstance().getFaqs(cat, searchWord);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            // A success whose payload is not a FaqsResult shows a generic error
                            // and leaves the current list as it is.
                            if (result.getData() != null && result.getData() instanceof ParseProvider.FaqsResult) {
                                ParseProvider.FaqsResult data = (ParseProvider.FaqsResult) result.getData();
                                // The adapter is skipped when the fragment no longer has an
                                // activity, because AdapterFaqs is built with one.
                                if (getActivity() != null) {
                                    AdapterFaqs adapterFaqs = new AdapterFaqs(getActivity(), data.list, data.map);
                                    lstFaqs.setAdapter(adapterFaqs);
                                }
                            } else
                                displayErrorSnackBar(R.string.err_generic);
                        } else
                            displayErrorSnackBar(result, -1, null);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public void update(Object... args) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

}
