/*
 * Shows one help-center article passed in the launching Intent: its category, title and HTML
 * description, then either one image, an image gallery or an embedded YouTube player, a feedback
 * flow, and links to related articles. onCreate reads the article and the full article list from
 * the Intent and indexes the list by id. It then fetches the feedback prompts from DataAccess and
 * runs loadComponents, initialize and displayArticle in that order, each relying on views or state
 * set by the one before. Feedback is submitted on background threads, and the UI is updated back
 * on the main thread through the inherited handler. Tapping a related link opens this same
 * activity for the linked article, passing the same list along.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.feature.helpcenter.adapter.ImageMediaAdapter;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityArticle extends ActionBarActivityBase {

    /**
     * The article being displayed, read from the "Artifact" extra and saved and restored under
     * that same key.
     */
    private Artifact article = null;
    /**
     * Articles from the Intent list keyed by id, used to turn related-article ids into titled
     * links and into the article opened when a link is tapped.
     */
    private final HashMap<String, Artifact> mapArticles = new HashMap<>();
    /**
     * The full list received as "ArtifactLIST", passed on unchanged to every related article
     * opened from here.
     */
    private ArrayList<Artifact> artifacts;
    /**
     * question1 heads the yes/no panel and question2 heads the negative panel; neither panel gets
     * its text or options filled unless question1 is non-null.
     */
    private String question1 = null;
    private String question2 = null;
    /**
     * Option labels for the negative panel; each becomes a tappable row whose tag is its own text.
     */
    private ArrayList<String> listOfNegativeFeedbacks;

    private WebView wvYtPlayer = null;
    private ImageView ivImage;
    private ViewPager2 vpGallery;
    private View llGalleryIndicator;
    private TextView txtIndicator;
    private View rlYoutubeVideo;

    /**
     * viewFeedback holds the Yes/No buttons and the thanks text, and viewFeedbackNegative holds
     * the selectable options and Submit; after a successful "no" only the negative panel is shown.
     */
    private View viewFeedback;
    private View viewFeedbackNegative;

    /**
     * Related-articles header, separator and link text, hidden in initialize and shown only when
     * the article lists related ids.
     */
    private View txtRelated = null;
    private View sepRelated = null;
    private TextView txtRelatedArticles = null;

    @Override
    public void goBack() {

    }

    @Override
    protected void onRestoreState(Bundle state) {

        // Keys here must match those written in onSaveState.
        article = state.getParcelable("Artifact");
        question1 = state.getString("QUESTION1");
        question2 = state.getString("QUESTION2");
        listOfNegativeFeedbacks = state.getStringArrayList("LIST_NEGATIVE_FEEDBACK");
    }

    @Override
    protected void onSaveState(Bundle state) {
        state.putParcelable("Artifact", article);
        state.putString("QUESTION1", question1);
        state.putString("QUESTION2", question2);
        state.putStringArrayList("LIST_NEGATIVE_FEEDBACK", listOfNegativeFeedbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_article;
    }

    @Override
    protected void onCreate() {

        if (getIntent() == null || !getIntent().hasExtra("Artifact")) {
            finish();
        }

        article = getIntent().getParcelableExtra("Artifact");
        artifacts = getIntent().getParcelableArrayListExtra("ArtifactLIST");
        // The containsKey check keeps the first article seen for each id, so with two entries
        // sharing id "7" the earlier one wins.
        for (Artifact artifact : artifacts) {
            if (!mapArticles.containsKey(artifact.getId())) {
                mapArticles.put(artifact.getId(), artifact);
            }
        }

        question1 = DataAccess.getInstance().getQuestion1();
        question2 = DataAccess.getInstance().getQuestion2();
        listOfNegativeFeedbacks = DataAccess.getInstance().getListOfNegativeFeedbackResponses();

        // loadComponents must run first because the other two use the fields it binds; initialize
        // hides every optional section so that displayArticle only has to turn on what applies.
        loadComponents();
        initialize();
        displayArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in loadComponents so the pager stops calling into this
        // activity after it is destroyed.
        vpGallery.unregisterOnPageChangeCallback(onGalleryPageChanged);
    }

    private void loadComponents() {

        ivImage = findViewById(R.id.ivImage);
        vpGallery = findViewById(R.id.vpGallery);
        // Keeps the step indicator in sync when the user swipes as well as when the arrows are
        // used.
        vpGallery.registerOnPageChangeCallback(onGalleryPageChanged);
        llGalleryIndicator = findViewById(R.id.llGalleryIndicator);
        txtIndicator = findViewById(R.id.txtIndicator);
        rlYoutubeVideo = findViewById(R.id.rlYoutubeVideo);

        viewFeedback = findViewById(R.id.viewFeedback);
        viewFeedbackNegative = findViewById(R.id.viewFeedbackNegative);

        txtRelated = findViewById(R.id.txtTitleRelated);
        sepRelated = findViewById(R.id.sepRelated);
        txtRelatedArticles = findViewById(R.id.txtRelatedArticles);

        wvYtPlayer = findViewById(R.id.wvYtPlayer);
    }

    private void initialize() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar shows the subcategory, while the body line shows category and subcategory
        // together.
        setToolbarTitle(article.getSubCategory());
        // Up navigation and the custom back icon are set only when the support action bar was
        // actually installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        hideAllMedia();

        // The negative panel starts hidden and appears only after a successful "no" answer.
        viewFeedbackNegative.setVisibility(View.GONE);

        findViewById(R.id.ivNext).setOnClickListener(clickListenerNextImage);
        findViewById(R.id.ivPrevious).setOnClickListener(clickListenerPreviousImage);

        findViewById(R.id.btnYes).setOnClickListener(clickListenerFeedbackYes);
        findViewById(R.id.btnNo).setOnClickListener(clickListenerFeedbackNo);
        findViewById(R.id.btnSubmit).setOnClickListener(clickListenerFeedbackSubmit);
        findViewById(R.id.ivVideoPlay).setOnClickListener(clickListenerVideoPlay);

        txtRelated.setVisibility(View.GONE);
        sepRelated.setVisibility(View.GONE);
        txtRelatedArticles.setVisibility(View.GONE);

    }

    /**
     * Fills the screen from article. Media choice: more than one image gives the gallery, exactly
     * one gives the single image view, and no images with a non-empty YouTube link gives the
     * player; otherwise no media is shown.
     */
    private void displayArticle() {

        TextView txtCategorySubcategory = findViewById(R.id.txtCategoryAndSubcategory);
        String cs = article.getCategory() + " | " + article.getSubCategory();
        txtCategorySubcategory.setText(cs);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(article.getTitle());

        TextView txtDescription = findViewById(R.id.txtDescription);
        txtDescription.setText(Environment.fromHtml(article.getDescription()));

        if (article.getMedia() != null && article.getMedia().size() > 0) {
            if (article.getMedia().size() > 1) {
                showImageGallery();
            } else {
                showSingleImage();
            }
        } else if (article.getYoutubeMedia() != null && article.getYoutubeMedia().length() > 0) {
            showYoutubeVideo();
        }

        if (question1 != null) {
            TextView txtFeedback = viewFeedback.findViewById(R.id.txtFeedback);
            txtFeedback.setText(question1);
            txtFeedback = viewFeedbackNegative.findViewById(R.id.txtFeedback);
            txtFeedback.setText(question2);
            LinearLayout llFeedbackResponse = viewFeedbackNegative.findViewById(R.id.llFeedbackResponse);
            // Clearing first means a repeated call does not duplicate the option rows.
            llFeedbackResponse.removeAllViews();
            View v;
            TextView txtTitleNegative;
            for (String response : listOfNegativeFeedbacks) {
                v = getLayoutInflater().inflate(R.layout.item_helpcenter_article_feedback_negative, null);
                // The tag carries the response text, which onFeedbackNegativeClicked copies to the
                // Submit button.
                v.setTag(response);
                v.setOnClickListener(clickListenerFeedbackNegative);
                txtTitleNegative = v.findViewById(R.id.txtTitleFeedbackNegative);
                txtTitleNegative.setText(response);
                llFeedbackResponse.addView(v);
            }
        }

        // Builds HTML anchors whose href is the article id, skipping ids not in mapArticles and
        // adding ", " only between kept links. Related ["4","9","12"] with only 4 and 12 known
        // gives two links separated by one comma. The section becomes visible whenever the related
        // list is non-empty, even if none of its ids resolve.
        if (article.getRelatedContent().size() > 0) {
            txtRelatedArticles.setLinkTextColor(ContextCompat.getColor(this, R.color.colorpink));
            txtRelated.setVisibility(View.VISIBLE);
            sepRelated.setVisibility(View.VISIBLE);
            txtRelatedArticles.setVisibility(View.VISIBLE);
            StringBuffer sb = new StringBuffer();

            for (String relatedId : article.getRelatedContent()) {
                if (mapArticles.containsKey(relatedId)) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }
                    Artifact artifact = mapArticles.get(relatedId);
                    sb.append("<a href='" + artifact.getId() + "'>" + artifact.getTitle() + "</a>");
                }
            }

            // The click callback looks the link up in mapArticles, matching the ids used as hrefs
            // above.
            setTextViewHTML(txtRelatedArticles, sb.toString(), link -> {
                Artifact artifact = mapArticles.get(link);
                Intent intent = new Intent(ActivityArticle.this, ActivityArticle.class);
                intent.putExtra("Artifact", artifact);
                intent.putParcelableArrayListExtra("ArtifactLIST", artifacts);
                startActivityForResult(intent, 2058);
            });

        }

    }

    private void hideAllMedia() {
        ivImage.setVisibility(View.GONE);
        vpGallery.setVisibility(View.GONE);
        llGalleryIndicator.setVisibility(View.GONE);
        rlYoutubeVideo.setVisibility(View.GONE);
    }

    private void showImageGallery() {
        vpGallery.setVisibility(View.VISIBLE);
        llGalleryIndicator.setVisibility(View.VISIBLE);
        // The indicator starts on step 1 of the image count, for example 1 and 3 for three images;
        // onGalleryPageChanged updates it afterwards.
        String indicatorText = String.format(getString(R.string.helpcenter_article_step), 1, article.getMedia().size());
        txtIndicator.setText(indicatorText);
        ImageMediaAdapter adapter = new ImageMediaAdapter(article.getMedia(), this);
        // The limit equals the image count, so neighbouring pages on either side stay loaded
        // instead of being rebuilt while swiping.
        vpGallery.setOffscreenPageLimit(article.getMedia().size());
        vpGallery.setAdapter(adapter);
    }

    private void showYoutubeVideo() {
        rlYoutubeVideo.setVisibility(View.VISIBLE);
        initializeYoutube();
    }

    /**
     * Returns the text after the last '/', so a link ending in "/abc" gives "abc". With no '/',
     * lastIndexOf returns -1 and the whole string is returned. Returns null if extraction throws.
     */
    private String getYouTubeID() {

        try {
            return article.getYoutubeMedia().substring(article.getYoutubeMedia().lastIndexOf("/") + 1);
        } catch (Exception e) {
            return null;
        }

    }

    private void showSingleImage() {

        ivImage.setVisibility(View.VISIBLE);
        String media = article.getMedia().get(0);

        // The memory cache is tried first so that a cached image is set at once without a load.
        Bitmap bitmapCache = DataAccess.getInstance().getImageFromMemory(media, null, ImageCacheProvider.IMAGETYPE.NORMAL);
        if(bitmapCache == null) {
            // On a cache miss the image is loaded asynchronously, and the bitmap is set through
            // the handler so the view is touched on the main thread.
            DataAccess.getInstance().getImage(media, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, bitmap -> handler.post(() -> ivImage.setImageBitmap(bitmap)));
        } else {
            ivImage.setImageBitmap(bitmapCache);
        }
    }

    private void initializeYoutube() {

        // JavaScript is enabled for the embedded player page, which is built from a string
        // resource by replacing the [YOUTUBE_ID] placeholder.
        wvYtPlayer.getSettings().setJavaScriptEnabled(true);
        wvYtPlayer.setWebChromeClient(new WebChromeClient());

        String html = getString(R.string.helpcenter_article_yt_video).replace("[YOUTUBE_ID]", getYouTubeID());

        wvYtPlayer.loadData(html, "text/html", "utf-8");
    }

    /**
     * Listeners are kept in final fields so the same instances can be reattached when a feedback
     * request finishes.
     */
    private final View.OnClickListener clickListenerNextImage = view -> onNextImageClicked();

    private final View.OnClickListener clickListenerPreviousImage = view -> onPreviousImageClicked();

    private final View.OnClickListener clickListenerFeedbackYes = view -> onFeedbackYesClicked();

    private final View.OnClickListener clickListenerFeedbackNo = view -> onFeedbackNoClicked();

    /**
     * Submit reads the chosen response from its own tag, set in onFeedbackNegativeClicked; a null
     * tag means nothing was chosen and is ignored.
     */
    private final View.OnClickListener clickListenerFeedbackSubmit = view -> onFeedbackSubmitClicked((String) view.getTag());

    private final View.OnClickListener clickListenerVideoPlay = view -> onVideoPlayClicked();

    private final View.OnClickListener clickListenerFeedbackNegative = this::onFeedbackNegativeClicked;

    private void onNextImageClicked() {
        // Bounds check against the image count: with 3 images at index 2, 2+1 is not below 3, so
        // nothing happens.
        if (vpGallery.getCurrentItem() + 1 < article.getMedia().size()) {
            vpGallery.setCurrentItem(vpGallery.getCurrentItem() + 1);
        }
    }


    private void onPreviousImageClicked() {
        if (vpGallery.getCurrentItem() - 1 >= 0) {
            vpGallery.setCurrentItem(vpGallery.getCurrentItem() - 1);
        }
    }

    /**
     * Detaches the listener and swaps the label for a spinner so the button cannot fire again
     * while the request runs. The blocking submit call runs on a new thread, and every outcome
     * restores the button on the main thread. On success the thanks text is shown and the response
     * row is made INVISIBLE, which keeps its space.
     */
    private void onFeedbackYesClicked() {
        final View btnYes = viewFeedback.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(null);
        TextView txtYes = btnYes.findViewById(R.id.txtYes);
        txtYes.setText("");
        btnYes.findViewById(R.id.pbLoadingYes).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitHelpCenterArticleFeedbackNative(article.getId(), "yes", true);
            handler.post(() -> {
                btnYes.setOnClickListener(clickListenerFeedbackYes);
                TextView txtYes1 = btnYes.findViewById(R.id.txtYes);
                txtYes1.setText(R.string.generic_yes);
                btnYes.findViewById(R.id.pbLoadingYes).setVisibility(View.GONE);
                if (!result.failed()) {
                    viewFeedback.findViewById(R.id.txtFeedbackThanks).setVisibility(View.VISIBLE);
                    viewFeedback.findViewById(R.id.llFeedbackResponse).setVisibility(View.INVISIBLE);
                } else {
                    // API errors get their own display, and any other failure uses the generic
                    // error dialog.
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    } else {
                        displayErrorDialog(result);
                    }
                }
            });
        }).start();
    }

    /**
     * Follows the same lock, request and restore pattern as the Yes button. On success it swaps to
     * the negative panel and, after 300 ms, scrolls to the bottom so the new panel is in view;
     * scrolling to Integer.MAX_VALUE is clamped to the end of the content.
     */
    private void onFeedbackNoClicked() {

        final View btnNo = viewFeedback.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(null);
        TextView txtNo = btnNo.findViewById(R.id.txtNo);
        txtNo.setText("");
        btnNo.findViewById(R.id.pbLoadingNo).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitHelpCenterArticleFeedbackNative(article.getId(), "no", true);
            handler.post(() -> {
                btnNo.setOnClickListener(clickListenerFeedbackNo);
                TextView txtNo1 = btnNo.findViewById(R.id.txtNo);
                txtNo1.setText(R.string.generic_no);
                btnNo.findViewById(R.id.pbLoadingNo).setVisibility(View.GONE);
                if (!result.failed()) {
                    viewFeedback.setVisibility(View.GONE);
                    viewFeedbackNegative.setVisibility(View.VISIBLE);
                    ((ScrollView)findViewById(R.id.svContent)).postDelayed(()-> ((ScrollView)findViewById(R.id.svContent)).smoothScrollTo(0, Integer.MAX_VALUE), 300);
                }
                else {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    } else {
                        displayErrorDialog(result);
                    }
                }
            });
        }).start();
    }

    /**
     * Sends the chosen option text as the response. On success the panels are reset to the thanked
     * state: the yes/no panel shows its thanks text and the negative panel is hidden.
     */
    private void onFeedbackSubmitClicked(final String response) {
        if (response == null) {
            return;
        }
        final View btnSubmit = viewFeedbackNegative.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(null);
        TextView txtSubmit = btnSubmit.findViewById(R.id.txtSubmit);
        txtSubmit.setText("");
        btnSubmit.findViewById(R.id.pbLoadingSubmit).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitHelpCenterArticleFeedbackNative(article.getId(), response, true);
            handler.post(() -> {
                btnSubmit.setOnClickListener(clickListenerFeedbackSubmit);
                TextView txtSubmit1 = btnSubmit.findViewById(R.id.txtSubmit);
                txtSubmit1.setText(R.string.generic_submit);
                btnSubmit.findViewById(R.id.pbLoadingSubmit).setVisibility(View.GONE);
                if (!result.failed()) {
                    viewFeedback.setVisibility(View.VISIBLE);
                    viewFeedback.findViewById(R.id.txtFeedbackThanks).setVisibility(View.VISIBLE);
                    viewFeedback.findViewById(R.id.llFeedbackResponse).setVisibility(View.INVISIBLE);
                    viewFeedbackNegative.setVisibility(View.GONE);
                } else {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    } else {
                        displayErrorDialog(result);
                    }
                }
            });
        }).start();
    }

    /**
     * Reloads the player page with the same template and hides the play overlay.
     */
    private void onVideoPlayClicked() {

        String html = getString(R.string.helpcenter_article_yt_video).replace("[YOUTUBE_ID]", getYouTubeID());
        wvYtPlayer.loadData(html, "text/html", "utf-8");
        findViewById(R.id.ivVideoPlay).setVisibility(View.GONE);
    }

    /**
     * Works like a radio group: the tapped row shows option_on, every other row shows option_off,
     * and only the tapped row's text is copied to Submit.
     */
    private void onFeedbackNegativeClicked(View v) {

        String tag = (String) v.getTag();
        LinearLayout llFeedbackResponse = viewFeedbackNegative.findViewById(R.id.llFeedbackResponse);
        for (int i = 0; i < llFeedbackResponse.getChildCount(); i++) {
            View vChild = llFeedbackResponse.getChildAt(i);
            if (vChild.equals(v)) {
                ImageView ivIconFeedbackNegative = vChild.findViewById(R.id.ivIconFeedbackNegative);
                ivIconFeedbackNegative.setImageResource(R.drawable.option_on);
                viewFeedbackNegative.findViewById(R.id.btnSubmit).setTag(tag);
            } else {
                ImageView ivIconFeedbackNegative = vChild.findViewById(R.id.ivIconFeedbackNegative);
                ivIconFeedbackNegative.setImageResource(R.drawable.option_off);
            }
        }

    }

    private final ViewPager2.OnPageChangeCallback onGalleryPageChanged = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // position is zero-based, so selecting position 2 of 5 images formats the text with 3
            // and 5.
            String stepText = String.format(getString(R.string.helpcenter_article_step), position + 1, article.getMedia().size());
            txtIndicator.setText(stepText);
        }
    };

}
