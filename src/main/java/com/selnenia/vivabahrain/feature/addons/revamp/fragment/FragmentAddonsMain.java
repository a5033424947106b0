/*
 * Drives an add-ons landing screen for one phone line. Three SingleWorker2 work lambdas fetch the
 * main add-ons result, the "btl" add-on list and the history for the current MSISDN. preLoadData
 * starts each from its own thread, and rendering is posted back through handler. All three share
 * lastCallTimeMs, which isTimedOut treats as stale after 15 minutes, so refresh and
 * refreshIfNeeded either reuse cached results or force new fetches. Skeleton placeholders fill the
 * popular, landing-card and "for you" sections until data arrives. The selected line, or the
 * profile's own line when none is selected, feeds every fetch, and page fragments in the
 * ViewPager2 are told of changes through updateAllFragments.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.ActivityAddonsMain;
import com.selnenia.vivabahrain.feature.addons.revamp.adapter.FragmentAdapterAddonsMain;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.LandingCard;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import org.xmlpull.v1.XmlPullParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class FragmentAddonsMain extends FragmentAddonsBase {

    public enum ViewState {AVAILABLE, ACTIVE, HISTORY}

    /**
     * String resources for the tab labels, indexed by pager position in the TabLayoutMediator
     * built in loadComponents, so the adapter cannot expose more than three pages without an index
     * error.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.addons_tab_available, R.string.addons_tab_active, R.string.addons_tab_history};

    /**
     * Epoch milliseconds of the last successful fetch by any of the three workers. The value 0
     * means never loaded or reset by a forced refresh, and isTimedOut then reports true because
     * now minus 0 exceeds 900000.
     */
    private long lastCallTimeMs = 0;

    /**
     * Cached main result for the selected line. Each fetch assigns this field directly, so a
     * failed fetch leaves it null and the next call retries.
     */
    private ParseProvider.AddonsResult addons = null;

    /**
     * Cached "for you" list. dataWorker and dataWorkerBtl remove already-active entries from its
     * allAddons in place, and lineConfirmClick clears it when the line changes.
     */
    private ParseProvider.AddonsResult btlAddons = null;

    /**
     * Cached history result; the worker below only stores and returns it, and nothing in this
     * class renders it.
     */
    private ParseProvider.AddonsResult addonsHistory = null;

    /**
     * Null means the logged-in profile's own line, which is the line getCurrentSelectedLineMsisdn
     * falls back to.
     */
    private StcLine selectedLine = null;

    private LinearLayout llPopularAddons;

    private LinearLayout llLandingCards;

    private View viewPopularAddons;

    private View viewAddonsForYou;

    private LinearLayout llAddonsForYou;

    /**
     * The full-screen error overlay currently attached to the root layout, or null when none is
     * shown; kept so a second error replaces it instead of stacking.
     */
    private View viewErrorMajor = null;

    private ViewPager2 vpAddons = null;

    private View llMSISDN = null;

    private View ivArrowMSISDN = null;

    private TextView txtMsisdn = null;

    /**
     * Each listener reads its payload from the clicked view's tag. ivWow stays GONE until
     * loadWowOffers stores the offers list in its tag, so the icon carries a tag whenever it can
     * be tapped.
     */
    private final View.OnClickListener clickListenerWow = (View v) -> wowClick((ArrayList<StcWow>) v.getTag());

    private final View.OnClickListener clickListenerCard = (View v) -> cardClick((LandingCard) v.getTag());

    private final View.OnClickListener clickListenerAddon = (View v) -> addonClick((StcAddonAvailable) v.getTag());

    /**
     * params[0] is the MSISDN and params[1] the force flag. It fetches only when forced, when
     * nothing is cached, or when the cache is stale, but it posts a re-render of all three
     * sections every time, even from cache.
     */
    private final SingleWorker2 dataWorker = new SingleWorker2(params -> {

        if ((boolean) params[1] || addons == null || isTimedOut())
            if ((addons = loadAddons((String) params[0])) != null) {
                lastCallTimeMs = new Date().getTime();
                addons.selectedMsisdn = (String) params[0];
            }

        handler.post(() -> {
            // A suspended account collapses all three sections by passing empty lists. A null
            // result passes the test and goes down the first branch, where the null checks
            // likewise produce empty lists.
            if (addons == null || addons.accountStatus == null || !addons.accountStatus.equalsIgnoreCase("suspended")) {
                showPopularAddons(addons == null ? new ArrayList<>() : addons.popularAddons);
                showLandingCards(addons == null ? new ArrayList<>() : addons.landingCards);
                // Drops any "for you" add-on whose part code is a key of mapAddonsActive, so
                // active add-ons are not offered again. Example: btl list [A, B] with B active
                // shows only A. The removal edits the cached list, so it persists.
                if (addons != null && btlAddons != null) {
                    ArrayList<StcAddonAvailable> toRemove = new ArrayList<>();
                    for (StcAddonAvailable btlAddonsAvailable : btlAddons.allAddons)
                        if (addons.mapAddonsActive.containsKey(btlAddonsAvailable.getPartCode()))
                            toRemove.add(btlAddonsAvailable);
                    // Matches are collected first and removed in a second pass because removing
                    // from an ArrayList while iterating it with for-each throws
                    // ConcurrentModificationException.
                    for (StcAddonAvailable addonsAvailable : toRemove)
                        btlAddons.allAddons.remove(addonsAvailable);
                    showAddonsForYou(btlAddons.allAddons);
                } else
                    showAddonsForYou(new ArrayList<>());
            } else {
                showPopularAddons(new ArrayList<>());
                showLandingCards(new ArrayList<>());
                showAddonsForYou(new ArrayList<>());
            }
        });

        return addons;
    });

    /**
     * Same caching rules as dataWorker, for the "for you" list. It renders only once addons
     * exists, because filtering needs the active map. If the main result arrives later, dataWorker
     * renders the filtered list instead, so whichever worker finishes second draws the section.
     */
    private final SingleWorker2 dataWorkerBtl = new SingleWorker2(params -> {

        if ((boolean) params[1] || btlAddons == null || isTimedOut())
            if ((btlAddons = loadBtlAddons((String) params[0])) != null) {
                lastCallTimeMs = new Date().getTime();
                btlAddons.selectedMsisdn = (String) params[0];
            }

        handler.post(() -> {
            if (addons != null) {
                if (btlAddons != null) {
                    ArrayList<StcAddonAvailable> toRemove = new ArrayList<>();
                    for (StcAddonAvailable btlAddonsAvailable : btlAddons.allAddons)
                        if (addons.mapAddonsActive.containsKey(btlAddonsAvailable.getPartCode()))
                            toRemove.add(btlAddonsAvailable);
                    for (StcAddonAvailable addonsAvailable : toRemove)
                        btlAddons.allAddons.remove(addonsAvailable);
                }
                showAddonsForYou(btlAddons == null ? new ArrayList<>() : btlAddons.allAddons);
            }
        });

        return btlAddons;
    });

    /**
     * Same caching rules as the other workers but with no rendering step; the cached or freshly
     * fetched history is simply returned to whoever called startWork.
     */
    private final SingleWorker2 dataWorkerHistory = new SingleWorker2(params -> {

        if ((boolean) params[1] || addonsHistory == null || isTimedOut())
            if ((addonsHistory = loadAddonsHistory((String) params[0])) != null) {
                lastCallTimeMs = new Date().getTime();
                addonsHistory.selectedMsisdn = (String) params[0];
            }

        return addonsHistory;
    });

    /**
     * Only request code 2048 is handled here, and resultCode is ignored. The three extras are
     * checked in order and the first equal to 1 wins, so REFRESH takes precedence over the
     * navigation extras. Any other request code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2048) {
            if (data != null)
                if (data.getIntExtra("REFRESH", 0) == 1) {
                    refresh(true);
                } else if (data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) getActivity()).goBackHomeAndRefresh();
                    }
                } else if (data.getIntExtra("GOBACKTORECHARGEMYPREPAID", 0) == 1) {
                    goToRechargeMyPrepaidLine();
                }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when a refresh was started. Example: force false with data fetched five minutes
     * ago returns false and does nothing, while sixteen minutes ago it refreshes.
     */
    @Override
    public boolean refreshIfNeeded(boolean force) {
        if (force || addons == null || isTimedOut()) {
            refresh(force);
            return true;
        } else
            return false;
    }

    /**
     * loadComponents must run first because every later step uses the views it looks up. Wow
     * offers are the only fetch started here; the other sections only get skeletons until a
     * refresh runs.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        loadComponents();

        // The line selector stays inert and shows no arrow until loadAddons finds more than one
        // line and re-enables it.
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());

        v.findViewById(R.id.ivWow).setOnClickListener(clickListenerWow);

//        Deal with viewpager
        vpAddons.registerOnPageChangeCallback(pageChangeCallback);

        ((ViewGroup) v.findViewById(R.id.clContainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

//        Initial loading functionality
        loadWowOffers();
        showPopularAddonsSkeletons();
        showLandingCardsSkeletons();
        showHeaderSkeleton();
        showAddonsForYouSkeletons();
    }

    /**
     * Logs which tab was chosen and resizes the pager to the newly selected page, since the pager
     * height follows the current page's content.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);

            // Page changes can fire after the fragment is detached, and Analytics needs a Context.
            if (getContext() == null)
                return;

//            Analytics
            switch (position) {
                case 0:
                    Analytics.with(getContext()).track("AO - Addons tab tapped", new Properties().putValue("Label", "Active"));
                    break;
                case 1:
                    Analytics.with(getContext()).track("AO - Addons tab tapped", new Properties().putValue("Label", "Available"));
                    break;
                default:
                    Analytics.with(getContext()).track("AO - Addons tab tapped", new Properties().putValue("Label", "History"));
                    break;
            }

//            Adjust viewpager height
            adjustViewPagerHeight(position);
        }
    };

    /**
     * Hides the header and content and lays an error overlay over the whole root. Its HTML text
     * carries a link whose URL containing "reload" removes the overlay and forces a refresh. It
     * touches views, so callers on worker threads post it through handler, as loadAddons does.
     */
    public void displayMajorError() {

        v.findViewById(R.id.clHeader).setVisibility(View.GONE);
        v.findViewById(R.id.nsvContent).setVisibility(View.GONE);

        // The content is hidden before this check, so with an unusable inflater the screen is left
        // blank rather than half-shown.
        if (isLayoutInflaterInvalid())
            return;

        if (viewErrorMajor != null)
            ((ConstraintLayout) v).removeView(viewErrorMajor);

        // Inflated with no parent, so addView gives it ConstraintLayout's default wrap-content
        // params; they are replaced with MATCH_PARENT below. Adding at the last index draws it
        // above the other children.
        viewErrorMajor = getLayoutInflater().inflate(R.layout.addons_view_error_major, null);
        ((ConstraintLayout) v).addView(viewErrorMajor, ((ConstraintLayout) v).getChildCount());
        ConstraintLayout.LayoutParams llParams = (ConstraintLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        llParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        llParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        viewErrorMajor.setLayoutParams(llParams);

        setTextViewHTML((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc), getResources().getString(R.string.err_addons_major), (final String url) -> {
            if (url.contains("reload")) {
                removeMajorError();
                refreshIfNeeded(true);
            }
        });
    }

    /**
     * Restores the header and content. When no overlay exists it only re-shows those views, so it
     * can be called unconditionally.
     */
    public void removeMajorError() {

        v.findViewById(R.id.clHeader).setVisibility(View.VISIBLE);
        v.findViewById(R.id.nsvContent).setVisibility(View.VISIBLE);

        if (viewErrorMajor == null)
            return;
        ((ConstraintLayout) v).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_addons_main;
    }

    @Override
    protected void onInitializeListeners(final Context context) {

    }

    /**
     * Refresh requests arriving through the base class are treated as forced, bypassing the
     * 15-minute cache.
     */
    @Override
    protected void onRefreshNeeded() {
        refresh(true);
    }

    @Override
    protected void onSaveState(final Bundle outState) {

    }

    @Override
    protected void onRestoreState(final Bundle savedInstanceState) {

    }

    /**
     * Pairs with the registration in onInitialize so the pager does not keep calling into a
     * destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

//        Deal with viewpager
        vpAddons.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * params[0] is an UpdateFragmentType ordinal. For SELECTED_LINE: [1] page index, [2] StcLine,
     * [3] title, [4] description, [5] reset flag. For LOGGED_IN_LINE: [1] page index, [2] title,
     * [3] description, [4] reset flag. LOGGED_IN_LINE leaves selectedLine as it is.
     */
    @Override
    public void update(Object... params) {

        if (params != null && params.length > 0) {
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            ActivityAddonsMain.UpdateFragmentType updateFragmentType = ActivityAddonsMain.UpdateFragmentType.values()[(int) params[0]];
            if (updateFragmentType.equals(ActivityAddonsMain.UpdateFragmentType.SELECTED_LINE)) {
                selectedLine = (StcLine) params[2];
                ivArrowMSISDN.setVisibility(View.GONE);
                llMSISDN.setOnClickListener(null);
                llMSISDN.setBackground(null);
                txtMsisdn.setText(getCurrentSelectedLineDisplay());
                String txtPageTitle = (String) params[3];
                String txtPageDesc = (String) params[4];
                boolean isResetToAvailable = (boolean) params[5];
                if (isResetToAvailable)
                    vpAddons.setCurrentItem((int) params[1], false);
                // Pages are updated 50 ms later on the main thread, after the optional jump to
                // page params[1] has been requested.
                handler.postDelayed(() -> {
                    updateAllFragments(txtPageTitle, txtPageDesc);
                }, 50);
            } else if (updateFragmentType.equals(ActivityAddonsMain.UpdateFragmentType.LOGGED_IN_LINE)) {
                String txtPageTitle = (String) params[2];
                String txtPageDesc = (String) params[3];
                boolean isResetToAvailable = (boolean) params[4];
                if (isResetToAvailable)
                    vpAddons.setCurrentItem((int) params[1], false);
                handler.postDelayed(() -> {
                    updateAllFragments(txtPageTitle, txtPageDesc);
                }, 50);
            }
        }
    }

    /**
     * Sizes the pager to the measured height of the current page's view. The page is measured at
     * its actual width with unbounded height, so the pager wraps its content. Calls for any page
     * other than the current one are ignored.
     */
    public void adjustViewPagerHeight(final int position) {

        if (vpAddons.getAdapter() == null)
            return;

        if (vpAddons.getCurrentItem() != position)
            return;

        // The pager's adapter is set in loadComponents to FragmentAdapterAddonsMain, which makes
        // this cast hold.
        FragmentAdapterAddonsMain adapter = (FragmentAdapterAddonsMain) vpAddons.getAdapter();

        if ((FragmentBase) adapter.getFragmentById(position) == null)
            return;

        View v = ((FragmentAdapterAddonsMain) vpAddons.getAdapter()).getFragmentById(position).getView();
        if (v == null)
            return;

        // Posted so the measurement runs after the layout pass already queued on the page view.
        v.postDelayed(() -> {
            // Measure the page's full content height at its current width
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The params are replaced only when the height differs, avoiding a needless relayout.
            // The cast to LinearLayout.LayoutParams relies on the pager's parent in the layout
            // being a LinearLayout.
            if (vpAddons.getLayoutParams().height != (v.getMeasuredHeight())) {
                LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) vpAddons.getLayoutParams();
                llParams.height = v.getMeasuredHeight();
                vpAddons.setLayoutParams(llParams);
            }

        }, 0);
    }

    /**
     * Public, non-forced entry points for the three workers, keyed by the current MSISDN; each
     * returns whatever startWork returns, cast to the result type.
     */
    public ParseProvider.AddonsResult loadAddons() {

        return (ParseProvider.AddonsResult) dataWorker.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    public ParseProvider.AddonsResult loadBtlAddons() {

        return (ParseProvider.AddonsResult) dataWorkerBtl.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    public ParseProvider.AddonsResult loadAddonsHistory() {

        return (ParseProvider.AddonsResult) dataWorkerHistory.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    /*
    LOADING Starts from here
    */
    private void loadComponents() {

        // Caches the views that the load and render steps use repeatedly; onInitialize calls this
        // before anything else.
        llMSISDN = v.findViewById(R.id.llMSISDN);
        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        txtMsisdn = v.findViewById(R.id.txtMSISDN);

        viewPopularAddons = v.findViewById(R.id.viewPopularAddons);
        llPopularAddons = viewPopularAddons.findViewById(R.id.llAddonsPopular);

        llLandingCards = v.findViewById(R.id.llLandingCards);

        viewAddonsForYou = v.findViewById(R.id.viewAddonsForYou);
        llAddonsForYou = v.findViewById(R.id.llAddonsForYou);

        // An offscreen limit of 3 keeps the pages around the current one created, so
        // updateAllFragments and adjustViewPagerHeight can reach pages that are not on screen.
        FragmentAdapterAddonsMain adapter = new FragmentAdapterAddonsMain(this);
        vpAddons = v.findViewById(R.id.vpAddons);
        vpAddons.setOffscreenPageLimit(3);
        vpAddons.setAdapter(adapter);

        TabLayout tabs = v.findViewById(R.id.tabs);
        // attach requires the adapter to be set already, which the line above does; otherwise
        // TabLayoutMediator throws IllegalStateException.
        new TabLayoutMediator(tabs, vpAddons,
                (tab, position) -> tab.setText(TAB_TITLES[position])
        ).attach();

    }

    /**
     * Hides the wow icon, fetches offers on a new thread, then shows the icon and stores the
     * offers in its tag on success. A failed fetch leaves the icon hidden until the next forced
     * refresh.
     */
    private void loadWowOffers() {

        v.findViewById(R.id.ivWow).setVisibility(View.GONE);

        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().getAddonsWowOffersNative(getCurrentSelectedLineMsisdn(), true);

            new Handler(Looper.getMainLooper()).post(() -> {
                if (!dataResult.succeeded()) return;
                v.findViewById(R.id.ivWow).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ivWow).setTag(dataResult.getData());
            });
        }).start();
    }

    /**
     * A stale cache turns any refresh into a forced one. Forcing resets lastCallTimeMs to 0, so
     * isTimedOut stays true until some worker succeeds. Wow offers are refetched only when forced,
     * while page fragments are notified every time with null title and description.
     */
    private void refresh(boolean force) {

        if (isTimedOut())
            force = true;

        if (force)
            lastCallTimeMs = 0;

        preLoadData(force);

        if (force)
            loadWowOffers();

        updateAllFragments(null, null);
    }

    /**
     * The three workers start on independent threads with no ordering between them, which is why
     * both the main and the btl render paths handle the other result still being missing.
     */
    private void preLoadData(boolean force) {

        new Thread(() -> dataWorker.startWork(getCurrentSelectedLineMsisdn(), force)).start();
        new Thread(() -> dataWorkerBtl.startWork(getCurrentSelectedLineMsisdn(), force)).start();
        new Thread(() -> dataWorkerHistory.startWork(getCurrentSelectedLineMsisdn(), force)).start();
    }

    /**
     * Runs on a worker thread. It posts skeletons first, with llContent's layout transition
     * switched off so the swap does not animate. A failed or malformed result shows the error
     * overlay and returns null. A result that preProcessResult reports as handled returns null
     * without the overlay.
     */
    private ParseProvider.AddonsResult loadAddons(String selectedLineMsisdn) {

        handler.post(() -> {
            ((ViewGroup) v.findViewById(R.id.llContent)).setLayoutTransition(null);
            showPopularAddonsSkeletons();
            showLandingCardsSkeletons();
            showHeaderSkeleton();
            showAddonsForYouSkeletons();
        });

        DataResult result = DataAccess.getInstance().getAddonsNative(selectedLineMsisdn, getMapBenefits(), true);
        if (preProcessResult(result)) return null;
        else if (result.failed()) {
            handler.post(this::displayMajorError);
            return null;
        } else if (!result.hasValidData(ParseProvider.AddonsResult.class)) {
            handler.post(this::displayMajorError);
            return null;
        }

        ParseProvider.AddonsResult resultData = (ParseProvider.AddonsResult) result.getData();

        handler.post(() -> {
            // This reads the addons field, which the calling worker assigns only after this method
            // returns, so the line list consulted is the one from the previous fetch.
            txtMsisdn.setText(getCurrentSelectedLineDisplay());

            ((SkeletonLayout) v.findViewById(R.id.skeletonTxtMSISDN)).showOriginal();

            ivArrowMSISDN.setVisibility(View.GONE);
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);
            // The selector becomes tappable, with an arrow and ripple, only when the account has
            // more than one line to choose from.
            if (resultData.lines.size() > 1) {
                ivArrowMSISDN.setVisibility(View.VISIBLE);
                llMSISDN.setBackgroundResource(R.drawable.ripple_item);
                llMSISDN.setOnClickListener((View v) -> showSheetSelectLines());
            }

            // Layout-change animation on llContent is restored 300 ms later, after the
            // skeleton-to-content swap has settled.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                ((ViewGroup) v.findViewById(R.id.llContent)).setLayoutTransition(new LayoutTransition());

                ((ViewGroup) v.findViewById(R.id.llContent)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            }, 300);
        });

        return resultData;
    }

    /**
     * Unlike loadAddons, a failure here shows no error and returns null; the "for you" section
     * then collapses through an empty list.
     */
    private ParseProvider.AddonsResult loadBtlAddons(String selectedLineMsisdn) {

        DataResult result = DataAccess.getInstance().getBtlAddonsNative(selectedLineMsisdn, getMapBenefits(), true);
        if (result.failed()) return null;
        else if (!result.hasValidData(ParseProvider.AddonsResult.class)) return null;

        return (ParseProvider.AddonsResult) result.getData();
    }

    /**
     * Failures return null silently, leaving addonsHistory null so the next call retries.
     */
    private ParseProvider.AddonsResult loadAddonsHistory(String selectedLineMsisdn) {

        DataResult result = DataAccess.getInstance().getAddonsHistoryNative(selectedLineMsisdn, getMapBenefits(), true);
        if (result.failed()) return null;
        else if (!result.hasValidData(ParseProvider.AddonsResult.class)) return null;

        return (ParseProvider.AddonsResult) result.getData();
    }

    private void showHeaderSkeleton() {

        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtMSISDN)).showSkeleton();
    }

    /**
     * Re-shows the section, which may have been hidden by an earlier empty result, and fills it
     * with four placeholder tiles. Images are made INVISIBLE rather than GONE so the tiles keep
     * their full size.
     */
    private void showPopularAddonsSkeletons() {

        viewPopularAddons.setVisibility(View.VISIBLE);

        ((SkeletonLayout) viewPopularAddons.findViewById(R.id.skeletonTxtAddonsPopular)).showSkeleton();

        llPopularAddons.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_addons_popular_item, null);
        llPopularAddons.addView(placeholder1);
        placeholder1.findViewById(R.id.sivAddon).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtAddonTitle)).showSkeleton();

        View placeholder2 = getLayoutInflater().inflate(R.layout.view_addons_popular_item, null);
        llPopularAddons.addView(placeholder2);
        placeholder2.findViewById(R.id.sivAddon).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtAddonTitle)).showSkeleton();

        View placeholder3 = getLayoutInflater().inflate(R.layout.view_addons_popular_item, null);
        llPopularAddons.addView(placeholder3);
        placeholder3.findViewById(R.id.sivAddon).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder3.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder3.findViewById(R.id.skeletonTxtAddonTitle)).showSkeleton();

        View placeholder4 = getLayoutInflater().inflate(R.layout.view_addons_popular_item, null);
        llPopularAddons.addView(placeholder4);
        placeholder4.findViewById(R.id.sivAddon).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder4.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder4.findViewById(R.id.skeletonTxtAddonTitle)).showSkeleton();
    }

    /**
     * Re-shows the "for you" section with two skeleton rows in place of any previous content.
     */
    private void showAddonsForYouSkeletons() {

        viewAddonsForYou.setVisibility(View.VISIBLE);

        ((SkeletonLayout) viewAddonsForYou.findViewById(R.id.skeletonTxtAddonsForYou)).showSkeleton();

        llAddonsForYou.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_addons_addon_skeleton, null);
        llAddonsForYou.addView(placeholder1);
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtAddonPeriod)).showSkeleton();
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonTxtAddonName)).showSkeleton();

        View placeholder2 = getLayoutInflater().inflate(R.layout.view_addons_addon_skeleton, null);
        llAddonsForYou.addView(placeholder2);
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtAddonPeriod)).showSkeleton();
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonTxtAddonName)).showSkeleton();
    }

    /**
     * An empty list hides the whole section, leaving the skeletons inside the hidden container.
     * Otherwise each item becomes a tile whose click area carries the item as its tag for
     * clickListenerAddon.
     */
    private void showPopularAddons(ArrayList<StcAddonAvailable> items) {

        if (isLayoutInflaterInvalid() || getContext() == null)
            return;

        if (items.size() == 0) {
            viewPopularAddons.setVisibility(View.GONE);
            return;
        }

        llPopularAddons.removeAllViews();

        ((SkeletonLayout) viewPopularAddons.findViewById(R.id.skeletonTxtAddonsPopular)).showOriginal();

        for (StcAddonAvailable item : items) {

            View v = getLayoutInflater().inflate(R.layout.view_addons_popular_item, null);

            ((TextView) v.findViewById(R.id.txtAddonLabel)).setText(item.getIconText());

            ((TextView) v.findViewById(R.id.txtAddonTitle)).setText(item.getDisplayName());

            v.findViewById(R.id.llClick).setTag(item);
            v.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);

            llPopularAddons.addView(v);
        }

