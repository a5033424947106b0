/*
 * Binds service requests to a RecyclerView as real rows or skeleton placeholders, with the mode
 * fixed when the adapter is built. A real row shows the request number, type and msisdn, and
 * switches between a completed and an in-progress state. Only completed requests that carry an
 * activation code get the end arrow and the shared click listener. That listener reports the
 * request stored in the tag of the row's content view.
 */
package com.selnenia.vivabahrain.feature.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.orders.model.OrderRequest;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterRequests extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told about taps on completed requests that carry an activation code; never null.
     */
    @NonNull
    private final RequestsListener requestslistener;

    public interface RequestsListener {
        void onRequestClick(OrderRequest request);
    }

    /**
     * In skeleton mode, only the list size is used, as the number of placeholder rows.
     */
    private final boolean isForSkeleton;
    private final ArrayList<OrderRequest> list;
    private final Context context;

    public AdapterRequests(Context context, @NonNull ArrayList<OrderRequest> list, @NonNull RequestsListener requestsListener) {
        isForSkeleton = false;
        this.context = context;
        // The list is copied, so the adapter does not see later changes made by the caller.
        this.list = new ArrayList<>(list);
        this.requestslistener = Objects.requireNonNull(requestsListener);
    }

    public AdapterRequests(Context context, boolean isForSkeleton, ArrayList<OrderRequest> list, @NonNull RequestsListener requestsListener) {
        this.isForSkeleton = isForSkeleton;
        this.context = context;
        this.list = new ArrayList<>(list);
        this.requestslistener = Objects.requireNonNull(requestsListener);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //Request
        return new ViewHolderRequest(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_requests_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (isForSkeleton) {
            displayRequestSkeleton((ViewHolderRequest) holder);
        } else {
            displayRequest((ViewHolderRequest) holder, list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the header text skeleton that the two header helpers below switch on and off.
     */
    private static class ViewHolderOrderHeader extends RecyclerView.ViewHolder {

        private final SkeletonLayout skeletonTxtHeader;

        private ViewHolderOrderHeader(View view) {
            super(view);

            this.skeletonTxtHeader = view.findViewById(R.id.skeletonTxtHeader);
        }
    }

    /**
     * Static because it needs no adapter state: clicks go through the adapter's shared
     * singleClickListener.
     */
    private static class ViewHolderRequest extends RecyclerView.ViewHolder {

        private final View ivArrowEnd;
        private final TextView txtMsisdn;
        private final View ivInProgress;
        private final View ivCompleted;
        private final ImageView ivRequest;
        private final TextView txtRequestNumber;
        private final TextView txtSwitchEsim;
        private final TextView txtRequestDate;
        private final View txtInProgress;
        private final View txtCompleted;
        private final SkeletonLayout skeletonClRequestNumberAndDate;
        private final SkeletonLayout skeletonTxtMsisdn;
        private final SkeletonLayout skeletonTxtSwitchEsim;
        private final View clViewContent;

        private ViewHolderRequest(View view) {
            super(view);

            ivArrowEnd = view.findViewById(R.id.ivArrowEnd);
            txtMsisdn = view.findViewById(R.id.txtMsisdn);
            txtInProgress = view.findViewById(R.id.txtInProgress);
            txtCompleted = view.findViewById(R.id.txtComplete);
            ivInProgress = view.findViewById(R.id.ivStateInProgress);
            ivCompleted = view.findViewById(R.id.ivStateComplete);
            ivRequest = view.findViewById(R.id.ivRequest);
            txtRequestNumber = view.findViewById(R.id.txtRequestNumber);
            txtSwitchEsim = view.findViewById(R.id.txtSwitchEsim);
            txtRequestDate = view.findViewById(R.id.txtRequestDate);
            skeletonClRequestNumberAndDate = view.findViewById(R.id.skeletonClRequestNumberAndDate);
            skeletonTxtMsisdn = view.findViewById(R.id.skeletonTxtMsisdn);
            skeletonTxtSwitchEsim = view.findViewById(R.id.skeletonTxtSwitchEsim);

            clViewContent = view.findViewById(R.id.clViewContent);
        }
    }

    private void displayOrderHeaderSkeleton(ViewHolderOrderHeader holder) {
        holder.skeletonTxtHeader.showSkeleton();
    }

    private void displayOrderHeader(ViewHolderOrderHeader holder) {
        holder.skeletonTxtHeader.showOriginal();
    }

    /**
     * Besides starting the three skeletons, clears the icon and hides every state marker and the
     * arrow, so no leftover content shows around the placeholders.
     */
    private void displayRequestSkeleton(ViewHolderRequest holder) {

        holder.skeletonTxtMsisdn.showSkeleton();
        holder.skeletonClRequestNumberAndDate.showSkeleton();
        holder.skeletonTxtSwitchEsim.showSkeleton();

        holder.ivRequest.setImageBitmap(null);
        holder.txtCompleted.setVisibility(View.INVISIBLE);
        holder.txtInProgress.setVisibility(View.INVISIBLE);
        holder.ivCompleted.setVisibility(View.INVISIBLE);
        holder.ivInProgress.setVisibility(View.INVISIBLE);
        holder.ivArrowEnd.setVisibility(View.INVISIBLE);
    }

    /**
     * Each bind sets every view explicitly, including ending the skeletons and restoring the icon
     * and arrow, because a recycled holder may still carry the state of another request.
     */
    private void displayRequest(ViewHolderRequest requestHolder, OrderRequest request) {

        requestHolder.ivRequest.setImageResource(R.drawable.ic_requests_esim);
        requestHolder.ivArrowEnd.setVisibility(View.VISIBLE);

        requestHolder.skeletonTxtMsisdn.showOriginal();
        requestHolder.skeletonClRequestNumberAndDate.showOriginal();
        requestHolder.skeletonTxtSwitchEsim.showOriginal();

        // In right-to-left layouts, the service request number goes through the Arabic adjustment
        // before filling the localized template.
        String adjustedSrNumber = Environment.isRTL(context)? Environment.adjustOrderNumberForArabic(request.getSrNumber()) : request.getSrNumber();
        String number = String.format(requestHolder.txtRequestNumber.getContext().getString(R.string.orders_requests_number), adjustedSrNumber);

        requestHolder.txtRequestNumber.setText(number);
        requestHolder.txtSwitchEsim.setText(request.getType());
        // The date field is hidden for every request.
        requestHolder.txtRequestDate.setVisibility(View.INVISIBLE);
        requestHolder.txtMsisdn.setText(request.getMsisdn());

        //It means that it is a 'completed' request
        if (request.isStatusCompleted()) {

            requestHolder.ivCompleted.setVisibility(View.VISIBLE);
            requestHolder.txtCompleted.setVisibility(View.VISIBLE);
            requestHolder.ivInProgress.setVisibility(View.INVISIBLE);
            requestHolder.txtInProgress.setVisibility(View.INVISIBLE);

            // A completed request with an activation code gets the arrow and a clickable row.
            // Without a code, the arrow is hidden and the listener is cleared, so a recycled row
            // cannot keep an earlier click handler.
            requestHolder.ivArrowEnd.setVisibility(request.hasActivationCode() ? View.VISIBLE : View.INVISIBLE);//arrow right

            //get the listener only when we have arrow
            requestHolder.clViewContent.setOnClickListener(request.hasActivationCode() ? singleClickListener : null);
        } else {
            //on progress requests
            requestHolder.ivArrowEnd.setVisibility(View.INVISIBLE);
            requestHolder.ivCompleted.setVisibility(View.INVISIBLE);
            requestHolder.txtCompleted.setVisibility(View.INVISIBLE);
            requestHolder.ivInProgress.setVisibility(View.VISIBLE);
            requestHolder.txtInProgress.setVisibility(View.VISIBLE);
            // Clearing the listener keeps in-progress rows from reporting clicks.
            requestHolder.clViewContent.setOnClickListener(null);
        }

        // Set on every bind, even when the row is not clickable, so the shared listener always
        // reads the current request.
        requestHolder.clViewContent.setTag(request);
    }

    /**
     * Position 0 reports type 0 and every other position type 1; the same row layout is created
     * for either.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * One instance serves every row and reads the clicked view's tag, so it depends on
     * displayRequest setting that tag on clViewContent.
     */
    private final OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            requestslistener.onRequestClick((OrderRequest) v.getTag());
        }
    };
}
