/*
 * Shows the help-center articles of one subcategory as a list, with search over the full article
 * set and a button to chat with an agent. onCreate takes three intent extras: the subcategory's
 * artifacts, the full artifact list and the subcategory title. It then sets up the toolbar, hands
 * the full list to the base class search and fills the list. When the base class reports search
 * shown or hidden, the list and assistance panel are hidden or restored and the toolbar title
 * switches. Tapping a row opens ActivityArticle with that artifact and the full list.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.CategoryItemsAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.base.ActivitySearchBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;

public class ActivityArtifactsCategoryItems extends ActivitySearchBase {

    /**
     * Every artifact, not just this subcategory's; it feeds search, getAllArtifacts and the
     * article screen.
     */
    private ArrayList<Artifact> fullArtifacts;

    private String subCategory = null;

    /**
     * Fixed to FAQ, so onChatWithAgent always takes its default branch.
     */
    private final ActivityArtifactsCategories.Source source = ActivityArtifactsCategories.Source.FAQ;

    @Override
    protected void onRestoreState(Bundle savedInstanceState){}

    @Override
    protected void onSaveState(Bundle outState){}

    @Override
    protected int getContentView(){
        return R.layout.activity_helpcenter_category_items;
    }

    @Override
    protected void onCreate(){
        // Both list extras are required; SUBCATEGORY is optional and may be null.
        if (getIntent() == null || !getIntent().hasExtra("ARTIFACTS") || !getIntent().hasExtra("FULL_ARTIFACTS"))
            finish();

        fullArtifacts = getIntent().getParcelableArrayListExtra("FULL_ARTIFACTS");

        ArrayList<Artifact> items = getIntent().getParcelableArrayListExtra("ARTIFACTS");
        subCategory = getIntent().getStringExtra("SUBCATEGORY");

        // fullArtifacts is already assigned above, so it is set before search is wired up; the
        // toolbar and listeners are set before the list is filled.
        loadComponents();
        initialize(subCategory);

        setupSearch(fullArtifacts);

        showCategoryArtifacts(items);
    }

    @Override
    protected void onSearchDisplayed(){
        findViewById(R.id.lstSubCategories).setVisibility(View.GONE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.GONE);

        setToolbarTitle(R.string.helpcenter_search, true);
    }

    @Override
    protected void onSearchGone(){
        findViewById(R.id.lstSubCategories).setVisibility(View.VISIBLE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.VISIBLE);

        // Restores the title from subCategory as it is; unlike initialize there is no fallback to
        // the FAQ title when it is null or empty.
        setToolbarTitle(subCategory);
    }

    @Override
    protected ArrayList<Artifact> getAllArtifacts(){
        return fullArtifacts;
    }

    @Override
    public void goBack(){
    }

    /**
     * Installs the toolbar as the action bar, sets its title and back icon, and wires the chat
     * button inside the assistance panel. It also turns off parent-hierarchy animation on
     * llContent's layout transition, so showing or hiding children animates only within that
     * container.
     */
    private void initialize(String title){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing or empty title falls back to the FAQ string resource.
        if (title != null && title.length() > 0)
            setToolbarTitle(title);
        else
            setToolbarTitle(R.string.helpcenter_faq);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        findViewById(R.id.viewRequestAssistance)
                .findViewById(R.id.btnChatting)
                .setOnClickListener(clickListenerChatWithAgent);

        ((ViewGroup)findViewById(R.id.llContent)).getLayoutTransition()
                .setAnimateParentHierarchy(false);
    }

    private void showCategoryArtifacts(ArrayList<Artifact> items){
        // Each row click goes to clickListenerItem, which expects the row view's tag to hold its
        // Artifact.
        CategoryItemsAdapter adapter = new CategoryItemsAdapter(this, items, clickListenerItem);
        ((ListView)findViewById(R.id.lstSubCategories)).setAdapter(adapter);
    }

    private final View.OnClickListener clickListenerChatWithAgent = view -> onChatWithAgent();

    private void onChatWithAgent(){
        switch (source){
            case GUIDE:
                openLiveChat("helpcenter-guides-categories"); break;
            case SEARCH:
                openLiveChat("helpcenter-searches-categories"); break;
            default:
                openLiveChat("helpcenter-faqs-categories"); break;
        }
    }

    private final View.OnClickListener clickListenerItem = view -> onItemClicked((Artifact) view.getTag());

    private void onItemClicked(Artifact artifact){
        // The article screen gets the tapped artifact plus the full list under keys Artifact and
        // ArtifactLIST, and is started with request code 2058.
        Intent i = new Intent(this, ActivityArticle.class);
        i.putExtra("Artifact", artifact);
        i.putParcelableArrayListExtra("ArtifactLIST", fullArtifacts);
        startActivityForResult(i, 2058);
    }

    private void loadComponents(){
    }
}
