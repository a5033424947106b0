/*
 * Shows one image whose URL and cache id come in the fragment arguments. A bitmap from
 * DataAccess's memory cache is shown at once if there is one; otherwise DataAccess fetches it and
 * the callback sets it through the inherited handler. update later replaces the image by loading a
 * new URL with Picasso.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.squareup.picasso.Picasso;

public class FragmentGalleryImage extends FragmentBase {

    private String image = null;
    private String id = "";
    private ImageView ivMediaImage = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        this.loadComponents();

        final Bundle extras = getArguments();
        if(extras!=null)
        {
            this.image = extras.getString("IMAGE");

            this.id = extras.getString("ID");
            // A missing ID becomes empty so the cache calls below never receive a null id.
            if(this.id == null)
                this.id = "";
        }

        this.ivMediaImage = v.findViewById(R.id.ivMediaImage);
        this.ivMediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The bitmap is set even when null, which leaves the view empty until the fetch callback
        // arrives.
        Bitmap bitmap = DataAccess.getInstance().getImageFromMemory(this.id, image, null, ImageCacheProvider.IMAGETYPE.NORMAL);
        this.ivMediaImage.setImageBitmap(bitmap);
        if (bitmap == null) {
            // The fetch callback does not touch the view itself; it posts the bitmap to handler,
            // and the ImageView is updated there.
            DataAccess.getInstance().getImage(this.id, image, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (result) -> {

                handler.post(() -> {
                    this.ivMediaImage.setImageBitmap(result);
                });
            });
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_helpcenter_article_mediaimage;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        return true;
    }

    @Override
    public void update(Object... args) {
        // args[0] must be a String URL. This path skips both the id and the memory cache.
        this.image = (String) args[0];
        Picasso.get().load(image).into(this.ivMediaImage);
    }

    @Override
    protected void onRefreshNeeded() {

    }

    //#region PRIVATE METHODS
    private void loadComponents() {
    }
}