//            Scroll to end in case of rtl
        if (Environment.isRTL(getContext())) {
            // The loop's local v is out of scope here, so v is the fragment's root view. In RTL
            // the strip scrolls to its right end after layout so the first items are visible.
            HorizontalScrollView hsv = v.findViewById(R.id.hsvAddonsPopular);
            hsv.post(() -> {
                hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            });
        }
    }

    /**
     * Shows at most three rows. The post-increment check breaks after the third add: index 0 adds
     * and passes, index 1 adds and passes, and index 2 adds then breaks because 2 >= 2.
     */
    private void showAddonsForYou(ArrayList<StcAddonAvailable> items) {

        if (isLayoutInflaterInvalid())
            return;

        if (items.size() == 0) {
            viewAddonsForYou.setVisibility(View.GONE);
            return;
        }

        ((SkeletonLayout) viewAddonsForYou.findViewById(R.id.skeletonTxtAddonsForYou)).showOriginal();

        llAddonsForYou.removeAllViews();

        int index = 0;
        for (StcAddonAvailable item : items) {

            llAddonsForYou.addView(getBtlAvailableAddonView(item));

            if (index++ >= 2) break;
        }

    }

    /**
     * Builds one "for you" row. The tag badge stays hidden unless configured. The validity text is
     * wrapped in the validity format with a trailing space. An empty validity makes the period
     * INVISIBLE, so the row keeps its height.
     */
    private View getBtlAvailableAddonView(StcAddonAvailable item) {

        View v = getLayoutInflater().inflate(R.layout.view_addons_addon, null);

        TextView txtTag = v.findViewById(R.id.txtAddonTag);
        txtTag.setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.txtAddonName)).setText(item.getDisplayName());

        v.findViewById(R.id.txtAddonName).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        String txtAddonPeriod = item.getValidityText(getString(R.string.addons_addon_recurring), "");
        if (txtAddonPeriod != null && txtAddonPeriod.length() > 0)
            txtAddonPeriod = String.format(getString(R.string.addons_addon_validity), txtAddonPeriod);
        if (txtAddonPeriod != null && txtAddonPeriod.length() > 0)
            ((TextView) v.findViewById(R.id.txtAddonPeriod)).setText(txtAddonPeriod + " ");
        else {
            ((TextView) v.findViewById(R.id.txtAddonPeriod)).setText("");
            v.findViewById(R.id.txtAddonPeriod).setVisibility(View.INVISIBLE);
        }

        // A price of 0 shows the free label. Otherwise stripTrailingZeros drops zeros after the
        // decimal point before formatting, and toPlainString avoids exponent notation, which
        // stripTrailingZeros can produce: 10.0 becomes 1E+1.
        String price = item.getPrice() == 0 ? getString(R.string.addons_addon_price_free) : String.format(getString(R.string.addons_addon_price), Environment.formatBigDecimal(BigDecimal.valueOf(item.getPrice()).stripTrailingZeros(), 0).toPlainString());
        ((TextView) v.findViewById(R.id.txtAddonPrice)).setText(price);

        ((TextView) v.findViewById(R.id.txtAddonLabel)).setText(item.getIconText());

        if (item.isTagConfigured()) {

            View llLabel = v.findViewById(R.id.llAddonLabel);
            ConstraintLayout.LayoutParams llParams = (ConstraintLayout.LayoutParams) llLabel.getLayoutParams();

            //            Set props
            txtTag.setText(item.getTagText());
            txtTag.setBackgroundResource(R.drawable.shape_addons_addon_tag_bg);
            // SRC_ATOP tints the tag's background drawable with the configured colour while
            // keeping the drawable's shape.
            txtTag.getBackground().setColorFilter(Color.parseColor(item.getTagBgColor()), PorterDuff.Mode.SRC_ATOP);
            txtTag.setVisibility(View.VISIBLE);

            //            Adjust shape
            llParams.topMargin = 0;
            // The label's top margin is dropped to zero when a tag is shown, and the params must
            // be set again for the change to take effect.
            llLabel.setLayoutParams(llParams);
        }

        v.findViewById(R.id.llClick).setTag(item);
        v.findViewById(R.id.llClick).setOnClickListener(clickListenerAddon);

        // The "active" marker in the row layout is removed for add-ons that are not active.
        if (!item.isActive())
            v.findViewById(R.id.txtAddonActive).setVisibility(View.GONE);

        return v;
    }

    /**
     * While loading, the title is skeletonised, the tabs are hidden, and three card placeholders
     * with hidden captions fill the row.
     */
    private void showLandingCardsSkeletons() {

        llLandingCards.setVisibility(View.VISIBLE);

        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtTitle)).showSkeleton();

        v.findViewById(R.id.tabs).setVisibility(View.GONE);

        llLandingCards.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_addons_landing_card, null);
        llLandingCards.addView(placeholder1);
        placeholder1.findViewById(R.id.txtLandingCard).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder1.findViewById(R.id.skeletonSivLandingCard)).showSkeleton();

        View placeholder2 = getLayoutInflater().inflate(R.layout.view_addons_landing_card, null);
        llLandingCards.addView(placeholder2);
        placeholder2.findViewById(R.id.txtLandingCard).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder2.findViewById(R.id.skeletonSivLandingCard)).showSkeleton();

        View placeholder3 = getLayoutInflater().inflate(R.layout.view_addons_landing_card, null);
        llLandingCards.addView(placeholder3);
        placeholder3.findViewById(R.id.txtLandingCard).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) placeholder3.findViewById(R.id.skeletonSivLandingCard)).showSkeleton();
    }

    /**
     * The title and tabs come back even for an empty list, and only the card row is hidden then.
     * Each card mirrors its image in RTL and loads it through Picasso. An unparsable background
     * colour is ignored, leaving the default background.
     */
    private void showLandingCards(ArrayList<LandingCard> items) {

        if (isLayoutInflaterInvalid() || getContext() == null)
            return;

        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtTitle)).showOriginal();

        v.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

        if (items.size() == 0) {
            llLandingCards.setVisibility(View.GONE);
            return;
        }

        llLandingCards.removeAllViews();

        for (LandingCard item : items) {

            View v = getLayoutInflater().inflate(R.layout.view_addons_landing_card, null);

            ((TextView) v.findViewById(R.id.txtLandingCard)).setText(item.getTitle());

            ShapeableImageView sivLandingCard = v.findViewById(R.id.sivLandingCard);

            if (Environment.isRTL(getContext()))
                sivLandingCard.setScaleX(-1f);

            // Clears any bitmap before Picasso's load so the card shows only the background colour
            // until the image arrives.
            sivLandingCard.setImageBitmap(null);
            try {
                sivLandingCard.setBackgroundColor(Color.parseColor(item.getBgColor()));
            } catch (Exception e) {
            }
            Picasso.get().load(item.getBgImage())
                    .into(sivLandingCard);

            v.findViewById(R.id.llClick).setTag(item);
            v.findViewById(R.id.llClick).setOnClickListener(clickListenerCard);

            llLandingCards.addView(v);
        }

