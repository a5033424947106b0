/*
 * Shows trusted-device activity entries in a RecyclerView, one row per element of the list given
 * at construction. Each inflated row keeps its three text views in a holder. Binding fills them
 * with the entry at that position: the operation with its number, the location, and the timestamp.
 * The list is held by reference, so the rows reflect its contents at bind time.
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
import com.selnenia.vivabahrain.data.DeviceActivity;

import java.util.ArrayList;

public class AdapterTrustedDeviceActivities extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caller-owned list behind the rows. Its size is returned as the item count.
     */
    private final ArrayList<DeviceActivity> list;

    public AdapterTrustedDeviceActivities(Context context, ArrayList<DeviceActivity> list) {
        this.list = list;
    }

    @Override @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AdapterTrustedDeviceActivities.ViewHolderDeviceActivity(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_settings_trusted_device_activity, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because this adapter's onCreateViewHolder only makes
        // ViewHolderDeviceActivity instances.
        displayDeviceActivity((ViewHolderDeviceActivity) holder, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void displayDeviceActivity(ViewHolderDeviceActivity holder, DeviceActivity item) {
        // Operation "Login" with msisdn "123" shows "Login - 123". Unlike the untrusted adapter,
        // no device name is shown.
        holder.txtTrustedDeviceActivity.setText(item.getOperation() + " - " + item.getMsisdn());
        holder.txtTrustedDevicePlace.setText(item.getLocation());
        holder.txtTrustedDeviceDate.setText(item.getTimestamp());
    }

    @Override
    public int getItemViewType(int position) {
        // A single row layout, so every position reports view type 0.
        return 0;
    }

    /**
     * Caches the three text views found by id in view_settings_trusted_device_activity. Those ids
     * must exist in that layout.
     */
    private static class ViewHolderDeviceActivity extends RecyclerView.ViewHolder {
        private final TextView txtTrustedDeviceActivity;
        private final TextView txtTrustedDevicePlace;
        private final TextView txtTrustedDeviceDate;

        private ViewHolderDeviceActivity(@NonNull View itemView) {
            super(itemView);

            this.txtTrustedDeviceActivity = itemView.findViewById(R.id.txtTrustedDeviceActivity);
            this.txtTrustedDevicePlace = itemView.findViewById(R.id.txtTrustedDevicePlace);
            this.txtTrustedDeviceDate = itemView.findViewById(R.id.txtTrustedDeviceDate);
        }
    }
}
