/*
 * Runs a screen for browsing and buying add-ons for one phone line, and for viewing that line's
 * active and past add-ons. preLoadData starts two background threads, one per SingleWorker2. One
 * worker fetches the category result and the other the second add-on result. Each worker keeps its
 * result cached and reloads it when forced, when nothing is cached, or when lastCallTimeMs is
 * older than 15 minutes. Each then posts a rebuild of both recycler lists to the handler. The
 * line, category, filter and add-on to open can arrive as query parameters of a URL; each pending
 * value is consumed once. A fixed tab strip mirrors the list's sticky header, and an independent
 * thread loads offers that the user can activate from a bottom sheet.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider.APIError;
import com.selnenia.vivabahrain.data.providers.ParseProvider.AddonsCategoriesResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider.AddonsResult;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterAddonsListings;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterAddonsMain;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterAddonsMain.IAddonsMainListener;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterMyAddonsMain;
import com.selnenia.vivabahrain.feature.mainscreen.addons.adapter.AdapterMyAddonsMain.IMyAddonsMainListener;
import com.selnenia.vivabahrain.feature.mainscreen.addons.lib.StickyHeaderDecoration;
import com.selnenia.vivabahrain.feature.mainscreen.addons.lib.StickyHeaderDecoration.IStickyHeaderDecoration;
import com.selnenia.vivabahrain.feature.mainscreen.addons.lib.SyncHorizontalScrollView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.AddonView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.AddonsListings;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.FiltersView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.HeaderView;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.PopularListings;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.RVAddonsItem;
import com.selnenia.vivabahrain.feature.mainscreen.addons.model.RVItem;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.faltenreich.skeletonlayout.SkeletonLayoutUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * The fields v, handler and vivaProfile, and helpers such as showAddonDetailsSheet, fadeinView and
 * displayErrorDialog, are not declared here and come from the supertypes.
 */
public class FragmentAddons extends FragmentAddonsBase implements IEkycApiHandler {

