/*
 * Shows a two-column grid of merchants loaded on a worker thread, with placeholder skeleton rows
 * while the request runs. onCreate binds the views, then calls loadMerchants. loadMerchants shows
 * the skeletons, fetches the non-telco offers, and posts the result back through handler. From
 * there it shows an error dialog that finishes the screen, an empty state, or the grid.
 * displayMerchants builds the adapter only once the RecyclerView has a measured width. Tapping a
 * merchant opens the details screen with request code 2122, and a result carrying REFRESH equal to
 * 1 runs loadMerchants again.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.nontelcooffers.adapter.AdapterNtoMerchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityNtoMerchants extends ActionBarActivityBase
{
    private RecyclerView rvAllDeals;
    private LinearLayout llSkeletons;
    private ArrayList<Merchant> allMerchants=null;

    /**
     * Passed to every adapter built in displayMerchants, so a tap on any cell ends up in
     * onMerchantSelected.
     */
    private final AdapterNtoMerchant.MerchantClickListener merchantClickListener = this::onMerchantSelected;

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        allMerchants=savedInstanceState.getParcelableArrayList("MERCHANTS");
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
        outState.putParcelableArrayList("MERCHANTS", allMerchants);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_nto_merchants;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 2122 is the request code used in onMerchantSelected; only a returned intent with REFRESH
        // set to 1 reloads the list, and every other result falls through to the base class.
        if(requestCode==2122 && data!=null && data.getIntExtra("REFRESH", 0)==1)
        {
            loadMerchants();
        }
        else{super.onActivityResult(requestCode, resultCode, data);}
    }

    @Override
    protected void onCreate()
    {
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.nto_merchants_title, true);

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Must run before loadMerchants, because displaySkeletons and the adapter reset use the
        // rvAllDeals and llSkeletons fields it fills.
        loadComponents();

        loadMerchants();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        // Returning true tells the base class the toolbar back press was handled, so it goes
        // through goBack like the system back button.
        goBack();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    public void goBack()
    {
        finish();
    }

    private void loadComponents()
    {
        rvAllDeals =findViewById(R.id.rvAllDeals);
        llSkeletons =findViewById(R.id.llSkeletons);
    }

    /**
     * Hides the grid and shows the skeleton rows; each child of llSkeletons is a row holding two
     * placeholder cells, and every cell is started and resized.
     */
    private void displaySkeletons()
    {
        rvAllDeals.setVisibility(View.GONE);
        llSkeletons.setVisibility(View.VISIBLE);

        Point screenSize=Environment.getScreenSize(this);

        for(int i=0; i<llSkeletons.getChildCount(); i++)
        {
            View row=llSkeletons.getChildAt(i);

            ((SkeletonLayout)row.findViewById(R.id.skeletonIvMerchant1)).showSkeleton();
            ((SkeletonLayout)row.findViewById(R.id.skeletonTxtMerchant1)).showSkeleton();

            ((SkeletonLayout)row.findViewById(R.id.skeletonIvMerchant2)).showSkeleton();
            ((SkeletonLayout)row.findViewById(R.id.skeletonTxtMerchant2)).showSkeleton();

            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)row.findViewById(R.id.clMerchantContainer1).getLayoutParams();
            // Cell height is 1.3 times half the screen width; screenSize.x/2 is integer division,
            // so a 1081 px wide screen gives 540 and then 702 px.
            params.height=(int)((screenSize.x/2)*1.3f);
            row.findViewById(R.id.clMerchantContainer1).setLayoutParams(params);

            LinearLayout.LayoutParams params2=(LinearLayout.LayoutParams)row.findViewById(R.id.clMerchantContainer2).getLayoutParams();
            params2.height=(int)((screenSize.x/2)*1.3f);
            row.findViewById(R.id.clMerchantContainer2).setLayoutParams(params2);
        }
    }

    private void hideSkeletons()
    {
        llSkeletons.setVisibility(View.GONE);
    }

    private void loadMerchants()
    {
        displaySkeletons();

        // Drops the old adapter so a reload triggered from onActivityResult does not show stale
        // merchants behind the skeletons.
        rvAllDeals.setAdapter(null);

        // The fetch runs off the UI thread, and all view work is posted through handler, never
        // done on the worker thread.
        new Thread(() -> {
            final DataResult result= DataAccess.getInstance().getNonTelcoOffers(true);
            handler.post(()->{
                // preProcessResult gets the first chance at the result, and true stops all further
                // handling here; both error paths pass finish as the dialog callback.
                if(preProcessResult(result)){return;}
                if(result.failed())
                {
                    if(result.failedWithApiError()){displayApiError(result.getApiError(), this::finish);return;}
                    displayErrorDialog(result, this::finish);return;
                }
                // Guards the cast on the posted block below: the data must be a
                // ParseProvider.MerchantsResult.
                if(!result.hasValidData(ParseProvider.MerchantsResult.class)){
                    displayErrorDialog(getString(R.string.err_generic), this::finish); return;}
                hideSkeletons();
                // The skeletons are already hidden, and after 200 ms either the grid or the empty
                // state is shown.
                handler.postDelayed(()-> {
                    ArrayList<Merchant> merchants = ((ParseProvider.MerchantsResult) result.getData()).merchants;
                    if (merchants.size() > 0) {
                        displayMerchants(merchants);
                    } else {
                        // The empty state shows the illustration and message, switches the title,
                        // and hides the header texts, the grid and the skeletons.
                        findViewById(R.id.ivDealsEmpty).setVisibility(View.VISIBLE);
                        findViewById(R.id.txtDealsEmpty).setVisibility(View.VISIBLE);

                        setToolbarTitle(R.string.nto2_deals_and_offers, true);

                        findViewById(R.id.txtDeals).setVisibility(View.GONE);
                        findViewById(R.id.txtDealsSubTitle).setVisibility(View.GONE);

                        findViewById(R.id.rvAllDeals).setVisibility(View.GONE);
                        findViewById(R.id.llSkeletons).setVisibility(View.GONE);
                    }
                },200);

            });
        }).start();
    }

    private void displayMerchants(ArrayList<Merchant> merchants)
    {
        rvAllDeals.setVisibility(View.VISIBLE);
        rvAllDeals.setLayoutManager(new GridLayoutManager(this, 2));

        // The grid has no width until layout, so the adapter is created in a pre-draw listener.
        // The listener removes itself on first call, so each displayMerchants call builds one
        // adapter.
        rvAllDeals.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                if(rvAllDeals.getViewTreeObserver().isAlive()){rvAllDeals.getViewTreeObserver().removeOnPreDrawListener(this);}
                // Each column is half the grid width, e.g. a 1000 px grid gives 500f per image.
                float imageWidth=rvAllDeals.getWidth()/2f;
                AdapterNtoMerchant adapter=new AdapterNtoMerchant(ActivityNtoMerchants.this, imageWidth, merchants, merchantClickListener);
                rvAllDeals.setAdapter(adapter);
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
    }

    private void onMerchantSelected(Merchant merchant)
    {
        Intent activityNto2MerchantDetails=new Intent(this, ActivityNto2MerchantDetails.class);
        activityNto2MerchantDetails.putExtra("Merchant", merchant);
        // Request code 2122 links this launch to onActivityResult, and the merchant travels under
        // the "Merchant" key.
        startActivityForResult(activityNto2MerchantDetails, 2122);
        // Logs the vendor tap to Segment with the merchant name as label.
        Analytics.with(this).track("NTS \u2013 Vendor Clicked", new Properties().putValue("label", merchant.getName()));
    }
}
