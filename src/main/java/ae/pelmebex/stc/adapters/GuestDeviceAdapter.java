/*
 * Builds the ViewPager pages for a list of guest devices, inflating one item_guest_devices view
 * per position and reporting taps on each page's button to a single registered listener.
 * instantiateItem binds the device at that position to its view, adds the view to the container
 * and returns the view itself as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes it again. Each button carries its device as a tag, so the callback gets the
 * device without the adapter tracking positions.
 */
package ae.pelmebex.stc.adapters;

import ae.pelmebex.stc.APIManager.Models.GuestDevices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GuestDeviceAdapter extends PagerAdapter {
    private Context context;
    /**
     * These view fields are reassigned on every instantiateItem call, so they point only at the
     * most recently built page and are not read after binding.
     */
    private TextView tv_limited_offer, tv_recomended, tv_device_name, tv_device_subtitle, tv_device_price, tv_rental;
    private Button bt_paynow;
    private RelativeLayout ll_offer;
    private ImageView iv_device;
    /**
     * Held by reference; getCount reads its size on each call, but the pager only picks up changes
     * after notifyDataSetChanged.
     */
    ArrayList<GuestDevices>devices;
    OnItemClickListener onItemClickListener;
    public GuestDeviceAdapter(Context context, ArrayList<GuestDevices> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() { return devices.size(); }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_guest_devices, container, false);

        ll_offer = view.findViewById(R.id.ll_offer);
        tv_limited_offer = view.findViewById(R.id.tv_limited_offer);
        tv_recomended = view.findViewById(R.id.tv_recomended);
        tv_device_name = view.findViewById(R.id.tv_device_name);
        tv_device_price = view.findViewById(R.id.tv_device_price);
        tv_device_subtitle = view.findViewById(R.id.tv_device_subtitle);
        iv_device = view.findViewById(R.id.iv_device);
        bt_paynow = view.findViewById(R.id.bt_paynow);
        tv_device_price = view.findViewById(R.id.tv_device_price);
        tv_rental = view.findViewById(R.id.tv_rental);

        container.addView(view);
        // Reset to GONE first, then shown only when the flag is true, so a page without the flag
        // never shows the label.
        tv_recomended.setVisibility(View.GONE);
        if(devices.get(position).getIs_recommended()){
            tv_recomended.setVisibility(View.VISIBLE);
        }

        ll_offer.setVisibility(View.GONE);
        if(devices.get(position).getHas_limited_time_offer()){
            ll_offer.setVisibility(View.VISIBLE);
            tv_limited_offer.setText(devices.get(position).getLimited_time_offer_text());
        }
        tv_device_name.setText(devices.get(position).getTitle());
        tv_device_subtitle.setText(devices.get(position).getHeading1());
        bt_paynow.setText(devices.get(position).getCta_label());
        tv_device_price.setText(devices.get(position).getHeading2());
        tv_rental.setText(devices.get(position).getHeading3());
        // With noPlaceholder the image stays empty until Picasso finishes loading in the
        // background.
        Picasso.get().load(devices.get(position).getImage()).noPlaceholder().into(iv_device);
        // The tag lets the click handler get this page's device from the clicked view, because the
        // shared fields may already point at another page.
        bt_paynow.setTag(devices.get(position));
        bt_paynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check, so setOnItemClickListener must be called before any
                // button is tapped.
                onItemClickListener.onDeviceItemClick((GuestDevices) v.getTag());
            }
        });
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((LinearLayout) object); }
    /**
     * Identity comparison works because instantiateItem returns the inflated view as its key
     * object.
     */
    @Override public boolean isViewFromObject (View view, Object object) { return view == object; }
    public interface OnItemClickListener{
        void onDeviceItemClick(GuestDevices item);
    }
}