    /**
     * The sticky header decoration calls these two methods as the in-list category header scrolls
     * out of view or back in. INVISIBLE, not GONE, keeps the fixed strip's space reserved so the
     * list does not jump. When the strip hides, its current horizontal offset is handed to the
     * main adapter so the adapter can align its own header with it.
     */
    private final IStickyHeaderDecoration stickyHeaderDecorationListener = new IStickyHeaderDecoration() {
        @Override
        public void showFixedHeader() {
            viewBrowseHeaderFixed.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideFixedHeader() {
            viewBrowseHeaderFixed.setVisibility(View.INVISIBLE);
            if (rvAddons.getAdapter() instanceof AdapterAddonsMain) {
                ((AdapterAddonsMain) rvAddons.getAdapter()).adjustSelectedCategory(hsvTabs.getScrollX());
            }
        }
    };
    /**
     * Set from an int ordinal in the "TARGET" argument or the first update argument: 0 gives
     * BUY_ADDONS and 1 gives MY_ADDONS; any other index throws ArrayIndexOutOfBoundsException.
     */
    protected ViewState viewState = ViewState.BUY_ADDONS;
    protected View viewErrorMajor = null;
    /**
     * Epoch milliseconds of the last successful load by either worker, or of the last onProgress
     * call. Zero makes isTimedOut return true, because the current time minus zero always exceeds
     * 15 minutes.
     */
    protected long lastCallTimeMs = 0;
    private View viewBrowseHeaderFixed;
    private StickyHeaderDecoration stickyHeaderDecoration = null;
    private LinearLayout llTabs;
    private SyncHorizontalScrollView hsvTabs;
    private RecyclerView rvAddons;
    private View viewBuyAddons;
    private View txtBuyNewAddons;
    private View viewMyAddons;
    private RecyclerView rvMyAddons;
    private View clMyAddons;
    private View llAddonTabMySelected;
    private View llAddonTabMy;
    private View llAddonTabBuySelected;
    private View llAddonTabBuy;
    private View viewTabMySelection;
    private View viewTabBuySelection;
    /**
     * The line whose data is shown. It is set by the line picker sheet, or built from a pending
     * preSelectedLine with only its msisdn filled. When null, the profile's username stands in for
     * the line.
     */
    private StcLine selectedLine = null;
    private View llMSISDN = null;
    private View ivArrowMSISDN = null;
    private TextView txtMsisdn = null;
    /**
     * Cached category result from dataWorker. Null means the next worker run reloads it;
     * preLoadData(true) and a change of line clear it.
     */
    private AddonsCategoriesResult addons = null;
    /**
     * Cached result from dataWorkerBtl. It may stay null on failure, and the listings then fall
     * back to an empty list for it.
     */
    private AddonsResult btlAddons = null;
    /**
     * adjustTabsSelection and getCategoryAddons dereference this without a null check, so
     * getListingList must have set it before tabs or listings are built.
     */
    private StcAddonCategory selectedCategory = null;
    /**
     * The four preSelected values are one-shot. getCategoryAddons clears the category,
     * getAddonsListings resets the filter to "", the line getters turn the line into selectedLine,
     * and openAddonDetails clears the part code once it has handled it.
     */
    private String preSelectedCategory = null;
    private String preSelectedFilter = "";
    private String preSelectedLine = null;
    private String preSelectedAddonPartCode = null;
    /**
     * Used only as a lookup that turns a roaming filter's country code into a flag drawable id.
     */
    private CountryCodePicker edtCCP;
    /**
     * Tab views carry their StcAddonCategory as tag. The offers listener casts the tag of the
     * offers banner, which loadWowOffers sets to the fetched data.
     */
    private final View.OnClickListener clickListenerCategory = v -> onSelectCategory((StcAddonCategory) v.getTag());
    private final View.OnClickListener clickListenerTabBuyAddons = v -> onBuyAddonsTab();
    private final View.OnClickListener clickListenerTabMyAddons = v -> onMyAddonsTab();
    private final View.OnClickListener clickListenerWow = v -> wowClick((ArrayList<StcWow>) v.getTag());
    /**
     * Bridges callbacks of the main adapter into this fragment. onCategorySelected returns freshly
     * built listings synchronously, so the adapter can show them straight away.
     */
    private final IAddonsMainListener listenerAddonsMain = new IAddonsMainListener() {
        @Override
        public AddonsListings onCategorySelected(StcAddonCategory category) {
            return selectAddonsCategory(category);
        }

        @Override
        public void onAddonSelected(StcAddon addon) {
            // The cache is null while a forced reload is in progress, so taps made during that
            // window are ignored.
            if (addons == null) return;
            showAddonDetailsSheet(addon,
                    addons.selectedMsisdn,
                    addons.isPrepaidService(),
                    addons.prepaidCurrentBalance,
                    addons.mapBenefitsIcons,
                    addons.hasSuspendedRecurringAddon);
        }

        @Override
        public void onHeaderScrolledX(int scrollX) {
            // Reporting is switched off so that setting the strip's scroll does not fire the
            // scroll listener from displayHeaderView. That listener would feed the offset back
            // into the adapter and the two would drive each other. It is switched back on only
            // after the posted scroll has been applied.
            hsvTabs.disableScrollChangeReporting();
            hsvTabs.post(() -> {
                hsvTabs.setScrollX(scrollX);
                hsvTabs.enableScrollChangeReporting();
            });
        }
    };
    private final IMyAddonsMainListener listenerMyAddonsMain = new IMyAddonsMainListener() {
        @Override
        public void onAddonSelected(StcAddon addon) {
            if (addons == null) return;
            showAddonDetailsSheet(addon,
                    addons.selectedMsisdn,
                    addons.isPrepaidService(),
                    addons.prepaidCurrentBalance,
                    addons.mapBenefitsIcons,
                    addons.hasSuspendedRecurringAddon);
        }

        @Override
        public void onTypeSelected(AdapterMyAddonsMain.FilterType type, boolean isEmpty) {
            // The "buy new add-ons" link shows on the expired filter or on any empty filter; its
            // click switches to the buy tab.
            if (type.equals(AdapterMyAddonsMain.FilterType.EXPIRED) || isEmpty)
                txtBuyNewAddons.setVisibility(View.VISIBLE);
            else txtBuyNewAddons.setVisibility(View.GONE);
        }
    };
    /**
     * objects[0] is the msisdn and objects[1] is the force flag as a boolean, as passed by
     * preLoadData. When neither force, an empty cache nor a timeout applies, the cached result is
     * reused and only the UI rebuild below runs.
     */
    private final SingleWorker2 dataWorker = new SingleWorker2(objects -> {
        if ((((boolean) objects[1]) || addons == null || isTimedOut())) {
            addons = loadAddons((String) objects[0]);
            if (addons != null) {
                // The timestamp and selectedMsisdn are set only on success. The msisdn records
                // which line the data belongs to; the details sheet passes it on when an add-on is
                // opened.
                lastCallTimeMs = new Date().getTime();
                addons.selectedMsisdn = (String) objects[0];
            }
        }

        handler.post(() -> {
            if (isLayoutInflaterInvalid()) return;
            // A suspended account replaces the whole content with the suspended view and returns
            // before any list is built. The back link leaves differently depending on whether the
            // host is ActivityMainScreen.
            if (addons != null && addons.accountStatus != null && addons.accountStatus.equalsIgnoreCase("suspended")) {
                hideSkeletons();
                v.findViewById(R.id.viewAccountSuspended).setVisibility(View.VISIBLE);
                v.findViewById(R.id.viewAccountSuspended).findViewById(R.id.txtGoBackHome).setOnClickListener(view -> {
                    if (getActivity() instanceof ActivityMainScreen) {
                        goBack();
                    } else goBackHomeAndRefresh();
                });
                v.findViewById(R.id.llContent).setVisibility(View.GONE);
                rvAddons.setVisibility(View.GONE);
                return;
            }
            // This worker builds the lists only when the other result is also present. If the
            // other worker finishes later, its own post builds them instead.
            if (addons != null && btlAddons != null) {
                hideSkeletons();

                // getListingList also resets selectedCategory and consumes any pending category
                // and filter. It therefore has to run before the adapter is created with
                // selectedCategory.
                ArrayList<RVItem> items = getListingList();
                AdapterAddonsMain adapter = new AdapterAddonsMain(rvAddons, items, selectedCategory, listenerAddonsMain);

                // Removing the previous decoration first keeps exactly one decoration attached
                // across rebuilds.
                if (stickyHeaderDecoration != null) rvAddons.removeItemDecoration(stickyHeaderDecoration);
                stickyHeaderDecoration = new StickyHeaderDecoration(stickyHeaderDecorationListener);
                // A new decoration is added on every rebuild, replacing the previous one.
                rvAddons.addItemDecoration(stickyHeaderDecoration);

                // A new layout manager and adapter replace the placeholder adapter that
                // showSkeletons installed.
                rvAddons.setLayoutManager(new LinearLayoutManager(getActivity()));
                rvAddons.setAdapter(adapter);

                // Index 1 is always the HeaderView, because getListingList adds the popular,
                // header and listing items in that fixed order.
                displayHeaderView((HeaderView) items.get(1));

                AdapterMyAddonsMain myAddonsAdapter = new AdapterMyAddonsMain(rvMyAddons,
                                                                              addons.addonsActiveRecurrent,
                                                                              addons.addonsActiveOneTime,
                                                                              addons.addonsHistoryOneTime,
                                                                              addons.addonsHistoryRecurrent,
                                                                              listenerMyAddonsMain);
                rvMyAddons.setLayoutManager(new LinearLayoutManager(getActivity()));
                rvMyAddons.setAdapter(myAddonsAdapter);

                // A part code from the URL or from continueAddonPurchase opens its details sheet
                // only once data exists. openAddonDetails clears the code once it is handled, so
                // the sheet does not reopen on the other worker's rebuild.
                if (preSelectedAddonPartCode != null && !preSelectedAddonPartCode.isEmpty()) openAddonDetails(preSelectedAddonPartCode);
            }
        });
        return addons;
    });
    /**
     * Mirrors dataWorker for the second result. Its rebuild needs only a cached, non-suspended
     * category result, so the lists appear even when this load failed and btlAddons is null.
     */
    private final SingleWorker2 dataWorkerBtl = new SingleWorker2(objects -> {
        if ((((boolean) objects[1]) || btlAddons == null || isTimedOut())) {
            btlAddons = loadBtlAddons((String) objects[0]);
            if (btlAddons != null) {
                lastCallTimeMs = new Date().getTime();
                btlAddons.selectedMsisdn = (String) objects[0];
            }
        }

        handler.post(() -> {
            // The extra getActivity check guards the LinearLayoutManager, which is built from the
            // activity below.
            if (getActivity() == null || isLayoutInflaterInvalid()) return;
            if (addons != null && (addons.accountStatus == null || !addons.accountStatus.equalsIgnoreCase("suspended"))) {
                hideSkeletons();

                ArrayList<RVItem> items = getListingList();
                AdapterAddonsMain adapter = new AdapterAddonsMain(rvAddons, items, selectedCategory, listenerAddonsMain);

                if (stickyHeaderDecoration != null) rvAddons.removeItemDecoration(stickyHeaderDecoration);
                stickyHeaderDecoration = new StickyHeaderDecoration(stickyHeaderDecorationListener);
                rvAddons.addItemDecoration(stickyHeaderDecoration);

                rvAddons.setLayoutManager(new LinearLayoutManager(getActivity()));
                rvAddons.setAdapter(adapter);

                displayHeaderView((HeaderView) items.get(1));

                AdapterMyAddonsMain myAddonsAdapter = new AdapterMyAddonsMain(rvMyAddons,
                                                                              addons.addonsActiveRecurrent,
                                                                              addons.addonsActiveOneTime,
                                                                              addons.addonsHistoryOneTime,
                                                                              addons.addonsHistoryRecurrent,
                                                                              listenerMyAddonsMain);
                rvMyAddons.setLayoutManager(new LinearLayoutManager(getActivity()));
                rvMyAddons.setAdapter(myAddonsAdapter);

                if (preSelectedAddonPartCode != null && !preSelectedAddonPartCode.isEmpty()) openAddonDetails(preSelectedAddonPartCode);
            }
        });
        return btlAddons;
    });

    @Override
    protected int getContentView() {
        return R.layout.fragment_ms_addons;
    }

    @Override
    protected void goToRechargeMyPrepaidLine() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean refreshIfNeeded(boolean skipCache) {
        // update is required if it's a forced refresh or no data or timed out
        if (skipCache || addons == null || isTimedOut()) {
            refresh(skipCache);
            return true;
        }

        return false;
    }

    @Override
    protected void onRefreshNeeded() {
        refresh(true);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // The title is cleared, so the toolbar shows no title text.
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // get arguments
        if (getArguments() != null) {
            // For example, TARGET 1 opens with MY_ADDONS as the state.
            viewState = ViewState.values()[getArguments().getInt("TARGET", 0)];
            String url = getArguments().getString("TARGET_URL", null);
            // A URL such as "...?category=roaming&filter=recurring" sets the category to "roaming"
            // and the filter to "recurring", and sets line and addon to null. A parse exception is
            // swallowed, and any values already assigned stay.
            if (url != null) {
                try {
                    Uri data = Uri.parse(url);
                    preSelectedCategory = data.getQueryParameter("category");
                    String filterStr = data.getQueryParameter("filter");
                    preSelectedFilter = (filterStr != null ? filterStr : "");
                    preSelectedLine = data.getQueryParameter("line");
                    preSelectedAddonPartCode = data.getQueryParameter("addon");
                } catch (Exception ignored) {
                }
            }
        }

        // With no line in the URL, the line the rest of the app has selected is used.
        if (preSelectedLine == null)
            preSelectedLine = (Environment.selectedLine != null ? Environment.selectedLine.getMsisdnStripped() : null);

        // get components
        loadComponents();

        // start progress loading
        hideProgress();
        showSkeletons();

        // disable header
        ivArrowMSISDN.setVisibility(View.GONE);
        // The line switcher stays disabled until loadAddons learns that there are several lines
        // and that the user is an admin.
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        // This call turns any pending preSelectedLine into selectedLine and clears it. From here
        // on, the line is resolved through selectedLine.
        txtMsisdn.setText(getCurrentSelectedLineDisplay());

        // set listeners
        viewMyAddons.setOnClickListener(clickListenerTabMyAddons);
        viewBuyAddons.setOnClickListener(clickListenerTabBuyAddons);
        txtBuyNewAddons.setOnClickListener(clickListenerTabBuyAddons);

        // load the data
        preLoadData(true);
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void update(Object... args) {
        // observable args
        if (args.length > 0 && args[0] instanceof Integer) {
            viewState = ViewState.values()[(int) args[0]];
            if (args.length > 1 && args[1] instanceof String) {
                String url = (String) args[1];
                try {
                    Uri data = Uri.parse(url);
                    preSelectedCategory = data.getQueryParameter("category");
                    String filterStr = data.getQueryParameter("filter");
                    preSelectedFilter = (filterStr != null ? filterStr : "");
                    preSelectedLine = data.getQueryParameter("line");
                    preSelectedAddonPartCode = data.getQueryParameter("addon");
                } catch (Exception ignored) {
                }
            }
        } else if (args.length > 0 && args[0] instanceof String) {
            String url = (String) args[0];
            try {
                Uri data = Uri.parse(url);
                preSelectedCategory = data.getQueryParameter("category");
                String filterStr = data.getQueryParameter("filter");
                preSelectedFilter = (filterStr != null ? filterStr : "");
                preSelectedLine = data.getQueryParameter("line");
                preSelectedAddonPartCode = data.getQueryParameter("addon");
            } catch (Exception ignored) {}
        }

        // force a refresh on update
        refresh(true);
    }

    @Override
    public void onProgress() {
        // Stamping the time here restarts the 15-minute window as soon as a request starts.
        lastCallTimeMs = new Date().getTime();
        removeMajorError();
        showSkeletons();
    }

    @Override
    public void onEndProgress() {

    }

    @Override
    public <T> void onError(DataResult result, Class<T> dataClass, String type) {
        // The load is marked as failed first. The base preprocessing or the failure handler may
        // then take over the result, and only an unhandled result gets the generic dialog.
        setLoadError();

        if (preProcessResult(result) || processResultForFailure(result)) return;

        displayErrorDialog(R.string.err_generic);
    }

    @Override
    public void onDataError() {
        setLoadError();
    }

    /**
     * Resolves all views from the inflated root v. It must run before any method that touches
     * these fields, which is why onInitialize calls it before showSkeletons.
     */
    private void loadComponents() {
        llMSISDN = v.findViewById(R.id.llMSISDN);
        ivArrowMSISDN = v.findViewById(R.id.ivArrowMSISDN);
        txtMsisdn = v.findViewById(R.id.txtMSISDN);

        rvAddons = v.findViewById(R.id.rvAddons);

        viewBrowseHeaderFixed = v.findViewById(R.id.viewBrowseHeaderFixed);
        // The fixed header starts hidden until the sticky decoration asks for it.
        viewBrowseHeaderFixed.setVisibility(View.INVISIBLE);
        hsvTabs = viewBrowseHeaderFixed.findViewById(R.id.hsvTabs);
        llTabs = hsvTabs.findViewById(R.id.llTabs);

        clMyAddons = v.findViewById(R.id.clMyAddons);
        rvMyAddons = v.findViewById(R.id.rvMyAddons);
        txtBuyNewAddons = v.findViewById(R.id.txtBuyNewAddons);
        // Stays hidden until the my-add-ons adapter reports an expired or empty filter.
        txtBuyNewAddons.setVisibility(View.GONE);

        rvAddons.setHasFixedSize(false);

        edtCCP = v.findViewById(R.id.edtCCP);

        viewBuyAddons = v.findViewById(R.id.viewBuyAddons);
        llAddonTabBuySelected = viewBuyAddons.findViewById(R.id.llAddonTabBuySelected);
        llAddonTabBuy = viewBuyAddons.findViewById(R.id.llAddonTabBuy);
        viewTabBuySelection = viewBuyAddons.findViewById(R.id.viewTabBuySelection);

        viewMyAddons = v.findViewById(R.id.viewMyAddons);
        llAddonTabMySelected = viewMyAddons.findViewById(R.id.llAddonTabMySelected);
        llAddonTabMy = viewMyAddons.findViewById(R.id.llAddonTabMy);
        viewTabMySelection = viewMyAddons.findViewById(R.id.viewTabMySelection);
    }

    /**
     * Synchronized, like the two line getters below, because both worker threads call
     * getCurrentSelectedLineMsisdn at the same time. A pending preSelectedLine is turned into an
     * StcLine that has only its msisdn, and is then cleared.
     */
    public synchronized StcLine getCurrentSelectedLine() {
        if (preSelectedLine != null) {
            selectedLine = new StcLine();
            selectedLine.setMsisdn(preSelectedLine);
            preSelectedLine = null;
        }

        return selectedLine;
    }

    /**
     * Resolves the matching line in the list. The pending preselected msisdn is tried first, and
     * then the current msisdn, taken from selectedLine, then Environment.selectedLine, then the
     * profile username. Each candidate is compared case-insensitively against both the stripped
     * and the full msisdn. If nothing matches, selectedLine is returned, which may be null or
     * absent from the list.
     */
    public StcLine getStcLine(ArrayList<StcLine> lines) {
        if (preSelectedLine != null)
            for (StcLine line : lines)
                if (line.getMsisdnStripped().equalsIgnoreCase(preSelectedLine) || line.getMsisdn().equalsIgnoreCase(preSelectedLine))
                    return line;

        String currentMsisdn = (selectedLine != null ? selectedLine.getMsisdnStripped() :
                (Environment.selectedLine != null ? Environment.selectedLine.getMsisdnStripped() : DataAccess.getInstance().getCurrentProfile().getUsername()));

        for (StcLine line : lines)
            if (line.getMsisdnStripped().equalsIgnoreCase(currentMsisdn) || line.getMsisdn().equalsIgnoreCase(currentMsisdn))
                return line;

        return selectedLine;
    }

    /**
     * Provides the msisdn that the workers, the offers loader and the picker sheet use. Without a
     * selected line, it falls back to the profile username passed through
     * Environment.removeCodeFromMsisdn.
     */
    private synchronized String getCurrentSelectedLineMsisdn()
    {
        if (preSelectedLine != null) {
            selectedLine = new StcLine();
            selectedLine.setMsisdn(preSelectedLine);
            preSelectedLine = null;
        }

        if (selectedLine == null) {
            return Environment.removeCodeFromMsisdn(vivaProfile.getUsername());
        } else {
            return selectedLine.getMsisdnStripped();
        }
    }

    /**
     * Differs from the msisdn getter: with no selected line, it shows the profile username as it
     * is, without removeCodeFromMsisdn. It reads the current profile from DataAccess rather than
     * from the inherited vivaProfile.
     */
    private synchronized String getCurrentSelectedLineDisplay()
    {
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

        if (preSelectedLine != null) {
            selectedLine = new StcLine();
            selectedLine.setMsisdn(preSelectedLine);
            preSelectedLine = null;
        }

        if (selectedLine == null) {
            return vivaProfile.getUsername();
        } else {
            return selectedLine.getMsisdnStripped();
        }
    }

    public boolean isTimedOut() {
        // For example, a last call 16 minutes ago gives 960000 ms, which is more than 900000, so
        // it counts as timed out. Exactly 15 minutes does not, because the comparison is strict.
        long currentTimeMs = new Date().getTime();
        long timeoutMs = 1000 * 60 * 15; // 15 minutes
        return (currentTimeMs - lastCallTimeMs) > timeoutMs;
    }

    // reload the data, skipping the cache when forced or timed out
    private void refresh(boolean skipCache) {
        // ttl check
        if (isTimedOut()) skipCache = true;

        // if skip cache is triggered, reset the call time to zero and start the load
        if (skipCache) lastCallTimeMs = 0;

        // start the load
        preLoadData(skipCache);
    }

    // preload data
    private void preLoadData(boolean updateData) {
        // A forced load drops both caches, so the workers fetch again and the callbacks that guard
        // on null ignore taps in the meantime.
        if (updateData) {
            addons = null;
            btlAddons = null;
        }

        // Offers load on their own thread, independent of both workers.
        loadWowOffers();

        // Each thread resolves the msisdn itself, which is why the line getters are synchronized.
        new Thread(() -> dataWorker.startWork(getCurrentSelectedLineMsisdn(), updateData)).start();
        new Thread(() -> dataWorkerBtl.startWork(getCurrentSelectedLineMsisdn(), updateData)).start();
    }

    /**
     * Runs the worker on the calling thread without forcing, so a cached, fresh result is reused.
     * A network load blocks the caller until it finishes.
     */
    public AddonsResult loadAddons() {
        return (AddonsResult) dataWorker.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    public AddonsResult loadBtlAddons() {
        return (AddonsResult) dataWorkerBtl.startWork(getCurrentSelectedLineMsisdn(), false);
    }

    /**
     * Runs on a worker thread. Every UI change is posted to the handler. Returns null when the
     * base preprocessing handled the result, when the request failed, or when the data is not an
     * AddonsCategoriesResult; the last two also show the major error view.
     */
    private AddonsCategoriesResult loadAddons(String msisdn) {
        handler.post(() -> {
            ((ViewGroup) v.findViewById(R.id.llContent)).setLayoutTransition(null);
            showSkeletons();
        });
        // The benefit map is parsed from XML on every call and passed with the msisdn to the
        // request.
        DataResult result = DataAccess.getInstance().getAddonsCategoriesNative(msisdn, getMapBenefits(), true);

        // preprocess
        if (preProcessResult(result)) return null;

        if (result.failed()) {
            handler.post(this::displayMajorError);
            return null;
        } else if (!result.hasValidData(AddonsCategoriesResult.class)) {
            handler.post(this::displayMajorError);
            return null;
        }

        // get data
        AddonsCategoriesResult data = (AddonsCategoriesResult) result.getData();

        // This post is queued before the worker's rebuild post, and that rebuild only happens once
        // addons has been assigned after this method returns. Because the same handler runs its
        // runnables in posting order, the default category below is set before getCategoryAddons
        // reads it.
        handler.post(() -> {
            txtMsisdn.setText(getCurrentSelectedLineDisplay());

            ((SkeletonLayout) v.findViewById(R.id.skeletonTxtMSISDN)).showOriginal();

            // disable header
            ivArrowMSISDN.setVisibility(View.GONE);
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);

            // enable the line switcher for admins with several lines
            if (data.lines.size() > 1 && vivaProfile.isAdmin()) {
                ivArrowMSISDN.setVisibility(View.VISIBLE);
                llMSISDN.setBackgroundResource(R.drawable.ripple_item);
                llMSISDN.setOnClickListener(view -> showSheetSelectLines());
            }

            // Resolves which returned line is being shown, so that its postpaid flag can choose
            // the default category.
            StcLine line = getStcLine(data.lines);
            if (line != null && preSelectedCategory == null) {
                // The default category depends on the line type, postpaid to "roaming" and others
                // to "dataminutes". It is set after the fetch only when no category was parsed
                // from a deep link.
                if (line.isPostpaid()) preSelectedCategory = "roaming";
                else preSelectedCategory = "dataminutes";
            }

            // animation
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ((ViewGroup) v.findViewById(R.id.llContent)).setLayoutTransition(new LayoutTransition());
                ((ViewGroup) v.findViewById(R.id.llContent)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }, 300);
        });
        return data;
    }

    /**
     * Unlike loadAddons, a failure here shows no error and only yields null. The listings then
     * carry no entries from this result.
     */
    private AddonsResult loadBtlAddons(String msisdn) {
        DataResult result = DataAccess.getInstance().getBtlAddonsNative(msisdn, getMapBenefits(), true);
        if (result.failed()) return null;
        else if (!result.hasValidData(AddonsResult.class)) return null;
        else return (AddonsResult) result.getData();
    }

    /**
     * Rebuilds the fixed tab strip from the header's tabs. Each tab shows either a remote image,
     * loaded into both the selected and unselected layers, or font icon text. Both the icon and
     * the label pass through Environment.getFontIconCode.
     */
    private void displayHeaderView(HeaderView header) {
        if (getContext() == null) return;

        View fixedView = v.findViewById(R.id.viewBrowseHeaderFixed);
        LinearLayout llFixedTabsViewer = fixedView.findViewById(R.id.llTabs);
        llFixedTabsViewer.removeAllViews();

        for (StcAddonCategory category : header.getTabs()) {
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.view_ms_addons_browse_tab, null);

            tabView.setTag(category);

            // set the title
            ((TextView) tabView.findViewById(R.id.txtTabIconSelected)).setText(Environment.getFontIconCode(category.getIcon()));
            ((TextView) tabView.findViewById(R.id.txtTabIcon)).setText(Environment.getFontIconCode(category.getIcon()));
            ((TextView) tabView.findViewById(R.id.txtTabTitleSelected)).setText(Environment.getFontIconCode(category.getLabel()));
            ((TextView) tabView.findViewById(R.id.txtTabTitle)).setText(Environment.getFontIconCode(category.getLabel()));

            if (category.containsImage()) {
                tabView.findViewById(R.id.txtTabIcon).setVisibility(View.GONE);
                tabView.findViewById(R.id.txtTabIconSelected).setVisibility(View.GONE);
                tabView.findViewById(R.id.ivTabIcon).setVisibility(View.VISIBLE);
                tabView.findViewById(R.id.ivTabIconSelected).setVisibility(View.VISIBLE);
                Picasso.get().load(category.getImage()).into((ImageView) tabView.findViewById(R.id.ivTabIcon));
                Picasso.get().load(category.getImage()).into((ImageView) tabView.findViewById(R.id.ivTabIconSelected));
            } else {
                tabView.findViewById(R.id.txtTabIcon).setVisibility(View.VISIBLE);
                tabView.findViewById(R.id.txtTabIconSelected).setVisibility(View.VISIBLE);
                tabView.findViewById(R.id.ivTabIcon).setVisibility(View.GONE);
                tabView.findViewById(R.id.ivTabIconSelected).setVisibility(View.GONE);
            }

            // adjust item visibility based on currently selected category
            adjustTabsSelection(tabView, category);

            // assign click listener
            tabView.setTag(category);
            tabView.setOnClickListener(clickListenerCategory);

            llFixedTabsViewer.addView(tabView);
        }

        // Forwards the strip's scrolling to the adapter's header. This is the reverse direction of
        // onHeaderScrolledX, which suppresses reporting to avoid feedback.
        hsvTabs.setScrollXListener(scrollX -> {
            if (rvAddons.getAdapter() instanceof AdapterAddonsMain) {
                ((AdapterAddonsMain) rvAddons.getAdapter()).scrollHeader(hsvTabs.getScrollX());
            }
        });
    }

