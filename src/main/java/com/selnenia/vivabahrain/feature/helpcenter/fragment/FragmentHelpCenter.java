/*
 * Runs the help-center home screen. It fetches a summary on a worker thread and shows skeleton
 * placeholders while it waits. It then fills in the case counts and reveals the sections, or
 * covers the content with a full-screen error view. The loaded result is kept in helpCenterHome
 * and shared by every navigation handler, which pass parts of it as extras to other activities and
 * do nothing until it exists. After a load, search is wired up with a delay: it filters the
 * combined FAQs and guides as the user types and hides the main sections while results show.
 * viewStateTarget lets one successful load jump straight to the FAQ or sales screen, and a
 * five-star row fills up to the tapped star and then opens the experience screen with that rating.
 */
package com.selnenia.vivabahrain.feature.helpcenter.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperience;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityArticle;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityArtifacts;
import com.selnenia.vivabahrain.feature.helpcenter.ActivitySales;
import com.selnenia.vivabahrain.feature.helpcenter.ActivitySupport;
import com.selnenia.vivabahrain.feature.helpcenter.ActivityTrackCases;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.SearchAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;
import java.util.Date;

public class FragmentHelpCenter extends FragmentBase {

    /**
     * Screen to open after the next successful load. loadData sets it back to MAIN before
     * navigating, so later refreshes stay on the main screen.
     */
    private ViewState viewStateTarget = ViewState.MAIN;

    /**
     * Time in ms when loadData last started. Starting at 0 makes the first refreshIfNeeded call
     * always load.
     */
    private long lastCallTimeMs = 0;

    /**
     * Last successfully parsed home data, null until the first load succeeds. A failed reload
     * leaves the previous value in place, because only a successful result overwrites it.
     */
    private ParseProvider.HelpcenterHomeResult helpCenterHome = null;

