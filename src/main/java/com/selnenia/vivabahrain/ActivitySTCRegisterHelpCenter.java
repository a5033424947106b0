/*
 * Loads help-center questions and answers into two collapsible sections, voice and BB, and lets
 * the user expand sections and single answers. onCreate binds the views and reads a
 * TYPEOFCONNECTION extra. loadHelpCenter then fetches the data on a background thread and posts
 * back through handler to fill llVoice and llBB. The connection type decides which list starts
 * hidden: 2 hides voice and 1 hides BB. Section headers toggle their list with a rotating arrow,
 * and each question row toggles its own answer. Expanding a section or an answer schedules a check
 * that scrolls the view down when content is cut off.
 */
package com.selnenia.vivabahrain;

import android.animation.LayoutTransition;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

import java.util.ArrayList;

public class ActivitySTCRegisterHelpCenter extends ActionBarActivityBase {
    // variables
    private LinearLayout llVoice = null;
    private LinearLayout llBB = null;
    private View rlVoice = null;
    private View ivArrowVoice = null;
    private View rlBB = null;
    private View ivArrowBB = null;
    /**
     * Stays 0 when the extra is absent, and then neither showVoiceQA nor showBBQA hides its list.
     */
    private int typeOfConnection = 0;

    /*****************************************************
     * Overrides
     *****************************************************/
    @Override
    protected int getContentView() {
        return R.layout.activity_stc_register_help_center;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // A restored instance finishes immediately instead of rebuilding the help center.
        finish();
    }