    /**
     * Each tab stacks a selected and an unselected layout; exactly one is visible. INVISIBLE keeps
     * the tab's width constant. Categories are matched by their code, ignoring case.
     */
    private void adjustTabsSelection(View tabView, StcAddonCategory category) {
        boolean isSelectedTab = selectedCategory.getCategory().equalsIgnoreCase(category.getCategory());
        tabView.findViewById(R.id.llAddonTabSelected).setVisibility((isSelectedTab ? View.VISIBLE : View.INVISIBLE));
        tabView.findViewById(R.id.llAddonTab).setVisibility((isSelectedTab ? View.INVISIBLE : View.VISIBLE));
    }

    private ArrayList<RVItem> getListingList() {
        // Every build starts from a synthetic "All" category. getCategoryAddons then replaces it
        // only when a pending category matches a real one.
        StcAddonCategory category = new StcAddonCategory();
        category.setCategory("All");
        category.setIcon("\\uf34a");
        selectedCategory = category;

        ArrayList<RVAddonsItem> listings = getAddonsListings(getCategoryAddons());

        ArrayList<RVItem> list = new ArrayList<>();
        // The popular item takes an empty list when the second result is missing, so a failed
        // second load still renders.
        list.add(new PopularListings().addDiscountedAddons(addons.discounted).addBtlAddons(btlAddons != null ? btlAddons.allAddons : new ArrayList<>()).addPopularAddons(addons.popularAddons).addPromotedAddons(addons.promotedAddons));
        list.add(new HeaderView().addTabs(addons.addonCategories).addAllTab(getString(R.string.addons_addon_available_all), getString(R.string.addons_addon_available_view_all)));
        list.add(new AddonsListings().addAddons(listings));

        return list;
    }

