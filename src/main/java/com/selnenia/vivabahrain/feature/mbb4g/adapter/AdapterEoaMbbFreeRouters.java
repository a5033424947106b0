/*
 * Shows a row of free router offers in a pager, one card per router with its name, image or
 * fallback icon, a free label and an optional tag, and reports the router the user taps. The
 * adapter keeps one selected index, starting at the first router. A tap stores that page's
 * position from the view tag, calls notifyDataSetChanged and then the listener. Because
 * getItemPosition returns POSITION_NONE, every page is rebuilt and the highlight moves to the new
 * card.
 */
package com.selnenia.vivabahrain.feature.mbb4g.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterEoaMbbFreeRouters extends PagerAdapter {

    public interface IRouterListener {
        void onSelectRouter(HBBDevice router);
    }

    private final Context context;
    private final IRouterListener listener;
    /**
     * Position of the highlighted page; only the click listener changes it.
     */
    private int selectedIndex = 0;

    ArrayList<HBBDevice> routers;
    /**
     * True when at least one router has a non-empty tag; decided once in the constructor, so later
     * changes to the list are not reflected.
     */
    private boolean enableTag = false;

    public AdapterEoaMbbFreeRouters(Context context, ArrayList<HBBDevice> routers, IRouterListener listener) {
        this.context = context;
        this.routers = routers;
        this.listener = listener;
        for (HBBDevice router : routers) {
            if (router.getDevice().getTag() != null && router.getDevice().getTag().length() > 0) {
                enableTag = true;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return this.routers.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        HBBDevice router = this.routers.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_eoa_mbb_router, container, false);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(router.getDevice().getName());
        ImageView ivRouter = view.findViewById(R.id.ivRouter);
        // A null or empty image URL hides the image and shows the text icon instead; INVISIBLE
        // rather than GONE keeps the card's size the same either way.
        if (router.getDevice().getMainImage() != null && router.getDevice().getMainImage().length() > 0) {
            ivRouter.setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtRouterIcon).setVisibility(View.INVISIBLE);
            Picasso.get().load(router.getDevice().getMainImage()).into(ivRouter);
        } else {
            ivRouter.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.txtRouterIcon).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.llContractualPrice).setVisibility(View.GONE);
        view.findViewById(R.id.txtFree).setVisibility(View.VISIBLE);

        View viewTag = view.findViewById(R.id.viewTag);
        if (router.getDevice().getTag() != null && router.getDevice().getTag().length() > 0) {
            viewTag.setVisibility(View.VISIBLE);
            ((TextView) viewTag.findViewById(R.id.txtEoaTag)).setText(router.getDevice().getTag());
        } else {
            // Untagged cards keep the tag's space only when another card has a tag, so the cards
            // line up; with no tags anywhere the space collapses.
            viewTag.setVisibility(enableTag ? View.INVISIBLE : View.GONE);
        }

        // Selection visuals need two or more routers, so with a single router at position 0 both
        // markers stay invisible.
        view.findViewById(R.id.ivColorSelector).setVisibility(selectedIndex == position && this.routers.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(selectedIndex == position && this.routers.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.clRouter).setBackgroundResource(selectedIndex == position && this.routers.size() > 1 ? R.drawable.shape_selectable_white_bg_selected : R.drawable.shape_selectable_white_bg_not_selected);

        view.findViewById(R.id.llRouterClick).setTag(position);
        // The selected card gets no listener, so tapping it again does nothing; with one router
        // the condition is false and taps still reach the listener.
        view.findViewById(R.id.llRouterClick).setOnClickListener(selectedIndex == position && this.routers.size() > 1 ? null : clickListenerSelectRouter);
        if (selectedIndex == position) {
            view.findViewById(R.id.llRouterClick).setBackground(null);
        } else {
            view.findViewById(R.id.llRouterClick).setBackgroundResource(R.drawable.ripple_item);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // A single router fills the pager; otherwise each page takes 87% of the width so the next
        // card shows at the edge.
        if (getCount() == 1) {
            return 1;
        }
        return 0.87f;
    }

    private final View.OnClickListener clickListenerSelectRouter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position set in instantiateItem; the new index is stored before the
            // listener runs.
            selectedIndex = (int) v.getTag();
            notifyDataSetChanged();
            listener.onSelectRouter(routers.get(selectedIndex));
        }
    };

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page, which redraws the highlight
        // after a tap.
        return POSITION_NONE;
    }
}
