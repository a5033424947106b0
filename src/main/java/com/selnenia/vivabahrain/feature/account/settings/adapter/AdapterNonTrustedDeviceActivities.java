/*
 * Shows untrusted-device activity entries in a RecyclerView, one row per element of the list
 * passed to the constructor. onCreateViewHolder inflates the row layout and caches its four text
 * views in a ViewHolderDeviceActivity. onBindViewHolder takes the entry at the row's position and
 * fills those views through displayDeviceActivity. The adapter keeps a reference to the caller's
 * list, not a copy, so the row count and contents follow whatever that list holds when the
 * RecyclerView next binds.
 */
package com.selnenia.vivabahrain.feature.account.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;

import java.util.ArrayList;

public class AdapterNonTrustedDeviceActivities extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caller-owned list that backs the rows: its size is the item count and its order is the row
     * order.
     */
    private final ArrayList<UnTrustedDeviceActivity> list;

    public AdapterNonTrustedDeviceActivities(Context context, ArrayList<UnTrustedDeviceActivity> list) {
        this.list = list;
    }

    @Override @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AdapterNonTrustedDeviceActivities.ViewHolderDeviceActivity(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_settings_non_trusted_device_activity, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ViewHolderDeviceActivity. The
        // position must lie in 0..size-1 of the list at bind time.
        displayDeviceActivity((ViewHolderDeviceActivity) holder, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void displayDeviceActivity(ViewHolderDeviceActivity holder, UnTrustedDeviceActivity item) {
        // Joins operation and number with a dash, so operation "Login" with msisdn "123" shows
        // "Login - 123". Through string concatenation, a null part shows as "null".
        holder.txtUntrustedDeviceActivity.setText(item.getOperation() + " - " + item.getMsisdn());
        holder.txtUntrustedDeviceDate.setText(item.getTimestamp());
        holder.txtUnTrustedDevicePlace.setText(item.getLocation());
        holder.txtUnTrustedDeviceSignedIn.setText(item.getDeviceName());
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so the view type passed to onCreateViewHolder is always 0.
        return 0;
    }

    /**
     * Looks up the row's text views once per inflated row, so rebinding a recycled row skips the
     * view-tree search.
     */
    private static class ViewHolderDeviceActivity extends RecyclerView.ViewHolder {
        private final TextView txtUntrustedDeviceActivity;
        private final TextView txtUntrustedDeviceDate;
        private final TextView txtUnTrustedDevicePlace;
        private final TextView txtUnTrustedDeviceSignedIn;

        private ViewHolderDeviceActivity(@NonNull View itemView) {
            super(itemView);

            // Field names differ from the layout ids: activity uses txtActivity, date uses
            // txtActivityDate, place uses txtActivityPlace, and signed-in device uses txtDevice.
            this.txtUntrustedDeviceActivity = itemView.findViewById(R.id.txtActivity);
            this.txtUntrustedDeviceDate = itemView.findViewById(R.id.txtActivityDate);
            this.txtUnTrustedDevicePlace = itemView.findViewById(R.id.txtActivityPlace);
            this.txtUnTrustedDeviceSignedIn = itemView.findViewById(R.id.txtDevice);
        }
    }
}