    /**
     * Finds the pending category, ignoring case, and clears it whether or not it matched. The
     * available map is then looked up with the exact category code. A missing key gives allAddons
     * when the code is "all" in any case, and an empty list otherwise. For example, "ROAMING"
     * matches the category "roaming", and if the map has no "roaming" key, no regular add-ons are
     * listed.
     */
    private ArrayList<StcAddonAvailable> getCategoryAddons() {
        // retrieve the pre selected category if available
        if (preSelectedCategory != null) {
            for (StcAddonCategory category : addons.allAddonCategories) {
                if (preSelectedCategory.equalsIgnoreCase(category.getCategory())) {
                    selectedCategory = category;
                    break;
                }
            }
        }
        preSelectedCategory = null;

        ArrayList<StcAddonAvailable> addonList = addons.addonsAvailable.get(selectedCategory.getCategory());
        if (addonList == null) {
            if (selectedCategory.getCategory().equalsIgnoreCase("all")) addonList = addons.allAddons;
            else addonList = new ArrayList<>();
        }

        // A copy is returned, so the listings never share the cached list.
        return new ArrayList<>(addonList);
    }

    /**
     * The parameter shadows the field, which is why the roaming filters and the second result are
     * read through this. The first listing is always the FiltersView, then one AddonView per
     * regular add-on flagged false, then the second result's add-ons flagged true.
     */
    private ArrayList<RVAddonsItem> getAddonsListings(ArrayList<StcAddonAvailable> addons) {
        FiltersView filterView = new FiltersView();
        // Non-roaming categories get two fixed filters, recurring and one-time. Roaming categories
        // use the server's filters, and each filter with a country code has that code turned into
        // a flag resource through the picker.
        if (!selectedCategory.isRoaming()) {
            Filter filterRecurrent = new Filter(getString(R.string.addons_addon_available_recurring), Filter.Type.RECURRING);
            Filter filterOneTime = new Filter(getString(R.string.addons_addon_available_one_time), Filter.Type.ONE_TIME);
            filterRecurrent.match(preSelectedFilter);
            filterView.getFilters().add(filterRecurrent);
            filterOneTime.match(preSelectedFilter);
            filterView.getFilters().add(filterOneTime);
        } else {
            for (Filter filter : this.addons.roamingFilters) {
                if (filter.getCode() != null && !filter.getCode().isEmpty()) {
                    edtCCP.setCountryForNameCode(filter.getCode());
                    filter.setIconResId(edtCCP.getSelectedCountryFlagResourceId());
                }
                filter.match(preSelectedFilter);
                filterView.getFilters().add(filter);
            }
        }

        // The pending filter is applied to this build only.
        preSelectedFilter = "";
        ArrayList<RVAddonsItem> listings = new ArrayList<>();
        listings.add(filterView);
        for (StcAddonAvailable addon : addons) listings.add(new AddonView(addon, false));
        if (this.btlAddons != null) for (StcAddonAvailable addon : this.btlAddons.allAddons) {
            // Add-ons from the second result are kept only when their category equals the selected
            // one, ignoring case, unless the selected category is a view-all one.
            if (!selectedCategory.isViewAll() && !selectedCategory.getCategory().equalsIgnoreCase(addon.getCategory())) continue;
            listings.add(new AddonView(addon, true));
        }

        return listings;
    }