    private View clSearch = null;
    private TextView txtCasesCount = null;
    private TextView txtTrackYourCases = null;
    private View clRateYourExperience;
    private View viewRating;
    private ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5;
    /**
     * Inflated error overlay while an error is shown, otherwise null. While it is set,
     * refreshIfNeeded always reloads.
     */
    private View viewErrorMajor = null;

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onInitialize(Bundle savedState) {
        // Views must be looked up first, because initialize attaches tags and listeners to the
        // fields that loadComponents fills.
        loadComponents();
        initialize();
        if (getArguments() != null)
        {
            // "target" holds a ViewState ordinal in the range 0 to 2; for example 1 selects FAQ.
            // If the arguments exist but have no "target" key, Bundle.getInt returns 0, which
            // means MAIN.
            viewStateTarget = ViewState.values()[getArguments().getInt("target")];
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_helpcenter;
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // refresh when the cached data is older than 15 minutes
        boolean requiresRefresh = new Date().getTime() - lastCallTimeMs > 900000L || force || viewErrorMajor != null;
        if (!requiresRefresh)
            return false;

        loadData();
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void update(Object... params) {
        // The first parameter is read as a ViewState ordinal only when it is an Integer; anything
        // else is ignored. Every call reloads either way.
        if (params.length > 0 && params[0] instanceof Integer)
        {
            viewStateTarget = ViewState.values()[(int)params[0]];
        }

        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadComponents() {

        // v is the root view held by the base class. The star images are looked up inside
        // viewRating rather than the whole layout.
        clSearch = v.findViewById(R.id.clSearch);
        txtCasesCount = v.findViewById(R.id.txtCasesCount);
        txtTrackYourCases = v.findViewById(R.id.txtTrackYourCases);
        clRateYourExperience = v.findViewById(R.id.clRateYourExperience);
        viewRating = v.findViewById(R.id.viewRating);
        ivStar1 = viewRating.findViewById(R.id.ivStar1);
        ivStar2 = viewRating.findViewById(R.id.ivStar2);
        ivStar3 = viewRating.findViewById(R.id.ivStar3);
        ivStar4 = viewRating.findViewById(R.id.ivStar4);
        ivStar5 = viewRating.findViewById(R.id.ivStar5);
    }

    private void initialize() {
        // The search bar stays hidden until data has loaded; showContent reveals it again after
        // 150 ms.
        clSearch.setVisibility(View.GONE);

        v.findViewById(R.id.clTrackCases).setOnClickListener(clickListenerTrackCases);
        v.findViewById(R.id.clChatting).setOnClickListener(clickListenerChatting);
        v.findViewById(R.id.llSales).setOnClickListener(clickListenerSales);
        v.findViewById(R.id.llSupport).setOnClickListener(clickListenerSupport);
        v.findViewById(R.id.llFaqs).setOnClickListener(clickListenerFaqs);
        v.findViewById(R.id.llUserGuides).setOnClickListener(clickListenerUserguides);

        // Logged-out users never see the header or the case sections. showContent hides the case
        // sections again after each load.
        if(!vivaProfile.isLoggedIn()){
            v.findViewById(R.id.llHeader).setVisibility(View.GONE);
            v.findViewById(R.id.clMyCases).setVisibility(View.GONE);
            v.findViewById(R.id.clTrackYourCases).setVisibility(View.GONE);
        }

        reset();

        // Each tag holds the star's rating, 1 to 5. clickListenerSelectStars reads it back and
        // selectRating's switch is keyed on the same values.
        ivStar1.setTag(1);
        ivStar2.setTag(2);
        ivStar3.setTag(3);
        ivStar4.setTag(4);
        ivStar5.setTag(5);

        ivStar1.setOnClickListener(clickListenerSelectStars);
        ivStar2.setOnClickListener(clickListenerSelectStars);
        ivStar3.setOnClickListener(clickListenerSelectStars);
        ivStar4.setOnClickListener(clickListenerSelectStars);
        ivStar5.setOnClickListener(clickListenerSelectStars);
    }

    private void reset(){
        // Turns all five stars back to the empty image. It runs at setup and 300 ms after the
        // experience screen is launched.
        ivStar5.setImageResource(R.drawable.img_f_star);
        ivStar4.setImageResource(R.drawable.img_f_star);
        ivStar3.setImageResource(R.drawable.img_f_star);
        ivStar2.setImageResource(R.drawable.img_f_star);
        ivStar1.setImageResource(R.drawable.img_f_star);
    }

    private void loadData() {

        // Without an attached activity nothing is fetched, and the timestamp is not updated
        // either.
        if (getActivity() == null) {
            return;
        }

        // The timestamp is taken when the request starts, not when it succeeds, so a failed
        // attempt also restarts the 15-minute window. The error overlay still forces a retry.
        lastCallTimeMs = new Date().getTime();

        clearContent();

        // The overlay is removed and svContent made visible before the skeletons go on, so the
        // placeholders are what the user sees.
        removeMajorError();
        showSkeletons();

        Thread thread = new Thread(() -> {

            // Logged-in users get the overload called with true. The call runs on the new thread,
            // off the thread that touches views.
            DataResult result = vivaProfile.isLoggedIn() ? DataAccess.getInstance().getHelpCenterHomeNative(true) : DataAccess.getInstance().getHelpCenterHomeNative();

            // The result is handed to handler so that all view work below happens there and not on
            // the worker thread.
            handler.post(() -> {

                // The base class's preProcessResult gets the first look; when it returns true it
                // has taken the result and nothing here runs.
                if (preProcessResult(result)) {
                    return;
                }

                // Both a failed call and data of the wrong type lead to the error overlay. The old
                // helpCenterHome is kept.
                if (result.failed() || !result.hasValidData(ParseProvider.HelpcenterHomeResult.class)) {
                    displayMajorError();
                    return;
                }

                helpCenterHome = (ParseProvider.HelpcenterHomeResult) result.getData();
                showContent(helpCenterHome);

                // Search is wired 300 ms after showContent, later than the 150 ms delay that makes
                // the search bar visible again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> setupSearch(), 300);

                // The target is reset before navigating, so a later reload does not open the same
                // screen again.
                if (viewStateTarget == ViewState.FAQ) {
                    viewStateTarget = ViewState.MAIN;
                    onRequestFaqs();
                }
                else if (viewStateTarget == ViewState.HELP_AND_SALES) {
                    viewStateTarget = ViewState.MAIN;
                    onRequestSales();
                }
            });
        });
        thread.start();
    }

    private void clearContent() {

    }

    public void displayMajorError() {

        // Content is hidden before the inflater check, so it stays hidden even when the overlay
        // cannot be inflated.
        v.findViewById(R.id.svContent).setVisibility(View.GONE);

        if (isLayoutInflaterInvalid()) {
            return;
        }

        // Any earlier overlay is removed first, so repeated failures do not stack overlays.
        if (viewErrorMajor != null) {
            ((RelativeLayout)v).removeView(viewErrorMajor);
        }

        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        ((RelativeLayout)v).addView(viewErrorMajor, ((RelativeLayout)v).getChildCount());
        // The view was inflated with no parent, so addView gave it default wrap-content
        // RelativeLayout params; here they are widened to fill the parent.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)viewErrorMajor.getLayoutParams();
        p.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(p);
        ((TextView)viewErrorMajor.findViewById(R.id.txtErrorMajorDesc)).setText(R.string.err_major_help);
    }

    public void removeMajorError(){
        // Content is made visible again even when no overlay exists, undoing displayMajorError's
        // hiding.
        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);

        if (viewErrorMajor == null) {
            return;
        }
        ((RelativeLayout)v).removeView(viewErrorMajor);
        viewErrorMajor = null;

    }

    private void showSkeletons() {
        if(isLayoutInflaterInvalid())
            return;

        // The rating row and search bar are hidden during a load. For logged-in users,
        // onSearchGone, called from showContent, shows the rating again.
        clRateYourExperience.setVisibility(View.GONE);
        viewRating.setVisibility(View.GONE);
        clSearch.setVisibility(View.GONE);

        v.findViewById(R.id.txtChatting).setVisibility(View.GONE);

        // Case placeholders appear only for logged-in users, matching the sections that initialize
        // hides for everyone else.
        if (vivaProfile.isLoggedIn()) {
            ((SkeletonLayout) v.findViewById(R.id.skeletonMycases)).showSkeleton();
            ((SkeletonLayout) v.findViewById(R.id.skeletonIconTrackCases)).showSkeleton();
            txtCasesCount.setVisibility(View.INVISIBLE);
            ((SkeletonLayout) v.findViewById(R.id.skeletonTrackYourCases)).showSkeleton();
            ((SkeletonLayout) v.findViewById(R.id.skeletonCaseTrackerView)).showSkeleton();
        }
        ((SkeletonLayout) v.findViewById(R.id.skeletonChatting)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSupportAndSalesAssistance)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSupport)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSales)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonKnowledgeBase)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonFaqs)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonUserGuides)).showSkeleton();
    }

    private void showContent(ParseProvider.HelpcenterHomeResult helpCenterHome) {

        if (getContext() == null)
            return;

        if (isLayoutInflaterInvalid())
            return;

        v.findViewById(R.id.txtChatting).setVisibility(View.VISIBLE);

        ((SkeletonLayout) v.findViewById(R.id.skeletonChatting)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSupportAndSalesAssistance)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSupport)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonSales)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonKnowledgeBase)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonFaqs)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonUserGuides)).showOriginal();

        // The search bar returns after a 150 ms delay. onSearchGone restores the non-search
        // layout, including the title and the content height.
        handler.postDelayed(() -> clSearch.setVisibility(View.VISIBLE), 150);
        this.onSearchGone();

        // For logged-out users the case and rating views are hidden again, and the method returns
        // before the case fields, which would otherwise be filled from numberOfCases.
        if (!vivaProfile.isLoggedIn()) {
            v.findViewById(R.id.clMyCases).setVisibility(View.GONE);
            v.findViewById(R.id.clTrackYourCases).setVisibility(View.GONE);
            clRateYourExperience.setVisibility(View.GONE);
            viewRating.setVisibility(View.GONE);
            return;
        }

        // The same count feeds both views; for example 3 open cases formats into the resource
        // string and also sets txtCasesCount to "3".
        String casesOpenText = String.format(getString(R.string.helpcenter_main_cases_open), helpCenterHome.numberOfCases);
        txtTrackYourCases.setText(casesOpenText);
        txtCasesCount.setText(String.valueOf(helpCenterHome.numberOfCases));

        ((SkeletonLayout) v.findViewById(R.id.skeletonMycases)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonIconTrackCases)).showOriginal();
        txtCasesCount.setVisibility(View.VISIBLE);
        ((SkeletonLayout) v.findViewById(R.id.skeletonTrackYourCases)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonCaseTrackerView)).showOriginal();
    }

    private final View.OnClickListener clickListenerTrackCases = view -> onTrackCases();
    private void onTrackCases() {
        if (helpCenterHome == null || getActivity() == null) {
            return;
        }

        // These extra keys must match what ActivityTrackCases reads. A null plan title is sent as
        // an empty string.
        Intent i = new Intent(getActivity(), ActivityTrackCases.class);
        i.putParcelableArrayListExtra("SupportTicketLIST", helpCenterHome.supportTickets);
        i.putExtra("MSISDN", helpCenterHome.msisdn);
        i.putExtra("USERNAME", helpCenterHome.userName);
        i.putExtra("SERVICE_PLAN", helpCenterHome.servicePlan);
        i.putExtra("MIGRATE_PLAN_TITLE", helpCenterHome.migratePlanTitle == null ? "" : helpCenterHome.migratePlanTitle);
        i.putParcelableArrayListExtra("MIGRATE_PLAN_BENEFITS", helpCenterHome.migratePlanBenefits);

        // Started through the host activity, so the result goes to the activity rather than this
        // fragment. Each screen uses its own request code, except that FAQs and user guides share
        // 2054.
        getActivity().startActivityForResult(i,
                2053);
    }

    private final View.OnClickListener clickListenerChatting = view -> onRequestChatting();
    private void onRequestChatting() {
        openLiveChat("helpcenter");
    }

    private final View.OnClickListener clickListenerSales = view -> onRequestSales();
    private void onRequestSales() {
        if (helpCenterHome == null || getActivity() == null) {
            return;
        }

        // Sales and support receive the same extras; only the target class and the request code,
        // 2051 or 2052, differ.
        Intent i = new Intent(getActivity(), ActivitySales.class);
        i.putExtra("WHATSAPP_SUPPORT_NUMBER", helpCenterHome.whatsappSupportNumber);
        i.putExtra("SALESTEAM_NUMBER", helpCenterHome.salesTeamNumber);
        i.putExtra("WHATSAPP_SALES_NUMBER", helpCenterHome.whatsappSalesNumber);
        i.putExtra("CALLUS_NUMBER", helpCenterHome.callusNumber);
        i.putParcelableArrayListExtra("FAQS", helpCenterHome.faqs);
        i.putParcelableArrayListExtra("GUIDES", helpCenterHome.guides);
        getActivity().startActivityForResult(i, 2051);
    }

    private final View.OnClickListener clickListenerSupport = view -> onRequestSupport();
    private void onRequestSupport() {
        if (helpCenterHome == null || getActivity() == null) {
            return;
        }

        Intent i = new Intent(getActivity(), ActivitySupport.class);
        i.putExtra("WHATSAPP_SUPPORT_NUMBER", helpCenterHome.whatsappSupportNumber);
        i.putExtra("SALESTEAM_NUMBER", helpCenterHome.salesTeamNumber);
        i.putExtra("WHATSAPP_SALES_NUMBER", helpCenterHome.whatsappSalesNumber);
        i.putExtra("CALLUS_NUMBER", helpCenterHome.callusNumber);
        i.putParcelableArrayListExtra("FAQS", helpCenterHome.faqs);
        i.putParcelableArrayListExtra("GUIDES", helpCenterHome.guides);
        getActivity().startActivityForResult(i, 2052);
    }

    private final View.OnClickListener clickListenerFaqs = view -> onRequestFaqs();
    private void onRequestFaqs() {
        if (helpCenterHome == null || getActivity() == null) {
            return;
        }

        // With no Source extra, ActivityArtifacts opens as called from FAQs. onRequestUserGuides
        // sends the same lists and adds a Source extra.
        Intent i = new Intent(getActivity(), ActivityArtifacts.class);
        i.putParcelableArrayListExtra("TOPSEARCHES", helpCenterHome.topSearches);
        i.putParcelableArrayListExtra("FAQS", helpCenterHome.faqs);
        i.putParcelableArrayListExtra("GUIDES", helpCenterHome.guides);
        getActivity().startActivityForResult(i, 2054);
    }

    private final View.OnClickListener clickListenerUserguides = view -> onRequestUserGuides();
    private void onRequestUserGuides() {
        if (helpCenterHome == null || getActivity() == null) {
            return;
        }

        Intent i = new Intent(getActivity(), ActivityArtifacts.class);
        i.putParcelableArrayListExtra("TOPSEARCHES", helpCenterHome.topSearches);
        i.putParcelableArrayListExtra("FAQS", helpCenterHome.faqs);
        i.putParcelableArrayListExtra("GUIDES", helpCenterHome.guides);
        // The key is the enum's simple name, "Source", and the value is the ordinal of GUIDES.
        i.putExtra(ActivityArtifacts.Source.class.getSimpleName(), ActivityArtifacts.Source.GUIDES.ordinal());
        getActivity().startActivityForResult(i, 2054);
    }

    // -- search

    private View viewSearchResults = null;
    private RecyclerView rvHelpcenterSearchResults = null;

    private final SearchAdapter.ISearchListener searchListener = artifact -> onSearchItemClicked(artifact);
    private void onSearchItemClicked(Artifact artifact) {
        // faqs and guides are checked as well, because ArrayList.addAll throws
        // NullPointerException on a null collection.
        if (getActivity() == null || helpCenterHome == null || helpCenterHome.faqs == null || helpCenterHome.guides == null){
            return;
        }

        // The article screen gets the tapped item plus the full list, with FAQs first and then
        // guides.
        ArrayList<Artifact> helpCenterArtifacts = new ArrayList<>();
        helpCenterArtifacts.addAll(helpCenterHome.faqs);
        helpCenterArtifacts.addAll(helpCenterHome.guides);

        Intent intentArticle = new Intent(getActivity(), ActivityArticle.class);
        intentArticle.putExtra("Artifact", artifact);
        intentArticle.putParcelableArrayListExtra("ArtifactLIST", helpCenterArtifacts);
        // Started through the fragment, so the result comes back to this fragment's
        // onActivityResult, which only forwards to super.
        startActivityForResult(intentArticle, 2058);
    }

    protected void setupSearch() {

        // This runs 300 ms after a load, by which time the fragment may have lost its view or
        // context, so it stops there.
        if (isLayoutInflaterInvalid() || getContext() == null) {
            return;
        }

        viewSearchResults = v.findViewById(R.id.viewSearchResults);

        if (viewSearchResults == null) {
            return;
        }

        // The results panel stays hidden until text is typed; the watcher toggles it from then on.
        viewSearchResults.setVisibility(View.GONE);
        ((EditText)v.findViewById(R.id.edtSearch)).addTextChangedListener(watcherSearch);

        ArrayList<Artifact> helpCenterArtifacts = new ArrayList<>();
        helpCenterArtifacts.addAll(helpCenterHome.faqs);
        helpCenterArtifacts.addAll(helpCenterHome.guides);

        rvHelpcenterSearchResults = viewSearchResults.findViewById(R.id.rvHelpcenterSearchResults);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext().getApplicationContext());
        rvHelpcenterSearchResults.setLayoutManager(mLayoutManager);
        rvHelpcenterSearchResults.setItemAnimator(new DefaultItemAnimator());
        // Each call builds a new adapter over the current FAQs and guides, replacing the previous
        // one on the list.
        SearchAdapter adapter = new SearchAdapter(getContext(), helpCenterArtifacts, searchListener);
        rvHelpcenterSearchResults.setAdapter(adapter);
    }

    private final TextWatcher watcherSearch = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

            // Typing does nothing until setupSearch has installed the results panel, the list and
            // its adapter.
            if (viewSearchResults == null || rvHelpcenterSearchResults == null || rvHelpcenterSearchResults.getAdapter() == null) {
                return;
            }

            // An empty field restores the main sections; any text at all switches to search mode.
            if (s.length() == 0) {
                viewSearchResults.setVisibility(View.GONE);
                onSearchGone();
            }
            else {
                viewSearchResults.setVisibility(View.VISIBLE);
                onSearchDisplayed();
            }

            SearchAdapter adapter = (SearchAdapter) rvHelpcenterSearchResults.getAdapter();
            // The filter runs for empty text too, so the adapter sees every change to the query.
            adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    protected boolean isSearchMode() {
        // Search mode is defined only by the results panel being visible, which follows whether
        // the search text is empty.
        return viewSearchResults != null && viewSearchResults.getVisibility() == View.VISIBLE;
    }

    protected void onSearchDisplayed() {

        // Case and rating views are hidden only for logged-in users, since they are never shown to
        // logged-out users.
        if (vivaProfile.isLoggedIn()) {
            v.findViewById(R.id.skeletonMycases).setVisibility(View.GONE);
            v.findViewById(R.id.clTrackYourCases).setVisibility(View.GONE);
            clRateYourExperience.setVisibility(View.GONE);
            viewRating.setVisibility(View.GONE);
        }

        // Both the skeleton wrapper and the real content of each section are hidden, so neither
        // shows under the results.
        v.findViewById(R.id.skeletonSupportAndSalesAssistance).setVisibility(View.GONE);
        v.findViewById(R.id.clSupportAndSalesAssitanceContent).setVisibility(View.GONE);
        v.findViewById(R.id.skeletonKnowledgeBase).setVisibility(View.GONE);
        v.findViewById(R.id.clKnowledgeBaseContent).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.helpcenter_search);
        // The scroll view wraps its content while searching. onSearchGone sets it back to
        // match_parent.
        v.findViewById(R.id.svContent).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected void onSearchGone() {

        if (vivaProfile.isLoggedIn()) {
            v.findViewById(R.id.skeletonMycases).setVisibility(View.VISIBLE);
            v.findViewById(R.id.clTrackYourCases).setVisibility(View.VISIBLE);
            clRateYourExperience.setVisibility(View.VISIBLE);
            viewRating.setVisibility(View.VISIBLE);

            // For logged-in users, turning off parent-hierarchy animation is repeated after 300
            // ms, once the visibility changes above have been applied. llContent must have a
            // LayoutTransition for this call.
            handler.postDelayed(() -> ((ViewGroup)v.findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false),300);
        }

        ((ViewGroup)v.findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);

        // Showing the sections again reverses onSearchDisplayed step by step, along with the title
        // and the content height.
        v.findViewById(R.id.skeletonSupportAndSalesAssistance).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clSupportAndSalesAssitanceContent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.skeletonKnowledgeBase).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clKnowledgeBaseContent).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.helpcenter);
        v.findViewById(R.id.svContent).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean tryGoBackInFragment() {
        // Back while searching clears the field. The watcher then hides the results and restores
        // the main sections, and true reports that the press was handled here.
        if (isSearchMode()) {
            ((EditText)v.findViewById(R.id.edtSearch)).setText("");
            return true;
        }

        return false;
    }

    /**
     * The tag set in initialize is an Integer, and the cast unboxes it into the 1 to 5 rating.
     */
    private final View.OnClickListener clickListenerSelectStars = view -> selectRating((int) view.getTag());
    private void selectRating(int rating) {

        // All stars are cleared first, so choosing a lower rating empties the stars above it.
        ivStar5.setImageResource(R.drawable.img_f_star);
        ivStar4.setImageResource(R.drawable.img_f_star);
        ivStar3.setImageResource(R.drawable.img_f_star);
        ivStar2.setImageResource(R.drawable.img_f_star);
        ivStar1.setImageResource(R.drawable.img_f_star);

        // fill every star up to the selected one
        switch (rating) {
            // Cases have no break and fall through: rating 3 enters case 3, then runs cases 2 and
            // 1, filling stars 1 to 3 and leaving 4 and 5 empty.
            case 5:
                ivStar5.setImageResource(R.drawable.img_f_star_filled);
            case 4:
                ivStar4.setImageResource(R.drawable.img_f_star_filled);
            case 3:
                ivStar3.setImageResource(R.drawable.img_f_star_filled);
            case 2:
                ivStar2.setImageResource(R.drawable.img_f_star_filled);
            case 1:
                ivStar1.setImageResource(R.drawable.img_f_star_filled);
        }

        // The 300 ms delay lets the filled stars show before the new screen opens. The activity is
        // checked again because the fragment may have been detached by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            if (getActivity() == null)
                return;

            Intent intent = new Intent(getActivity(), ActivityExperience.class);
            intent.putExtra("RATING", rating);
            startActivityForResult(intent, 2014);
            // The stars are cleared 300 ms after launch, so the row is empty when the user comes
            // back.
            new Handler(Looper.getMainLooper()).postDelayed(this::reset, 300);
        }, 300);
    }

    /**
     * The constants travel as ordinals, through the "target" argument and update(), so reordering
     * them changes what each passed number selects.
     */
    public enum ViewState {
        MAIN,
        FAQ,
        HELP_AND_SALES
    }
}
