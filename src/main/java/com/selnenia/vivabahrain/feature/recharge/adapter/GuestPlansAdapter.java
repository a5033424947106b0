/*
 * Turns a list of guest plans into swipeable pager pages. instantiateItem inflates one card per
 * plan, fills its four text fields, tags the view with its plan and attaches the shared click
 * listener, so a click handler can read the plan back from the view's tag. destroyItem removes
 * that same view. isViewFromObject works because the inflated view is itself the key object handed
 * back to the pager. Pages take 85% of the width unless there is exactly one plan.
 */
package com.selnenia.vivabahrain.feature.recharge.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.recharge.model.GuestPlan;

import java.util.ArrayList;

public class GuestPlansAdapter extends PagerAdapter {
    ArrayList<GuestPlan> plans;
    private final Handler handler = new Handler();
    private final Context context;
    private View.OnClickListener clickListenerItem;


    public GuestPlansAdapter(Context context, ArrayList<GuestPlan> plans, View.OnClickListener clickListenerItem) {
        this.context = context;
        this.plans = plans;
        this.clickListenerItem = clickListenerItem;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        GuestPlan item = plans.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.item_guest_plan, container, false);
        ((TextView) view.findViewById(R.id.tv_plan_limited_offer)).setText(item.getOfferTitle());
        ((TextView) view.findViewById(R.id.tv_plan_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_plan)).setText(item.getPlanName());
        ((TextView) view.findViewById(R.id.tv_plan_subtitle)).setText(item.getSubTitle());

        // Alternates the offer badge colour by index: positions 0, 2 and 4 get the orange shape,
        // positions 1, 3 and 5 the greenish one.
        if (position % 2 == 0)
            view.findViewById(R.id.tv_plan_limited_offer).setBackgroundResource(R.drawable.guest_plan_orange_shape);
        else
            view.findViewById(R.id.tv_plan_limited_offer).setBackgroundResource(R.drawable.guest_plan_greenish_shape);

        container.addView(view);
        // The tag carries the plan to clickListenerItem, which receives only the clicked view.
        view.setTag(plans.get(position));
        view.setOnClickListener(clickListenerItem);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // A single plan fills the whole width; otherwise each page is 0.85 wide, so about 15% of
        // the next card shows beside the current one.
        if (getCount() == 1) return 1f;
        return (float) 0.85;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
