/*
 * Builds ViewPager pages for a list of guest plans by inflating item_guest_plan per position and
 * filling four text views from the plan. The whole page is clickable and passes its plan to one
 * registered listener. The offer badge background alternates by position. instantiateItem returns
 * the view as the page key, and destroyItem and isViewFromObject rely on that.
 */
package ae.pelmebex.stc.adapters;

import ae.pelmebex.stc.APIManager.Models.GuestPlans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;

import java.util.ArrayList;

public class GuestPlanAdapter extends PagerAdapter {
    private Context context;
    /**
     * Overwritten for each page built, so they only refer to the latest page.
     */
    private TextView tv_plan_limited_offer, tv_plan_title, tv_plan, tv_plan_subtitle;
    private ArrayList<GuestPlans> plans;
    OnItemClickListener onItemClickListener;
    public GuestPlanAdapter(Context context, ArrayList<GuestPlans> plans) {
        this.context = context;
        this.plans = plans;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_guest_plan, container, false);

        tv_plan_limited_offer = view.findViewById(R.id.tv_plan_limited_offer);
        tv_plan_title = view.findViewById(R.id.tv_plan_title);
        tv_plan = view.findViewById(R.id.tv_plan);
        tv_plan_subtitle = view.findViewById(R.id.tv_plan_subtitle);

        container.addView(view);
        tv_plan_limited_offer.setText(plans.get(position).getOffer_title());
        tv_plan_title.setText(plans.get(position).getTitle());
        tv_plan.setText(plans.get(position).getPlan_name());
        tv_plan_subtitle.setText(plans.get(position).getSubtitle());

        // Even positions get the orange badge and odd ones the greenish badge, so positions 0, 1
        // and 2 show orange, greenish, orange.
        if(position % 2 == 0) {
            tv_plan_limited_offer.setBackgroundResource(R.drawable.guest_plan_orange_shape);
        } else {
            tv_plan_limited_offer.setBackgroundResource(R.drawable.guest_plan_greenish_shape);
        }
        // The plan is stored on the page view so the click handler can read it from the view it
        // receives.
        view.setTag(plans.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is called without a null check, so a listener must be set before a page can
                // be tapped.
                onItemClickListener.onPlanItemClick((GuestPlans) v.getTag());
            }
        });
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Removes the same view object that instantiateItem added and returned.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((LinearLayout) object); }
    @Override public boolean isViewFromObject (View view, Object object) { return view == object; }

    public interface OnItemClickListener{
        void onPlanItemClick(GuestPlans item);
    }
}
