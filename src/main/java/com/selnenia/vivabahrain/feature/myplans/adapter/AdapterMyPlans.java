/*
 * Binds a list of Plan rows into a RecyclerView, inflating every row from one layout held by
 * ViewHolderPlan. In skeleton mode every row shows loading placeholders. Otherwise displayPlan
 * fills in the title, number, package type, family labels and a status coloured from the plan's
 * colour string. Taps on a row's click area and on its pay-bill button go to a PlansListener, with
 * the Plan read from the tapped view's tag. That is why each bind stores the current plan on the
 * click area.
 */
package com.selnenia.vivabahrain.feature.myplans.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.myplans.model.Plan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterMyPlans extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<Plan> list;
    private final PlansListener listener;
    /**
     * When true, every row is drawn as placeholders and no plan data is read, though the row count
     * still comes from list.
     */
    private final boolean isForSkeleton;
    /**
     * One listener instance is shared by every holder's pay-bill button; it takes the Plan from
     * the clicked button's tag rather than from an adapter position.
     */
    private final OnSingleClickListener clickListenerPayBill = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            Plan plan = (Plan)v.getTag();
            listener.onPayBillClick(plan);
        }
    };

    /**
     * Builds a normal, non-skeleton adapter. The list is copied, so later changes to the caller's
     * list don't reach the adapter. A null list or listener throws NullPointerException here
     * rather than on first bind or click.
     */
    public AdapterMyPlans(Context context, ArrayList<Plan> list, PlansListener listener) {
        this.isForSkeleton = false;
        this.context = context;
        this.list = new ArrayList<>(list);
        this.listener = Objects.requireNonNull(listener);
    }

    /**
     * Skeleton variant: with isForSkeleton true the list only sets how many placeholder rows
     * appear, e.g. three entries give three skeleton rows.
     */
    public AdapterMyPlans(Context context, boolean isForSkeleton, ArrayList<Plan> list, PlansListener listener) {
        this.isForSkeleton = isForSkeleton;
        this.context = context;
        this.list = new ArrayList<>(list);
        this.listener = Objects.requireNonNull(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same layout; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_mp_item, parent, false);
        return new ViewHolderPlan(vi);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolderPlan.
        ViewHolderPlan p = (ViewHolderPlan)holder;
        if (isForSkeleton) {
            displayPlanSkeleton(p);
        } else {
            displayPlan(p, list.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The first row reports type 0 and all others type 1, so RecyclerView pools row 0's holder
        // apart from the rest.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void filterPlans(String s) {

    }

    private void displayPlanSkeleton(ViewHolderPlan p) {
        // INVISIBLE keeps the arrow's space so a placeholder row lines up with a loaded one;
        // removing viewClick means taps on a placeholder reach no listener.
        p.ivArrow.setVisibility(View.INVISIBLE);
        p.skeletonPoint.showSkeleton();
        p.skeletonTxtActive.showSkeleton();
        p.viewClick.setVisibility(View.GONE);
        p.skeletonTxtIcon.showSkeleton();
        p.skeletonTxtSub.showSkeleton();
        p.skeletonTxtTitle.showSkeleton();
        p.skeletonTxtPackageType.showSkeleton();
        p.skeletonTxtPackageTypeValue.showSkeleton();
    }

    private void displayPlan(ViewHolderPlan p, Plan plan) {
        // Status visibility is set on every bind because holders are recycled; a reused holder
        // would otherwise keep whatever the previous row set.
        p.viewStatusActive.setVisibility(View.VISIBLE);
        p.viewStatusSuspended.setVisibility(View.INVISIBLE);

        p.txtIcon.setText(Environment.getFontIconCode(plan.getIconCode()));
        p.txtTitle.setText(plan.getServicePlan());
        // The subtitle is the line number, with a space and the admin label appended only for
        // admin lines, e.g. number X on an admin line shows "X" followed by the admin text.
        p.txtSub.setText(plan.getMsisdn() + (plan.isAdminLine() ? (" " + context.getString(R.string.mp_admin)) : ""));
        p.txtPackageTypeValue.setText(plan.getPackageType());

        // A family head gets the head title and the tag, and a member gets the member title and no
        // tag. Non-family rows hide both title containers and the tag, which matters when a
        // recycled holder last showed a family line.
        if (plan.isFamilyLine()) {
            p.skeletonTxtFamilyTitle.setVisibility(View.VISIBLE);
            p.skeletonTxtFamilyTitleValue.setVisibility(View.VISIBLE);
            p.txtFamilyTitleValue.setText(plan.isFamilyHead() ? R.string.mp_family_plans_family_head_title : R.string.mp_family_plans_family_member_title);
            p.txtFamilyPlanTag.setVisibility(plan.isFamilyHead() ? View.VISIBLE : View.GONE);
        } else {
            p.skeletonTxtFamilyTitle.setVisibility(View.GONE);
            p.skeletonTxtFamilyTitleValue.setVisibility(View.GONE);
            p.txtFamilyPlanTag.setVisibility(View.GONE);
        }

        p.txtStatusActive.setText(plan.getLineStatus());
        // Color.parseColor throws on a null or unparsable colour. A null background also throws.
        // In those cases the row goes back to the layout's status colours.
        try {
            p.txtStatusActive.setTextColor(Color.parseColor(plan.getLineStatusColor()));
            p.pointStatusActive.getBackground().setColorFilter(Color.parseColor(plan.getLineStatusColor()), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            p.txtStatusActive.setTextColor(p.defaultStatusColors);
            if (p.pointStatusActive.getBackground() != null) p.pointStatusActive.getBackground().clearColorFilter();
        }
        p.btnPayBill.setVisibility(View.GONE);

        // The plan is stored on the click area at each bind so the row listener reports the plan
        // now shown, not one bound earlier to this recycled holder.
        p.viewClick.setTag(plan);
    }

    /**
     * Looks up each child view once per inflated row and wires its click listeners, so binding
     * only sets content.
     */
    private class ViewHolderPlan extends RecyclerView.ViewHolder {
        private final View ivArrow;
        private final SkeletonLayout skeletonPoint;
        private final SkeletonLayout skeletonTxtActive;
        private final SkeletonLayout skeletonTxtTitle;
        private final SkeletonLayout skeletonTxtSub;
        private final SkeletonLayout skeletonTxtIcon;
        private final SkeletonLayout skeletonTxtPackageType;
        private final SkeletonLayout skeletonTxtPackageTypeValue;
        private final SkeletonLayout skeletonTxtFamilyTitle;
        private final TextView txtFamilyTitleValue;
        private final SkeletonLayout skeletonTxtFamilyTitleValue;
        private final TextView txtFamilyPlanTag;
        private final View viewClick;
        private final View viewStatusActive;
        private final View viewStatusSuspended;
        private final TextView txtStatusActive;
        private final ColorStateList defaultStatusColors;
        private final View pointStatusActive;
        private final TextView txtIcon;
        private final TextView txtTitle;
        private final TextView txtSub;
        private final TextView txtPackageTypeValue;
        private final Button btnPayBill;
        private final View clItemContent;
        private final TextView txtComingSoon;

        private ViewHolderPlan(View vi) {
            super(vi);
            ivArrow = vi.findViewById(R.id.ivArrow);
            skeletonPoint = vi.findViewById(R.id.skeletonPoint);
            skeletonTxtActive = vi.findViewById(R.id.skeletonTxtActive);
            skeletonTxtTitle = vi.findViewById(R.id.skeletonTxtTitle);
            skeletonTxtSub = vi.findViewById(R.id.skeletonTxtSub);
            skeletonTxtIcon = vi.findViewById(R.id.skeletonTxtIcon);
            skeletonTxtPackageType = vi.findViewById(R.id.skeletonTxtPackageType);
            skeletonTxtPackageTypeValue = vi.findViewById(R.id.skeletonTxtPackageTypeValue);
            skeletonTxtFamilyTitle = vi.findViewById(R.id.skeletonTxtFamilyTitle);
            txtFamilyTitleValue = vi.findViewById(R.id.txtFamilyTitleValue);
            skeletonTxtFamilyTitleValue = vi.findViewById(R.id.skeletonTxtFamilyTitleValue);
            txtFamilyPlanTag = vi.findViewById(R.id.txtFamilyPlanTag);
            viewClick = vi.findViewById(R.id.viewClick);

            viewStatusActive = vi.findViewById(R.id.viewStatusActive);
            viewStatusSuspended = vi.findViewById(R.id.viewStatusSuspended);
            // The status text and dot are searched inside their own container because both status
            // containers use the id point for their dot; a search from the row root could find the
            // other one.
            txtStatusActive = viewStatusActive.findViewById(R.id.txtActive);
            // Captured at creation, before any bind recolours the text, so it holds the layout's
            // own colours for the fallback in displayPlan.
            defaultStatusColors = txtStatusActive.getTextColors();
            pointStatusActive = viewStatusActive.findViewById(R.id.point);
            TextView txtStatusSuspended = viewStatusSuspended.findViewById(R.id.txtSuspended);
            View pointStatusSuspended = viewStatusSuspended.findViewById(R.id.point);

            txtIcon = vi.findViewById(R.id.txtIcon);
            txtTitle = vi.findViewById(R.id.txtTitle);
            txtSub = vi.findViewById(R.id.txtSub);
            txtPackageTypeValue = vi.findViewById(R.id.txtPackageTypeValue);
            btnPayBill = vi.findViewById(R.id.btnPayBill);
            btnPayBill.setOnClickListener(clickListenerPayBill);

            clItemContent = vi.findViewById(R.id.clItemContent);
            txtComingSoon = vi.findViewById(R.id.txtComingSoon);
            // The coming-soon label is hidden once here; no bind path shows it again.
            txtComingSoon.setVisibility(View.GONE);

            // Created per holder; it reads the plan from viewClick's tag, which displayPlan sets,
            // while in skeleton mode viewClick is gone and takes no taps.
            viewClick.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    Plan plan = (Plan)v.getTag();
                    listener.onPlanClick(plan);
                }
            });
        }
    }

    /**
     * Both callbacks receive the Plan stored on the tapped view's tag.
     */
    public interface PlansListener {
        void onPlanClick(Plan p);
        void onPayBillClick(Plan p);
    }
}