    @Override
    protected void onCreate() {
        // set up the support action bar as toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set toolbar title
        setToolbarTitle(R.string.register_help_center);

        // remove the default viva icon and replace it with back button
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // initialize UI elements
        this.rlVoice = findViewById(R.id.rlVoice);
        this.ivArrowVoice = findViewById(R.id.ivArrowVoice);
        this.rlBB = findViewById(R.id.rlBB);
        this.ivArrowBB = findViewById(R.id.ivArrowBB);
        this.llVoice = findViewById(R.id.llVoice);
        this.llBB = findViewById(R.id.llBB);

        View clickerVoice = findViewById(R.id.clickerVoice);
        View clickerBB = findViewById(R.id.clickerBB);

        clickerBB.setOnClickListener(this.clickListenerBB);
        clickerVoice.setOnClickListener(this.clickListenerVoice);

        ViewGroup llBaseContainer = findViewById(R.id.llContent);
        // CHANGING transitions animate siblings as the expandable lists grow and shrink;
        // getLayoutTransition() is dereferenced directly, so llContent must declare a
        // LayoutTransition in the layout.
        llBaseContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        if (this.getIntent()!=null && this.getIntent().hasExtra("TYPEOFCONNECTION")) {
            this.typeOfConnection = this.getIntent().getIntExtra("TYPEOFCONNECTION",0);
        }

        // call API to retrieve HelpCenter information
        loadHelpCenter();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    /*****************************************************
     * Other methods - Override
     *****************************************************/
    // handle toolbar back button pressed
    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    // override communications
    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /*****************************************************
     * Methods
     *****************************************************/
    private void loadHelpCenter() {
        // Headers stay invisible until the request returns, so empty sections are not shown while
        // loading.
        rlVoice.setVisibility(View.INVISIBLE);
        rlBB.setVisibility(View.INVISIBLE);

        // show a progress bar at center of page
        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);

        displayProgress();
        // Clearing both lists first means a repeated call replaces the rows instead of appending
        // duplicates.
        this.llVoice.removeAllViews();
        this.llBB.removeAllViews();

        // retrieve help center information in background
        new Thread( () -> {
            // The request runs on this worker thread; every view change below is posted through
            // handler.
            DataResult result = DataAccess.getInstance().stcGetRegisterHelpCenter();

            handler.post(() -> {
                // hide progress bar
                findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);

                // check if there was a problem with API call
                if (result.failed()) {
                    try {
                        rlVoice.setVisibility(View.VISIBLE);
                        // On failure both headers are still shown, but without arrows, so they do
                        // not look expandable; any exception from these lookups is ignored.
                        rlVoice.findViewById(R.id.ivArrowVoice).setVisibility(View.GONE);
                        rlBB.setVisibility(View.VISIBLE);
                        rlBB.findViewById(R.id.ivArrowBB).setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                    return;
                }

                // check data
                if (!result.hasValidData(ParseProvider.RegisterHelpCenter.class)) {
                    // show default note
                    try {
                        rlVoice.setVisibility(View.VISIBLE);
                        rlVoice.findViewById(R.id.ivArrowVoice).setVisibility(View.GONE);
                        rlBB.setVisibility(View.VISIBLE);
                        rlBB.findViewById(R.id.ivArrowBB).setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                } else {
                    rlVoice.setVisibility(View.VISIBLE);
                    rlBB.setVisibility(View.VISIBLE);

                    ParseProvider.RegisterHelpCenter data = (ParseProvider.RegisterHelpCenter) result.getData();

                    // data.voice and data.bb are iterated directly, so each must be non-null; an
                    // empty list just gives an empty section.
                    showVoiceQA(data.voice);
                    showBBQA(data.bb);
                }
            });
        }).start();
    }

    private void showVoiceQA(ArrayList<ParseProvider.QA> faqVoice) {
        this.llVoice.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Type 2 starts with the voice list hidden; any other value keeps its layout visibility
        // and sets the arrow to arrowup_gray.
        if (this.typeOfConnection==2) {
            this.llVoice.setVisibility(View.GONE);
        } else {
            ((ImageView) this.ivArrowVoice).setImageResource(R.drawable.arrowup_gray);
        }

        for (ParseProvider.QA faq : faqVoice) {
            // Inflated with a null parent and added later through addView, so llVoice supplies the
            // row's layout params.
            View v = getLayoutInflater().inflate(R.layout.view_help_center_question, null);
            ((ViewGroup) v).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            ((TextView) v.findViewById(R.id.txtQuestion)).setText(faq.question);
            v.findViewById(R.id.txtAnswer).setClickable(true);
            ((TextView) v.findViewById(R.id.txtAnswer)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) v.findViewById(R.id.txtAnswer)).setText(Environment.fromHtml(faq.answer));
            // Answers start hidden and are toggled by clickListenerQuestion; LinkMovementMethod
            // makes links in the HTML answer tappable.
            v.findViewById(R.id.txtAnswer).setVisibility(View.GONE);

            View clickerQuestion = v.findViewById(R.id.clickerQuestion);
            clickerQuestion.setOnClickListener(this.clickListenerQuestion);

            // Each row is appended, so rows keep the order of the list.
            this.llVoice.addView(v);
        }
    }

