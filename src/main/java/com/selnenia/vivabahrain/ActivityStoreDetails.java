/*
 * Store details screen that builds a VivaStore from the title, time, latitude and longitude intent
 * extras, plus an optional body, and shows the store name and opening times. The layout and map
 * view IDs it hands to its map-hosting base class come from the two getters.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarMapViewActivityBase;
import com.selnenia.vivabahrain.data.VivaStore;

public class ActivityStoreDetails extends ActionBarMapViewActivityBase {

    private VivaStore store = null;

    @Override
    protected void onCreate() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setToolbarTitle(R.string.visitus_storedetails);

        Intent intent = getIntent();
        if (intent != null) {
            // All four extras are required. If any is missing, the activity finishes without
            // building the store or filling the text views.
            if (!intent.hasExtra("title") || !intent.hasExtra("time") || !intent.hasExtra("latitude") || !intent.hasExtra("longitude")) {
                finish();
            }else {
                store = new VivaStore();
                store.setTitle(intent.getStringExtra("title"));
                store.setOpeningTimes(intent.getStringExtra("time"));
                store.setLat(intent.getStringExtra("latitude"));
                store.setLon(intent.getStringExtra("longitude"));

                //Check if body exists to add it
                if (intent.hasExtra("body"))
                    store.setTeaser(intent.getStringExtra("body"));

                // Only the title and opening times are displayed; the coordinates and teaser are
                // kept on the store object.
                TextView txtStoreName = findViewById(R.id.txtStoreName);
                TextView txtStoreOpeningTime = findViewById(R.id.txtStoreOpeningTime);

                txtStoreName.setText(store.getTitle());
                txtStoreOpeningTime.setText(store.getOpeningTimes());
            }
        }
        else finish();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * These overrides supply the layout and the map view ID to the base class.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_storedetails;
    }

    @Override
    protected int getMapView() {
        return R.id.mapView;
    }


    @Override
    protected void onGoogleMapReady() {
        setUpMap();
    }

    private void setUpMap() {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

}
