/*
 * Lists help-center artifacts grouped into expandable categories, each holding its subcategories;
 * tapping a subcategory opens its items. onCreate reads ARTIFACTS, optional FAQS or GUIDES lists,
 * a title and a Source ordinal, sets up the toolbar and search, then groups the artifacts on a
 * background thread. The grouping result comes back through handler, which stores mapSubCategories
 * and binds the adapter; subcategory clicks read that map. Source only selects the live-chat tag.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.CategoriesAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.base.ActivitySearchBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;
import com.selnenia.vivabahrain.lib.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityArtifactsCategories extends ActivitySearchBase {

    /**
     * Read from the intent by ordinal; an absent extra reads as 0, which is FAQ.
     */
    public enum Source {FAQ, GUIDE, SEARCH}

    private ArrayList<Artifact> artifacts;
    private HashMap<String, ArrayList<Artifact>> mapSubCategories;
    private int resTitle = R.string.helpcenter_faq;
    /**
     * Null unless FAQS or GUIDES came with the intent; getAllArtifacts returns it as is, while
     * onSubCategoryClick falls back to artifacts.
     */
    private ArrayList<Artifact> fullArtifacts = null;
    private ArrayList<Faq> faqs = null;
    private ArrayList<Guide> guides = null;

    private Source source = Source.FAQ;

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_categories;
    }

    @Override
    protected void onCreate() {
        if (getIntent() == null
                || !getIntent().hasExtra("ARTIFACTS")
                || !getIntent().hasExtra(Source.class.getSimpleName())
        ) {
            finish();
        }

        artifacts = getIntent().getParcelableArrayListExtra("ARTIFACTS");
        if (getIntent().hasExtra("GUIDES")) guides = getIntent().getParcelableArrayListExtra("GUIDES");
        if (getIntent().hasExtra("FAQS")) faqs = getIntent().getParcelableArrayListExtra("FAQS");

        // Without a title extra, the FAQ title is kept.
        resTitle = getIntent().getIntExtra("TITLE_RES", resTitle);
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];

        initialize(resTitle);

        // Rebuilds the merged list in FAQs-then-guides order: when GUIDES is present ARTIFACTS
        // holds FAQs and goes first, otherwise ARTIFACTS holds guides and goes second. If both
        // extras are present, the GUIDES branch is taken and faqs is not used here.
        if (guides != null || faqs != null) {
            fullArtifacts = new ArrayList<>();
            if (guides != null) {
                fullArtifacts.addAll(artifacts);
                fullArtifacts.addAll(guides);
            } else {
                fullArtifacts.addAll(faqs);
                fullArtifacts.addAll(artifacts);
            }
            setupSearch(fullArtifacts);
        } else setupSearch(artifacts);

        loadData(artifacts);
    }

    @Override
    protected void onSearchDisplayed() {
        findViewById(R.id.lstCategories).setVisibility(View.GONE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.GONE);

        setToolbarTitle(R.string.helpcenter_search, true);
    }

    @Override
    protected void onSearchGone() {
        findViewById(R.id.lstCategories).setVisibility(View.VISIBLE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.VISIBLE);

        // resTitle is the intent's title, restored once search closes.
        setToolbarTitle(resTitle, true);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }


    @Override
    protected ArrayList<Artifact> getAllArtifacts() {
        return fullArtifacts;
    }

    @Override
    public void goBack() {

    }

    private void initialize(int resTitle) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sets the FAQ title first, then replaces it with resTitle unless resTitle is -1.
        setToolbarTitle(R.string.helpcenter_faq);

        if (resTitle != -1) setToolbarTitle(resTitle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        findViewById(R.id.viewRequestAssistance).findViewById(R.id.btnChatting).setOnClickListener(clickListenerChatWithAgent);
        ((ViewGroup) findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);
    }

    /**
     * Groups the artifacts on a new thread. categories keeps first-seen category order,
     * mapCategoriesSubCategories keeps each category's distinct subcategories in first-seen order,
     * and mapSubCategories groups artifacts by subcategory name alone, so one name under two
     * categories shares a single list. For example (C1,S1), (C2,S1), (C1,S2) give categories
     * [C1,C2], C1 to [S1,S2], C2 to [S1], and S1 to two artifacts.
     */
    private void loadData(ArrayList<Artifact> artifacts) {
        new Thread(() -> {
            // Group artifacts by category and subcategory
            ArrayList<String> categories = new ArrayList<>();
            HashMap<String, ArrayList<String>> mapCategoriesSubCategories = new HashMap<>();
            HashMap<String, ArrayList<Artifact>> mapSubCategories = new HashMap<>();
            for (Artifact artifact : artifacts) {
                if (!mapCategoriesSubCategories.containsKey(artifact.getCategory())) {
                    mapCategoriesSubCategories.put(artifact.getCategory(), new ArrayList<>());
                    categories.add(artifact.getCategory());
                }
                if (!mapCategoriesSubCategories.get(artifact.getCategory()).contains(artifact.getSubCategory()))
                    mapCategoriesSubCategories.get(artifact.getCategory()).add(artifact.getSubCategory());

                if (!mapSubCategories.containsKey(artifact.getSubCategory()))
                    mapSubCategories.put(artifact.getSubCategory(), new ArrayList<>());

                mapSubCategories.get(artifact.getSubCategory()).add(artifact);
            }

            // Both results are handed over together through handler, so the field and the adapter
            // are set in the same posted step.
            handler.post(() -> {
                this.mapSubCategories = mapSubCategories;
                showCategories(categories, mapCategoriesSubCategories);
            });
        }).start();
    }

    private void showCategories(ArrayList<String> categories, HashMap<String, ArrayList<String>> _mapCategoriesSubCategories) {
        CategoriesAdapter adapter = new CategoriesAdapter(this, categories, _mapCategoriesSubCategories, clickListenerSubCategory);
        AnimatedExpandableListView categoriesListView = findViewById(R.id.lstCategories);
        // Toggles the group with animation; returning true marks the click as handled, so the
        // list's own expand and collapse does not also run.
        categoriesListView.setOnGroupClickListener((parent, view, groupPosition, id) -> {
            if (categoriesListView.isGroupExpanded(groupPosition)) categoriesListView.collapseGroupWithAnimation(groupPosition);
            else categoriesListView.expandGroupWithAnimation(groupPosition);
            return true;
        });
        categoriesListView.setAdapter(adapter);
    }

    private View.OnClickListener clickListenerChatWithAgent = view -> {
        onChatWithAgent();
    };

    private void onChatWithAgent() {
        switch (source){
            case FAQ:
                openLiveChat("helpcenter-faqs-categories");
                break;
            case GUIDE:
                openLiveChat("helpcenter-guides-categories");
                break;
            case SEARCH:
                openLiveChat("helpcenter-searches-categories");
                break;
            // Not reached with the three current constants; it repeats the FAQ tag.
            default:
                openLiveChat("helpcenter-faqs-categories");
        }
    }

    private View.OnClickListener clickListenerSubCategory = view -> {
        onSubCategoryClick((String) view.getTag());
    };

    private void onSubCategoryClick(String subCategory) {
        Intent intent = new Intent(this, ActivityArtifactsCategoryItems.class);
        intent.putExtra("SUBCATEGORY", subCategory);
        // The map is assigned in the same posted step that creates the adapter whose rows fire
        // this click, so it is set by then; lookup is by subcategory name only.
        intent.putParcelableArrayListExtra("ARTIFACTS", mapSubCategories.get(subCategory));
        intent.putParcelableArrayListExtra("FULL_ARTIFACTS", fullArtifacts == null ? artifacts : fullArtifacts);
        startActivityForResult(intent, 2056);
    }
}