    /**
     * The banner stays invisible unless the request succeeds. The data is stored as the banner's
     * tag, and clickListenerWow casts that tag to ArrayList<StcWow> when it is tapped.
     */
    private void loadWowOffers() {
        // load offers
        v.findViewById(R.id.clWow).setVisibility(View.INVISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getAddonsWowOffersNative(getCurrentSelectedLineMsisdn(), true);

            new Handler(Looper.getMainLooper()).post(() -> {
                if (result.succeeded()) {
                    if (isLayoutInflaterInvalid()) return;
                    v.findViewById(R.id.clWow).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.clWow).setTag(result.getData());
                    v.findViewById(R.id.clWow).setOnClickListener(clickListenerWow);
                }
            });
        }).start();
    }

    /**
     * Builds a benefit map from an XML resource made of entry elements, each with a key attribute
     * and text. For example, an entry with key "data" and text "x" maps "data" to an AddonBenefit
     * with icon "x" and the infinity string. An entry without a key, or any exception, makes the
     * whole result an empty map.
     */
    private HashMap<String, AddonBenefit> getMapBenefits() {
        HashMap<String, AddonBenefit> mapping = new HashMap<>();

        XmlResourceParser xrp = getResources().getXml(R.xml.map_addon_benefits);
        try {
            int event = xrp.getEventType();

            String benefitKey = null;
            String benefitIcon = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = xrp.getName();
                    if (name.equals("entry")) {
                        benefitKey = xrp.getAttributeValue(null, "key");
                        if (benefitKey == null) {
                            xrp.close();
                            return new HashMap<>();
                        }
                    }
                } else if(event == XmlPullParser.END_TAG) {
                    String name = xrp.getName();
                    if (name.equals("entry")) {
                        // An entry with no text stores a null icon, since benefitIcon is reset
                        // after each entry.
                        mapping.put(benefitKey, new AddonBenefit(benefitKey, benefitIcon, getString(R.string.generic_infinity)));
                        // reset the values
                        benefitKey = null;
                        benefitIcon = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text is captured only inside an entry. If an entry holds several text
                    // events, the last one before the closing tag wins.
                    if (benefitKey != null) {
                        benefitIcon = xrp.getText();
                    }
                }

                event = xrp.next();
            }
        } catch (Exception ignore) {
            return new HashMap<>();
        } finally {
            xrp.close();
        }

        return mapping;
    }

    /**
     * Reveals the tabs and hides the popular placeholder. The listing placeholder needs no undo
     * here, because the rebuild replaces the list's adapter.
     */
    protected void hideSkeletons() {
        v.findViewById(R.id.viewTabs).setVisibility(View.VISIBLE);
        v.findViewById(R.id.skeletonPopularItems).setVisibility(View.GONE);
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtTitle)).showOriginal();
    }

    /**
     * Also forces the buy tab, hides the suspended view and shows the content again, so every
     * reload starts from the same visible state.
     */
    protected void showSkeletons() {
        // set buy tab by default
        onBuyAddonsTab();

        // hide sub layouts
        v.findViewById(R.id.viewAccountSuspended).setVisibility(View.GONE);
        v.findViewById(R.id.llContent).setVisibility(View.VISIBLE);

        // hide views
        v.findViewById(R.id.viewTabs).setVisibility(View.GONE);
        v.findViewById(R.id.clWow).setVisibility(View.INVISIBLE);

        // show skeletons for popular addons
        View skeletonPopulars = v.findViewById(R.id.skeletonPopularItems);
        skeletonPopulars.setVisibility(View.VISIBLE);
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.skeletonTxtMostPopular)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular1).findViewById(R.id.skeletonTxtAddonName)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular1).findViewById(R.id.skeletonTxtAddonValidity)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular1).findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular1).findViewById(R.id.skeletonTxtBuy)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular2).findViewById(R.id.skeletonTxtAddonName)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular2).findViewById(R.id.skeletonTxtAddonValidity)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular2).findViewById(R.id.skeletonTxtAddonLabel)).showSkeleton();
        ((SkeletonLayout)skeletonPopulars.findViewById(R.id.viewPopular2).findViewById(R.id.skeletonTxtBuy)).showSkeleton();

        // show skeletons for listing
        AdapterAddonsListings adapter = new AdapterAddonsListings(new ArrayList<>(), new AdapterAddonsListings.AddonsListingListener() {
            @Override
            public void onFilterClicked() {}

            @Override
            public void onAddonClick(StcAddonAvailable addon) {}
        });
        rvAddons.setLayoutManager(new LinearLayoutManager(getContext()));
        rvAddons.setAdapter(adapter);
        SkeletonLayoutUtils.applySkeleton(rvAddons, R.layout.skeleton_ms_addons_addon, 7).showSkeleton();
    }

    /**
     * Returns true when the failure was handled by showing the major error view.
     */
    private boolean processResultForFailure(DataResult result) {
        if (result.failed()) {
            displayMajorError();
            return true;
        }

        return false;
    }

    public void displayMajorError() {
        // Content and list are hidden before the validity check, so they stay hidden even when the
        // error view cannot be shown.
        v.findViewById(R.id.llContent).setVisibility(View.GONE);
        v.findViewById(R.id.rvAddons).setVisibility(View.GONE);

        // check if the current view is valid
        if (isLayoutInflaterInvalid()) return;

        // show error view
        viewErrorMajor = v.findViewById(R.id.viewErrorMajor);
        if (viewErrorMajor != null) {
            viewErrorMajor.setVisibility(View.VISIBLE);
            ((TextView)viewErrorMajor.findViewById(R.id.txtErrorMajorDesc)).setText(getErrorStringResId());
        }
    }

    protected int getErrorStringResId() {
        return R.string.eoa_err_major;
    }

    public void removeMajorError() {
        // Content and list are made visible again even when no error view is recorded.
        v.findViewById(R.id.llContent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.rvAddons).setVisibility(View.VISIBLE);

        if (viewErrorMajor == null) return;
        viewErrorMajor.setVisibility(View.GONE);
        viewErrorMajor = null;
    }

    /**
     * Stores the part code and forces a reload. After the rebuild, the workers pass the code to
     * openAddonDetails.
     */
    public void continueAddonPurchase(String partCode)
    {
        preSelectedAddonPartCode = partCode;
        refresh(true);
    }

    public void openAddonDetails(String partCode)
    {
        // A null code, or no category result, clears the pending code. If the code matches nothing
        // in either result, it stays pending and the next rebuild tries again.
        if (partCode == null) {
            preSelectedAddonPartCode = null;
            return;
        }

        if (addons == null || addons.allAddons == null) {
            preSelectedAddonPartCode = null;
            return;
        }

        // Regular add-ons are searched before the second result, matching the part code while
        // ignoring case. Prepaid status here comes from serviceType being "prepaid", compared
        // without case.
        for (StcAddon addon: addons.allAddons) {
            if (addon.getPartCode().equalsIgnoreCase(partCode)) {
                showAddonDetailsSheet(addon,
                                      addons.selectedMsisdn,
                                      addons.serviceType.equalsIgnoreCase("prepaid"),
                                      addons.prepaidCurrentBalance,
                                      addons.mapBenefitsIcons,
                                      addons.hasSuspendedRecurringAddon);
                preSelectedAddonPartCode = null;
                return;
            }
        }

        if (btlAddons == null || btlAddons.allAddons == null) {
            preSelectedAddonPartCode = null;
            return;
        }

        for (StcAddon addon: btlAddons.allAddons) {
            if (addon.getPartCode().equalsIgnoreCase(partCode)) {
                // The suspended-recurring flag is always taken from the category result, even for
                // an add-on from the second result.
                showAddonDetailsSheet(addon,
                                      btlAddons.selectedMsisdn,
                                      btlAddons.serviceType.equalsIgnoreCase("prepaid"),
                                      btlAddons.prepaidCurrentBalance,
                                      btlAddons.mapBenefitsIcons,
                                      addons.hasSuspendedRecurringAddon);
                preSelectedAddonPartCode = null;
                return;
            }
        }
    }

    /**
     * Lists the lines in a bottom sheet, each with radio-style icons. The tapped row's line is
     * stored as the confirm button's tag. Confirming waits 200 ms, then applies the tag, which is
     * null if no row was tapped, and dismisses the sheet.
     */
    private void showSheetSelectLines() {
        if (getContext() == null) return;

        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.sheet_addons_select_lines);

        LinearLayout llLines = dialog.findViewById(R.id.llLines);

        ArrayList<View> itemViews = new ArrayList<>();

        // Inside this lambda, v is the tapped row, not the fragment's root view.
        View.OnClickListener clickSelectItem = v -> {
            for (View view : itemViews)
                ((ImageView) view.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            ((ImageView) v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
            Objects.<View>requireNonNull(dialog.findViewById(R.id.btnConfirm)).setTag(v.getTag());
        };

        for (StcLine line : addons.lines) {
            if (isLayoutInflaterInvalid()) return;
            View itemView = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);

            // Each row is inserted before the container's last child at that moment. The invisible
            // dummy row is added after the loop at the end.
            Objects.requireNonNull(llLines).addView(itemView, llLines.getChildCount() - 1);
            itemViews.add(itemView);

            itemView.findViewById(R.id.llLineInfo).setTag(line);
            itemView.findViewById(R.id.llLineInfo).setOnClickListener(clickSelectItem);

            ((ImageView) itemView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // The row of the line currently shown starts as selected.
            if (line.getMsisdnStripped().equalsIgnoreCase(getCurrentSelectedLineMsisdn()))
                ((ImageView) itemView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            String titleLine;
            // The nickname is used when it has text; otherwise the stripped msisdn is shown.
            if (line.getNickname() == null || line.getNickname().trim().isEmpty()) titleLine = line.getMsisdnStripped();
            else titleLine = line.getNickname();
            ((TextView) itemView.findViewById(R.id.txtTitleLine)).setText(titleLine);

            TextView subtitle = itemView.findViewById(R.id.txtSubitleLine);
            subtitle.setText(line.getServicePlan());
            subtitle.setTextDirection((Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR));
            itemView.findViewById(R.id.txtTitleLine).setTextDirection((Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR));
        }

        View dummyView = getLayoutInflater().inflate(R.layout.acct_summary_item_line, null);
        dummyView.findViewById(R.id.llLineInfo).setVisibility(View.INVISIBLE);
        llLines.addView(dummyView);

        // add confirm button
        Objects.<View>requireNonNull(dialog.findViewById(R.id.btnConfirm)).setOnClickListener(view -> handler.postDelayed(() -> {
            lineConfirmClick((view.getTag() == null ? null : (StcLine) view.getTag()));
            dialog.dismiss();
        }, 200));

        // show the sheet
        if (getContext() == null) return;
        // A peek height equal to the screen height lets the sheet open at up to full height.
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.show();
        Analytics.with(getContext()).track("ADD - Number Selector Clicked", new Properties().putValue("event name", "button click"));
    }

    /**
     * Offers the given list in a bottom sheet. With no offers, it shows only a description.
     * Otherwise, the activate button gets its listener only after a row has been tapped.
     */
    private void showSheetWow(ArrayList<StcWow> offers) {
        if (getContext() == null) return;

        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.acct_summary_sheet_wow);

        Button btnActivate = dialog.findViewById(R.id.btnActivate);

        View.OnClickListener clickListenerActivation = null;

        // get pb
        final View pbLoading = dialog.findViewById(R.id.pbLoading);

        // get container
        LinearLayout llOffers = dialog.findViewById(R.id.llOffers);
        llOffers.removeAllViews();

        ((TextView) dialog.findViewById(R.id.txtHeader)).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        if (!offers.isEmpty()) {
            dialog.findViewById(R.id.txtDescription).setVisibility(View.GONE);

            ArrayList<View> itemViews = new ArrayList<>();

            clickListenerActivation = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible spinner means an activation is already running, so extra taps do
                    // nothing.
                    if (pbLoading.getVisibility() == View.VISIBLE) return;

                    final StcWow wow = (StcWow) v.getTag();

                    // show a loading spinner & remove listener of button
                    btnActivate.setText("");
                    pbLoading.setVisibility(View.VISIBLE);
                    btnActivate.setOnClickListener(null);

                    // The listener keeps a reference to itself so it can put itself back on the
                    // button once the request finishes.
                    final View.OnClickListener listenerTemp = this;

                    // activate
                    new Thread(() -> {
                        // Without a selected line, the raw profile username is used here, not the
                        // code-stripped form.
                        String msisdn = (selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
                        final DataResult result = DataAccess.getInstance().activateAccountSummaryOfferNative(msisdn, wow, true);

                        // manage the result
                        handler.post(() -> {
                            btnActivate.setText(R.string.accountsummary_stc_wow_activate);
                            pbLoading.setVisibility(View.GONE);
                            btnActivate.setOnClickListener(listenerTemp);

                            if (result.failed()) {
                                if (result.failedWithApiError()) displayApiError((APIError) result.getData());
                                else displayErrorDialog(result);
                            } else {
                                // remove the offer
                                offers.remove(wow);

                                // display success and close the sheet
                                displayStcDialog(getString(R.string.account_reset_success),
                                                 getString(R.string.accountsummary_stc_wow_success),
                                                 R.string.generic_ok);
                                dialog.dismiss();
                            }
                        });
                    }).start();

                    // analytics
                    if (getContext() != null)
                        Analytics.with(getContext()).track("AS - stc WOW Activated", new Properties().putValue("label", wow.getOfferHead()));
                }
            };

            final View.OnClickListener clickListenerActivationTemp = clickListenerActivation;
            View.OnClickListener clickSelectItem = v -> {
                for (View view : itemViews)
                    ((ImageView) view.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_off);
                ((ImageView) v.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_on);
                btnActivate.setTag(v.getTag());

                btnActivate.setOnClickListener(clickListenerActivationTemp);
                btnActivate.setClickable(true);
                // The button only takes its enabled look once a row is chosen.
                btnActivate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                btnActivate.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
            };

            for (StcWow offer : offers) {
                if (isLayoutInflaterInvalid()) return;
                if (getContext() == null) return;
                View itemView = getLayoutInflater().inflate(R.layout.acct_summary_item_wow, null);

                itemView.setTag(offer);
                itemView.setOnClickListener(clickSelectItem);

                ((TextView) itemView.findViewById(R.id.txtTitleWow)).setText(offer.getOfferHead());
                ((TextView) itemView.findViewById(R.id.txtSubitleWow)).setText(offer.getOfferTail());
                ((TextView) itemView.findViewById(R.id.txtValueWow)).setText(getString(R.string.accountsummary_bhd) + " " + offer.getProductPrice());
                itemView.findViewById(R.id.txtTitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                itemView.findViewById(R.id.txtSubitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                // The price reads as currency then price in left-to-right layouts, and as price
                // then currency in right-to-left ones.
                if (Environment.isRTL(getContext())) {
                    ((TextView) itemView.findViewById(R.id.txtValueWow)).setText(offer.getProductPrice() + " " + getString(R.string.accountsummary_bhd));
                }

                llOffers.addView(itemView);
                itemViews.add(itemView);
            }
        } else {
            ((TextView) dialog.findViewById(R.id.txtDescription)).setText(R.string.accountsummary_stc_wow_empty);
        }

        // show the sheet
        dialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        dialog.show();
    }

    private void onSelectCategory(StcAddonCategory category) {
        // Forwarded only when the main adapter is attached, not the skeleton adapter installed
        // during loading.
        if (rvAddons.getAdapter() instanceof AdapterAddonsMain) {
            ((AdapterAddonsMain) rvAddons.getAdapter()).onSelectCategory(category);
        }
    }

    /**
     * Each tab stacks a selected and an unselected layer, and switching tabs swaps which layer is
     * visible.
     */
    private void onBuyAddonsTab() {
        fadeinView(rvAddons);
        clMyAddons.setVisibility(View.GONE);

        llAddonTabMySelected.setVisibility(View.INVISIBLE);
        llAddonTabMy.setVisibility(View.VISIBLE);
        llAddonTabBuySelected.setVisibility(View.VISIBLE);
        llAddonTabBuy.setVisibility(View.INVISIBLE);

    }

    private void onMyAddonsTab() {
        fadeinView(clMyAddons);
        rvAddons.setVisibility(View.GONE);

        llAddonTabMySelected.setVisibility(View.VISIBLE);
        llAddonTabMy.setVisibility(View.INVISIBLE);
        llAddonTabBuySelected.setVisibility(View.INVISIBLE);
        llAddonTabBuy.setVisibility(View.VISIBLE);
    }

    private void wowClick(ArrayList<StcWow> offers) {
        // show activation sheet
        showSheetWow(offers);
    }

    /**
     * Called by the main adapter when it switches category. The fixed strip is redrawn to match.
     * The cyber-protect category preselects the recurring filter for this build only; for example,
     * choosing it makes getAddonsListings pass "recurring" to both filters and then reset the
     * filter to "".
     */
    private AddonsListings selectAddonsCategory(StcAddonCategory category) {
        // remember the category and adjust tabs
        selectedCategory = category;
        if (llTabs.getChildCount() > 0) {
            for (int i = 0; i < llTabs.getChildCount(); i++) {
                View tabView = llTabs.getChildAt(i);
                adjustTabsSelection(tabView, (StcAddonCategory) tabView.getTag());
            }
        }

        // register the preselected filter for the category
        if (selectedCategory.isCyberProtect()) {
            preSelectedFilter = "recurring";
        } else {
            preSelectedFilter = "";
        }

        return new AddonsListings().addAddons(getAddonsListings(getCategoryAddons()));
    }

    private void lineConfirmClick(StcLine selectedLine) {
        // remove preselect fields if new selection was made
        if (this.selectedLine == null || !this.selectedLine.equals(selectedLine)) {
            btlAddons = null;
            addons = null;
            preSelectedCategory = null;
            preSelectedFilter = "";
            preSelectedLine = null;
        }

        this.selectedLine = selectedLine;

        // hide the arrow & the click listener on the line switcher
        ivArrowMSISDN.setVisibility(View.GONE);
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        txtMsisdn.setText(getCurrentSelectedLineDisplay());

        // force a reload of the data
        refresh(true);
    }

    /**
     * The order of the values matters, because states are picked by their ordinal.
     */
    public enum ViewState {
        BUY_ADDONS,
        MY_ADDONS
    }
}