    private void showBBQA(ArrayList<ParseProvider.QA> faqBB) {
        this.llBB.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Mirrors showVoiceQA: type 1 starts with the BB list hidden.
        if (this.typeOfConnection==1) {
            this.llBB.setVisibility(View.GONE);
        } else {
            ((ImageView) this.ivArrowBB).setImageResource(R.drawable.arrowup_gray);
        }

        for (ParseProvider.QA faq : faqBB) {
            View v = getLayoutInflater().inflate(R.layout.view_help_center_question, null);
            ((ViewGroup) v).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            ((TextView) v.findViewById(R.id.txtQuestion)).setText(faq.question);
            v.findViewById(R.id.txtAnswer).setClickable(true);
            ((TextView) v.findViewById(R.id.txtAnswer)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) v.findViewById(R.id.txtAnswer)).setText(Environment.fromHtml(faq.answer));
            v.findViewById(R.id.txtAnswer).setVisibility(View.GONE);

            View clickerQuestion = v.findViewById(R.id.clickerQuestion);
            clickerQuestion.setOnClickListener(this.clickListenerQuestion);

            this.llBB.addView(v);
        }
    }

    private View.OnClickListener clickListenerVoice = v -> {
        // isHidden holds whether the list was visible before the toggle; the scroll check below
        // runs only when the list is being opened.
        boolean isHidden = llVoice.getVisibility()==View.VISIBLE;

        voiceClick();

        if (!isHidden) {
            (findViewById(R.id.svContent)).postDelayed(() -> {
                // check if all of the second category is displayed
                Rect r = new Rect();

                (findViewById(R.id.svContent)).getHitRect(r);

                // The 300 ms delay lets the expanded layout settle; if getLocalVisibleRect reports
                // llBB outside the scroll view's hit rect, the view scrolls down 100 px.
                if (!llBB.getLocalVisibleRect(r)) {
                    ((ScrollView) findViewById(R.id.svContent)).smoothScrollBy(0, 100);
                }

            },300);
        }
    };

    private View.OnClickListener clickListenerBB = v -> {
        boolean isHidden = llBB.getVisibility()==View.VISIBLE;

        bbClick();

        if (!isHidden) {
            (findViewById(R.id.svContent)).postDelayed(() -> {
                // check if all of the second category is displayed
                Rect r = new Rect();

                (findViewById(R.id.svContent)).getHitRect(r);

                if (!llBB.getLocalVisibleRect(r)) {
                    ((ScrollView) findViewById(R.id.svContent)).smoothScrollBy(0, 100);
                }

            },300);

        }
    };

    /**
     * Visibility is read before it changes: a visible list gets arrowup_gray and rotates to -180,
     * and a hidden one gets arrowdown_gray and rotates to 180. Resetting rotation to 0 makes each
     * animation start from the same angle.
     */
    private void voiceClick() {
        ((ImageView) this.ivArrowVoice).setImageResource( (llVoice.getVisibility()==View.VISIBLE) ? R.drawable.arrowup_gray : R.drawable.arrowdown_gray);

        this.ivArrowVoice.setRotation(0.0f);
        this.ivArrowVoice.animate().rotation((llVoice.getVisibility()==View.VISIBLE) ? -180.0f : 180.0f)
                                    .start();


        // This must stay last, because both lines above branch on the visibility before the
        // toggle.
        llVoice.setVisibility( (llVoice.getVisibility()==View.VISIBLE) ? View.GONE : View.VISIBLE );
    }


    private void bbClick() {
        ((ImageView) this.ivArrowBB).setImageResource((llBB.getVisibility()==View.VISIBLE) ? R.drawable.arrowup_gray : R.drawable.arrowdown_gray);

        this.ivArrowBB.setRotation(0.0f);
        this.ivArrowBB.animate().rotation((llBB.getVisibility()==View.VISIBLE) ? -180.0f : 180.0f)
                .start();

        llBB.setVisibility( (llBB.getVisibility()==View.VISIBLE) ? View.GONE : View.VISIBLE );
    }

    private View.OnClickListener clickListenerQuestion = v -> {
        // The clicked view's grandparent is taken as the row root, so the row layout must keep
        // clickerQuestion exactly two levels below the view that holds txtAnswer and ivArrow.
        View mainLayout = (View) v.getParent().getParent();
        boolean isHidden = mainLayout.findViewById(R.id.txtAnswer).getVisibility() == View.VISIBLE ;

        mainLayout.findViewById(R.id.txtAnswer).setVisibility( isHidden ? View.GONE : View.VISIBLE );

        ImageView ivArrow = mainLayout.findViewById(R.id.ivArrow);
        ivArrow.setImageResource((isHidden) ? R.drawable.arrowup_gray : R.drawable.arrowdown_gray);

        ivArrow.setRotation(0.0f);
        ivArrow.animate().rotation( isHidden ? -180.0f : 180.0f ).start();

        // check if the last question is displayed
        if (!isHidden) {
            (findViewById(R.id.svContent)).postDelayed(() -> {
                // check if all of the answer is displayed
                Rect r = new Rect();

                (findViewById(R.id.svContent)).getHitRect(r);

                // Each expansion is followed by at most one 100 px scroll, made when the answer is
                // not visible within the scroll view's hit rect.
                if (!mainLayout.findViewById(R.id.txtAnswer).getLocalVisibleRect(r)) {
                    ((ScrollView) findViewById(R.id.svContent)).smoothScrollBy(0, 100);
                }

            },300);
        }
    };

}
