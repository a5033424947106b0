/*
 * Supplies the pages of a looping top-banner pager. Each page is inflated from one banner and
 * filled with its title, action text and image, and it gets the caller's click listener only when
 * the banner has an action link. With more than one banner the page count is made effectively
 * endless and positions wrap onto the list, so swiping can continue past the last banner back to
 * the first.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopTopBanner;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterEoaTopBanners extends PagerAdapter {

    private final Context context;
    /**
     * The same listener is set on each page's click area and its action button, both tagged with
     * the banner, so the listener can read which banner was tapped.
     */
    private final View.OnClickListener clickListenerBannerAct;
    ArrayList<ShopTopBanner> banners;

    public AdapterEoaTopBanners(Context context, ArrayList<ShopTopBanner> shopTopBanners,
                                View.OnClickListener clickListenerBannerAct) {

        this.context = context;
        this.banners = shopTopBanners;
        this.clickListenerBannerAct = clickListenerBannerAct;
    }

    @Override
    public int getCount() {
        // With two or more banners the count becomes Integer.MAX_VALUE so paging never reaches an
        // end; a single banner gives one page and an empty list gives none.
        if (banners.size() > 1)
            return Integer.MAX_VALUE;
        else return banners.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        if (banners.size() != 1) {
            // Wraps the virtual position onto the list: with 3 banners, position 7 gives 7 % 3 =
            // 1, the second banner. A single banner skips this step because its only position is
            // 0.
            position %= banners.size();
        }

        ShopTopBanner content = banners.get(position);
        LayoutInflater li = LayoutInflater.from(context);
        View headerView = li.inflate(R.layout.view_eoa_hp_guest_banner, container, false);

        if (Environment.isRTL(context)) {
            // Mirrors each page horizontally in right-to-left layouts.
            headerView.setRotationY(180);
        }

        //  adding action click listeners
        if (content.getActionLink() == null || content.getActionLink().isEmpty()) {
            // Without a link the action button is hidden but keeps its space, and neither it nor
            // the click area gets a listener, so the page does not respond to taps.
            headerView.findViewById(R.id.clEoaBannerActLink).setVisibility(View.INVISIBLE);
        } else {
            headerView.findViewById(R.id.llClick).setTag(content);
            headerView.findViewById(R.id.llClick).setOnClickListener(clickListenerBannerAct);
            headerView.findViewById(R.id.clEoaBannerActLink).setTag(content);
            headerView.findViewById(R.id.clEoaBannerActLink).setOnClickListener(clickListenerBannerAct);
        }

        ShapeableImageView sivBanner = headerView.findViewById(R.id.sivEoaBanner);
        TextView txtEoaBannerTitle = headerView.findViewById(R.id.txtEoaBannerTitle);
        TextView txtEoaBannerActLink = headerView.findViewById(R.id.txtEoaBannerActLink);

        //  paint the banner action button
        txtEoaBannerActLink.setText(content.getActionText());
        // An empty action text also removes the button background, so no empty button shape is
        // drawn.
        if (content.getActionText() == null || content.getActionText().isEmpty())
            txtEoaBannerActLink.setBackground(null);

        //  paint cover banner content
        txtEoaBannerTitle.setText(content.getTitle());

        //  paint the cover banner
        sivBanner.setImageBitmap(null);
        Picasso.get()
                .load(banners.get(position).getImage())
                .noPlaceholder()
                .into(sivBanner);

        container.addView(headerView);
        return headerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


    @Override
    public float getPageWidth(int position) {
        // Every page fills the pager's full width whatever the count.
        if (getCount() > 2)
            return 1f;
        else return 1f;
    }
}
