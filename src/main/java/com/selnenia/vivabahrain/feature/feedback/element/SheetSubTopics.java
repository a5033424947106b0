/*
 * Bottom sheet that lists the reasons of one topic as tappable rows and lets the user pick up to
 * maxReasons of them. The constructor builds one row per reason and marks those that exactly match
 * the preselected texts; each tap toggles a row's look and its entry in mapSelectedSubTopics,
 * keyed by the reason's position. Done gathers the selected texts and reports them through the
 * listener stored by display(), then dismisses the sheet.
 */
package com.selnenia.vivabahrain.feature.feedback.element;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SheetSubTopics extends BottomSheetBase {

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private LinearLayout llSubTopics;
    private String topic;

    private ISubTopicsListener listener = null;

    public interface ISubTopicsListener {

        void onSelectedSubTopics(ArrayList<String> selectedReasons);
    }

    /**
     * Pairs a reason's position, used as the selection key, with its text; each row carries one as
     * its tag.
     */
    private static class SubTopic {

        private int index;
        private String text;
    }

    /**
     * Keys are positions, so two reasons with the same text are still separate entries.
     */
    private final HashMap<Integer, SubTopic> mapSelectedSubTopics = new HashMap<>();
    /**
     * Selection cap; at 0 no new row can be selected, though preselected rows can still be
     * cleared.
     */
    private int maxReasons = 0;

    /**
     * Lets Done report even an empty selection when the sheet started with preselected reasons, so
     * the caller learns they were all cleared.
     */
    private boolean withPreselectedSubTopics = false;

    //==========================================
    //
    //                  inherited
    //
    //==========================================
    public SheetSubTopics(Context context, int defaultReasonsMax, String topic, ArrayList<String> reasons, ArrayList<String> defaultSelectedReasons) {
        super(context);

        setContentView(R.layout.sheet_f_subtopics);

        this.maxReasons = defaultReasonsMax;

        if (defaultSelectedReasons != null && !defaultSelectedReasons.isEmpty()) {
            this.withPreselectedSubTopics = true;
        }

        loadComponents();

        initialize(topic, reasons, defaultSelectedReasons);
    }

    //==========================================
    //
    //                  declared
    //
    //==========================================
    private void loadComponents() {

        llSubTopics = findViewById(R.id.llSubTopics);
    }

    private void initialize(String topic, ArrayList<String> mainTopics, ArrayList<String> defaultSelectedReasons) {

        llSubTopics.removeAllViews();

        findViewById(R.id.txtHeaderDone).setOnClickListener(clickListenerDone);

        ((TextView) findViewById(R.id.txtHeader)).setText(topic);

        int index = 0;
        // mainTopics must be non-null; an empty list builds no rows and Done can only return an
        // empty result.
        for (String reason : mainTopics) {

            SubTopic subTopic = new SubTopic();
            subTopic.index = index;
            subTopic.text = reason;

            // Preselection ignores maxReasons: with a cap of 2 and three matching defaults, all
            // three start selected, and a new pick needs two cleared first (size 1 < 2).
            if (defaultSelectedReasons != null && !defaultSelectedReasons.isEmpty()) {
                for (String selected : defaultSelectedReasons) {
                    // Exact, case-sensitive comparison; a default that matches no reason is
                    // dropped, and a reason matching several defaults is simply put again under
                    // the same key.
                    if (subTopic.text.compareTo(selected) == 0) {
                        mapSelectedSubTopics.put(index, subTopic);
                    }
                }
            }

            View cv = getLayoutInflater().inflate(R.layout.view_f_subtopic, null);

            ((TextView) cv.findViewById(R.id.txtSubTopic)).setText(subTopic.text);
            ((TextView) cv.findViewById(R.id.txtSubTopicSelected)).setText(subTopic.text);

            // The tag lets the one shared click listener know which reason a row stands for.
            cv.findViewById(R.id.llClick).setTag(subTopic);
            cv.findViewById(R.id.llClick).setOnClickListener(clickListenerSubTopic);

            llSubTopics.addView(cv);

            // Gives preselected rows the same selected look that subTopicClicked applies on a tap.
            if (mapSelectedSubTopics.containsKey(index)) {
                ((ImageView) cv.findViewById(R.id.ivSubTopicIcon)).setImageResource(R.drawable.img_f_subtopic_check_checked);
                cv.findViewById(R.id.txtSubTopic).setVisibility(View.GONE);
                cv.findViewById(R.id.txtSubTopicSelected).setVisibility(View.VISIBLE);
                cv.findViewById(R.id.clSubTopicContent).setBackgroundResource(R.drawable.shape_f_subtopic_selected);
            }

            ++index;
        }
    }

    public void display(ISubTopicsListener listener) {
        this.listener = listener;

        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        show();
    }

    //===========================================

    private final View.OnClickListener clickListenerSubTopic = view -> {
        SubTopic subTopic = (SubTopic) view.getTag();
        subTopicClicked(view, subTopic);
    };

    private void subTopicClicked(View view, SubTopic subTopic) {

        if (getContext() == null) {
            return;
        }

        // The clicked view is llClick, so its parent is searched for the icon, texts and
        // background; those views must sit under that parent.
        View cv = (View) view.getParent();

        // A selected row is always cleared; an unselected one is selected only while below the
        // cap, e.g. with a cap of 3 and 3 selected, 3 < 3 fails and the tap does nothing.
        if (mapSelectedSubTopics.containsKey(subTopic.index)) {

            ((ImageView) cv.findViewById(R.id.ivSubTopicIcon)).setImageResource(R.drawable.img_f_subtopic_check);
            cv.findViewById(R.id.txtSubTopic).setVisibility(View.VISIBLE);
            cv.findViewById(R.id.txtSubTopicSelected).setVisibility(View.GONE);
            cv.findViewById(R.id.clSubTopicContent).setBackgroundResource(R.drawable.shape_f_subtopic);

            mapSelectedSubTopics.remove(subTopic.index);
        } else if (mapSelectedSubTopics.size() < maxReasons) {

            ((ImageView) cv.findViewById(R.id.ivSubTopicIcon)).setImageResource(R.drawable.img_f_subtopic_check_checked);
            cv.findViewById(R.id.txtSubTopic).setVisibility(View.GONE);
            cv.findViewById(R.id.txtSubTopicSelected).setVisibility(View.VISIBLE);
            cv.findViewById(R.id.clSubTopicContent).setBackgroundResource(R.drawable.shape_f_subtopic_selected);

            mapSelectedSubTopics.put(subTopic.index, subTopic);
        }
    }

    private final View.OnClickListener clickListenerDone = view -> doneClicked();

    private void doneClicked() {

        ArrayList<String> subTopicsId = new ArrayList<>();

        // Follows HashMap iteration order, so the result need not match the order of the rows on
        // screen.
        for (Map.Entry<Integer, SubTopic> entry : mapSelectedSubTopics.entrySet()) {
            subTopicsId.add(entry.getValue().text);
        }

        // Without preselection an empty result is not reported at all; the sheet just closes.
        if (listener != null && (withPreselectedSubTopics || !subTopicsId.isEmpty())) {
            listener.onSelectedSubTopics(subTopicsId);
        }
        dismiss();
    }
}
