/*
 * Shows a help-center landing screen for either FAQs or guides: a row of top-search chips, a list
 * of artifacts flagged as top for the chosen source, and a live-chat button, with search over both
 * lists supplied by ActivitySearchBase. onCreate reads the three lists and the source from the
 * launching intent, builds the views, then merges FAQs and guides into allArtifacts for search and
 * for the article screen. The source value drives the titles, which list feeds the top section,
 * the live-chat tag and what is sent to the categories screen. The lists and the source are
 * written to and read back from a Bundle across state saves.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.helpcenter.base.ActivitySearchBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;
import com.selnenia.vivabahrain.feature.helpcenter.model.TopSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityArtifacts extends ActivitySearchBase {

    /**
     * Stored in bundles and intent extras by ordinal, so reordering the constants changes how
     * saved and passed values are read.
     */
    public enum Source {FAQS, GUIDES}

    private ArrayList<Faq> faqs;
    private ArrayList<Guide> guides;
    private ArrayList<TopSearch> topSearches;
    private Source source = Source.FAQS;

    /**
     * Holds FAQs followed by guides and is filled once in onCreate; the same list instance is
     * given to setupSearch, returned by getAllArtifacts and sent to the article screen.
     */
    private ArrayList<Artifact> allArtifacts = new ArrayList<>();

    // Components
    private LinearLayout llTopSearchLayout = null;
    private LinearLayout llTop = null;

    @Override
    protected void onRestoreState(Bundle bundle) {
        topSearches = bundle.getParcelableArrayList("TOPSEARCHES");
        faqs = bundle.getParcelableArrayList("FAQS");
        guides = bundle.getParcelableArrayList("GUIDES");
        // The stored int indexes straight into values(); a missing key reads as 0, which is FAQS,
        // and an int outside the constants' range would throw.
        source = Source.values()[bundle.getInt(Source.class.getSimpleName())];
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        bundle.putParcelableArrayList("TOPSEARCHES", topSearches);
        bundle.putParcelableArrayList("FAQS", faqs);
        bundle.putParcelableArrayList("GUIDES", guides);
        bundle.putInt(Source.class.getSimpleName(), source.ordinal());
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_artifacts;
    }

    @Override
    protected void onCreate() {
        // All three lists are required; if any extra is missing the screen closes before any view
        // is touched.
        if (getIntent() == null
                || !getIntent().hasExtra("TOPSEARCHES")
                || !getIntent().hasExtra("GUIDES")
                || !getIntent().hasExtra("FAQS")
        ) {
            finish();
            return;
        }

        faqs = getIntent().getParcelableArrayListExtra("FAQS");
        guides = getIntent().getParcelableArrayListExtra("GUIDES");
        topSearches = getIntent().getParcelableArrayListExtra("TOPSEARCHES");
        // An absent extra reads as ordinal 0, so the screen shows FAQs unless told otherwise.
        source = Source.values()[getIntent().getIntExtra(Source.class.getSimpleName(), 0)];

        // View references must be loaded first, because the display methods below add rows to
        // llTop and llTopSearchLayout.
        loadComponents();

        initialize();

        // Search always covers both lists whatever the source; only the top section below is
        // filtered by source.
        allArtifacts.addAll(faqs);
        allArtifacts.addAll(guides);
        setupSearch(allArtifacts);

        ArrayList<Artifact> list = new ArrayList<>();
        if (source == Source.FAQS) list.addAll(faqs);
        else list.addAll(guides);
        displayTopArtifacts(list);

        displayTopSearches(topSearches);
    }

    @Override
    protected void onSearchDisplayed() {
        // Hides every browse section while search results are showing; onSearchGone makes the same
        // five views visible again, so the two lists of ids must stay in step.
        findViewById(R.id.skeletonTopSearches).setVisibility(View.GONE);
        findViewById(R.id.hsvTopSearches).setVisibility(View.GONE);
        findViewById(R.id.clTopArtifacts).setVisibility(View.GONE);
        findViewById(R.id.llTopArtifacts).setVisibility(View.GONE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.GONE);

        setToolbarTitle(R.string.helpcenter_search, true);
    }

    @Override
    protected void onSearchGone() {
        findViewById(R.id.skeletonTopSearches).setVisibility(View.VISIBLE);
        findViewById(R.id.hsvTopSearches).setVisibility(View.VISIBLE);
        findViewById(R.id.clTopArtifacts).setVisibility(View.VISIBLE);
        findViewById(R.id.llTopArtifacts).setVisibility(View.VISIBLE);
        findViewById(R.id.viewRequestAssistance).setVisibility(View.VISIBLE);

        // Puts back the source-specific title that the search title replaced.
        if (source == Source.FAQS) setToolbarTitle(R.string.helpcenter_faq, true);
        else setToolbarTitle(R.string.helpcenter_guides, true);
    }

    @Override
    protected ArrayList<Artifact> getAllArtifacts() {
        return allArtifacts;
    }

    private void loadComponents() {
        llTopSearchLayout = findViewById(R.id.llTopSearches);
        llTop = findViewById(R.id.llTopArtifacts);
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // For FAQs the section heading gets a dedicated top-FAQ string, while for guides it reuses
        // the plain guides title string.
        if (source == Source.FAQS) {
            setToolbarTitle(R.string.helpcenter_faq);
            ((TextView) findViewById(R.id.txtTopArtifactTitle)).setText(R.string.helpcenter_faq_topfaq);
        } else {
            setToolbarTitle(R.string.helpcenter_guides);
            ((TextView) findViewById(R.id.txtTopArtifactTitle)).setText(R.string.helpcenter_guides);
        }

        // The back arrow and its icon are set only when the toolbar was accepted as the action
        // bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        findViewById(R.id.txtViewAll).setOnClickListener(clickListenerViewAll);
        findViewById(R.id.txtTopSearchesViewAll).setOnClickListener(clickListenerViewAllSearches);
        findViewById(R.id.viewRequestAssistance).findViewById(R.id.btnChatting).setOnClickListener(clickListenerChatWithAgent);
        ((ViewGroup) findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);
    }

    private void displayTopSearches(ArrayList<TopSearch> topSearches) {
        // Dimensions are resolved to pixels once and applied to each chip.
        int rightMargin = (int) getResources().getDimension(R.dimen.generic_12);
        int width = (int) getResources().getDimension(R.dimen.helpcenter_topsearch_width);
        // At most 50 chips are added, in list order; for example 80 top searches show the first
        // 50, and an empty list adds none.
        for (int i = 0; i < Math.min(topSearches.size(), 50); i++) {
            View view = getLayoutInflater().inflate(R.layout.item_helpcenter_topsearch, null);
            // The TopSearch is kept as the tag so the shared click listener can recover it.
            view.setTag(ActivityArtifacts.this.topSearches.get(i));
            view.setOnClickListener(clickListenerTopSearch);
            ((TextView) view.findViewById(R.id.txtTopSearchTitle)).setText(ActivityArtifacts.this.topSearches.get(i).getTitle());
            ((TextView) view.findViewById(R.id.txtTopSearchIcon)).setText(Environment.getFontIconCode(topSearches.get(i).getIcon()));
            ((TextView) view.findViewById(R.id.txtTopSearchIcon)).setTextColor(Color.parseColor(topSearches.get(i).getColor().trim()));
            llTopSearchLayout.addView(view);
            // The view was inflated without a parent, so addView gave it default LinearLayout
            // params, which is what makes this cast valid; margin and width are then changed and
            // reapplied.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.rightMargin = rightMargin;
            params.setMarginEnd(rightMargin);
            params.width = width;
            view.setLayoutParams(params);

            // In right-to-left layouts the scroll view is moved to its right edge; the scroll is
            // posted 100 ms later rather than run now, because the newly added chips have not been
            // measured yet.
            if (Environment.isRTL(this)) {
                HorizontalScrollView hsvTopSearches = findViewById(R.id.hsvTopSearches);
                hsvTopSearches.postDelayed(() ->
                        hsvTopSearches.fullScroll(View.FOCUS_RIGHT), 100);
            }
        }
    }

    /**
     * Adds a row only for artifacts whose isTop() is true, keeping input order; if none are
     * flagged the section stays empty.
     */
    private void displayTopArtifacts(ArrayList<Artifact> artifacts) {
        for (Artifact artifact : artifacts) {
            if (artifact.isTop()) {
                View view = getLayoutInflater().inflate(R.layout.item_helpcenter_topartifact, null);
                view.setTag(artifact);
                view.setOnClickListener(clickListenerArtifact);
                ((TextView) view.findViewById(R.id.txtArtifact)).setText(artifact.getTitle());
                llTop.addView(view);
            }
        }
    }

    @Override
    public void goBack() {

    }

    private void onChatWithAgent() {
        // Passes a source-specific tag to openLiveChat.
        if (source == Source.FAQS) this.openLiveChat("helpcenter-faqs");
        else this.openLiveChat("helpcenter-guides");
    }

    /**
     * Sends the current source's list as ARTIFACTS and the other list under its own key, which the
     * categories screen uses to rebuild the FAQs-then-guides search list.
     */
    private void onViewAllArtifacts() {
        if (faqs == null) return;
        Intent intent = new Intent(this, ActivityArtifactsCategories.class);
        if (source == Source.FAQS) {
            intent.putExtra("TITLE_RES", R.string.helpcenter_faq);
            intent.putParcelableArrayListExtra("ARTIFACTS", faqs);
            intent.putParcelableArrayListExtra("GUIDES", guides);
            intent.putExtra(ActivityArtifactsCategories.Source.class.getSimpleName(), ActivityArtifactsCategories.Source.FAQ.ordinal());
        } else {
            intent.putExtra("TITLE_RES", R.string.helpcenter_guides);
            intent.putParcelableArrayListExtra("ARTIFACTS", guides);
            intent.putParcelableArrayListExtra("FAQS", faqs);
            intent.putExtra(ActivityArtifactsCategories.Source.class.getSimpleName(), ActivityArtifactsCategories.Source.GUIDE.ordinal());
        }
        // Request code 2055 is shared with onViewAllSearches.
        startActivityForResult(intent, 2055);
    }

    /**
     * Sends one merged list without FAQS or GUIDES extras, so the categories screen leaves
     * fullArtifacts null and searches only ARTIFACTS.
     */
    private void onViewAllSearches() {
        if (faqs == null || guides == null) return;
        ArrayList<Artifact> list = new ArrayList<>();
        list.addAll(faqs);
        list.addAll(guides);
        Intent intent = new Intent(this, ActivityArtifactsCategories.class);
        intent.putParcelableArrayListExtra("ARTIFACTS", list);
        intent.putExtra("TITLE_RES", R.string.helpcenter_searches);
        intent.putExtra(ActivityArtifactsCategories.Source.class.getSimpleName(), ActivityArtifactsCategories.Source.SEARCH.ordinal());
        startActivityForResult(intent, 2055);
    }

    private View.OnClickListener clickListenerViewAll = view -> {
        onViewAllArtifacts();
    };

    private View.OnClickListener clickListenerViewAllSearches = view -> {
        onViewAllSearches();
    };

    private View.OnClickListener clickListenerArtifact = view -> {
        onArtifactClick((Artifact) view.getTag());
    };

    private void onArtifactClick(Artifact artifact) {
        Intent intent = new Intent(this, ActivityArticle.class);
        intent.putExtra(Artifact.class.getSimpleName(), artifact);
        // The article screen gets the merged list of FAQs and guides alongside the chosen
        // artifact.
        intent.putParcelableArrayListExtra("ArtifactLIST", allArtifacts);
        startActivityForResult(intent, 2058);
    }

    private View.OnClickListener clickListenerTopSearch = view -> {
        onTopSearchClick((TopSearch) view.getTag());
    };

    /**
     * Groups the FAQs and guides of the tapped category by subcategory. The category match ignores
     * case, subcategory keys are exact, and SUB_CATEGORIES keeps first-seen order because the
     * HashMap keeps none. For example, artifacts with categories Pay, Pay, pay and subcategories
     * A, B, A give SUB_CATEGORIES ["A","B"], with A mapped to two artifacts and B to one.
     */
    private void onTopSearchClick(TopSearch topSearch) {
        Intent intent = new Intent(this, ActivityArtifactsCategorySubcategories.class);
        intent.putExtra("CATEGORY", topSearch.getCategory());

        ArrayList<Artifact> artifacts = new ArrayList<>();
        artifacts.addAll(faqs);
        artifacts.addAll(guides);
        intent.putParcelableArrayListExtra("FULL_ARTIFACTS", artifacts);

        ArrayList<String> subCategories = new ArrayList<>();
        HashMap<String, ArrayList<Artifact>> map = new HashMap<>();
        for (Artifact artifact : artifacts) {
            if (artifact.getCategory().equalsIgnoreCase(topSearch.getCategory())) {
                if (!map.containsKey(artifact.getSubCategory())) {
                    subCategories.add(artifact.getSubCategory());
                    map.put(artifact.getSubCategory(), new ArrayList<>());
                }
                map.get(artifact.getSubCategory()).add(artifact);
            }
        }
        intent.putStringArrayListExtra("SUB_CATEGORIES", subCategories);
        // HashMap is Serializable, so the map travels as a Serializable extra.
        intent.putExtra("MAP_ARTIFACTS", map);
        startActivityForResult(intent, 2059);
    }

    private View.OnClickListener clickListenerChatWithAgent = view -> {
        onChatWithAgent();
    };
}
