/*
 * Gives help-center screens a search overlay: typing in the search field shows a results panel and
 * filters a SearchAdapter, and clearing the field hides the panel again. Subclasses call
 * setupSearch with the artifacts to search, and they receive onSearchDisplayed and onSearchGone
 * callbacks as the panel changes. While the panel is visible, back from the toolbar or the system
 * empties the field instead of leaving. Picking a result opens ActivityArticle with the chosen
 * artifact and the full list from getAllArtifacts.
 */
package com.selnenia.vivabahrain.feature.helpcenter.base;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityArticle;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.SearchAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;

public abstract class ActivitySearchBase extends ActionBarActivityBase {

    private View viewSearchResults = null;
    private RecyclerView rvHelpcenterSearchResults = null;

    protected abstract ArrayList<Artifact> getAllArtifacts();

    protected abstract void onSearchDisplayed();

    protected abstract void onSearchGone();

    private final SearchAdapter.ISearchListener searchListener = this::onSearchItemClicked;

    private final TextWatcher watcherSearch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Does nothing until setupSearch has found the panel and attached an adapter, so
            // screens without a search layout ignore typing.
            if (viewSearchResults != null && rvHelpcenterSearchResults != null && rvHelpcenterSearchResults.getAdapter() != null) {
                // The callbacks fire on every edit, not only when the panel changes; for example,
                // typing three letters calls onSearchDisplayed three times. Visibility is set
                // first, so isSearchMode already matches the new text when they run.
                if (s.length() == 0) {
                    viewSearchResults.setVisibility(View.GONE);
                    onSearchGone();
                } else {
                    viewSearchResults.setVisibility(View.VISIBLE);
                    onSearchDisplayed();
                }
                ((SearchAdapter) rvHelpcenterSearchResults.getAdapter()).getFilter().filter(s);
            }
        }
    };

    @Override
    protected boolean onToolbarBackPressed() {
        // Clearing the text fires the watcher, which hides the panel and calls onSearchGone;
        // returning true tells the caller the toolbar back was handled.
        if (isSearchMode()) {
            ((EditText) findViewById(R.id.edtSearch)).setText("");
            return true;
        }
        return super.onToolbarBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Same rule as toolbar back: in search mode, the first back clears the search and does not
        // leave the screen.
        if (isSearchMode())
            ((EditText) findViewById(R.id.edtSearch)).setText("");
        else
            super.onBackPressed();
    }

    protected void setupSearch(ArrayList<Artifact> artifacts) {
        viewSearchResults = findViewById(R.id.viewSearchResults);
        // Returns early when the layout has no results panel, leaving the other fields null so the
        // watcher and isSearchMode stay inactive.
        if (viewSearchResults == null) return;

        // Starts hidden so search mode begins off until text is typed.
        viewSearchResults.setVisibility(View.GONE);

        ((EditText) findViewById(R.id.edtSearch)).addTextChangedListener(watcherSearch);
        rvHelpcenterSearchResults = viewSearchResults.findViewById(R.id.rvHelpcenterSearchResults);
        RecyclerView.LayoutManager searchLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvHelpcenterSearchResults.setLayoutManager(searchLayoutManager);
        rvHelpcenterSearchResults.setItemAnimator(new DefaultItemAnimator());

        // The adapter filters the list passed here, and taps reach onSearchItemClicked through
        // searchListener.
        SearchAdapter searchAdapter = new SearchAdapter(this, artifacts, searchListener);
        rvHelpcenterSearchResults.setAdapter(searchAdapter);
    }

    protected boolean isSearchMode() {
        // Search mode is defined only by panel visibility, which the watcher ties to non-empty
        // search text.
        return viewSearchResults != null && viewSearchResults.getVisibility() == View.VISIBLE;
    }

    private void onSearchItemClicked(Artifact item) {
        Intent intent = new Intent(this, ActivityArticle.class);
        intent.putExtra("Artifact", item);
        // getAllArtifacts is called at click time, so the article screen receives the subclass's
        // current full list along with the chosen item.
        intent.putParcelableArrayListExtra("ArtifactLIST", getAllArtifacts());
        startActivityForResult(intent, 2058);
    }
}