//            Scroll to end in case of rtl
        if (Environment.isRTL(getContext())) {
            // As in showPopularAddons, v here is the fragment's root because the loop variable has
            // gone out of scope.
            HorizontalScrollView hsv = v.findViewById(R.id.hsvLandingCards);
            hsv.post(() -> {
                hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            });
        }

    }

    /**
     * 900000 ms is 15 minutes. Example: lastCallTimeMs 16 minutes ago gives 960000 > 900000, so
     * the data is stale; 14 minutes ago gives 840000 and is fresh.
     */
    public boolean isTimedOut() {
        return (new Date().getTime() - lastCallTimeMs) > 900000L;
    }

    /**
     * Sends every existing page fragment the current MSISDN. It includes the title only when one
     * is given, and sends the description either way, even when null. It then resizes the pager
     * for the current page.
     */
    private void updateAllFragments(String txtPageTitle, String txtPageDesc) {

        if (vpAddons.getAdapter() != null) {
            FragmentAdapterAddonsMain adapter = (FragmentAdapterAddonsMain) vpAddons.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                FragmentBase fragment = (FragmentBase) adapter.getFragmentById(i);
                if (fragment == null)
                    continue;
                if (txtPageTitle != null) {
                    fragment.update(getCurrentSelectedLineMsisdn(), txtPageTitle, txtPageDesc);
                } else {
                    fragment.update(getCurrentSelectedLineMsisdn(), txtPageDesc);
                }
            }
        }
        adjustViewPagerHeight(vpAddons.getCurrentItem());
    }

    /**
     * The profile's own line has its country code removed by Environment.removeCodeFromMsisdn, so
     * both branches yield a stripped MSISDN.
     */
    private String getCurrentSelectedLineMsisdn() {
        if (selectedLine == null)
            return Environment.removeCodeFromMsisdn(vivaProfile.getUsername());
        return selectedLine.getMsisdnStripped();
    }

    public StcLine getCurrentSelectedLine() {
        return selectedLine;
    }

    /**
     * With no selected line this returns the current profile's username, and requireNonNull throws
     * if there is no current profile. With a selected line it returns the trimmed nickname when
     * non-blank, otherwise the stripped MSISDN. Example: nickname "  Home " returns "Home".
     */
    private String getCurrentSelectedLineDisplay() {

        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();

        if (selectedLine == null) {
            if (addons != null && addons.lines != null) {
                for (StcLine stcLine : addons.lines) {
                    if (stcLine == null || stcLine.getMsisdn() == null)
                        continue;
                    if (currentProfile == null || currentProfile.getUsername() == null)
                        continue;
                    if (stcLine.getMsisdnStripped().equalsIgnoreCase(currentProfile.getUsername()))
                        return currentProfile.getUsername();
                }
            }
        }

        if (selectedLine == null)
            return Objects.requireNonNull(currentProfile).getUsername();

        if (selectedLine.getNickname() != null && selectedLine.getNickname().trim().length() != 0)
            return selectedLine.getNickname().trim();
        return selectedLine.getMsisdnStripped();
    }

    @Override
    public void goToRechargeMyPrepaidLine() {

        if (getActivity() instanceof ActionBarActivityBase) {
            // A null selection, or one whose stripped MSISDN equals the profile username, counts
            // as the user's own line and opens the personal recharge screen. Any other line opens
            // the all-prepaid recharge with that line preselected.
            StcLine preSelectLine = getCurrentSelectedLine() == null || (getCurrentSelectedLine().getMsisdnStripped() != null && getCurrentSelectedLine().getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) ? null : getCurrentSelectedLine();
            if (preSelectLine == null)
                ((ActionBarActivityBase) getActivity()).openRechargeMyPrepaid();
            else
                ((ActionBarActivityBase) getActivity()).openRechargeAllPrepaid(preSelectLine);
        }
    }

    /**
     * Returns the cached list itself rather than a copy, so edits by the caller change what this
     * fragment later renders.
     */
    public ArrayList<StcAddonAvailable> getBtlAddonsAvailable() {

        if (btlAddons == null)
            return new ArrayList<>();
        return btlAddons.allAddons;
    }

    /**
     * Parses the map_addon_benefits XML resource. Each entry element becomes a map entry from its
     * key attribute to an AddonBenefit holding that key, the element's text and the infinity
     * string. Example: an entry with key data and text Data maps "data" to AddonBenefit("data",
     * "Data", infinity). An entry without a key, or any exception, yields an empty map.
     */
    private HashMap<String, AddonBenefit> getMapBenefits() {

        HashMap<String, AddonBenefit> mapBenefits = new HashMap<>();

        XmlResourceParser parser = getResources().getXml(R.xml.map_addon_benefits);

        try {

            String currentKey = null;
            String currentLabelEn = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("entry")) {
                            currentKey = parser.getAttributeValue(null, "key");
                            if (currentKey == null) {
                                parser.close();
                                return new HashMap<>();
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text is recorded only inside an entry. Because the label is reset at
                        // each entry's end, an entry with no text gets a null label rather than
                        // the previous one.
                        if (currentKey != null)
                            currentLabelEn = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("entry")) {
                            // HashMap.put replaces earlier values, so a duplicated key keeps the
                            // last entry's label.
                            mapBenefits.put(currentKey, new AddonBenefit(currentKey, currentLabelEn, getString(R.string.generic_infinity)));
                            currentKey = null;
                            currentLabelEn = null;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        } finally {
            parser.close();
        }

        return mapBenefits;
    }

    /**
     * Shows a bottom sheet listing addons.lines, with the current line's radio icon on, inserting
     * each row before the list's last existing child. Picking a row moves the "on" icon and stores
     * the line in the confirm button's tag. Confirm without a pick passes null, which
     * lineConfirmClick treats as the own line.
     */
    private void showSheetSelectLines() {

        if (getContext() == null)
            return;

        BottomSheetDialog sheetSelectLines = new BottomSheetDialog(getContext());
        sheetSelectLines.setContentView(R.layout.sheet_addons_select_lines);

        LinearLayout llLines = sheetSelectLines.findViewById(R.id.llLines);

        ArrayList<View> lineViews = new ArrayList<>();
        View.OnClickListener listener = (View vClick) -> {

            for (View v : lineViews)
                ((ImageView) v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);

            ((ImageView) vClick.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            Objects.requireNonNull(sheetSelectLines.<View>findViewById(R.id.btnConfirm)).setTag(vClick.getTag());
        };

        for (StcLine line : addons.lines) {

            // If the inflater becomes unusable midway, the method returns before the sheet is
            // shown.
            if (isLayoutInflaterInvalid())
                return;

            View v = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
            Objects.requireNonNull(llLines).addView(v, llLines.getChildCount() - 1);
            lineViews.add(v);

            v.findViewById(R.id.llLineInfo).setTag(line);
            v.findViewById(R.id.llLineInfo).setOnClickListener(listener);

            ((ImageView) v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            if (line.getMsisdnStripped().equalsIgnoreCase(getCurrentSelectedLineMsisdn()))
                ((ImageView) v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            ((TextView) v.findViewById(R.id.txtTitleLine)).setText(line.getNickname() == null || line.getNickname().trim().length() <= 0 ? line.getMsisdnStripped() : line.getNickname());

            TextView txtSubitleLine = v.findViewById(R.id.txtSubitleLine);
            txtSubitleLine.setText(line.getServicePlan());
            txtSubitleLine.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            v.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        // An invisible row appended after the lines adds one row of blank space at the end of the
        // list.
        View v = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
        v.findViewById(R.id.llLineInfo).setVisibility(View.INVISIBLE);
        llLines.addView(v);

        // Confirm waits 200 ms before applying the choice and dismissing the sheet.
        Objects.requireNonNull(sheetSelectLines.<View>findViewById(R.id.btnConfirm)).setOnClickListener((View vConfirm) -> handler.postDelayed(() -> {
            lineConfirmClick(vConfirm.getTag() == null ? null : (StcLine) vConfirm.getTag());
            sheetSelectLines.dismiss();
        }, 200));

        if (getContext() == null)
            return;

        // Peeking at the full screen height makes the sheet open fully expanded rather than
        // half-way.
        sheetSelectLines.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

        sheetSelectLines.show();

        Analytics.with(getContext()).track("ADD - Number Selector Clicked", new Properties().putValue("event name", "button click"));
    }

    /**
     * Lists wow offers with radio selection. The activate button is wired only after an offer is
     * picked. Activation runs on a new thread for the selected line or the profile's username. On
     * success the offer is removed from the list held in ivWow's tag, so it will not reappear on
     * the next open.
     */
    private void showSheetWow(ArrayList<StcWow> offers) {

        if (getContext() == null)
            return;

        BottomSheetDialog sheetWow = new BottomSheetDialog(getContext());
        sheetWow.setContentView(R.layout.acct_summary_sheet_wow);

        Button btnActivate = sheetWow.findViewById(R.id.btnActivate);
        View pbLoading = sheetWow.findViewById(R.id.pbLoading);

        LinearLayout llOffers = sheetWow.findViewById(R.id.llOffers);

        llOffers.removeAllViews();

        sheetWow.findViewById(R.id.txtHeader).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        if (offers.size() != 0) {

            sheetWow.findViewById(R.id.txtDescription).setVisibility(View.GONE);

            ArrayList<View> wows = new ArrayList<>();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View vActivate) {

                    // A visible spinner means an activation is already running, so repeat taps are
                    // ignored.
                    if (pbLoading.getVisibility() == View.VISIBLE)
                        return;

                    StcWow wow = (StcWow) vActivate.getTag();

                    // The button is emptied and disconnected while the request runs; the posted
                    // result handler restores its text, hides the spinner and reattaches the
                    // listener.
                    btnActivate.setText("");
                    pbLoading.setVisibility(View.VISIBLE);
                    btnActivate.setOnClickListener(null);

                    // Saved because inside the lambdas below this refers to the fragment, not to
                    // the anonymous listener that must be reattached.
                    final View.OnClickListener clickListener = this;
                    new Thread(() -> {
                        String targetMsisdn = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();

                        DataResult result = DataAccess.getInstance().activateAccountSummaryOfferNative(targetMsisdn, wow, true);

                        handler.post(() -> {

                            btnActivate.setText(R.string.accountsummary_stc_wow_activate);
                            pbLoading.setVisibility(View.GONE);
                            btnActivate.setOnClickListener(clickListener);

                            if (result.failed()) {
                                if (result.failedWithApiError())
                                    displayApiError((ParseProvider.APIError) result.getData());
                                else
                                    displayErrorDialog(result);
                                return;
                            }

                            // offers is the same list object stored in ivWow's tag, so removing
                            // the activated offer here also affects later openings.
                            offers.remove(wow);
                            displayStcDialog(getString(R.string.account_reset_success), getString(R.string.accountsummary_stc_wow_success), R.string.generic_ok);
                            sheetWow.dismiss();
                        });
                    }).start();

                    // The event is tracked when the request starts, before the outcome is known.
                    if (getContext() != null)
                        Analytics.with(getContext()).track("AS - stc WOW Activated", new Properties().putValue("label", wow.getOfferHead()));
                }
            };
            // Acts as a radio group: every row icon is turned off and the tapped one on, and the
            // button is given the offer, its listener and its enabled look.
            View.OnClickListener listenerSelect = (View v) -> {

                for (View wow : wows)
                    ((ImageView) wow.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_off);

                ((ImageView) v.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_on);

                btnActivate.setTag(v.getTag());
                btnActivate.setOnClickListener(listener);
                btnActivate.setClickable(true);
                btnActivate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                btnActivate.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
            };

            for (StcWow offer : offers) {

                if (isLayoutInflaterInvalid())
                    return;

                if (getContext() == null)
                    return;

                View v = getLayoutInflater().inflate(R.layout.acct_summary_item_wow, null);
                v.setTag(offer);
                v.setOnClickListener(listenerSelect);
                ((TextView) v.findViewById(R.id.txtTitleWow)).setText(offer.getOfferHead());
                ((TextView) v.findViewById(R.id.txtSubitleWow)).setText(offer.getOfferTail());
                ((TextView) v.findViewById(R.id.txtValueWow)).setText(getString(R.string.accountsummary_bhd) + " " + offer.getProductPrice());

                v.findViewById(R.id.txtTitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                v.findViewById(R.id.txtSubitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                // In RTL the price is rewritten with the currency after the amount, replacing the
                // text set a few lines above.
                if (Environment.isRTL(getContext()))
                    ((TextView) v.findViewById(R.id.txtValueWow)).setText(offer.getProductPrice() + " " + getString(R.string.accountsummary_bhd));

                llOffers.addView(v);

                wows.add(v);
            }
        } else {
            ((TextView) sheetWow.findViewById(R.id.txtDescription)).setText(R.string.accountsummary_stc_wow_empty);
        }

        sheetWow.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

        sheetWow.show();
    }

    /**
     * Clearing btlAddons when the line changes stops dataWorker from drawing the previous line's
     * "for you" list if it finishes before dataWorkerBtl. The selector is disabled until the new
     * main result re-enables it.
     */
    private void lineConfirmClick(StcLine line) {

        if (selectedLine == null || !selectedLine.equals(line)) {
            btlAddons = null;
        }
        selectedLine = line;

        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());

        refresh(true);
    }

    /**
     * offers is the list loadWowOffers stored in ivWow's tag.
     */
    private void wowClick(ArrayList<StcWow> offers) {
        showSheetWow(offers);

        if (getContext() != null)
            Analytics.with(getContext()).track("AO - stc WoW tapped", new Properties().putValue("Button label", "WOW"));
    }

    /**
     * Navigation and its analytics event happen only when the host activity is an
     * ActionBarActivityBase.
     */
    private void cardClick(LandingCard card) {

        if (getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).openNativeScreen(card.getNativeLink(), vivaProfile);

            if (getContext() != null)
                Analytics.with(getContext()).track("AO - Roaming category card tapped", new Properties().putValue("Label", card.getTitle()));
        }
    }

    private void addonClick(StcAddonAvailable addon) {

        if (getActivity() == null)
            return;

        // Prepaid is decided by a case-insensitive match of serviceType with "prepaid". The
        // details sheet also receives the current balance and benefit icons from the cached main
        // result.
        boolean isPrepaid = addons != null && addons.serviceType != null && addons.serviceType.equalsIgnoreCase("prepaid");
        showAddonDetailsSheet(addon, getCurrentSelectedLineMsisdn(), isPrepaid, addons.prepaidCurrentBalance, addons.mapBenefitsIcons);

        if (getContext() != null)
            Analytics.with(getContext()).track("AO - Popular addon tapped", new Properties().putValue("Label", addon.getDisplayName()));
    }
}
