/*
 * Pages through a list of code strings in a ViewPager, inflating one page per code and drawing
 * each code as a scannable image. When there are two or more codes, the first page shows a
 * CODE_128 barcode with the code as text, plus a copy view whose click handler switches it to a
 * grey "copied" look and then passes the click on to the supplied listener. Every other page, and
 * the only page when there is just one code, shows a QR code instead. Each page view is added to
 * the container in instantiateItem, serves as its own key object, and is removed in destroyItem.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

public class AdapterNto2SharedCodes extends PagerAdapter {

    private final Context context;
    /**
     * The adapter reads this list directly, so getCount and each page lookup use its current
     * contents.
     */
    ArrayList<String> codes;
    /**
     * Attached to every page's copy view; on the first page of a multi-code set it is called only
     * after the copied styling is applied.
     */
    private final View.OnClickListener clickListenerCopyCode;

    public AdapterNto2SharedCodes(Context context, ArrayList<String> codes, View.OnClickListener clickListenerCopyCode) {
        this.context = context;
        this.codes = codes;
        this.clickListenerCopyCode = clickListenerCopyCode;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The pager asks only for positions from 0 to getCount() - 1, so this lookup stays in
        // range.
        String sCode = codes.get(position);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Passing false returns the page view itself rather than the container, and leaves the
        // attach to the explicit addView below.
        View view = layoutInflater.inflate(R.layout.fragment_nto2_code, container, false);

        View btnCopy = view.findViewById(R.id.txtCopy);
        // This is the default handler; on page 0 of a multi-code set it is replaced a few lines
        // below.
        btnCopy.setOnClickListener(clickListenerCopyCode);

        // Example: codes ["A","B"] give page 0 a barcode for "A" and page 1 a QR for "B"; codes
        // ["A"] give a single QR page.
        if (getCount() >= 2) {
            if (position == 0) {
                view.findViewById(R.id.ivDmQrcode).setVisibility(View.GONE);
                view.findViewById(R.id.clSharedPinCode).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txtDmCopy)).setText(R.string.nto2_voucher_redeem_sharedpincode_scan_barcode);
                ImageView ivDmBarcode = view.findViewById(R.id.ivDmBarcode);
                ivDmBarcode.setVisibility(View.VISIBLE);
                // A requested width of 600 gives a 600 by 150 barcode, because generateBarCode
                // uses width / 4 as the height.
                ivDmBarcode.setImageBitmap(generateBarCode(600, sCode));
                ((TextView) view.findViewById(R.id.txtSharedPinCode)).setText(sCode);

                // Replaces the listener set above, so that the styling runs before the forwarded
                // click.
                view.findViewById(R.id.txtCopy).setOnClickListener(v -> {
                    // View.findViewById checks the view's own id first, so this returns the
                    // clicked view v itself.
                    TextView txtCopy = v.findViewById(R.id.txtCopy);
                    txtCopy.setText(R.string.generic_copied);
                    txtCopy.setTextColor(ContextCompat.getColor(context, R.color.colorsubtext));

                    // ICON
                    if (Environment.isRTL(context)){
                        // In right-to-left layouts the tick icon goes in the right drawable slot;
                        // otherwise it goes in the left slot.
                        txtCopy.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_nto2_dm_copied_grey), null);
                    } else {
                        txtCopy.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_nto2_dm_copied_grey), null, null,  null);
                    }
                    // Forwarding keeps the caller's copy logic running after the local restyle.
                    clickListenerCopyCode.onClick(v);
                });
            } else {
                // INVISIBLE hides these views but keeps their layout space, whereas the QR view on
                // page 0 uses GONE.
                view.findViewById(R.id.clSharedPinCode).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.ivDmBarcode).setVisibility(View.INVISIBLE);
                ((TextView)view.findViewById(R.id.txtDmCopy)).setText(R.string.nto2_voucher_redeem_sharedpincode_scan_qrcode);
                ImageView ivDmQrcode = view.findViewById(R.id.ivDmQrcode);
                ivDmQrcode.setVisibility(View.VISIBLE);
                // Requests a 300 by 300 QR image.
                ivDmQrcode.setImageBitmap(generateQRCode(300, sCode));
            }
        } else {
            view.findViewById(R.id.clSharedPinCode).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.ivDmBarcode).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.txtDmCopy)).setText(R.string.nto2_voucher_redeem_sharedpincode_scan_qrcode);
            ImageView ivDmQrcode = view.findViewById(R.id.ivDmQrcode);
            ivDmQrcode.setVisibility(View.VISIBLE);
            ivDmQrcode.setImageBitmap(generateQRCode(300, sCode));
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private Bitmap generateQRCode(int height, String sCode) {
        // context is final and set only in the constructor, so this is null only if the adapter
        // was built with a null context.
        if (context == null) {
            return null;
        }

        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Passing null hints makes ZXing use its default encoding options.
            BitMatrix bitMatrix = multiFormatWriter.encode(sCode, BarcodeFormat.QR_CODE, height, height, null);

            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            // The buffer is row-major, indexed y * w + x, which matches setPixels with a stride of
            // w; a 300 by 300 matrix needs 90,000 ints.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; ++y) {
                int offset = y * w;
                for (int x = 0; x < w; ++x) {
                    // Set modules become black and unset ones white; both colours are looked up
                    // from resources for every pixel.
                    pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.colorblack) : context.getResources().getColor(R.color.colorwhite);
                }
            }
            // ARGB_4444 stores each pixel in 2 bytes.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {

        }
        // Reached when encoding throws; the exception is swallowed and the caller receives null.
        return null;
    }

    private Bitmap generateBarCode(int width, String sCode) {
        if (context == null) {
            return null;
        }

        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // The height is width / 4 using integer division, so 600 gives 150 and 601 also gives
            // 150.
            BitMatrix bitMatrix = multiFormatWriter.encode(sCode, BarcodeFormat.CODE_128, width, width/4, null);

            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; ++y) {
                int offset = y * w;
                for (int x = 0; x < w; ++x) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.colorblack) : context.getResources().getColor(R.color.colorwhite);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the pager's full width.
        return 1f;
    }

}
