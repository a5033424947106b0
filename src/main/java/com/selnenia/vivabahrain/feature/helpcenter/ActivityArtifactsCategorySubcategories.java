/*
 * Lists the subcategory names of one help-center category, with search over all artifacts and a
 * chat-with-agent button. onCreate reads four intent extras: the category title, the subcategory
 * names, a map from subcategory name to its artifacts, and the full artifact list. It then sets up
 * the toolbar, search and list. Tapping a subcategory looks up its artifacts in the map and opens
 * ActivityArtifactsCategoryItems with the extras that screen requires. Showing or hiding search
 * swaps the list and assistance panel for results and changes the toolbar title.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.TopSearchCategorySubcategoriesAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.base.ActivitySearchBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityArtifactsCategorySubcategories extends ActivitySearchBase {

    private String category = null;

    private ArrayList<Artifact> fullArtifacts;
    /**
     * Keyed by subcategory name; onItemClicked looks entries up by the tapped row's String tag.
     */
    private HashMap<String, ArrayList<Artifact>> mapArtifacts;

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
        // All four extras must be present before they are read.
        if (getIntent() == null || !getIntent().hasExtra("CATEGORY") || !getIntent().hasExtra("FULL_ARTIFACTS") ||
                !getIntent().hasExtra("SUB_CATEGORIES") || !getIntent().hasExtra("MAP_ARTIFACTS"))
            finish();

        ArrayList<String> items = getIntent().getStringArrayListExtra("SUB_CATEGORIES");
        category = getIntent().getStringExtra("CATEGORY");
        // Unchecked cast: the extra must have been put as a Serializable HashMap from String to
        // lists of Artifact.
        mapArtifacts = (HashMap<String, ArrayList<Artifact>>)getIntent().getSerializableExtra("MAP_ARTIFACTS");
        fullArtifacts = getIntent().getParcelableArrayListExtra("FULL_ARTIFACTS");

        loadComponents();
        initialize(category);

        setupSearch(fullArtifacts);

        showSubcategories(items);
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

        // Uses category directly, without initialize's fallback to the FAQ title for a null or
        // empty value.
        setToolbarTitle(category);
    }

    @Override
    protected ArrayList<Artifact> getAllArtifacts(){
        return fullArtifacts;
    }

    @Override
    public void goBack(){
    }

    /**
     * Same toolbar, chat-button and layout-transition setup as the items screen, titled with the
     * category or the FAQ string when the category is empty.
     */
    private void initialize(String title){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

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

    private void showSubcategories(ArrayList<String> items){
        TopSearchCategorySubcategoriesAdapter adapter = new TopSearchCategorySubcategoriesAdapter(this, items, clickListenerItem);
        ((ListView)findViewById(R.id.lstSubCategories)).setAdapter(adapter);
    }

    private final View.OnClickListener clickListenerChatWithAgent = view -> onChatWithAgent();

    private void onChatWithAgent(){
        // Always uses the top-search tag, whatever the category.
        openLiveChat("helpcenter-faqs-topsearch");
    }

    private final View.OnClickListener clickListenerItem = view -> onItemClicked((String)view.getTag());

    /**
     * Sends SUBCATEGORY, ARTIFACTS and FULL_ARTIFACTS, the extras ActivityArtifactsCategoryItems
     * reads. A name with no map entry makes get return null, and that null is still put as
     * ARTIFACTS, so hasExtra passes on the other side. Request code 2056.
     */
    private void onItemClicked(String subcategory){
        Intent i = new Intent(this, ActivityArtifactsCategoryItems.class);
        i.putExtra("SUBCATEGORY", subcategory);
        i.putParcelableArrayListExtra("ARTIFACTS", mapArtifacts.get(subcategory));
        i.putParcelableArrayListExtra("FULL_ARTIFACTS", fullArtifacts);
        startActivityForResult(i, 2056);
    }

    private void loadComponents(){
    }
}
