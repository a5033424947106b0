/*
 * Displays a single help-center article image whose source and id come from the fragment
 * arguments. On initialization it shows the copy from the in-memory image cache if there is one.
 * Otherwise it requests the image and sets it when the callback fires. The remaining lifecycle
 * hooks do nothing, and refreshIfNeeded always reports true.
 */
package com.selnenia.vivabahrain.feature.helpcenter.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;

public class FragmentArticleMediaImage extends FragmentBase {
    private String image = null;

    private String id = "";

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        Bundle argBundle = getArguments();

        if (argBundle != null) {
            image = argBundle.getString("IMAGE");

            // A missing id falls back to an empty string, so the cache lookups below never receive
            // a null id. The image key, by contrast, stays null when that argument is absent.
            id = argBundle.getString("ID");
            if (id == null) {
                id = "";
            }
        }

        ImageView ivMediaImage = v.findViewById(R.id.ivMediaImage);
        // A null result here leaves the view empty until the asynchronous load below delivers a
        // bitmap.
        Bitmap cachedImage = DataAccess.getInstance().getImageFromMemory(id, image, null, ImageCacheProvider.IMAGETYPE.NORMAL);
        ivMediaImage.setImageBitmap(cachedImage);

        // Not cached in memory: load it and set it on the UI thread once available
        if (cachedImage == null) {
            DataAccess.getInstance().getImage(id, image, null, true, ImageCacheProvider.IMAGETYPE.NORMAL,
                    bitmap -> handler.post(() -> ivMediaImage.setImageBitmap(bitmap)));
        }
    }

    @Override
    protected void onRefreshNeeded() {
    }

    @Override
    public boolean refreshIfNeeded(boolean refresh) {
        // Always returns true, whatever value of refresh is passed.
        return true;
    }

    /**
     * Layout resource id of this fragment.
     *
     * @return Layout Resource Id
     */
    @Override
    protected int getContentView() {
        return R.layout.fragment_helpcenter_article_mediaimage;
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    private void loadComponents() {
    }

    @Override
    public void update(Object... data) {

    }
}
