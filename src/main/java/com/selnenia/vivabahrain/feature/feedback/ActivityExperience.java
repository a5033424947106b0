/*
 * Collects a star rating and feedback reasons, then submits them. Picking 1–3 or 4–5 stars shows
 * the matching header and a Flow-laid-out chip list of topics, fetched on a background thread
 * through loadTopicsWorker and cached in topics. Tapping a chip records it in mapSelectedTopics,
 * replacing any earlier choice; with a low rating, topics that have sub-topics first open a sheet
 * to pick them. Once a topic is chosen, the action button submits the rating, topic title,
 * sub-topics and optional description, then opens the success screen. Network calls run on plain
 * threads and post their results back through a main-looper Handler.
 */
package com.selnenia.vivabahrain.feature.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.feedback.element.SheetOptionalDescription;
import com.selnenia.vivabahrain.feature.feedback.element.SheetSubTopics;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.SingleWorker2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityExperience extends ActionBarActivityBase {

    //*********************************//
    //************* Data **************//
    //*********************************//
    private int selectedRating = 0;
    /**
     * Root view of the most recently clicked topic chip, used to restore the old chip's look when
     * another topic replaces it.
     */
    private View selectedView = null;
    /**
     * Cached topic list; stays null until the worker's posted callback stores a successful result,
     * so getTopics fetches again while it is null.
     */
    private ArrayList<FeedbackTopic> topics = null;
    /**
     * Chosen topics keyed by getCounter(); topicClick removes any earlier entry before adding a
     * new one, so it holds at most one topic.
     */
    private final HashMap<Integer,FeedbackTopic> mapSelectedTopics = new HashMap<>();
    /**
     * Sub-topics picked in the sheet for the selected low-rating topic; cleared on every reset and
     * every high-rating click.
     */
    private final ArrayList<String> selectedSubTopics = new ArrayList<>();
    private String selectedOptionalDescription = null;
    /**
     * Copied from the fetched feedback data and passed to the sub-topics sheet.
     */
    private int maxReasons = 0;

    //*********************************//
    //************* Elements **********//
    //*********************************//
    private View viewHeaderNegative;
    private View viewHeaderPositive;
    private Flow flowLayout;
    private ConstraintLayout viewTopics;
    private View viewOptionalDescription;

    private ImageView ivStar1;
    private ImageView ivStar2;
    private ImageView ivStar3;
    private ImageView ivStar4;
    private ImageView ivStar5;

    private Button btnAct;

    //*********************************//
    //***************Workers***********//
    //*********************************//
    private final SingleWorker2 loadTopicsWorker = new SingleWorker2(worker -> {
        if (topics == null) {
            final DataResult result = DataAccess.getInstance().initFeedback(true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result.succeeded()) {
                    ParseProvider.FeedbackReasons data = (ParseProvider.FeedbackReasons) result.getData();
                    topics = data.topics;
                    maxReasons = data.maxReasons;
                }
            });
            return result;
        } else {
            return new DataResult().succeeds(topics);
        }
    }, 60000);

    //*********************************//
    //************ Live Cycle *********//
    //*********************************//
    @Override protected void onCreate() {
        // The fetch starts before the views are looked up so it overlaps with setup;
        // loadComponents must run before initialize because reset and the listeners use the view
        // fields.
        preLoadData();
        loadComponents();
        initialize();
    }

    @Override protected void onRestoreState(Bundle state) {

    }

    @Override protected void onSaveState(Bundle state) {

    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    //*********************************//
    //********** Load data ************//
    //*********************************//
    private void preLoadData() {
        // Runs the worker on a new thread so the network call stays off the main thread.
        new Thread(loadTopicsWorker::startWork).start();
    }
    public DataResult loadTopics() {
        // Called from the background thread in getTopics, never from the main thread.
        return (DataResult) loadTopicsWorker.startWork(false);
    }

    //*********************************//
    //************ components **********//
    //*********************************//
    @Override protected int getContentView() {
        return R.layout.activity_experience;
    }
    @Override public void displayProgress() {
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
    }
    @Override public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbProgress).setVisibility(View.GONE);

        return true;
    }

    private void loadComponents() {
        viewHeaderNegative = findViewById(R.id.viewHeaderNegative);
        viewHeaderPositive = findViewById(R.id.viewHeaderPositive);
        viewTopics = findViewById(R.id.clTopics);
        viewOptionalDescription = findViewById(R.id.viewOptionalDescription);

        ivStar1 = findViewById(R.id.ivStar1);
        ivStar2 = findViewById(R.id.ivStar2);
        ivStar3 = findViewById(R.id.ivStar3);
        ivStar4 = findViewById(R.id.ivStar4);
        ivStar5 = findViewById(R.id.ivStar5);

        btnAct = findViewById(R.id.btnAct);

        flowLayout = findViewById(R.id.flowLayout);
    }

    private void initialize() {
        // Puts the screen in its empty state: headers and topics hidden, stars emptied, no
        // selection.
        reset(true);

        // Each star's tag is its rating value, which clickListenerSelectStars reads back as an
        // int.
        ivStar1.setTag(1);
        ivStar2.setTag(2);
        ivStar3.setTag(3);
        ivStar4.setTag(4);
        ivStar5.setTag(5);

        ivStar1.setOnClickListener(clickListenerSelectStars);
        ivStar2.setOnClickListener(clickListenerSelectStars);
        ivStar3.setOnClickListener(clickListenerSelectStars);
        ivStar4.setOnClickListener(clickListenerSelectStars);
        ivStar5.setOnClickListener(clickListenerSelectStars);


        findViewById(R.id.ivClose).setOnClickListener(new OnSingleClickListener() {
            @Override public void onPerformClick(View view) {
                goBack();
            }
        });
        // Each header has its own clear link, and both share one listener.
        viewHeaderPositive.findViewById(R.id.txtClear).setOnClickListener(clickListenerClearSelection);
        viewHeaderNegative.findViewById(R.id.txtClear).setOnClickListener(clickListenerClearSelection);

        viewOptionalDescription.setOnClickListener(clickListenerOptionalDescription);

        // The button stays disabled until topicClick has a selected topic.
        disableButtonAct(btnAct);

        if (getIntent() != null) {
            // A missing extra yields the default -1, so only a supplied rating is preselected; a
            // value outside 1–5 fills no star in the switch, but a header is still shown.
            if (getIntent().getIntExtra("RATING",-1) != -1) {
                selectRating(getIntent().getIntExtra("RATING",-1));
            }
        }
    }

    //*********************************//
    //********** Functional ***********//
    //*********************************//
    private void reset(boolean removeDescription) {
        viewHeaderNegative.setVisibility(View.GONE);
        viewHeaderPositive.setVisibility(View.GONE);
        viewTopics.setVisibility(View.GONE);

        // The description row stays visible whenever it already holds text, even with no topic
        // chosen.
        viewOptionalDescription.setVisibility(((TextView)viewOptionalDescription.findViewById(R.id.txtDesc)).getText().length() > 0 ? View.VISIBLE : View.GONE);

        // Despite its name, the flag only controls whether the five stars are emptied; the
        // description text is never cleared here.
        if (removeDescription) {
            ivStar5.setImageResource(R.drawable.img_f_star);
            ivStar4.setImageResource(R.drawable.img_f_star);
            ivStar3.setImageResource(R.drawable.img_f_star);
            ivStar2.setImageResource(R.drawable.img_f_star);
            ivStar1.setImageResource(R.drawable.img_f_star);
        }

        // selectedRating is left as is, so callers such as the clear listener can re-show the
        // right header.
        clearFlowChildren();
        mapSelectedTopics.clear();
        selectedSubTopics.clear();
        selectedView = null;
        disableButtonAct(btnAct);
    }
    private void clearFlowChildren() {
        // Flow only positions the views it references, so each referenced chip must also be
        // removed from Flow's parent before the id list is emptied.
        for (int id : flowLayout.getReferencedIds()) {
            View view = findViewById(id);
            ((ViewGroup)flowLayout.getParent()).removeView(view);
        }

        flowLayout.setReferencedIds(new int[]{});
    }
    private void selectRating(int rating) {
        // True when no rating exists yet or when the rating crosses between the 1–3 and 4–5
        // groups. From 2 to 5: (false||true)&&(true||false) is true, so everything resets. From 4
        // to 5: (true||true)&&(false||false) is false, so only the stars are emptied and the topic
        // selection and header are kept.
        if (
                selectedRating == 0
                || ((selectedRating > 3 || rating > 3) && (selectedRating <= 3 || rating <= 3))
        ) {
            reset(true);
        } else {
            ivStar5.setImageResource(R.drawable.img_f_star);
            ivStar4.setImageResource(R.drawable.img_f_star);
            ivStar3.setImageResource(R.drawable.img_f_star);
            ivStar2.setImageResource(R.drawable.img_f_star);
            ivStar1.setImageResource(R.drawable.img_f_star);
        }

        // Cases fall through, so rating 3 fills stars 3, 2 and 1; any other value fills none.
        switch (rating) {
            case 5:
                ivStar5.setImageResource(R.drawable.img_f_star_filled);
                // falls through
            case 4:
                ivStar4.setImageResource(R.drawable.img_f_star_filled);
                // falls through
            case 3:
                ivStar3.setImageResource(R.drawable.img_f_star_filled);
                // falls through
            case 2:
                ivStar2.setImageResource(R.drawable.img_f_star_filled);
                // falls through
            case 1:
                ivStar1.setImageResource(R.drawable.img_f_star_filled);
                break;
        }

        if (rating <= 3) {
            viewHeaderNegative.setVisibility(View.VISIBLE);
        } else {
            viewHeaderPositive.setVisibility(View.VISIBLE);
        }

        // Re-evaluated before selectedRating is updated below, so it still compares the old rating
        // with the new one; topics are reloaded only on a group change.
        if (
                selectedRating == 0
                || ((selectedRating > 3 || rating > 3) && (selectedRating <= 3 || rating <= 3))
        ) {
            getTopics();
        }

        // Must come last: both conditions above and the delayed displayTopics depend on the old
        // value being read first and the new value being in place afterwards.
        selectedRating = rating;
    }
    private void getTopics() {
        if (topics != null) {
            // The 300 ms delay means displayTopics reads selectedRating after selectRating has
            // stored the new value, which picks the matching click listener.
            new Handler(Looper.getMainLooper()).postDelayed(() -> displayTopics(topics), 300);
        } else {
            displaySkeletons();
            new Thread(() -> {
                DataResult result = loadTopics();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Clears chips before the checks so an error result does not leave old chips
                    // on screen.
                    clearFlowChildren();

                    // If either check returns true, no topics are displayed.
                    if (preProcessResult(result)) {
                        return;
                    }

                    if (checkDataResultError(result, ParseProvider.FeedbackReasons.class,true)) {
                        return;
                    }

                    // Reads the topics from the result itself rather than from the topics field,
                    // whose assignment is a separate posted task.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> displayTopics(((ParseProvider.FeedbackReasons) result.getData()).topics), 300);
                });
            }).start();
        }
    }
    /**
     * An empty list shows the topics area with no chips; chips from any earlier call are removed
     * first.
     */
    private void displayTopics(ArrayList<FeedbackTopic> topics) {
        viewTopics.setVisibility(View.VISIBLE);
        clearFlowChildren();

        for (FeedbackTopic topic : topics) {
            // Passing viewTopics gives the chip layout params without attaching it, since it is
            // added explicitly below.
            View topicView = getLayoutInflater().inflate(R.layout.view_f_topic,viewTopics,false);
            // Flow references children by id, so each inflated chip needs a unique id before being
            // added to it.
            topicView.setId(View.generateViewId());

            ((TextView)topicView.findViewById(R.id.txtTopic)).setText(topic.getTitle());
            ((TextView)topicView.findViewById(R.id.txtTopicSelected)).setText(topic.getTitle());

            // A topic shows either a loaded image or a font-icon glyph; the other view is made
            // INVISIBLE, so both occupy the same space.
            if (topic.isWithImage()) {
                topicView.findViewById(R.id.txtTopicIcon).setVisibility(View.INVISIBLE);
                topicView.findViewById(R.id.ivTopicIcon).setVisibility(View.VISIBLE);

                Picasso.get().load(topic.getImage()).into((ImageView) topicView.findViewById(R.id.ivTopicIcon));
            } else {
                topicView.findViewById(R.id.txtTopicIcon).setVisibility(View.VISIBLE);
                topicView.findViewById(R.id.ivTopicIcon).setVisibility(View.INVISIBLE);
                ((TextView)topicView.findViewById(R.id.txtTopicIcon)).setText(Environment.getFontIconCode(topic.getIcon()));
            }

            // The topic is stored on the clickable area so the click listeners can recover it with
            // getTag().
            topicView.findViewById(R.id.llClick).setTag(topic);
            // Low ratings use a listener built with OnSingleClickListener(300); high ratings use a
            // plain lambda. Both call topicClick.
            topicView.findViewById(R.id.llClick).setOnClickListener(selectedRating > 3 ? clickListenerSelectTopicPositive : clickListenerSelectTopicNegative);

            topicView.setVisibility(View.VISIBLE);
            viewTopics.addView(topicView);
            // Adds the chip's id to Flow's references so Flow lays it out; the chip itself was
            // added to viewTopics on the line above.
            flowLayout.addView(topicView);
        }
    }

    private void displaySkeletons() {

    }

    private void selectTopic(View view, FeedbackTopic menuItem, ArrayList<String> subTopics) {
        // Swaps the title for its selected variant, shows the check image and hides both icon
        // views.
        view.findViewById(R.id.txtTopicSelected).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtTopic).setVisibility(View.GONE);
        view.findViewById(R.id.ivTopicSelected).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivTopicIcon).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.txtTopicIcon).setVisibility(View.INVISIBLE);
        view.setBackgroundResource(R.drawable.shape_f_topic_selected);
    }
    private void unselectTopic(View view, FeedbackTopic menuItem, ArrayList<String> subTopics) {
        view.findViewById(R.id.txtTopicSelected).setVisibility(View.GONE);
        view.findViewById(R.id.txtTopic).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivTopicSelected).setVisibility(View.GONE);
        // Restores whichever icon the topic uses, matching the choice made in displayTopics.
        view.findViewById(R.id.ivTopicIcon).setVisibility(menuItem.isWithImage() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.txtTopicIcon).setVisibility(menuItem.isWithImage() ? View.INVISIBLE : View.VISIBLE);
        view.setBackgroundResource(R.drawable.shape_f_topic_selectable);
    }
    private void selectTopic(View view, FeedbackTopic menuItem) {
        view.findViewById(R.id.txtTopicSelected).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtTopic).setVisibility(View.GONE);
        view.findViewById(R.id.ivTopicSelected).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivTopicIcon).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.txtTopicIcon).setVisibility(View.INVISIBLE);
        view.setBackgroundResource(R.drawable.shape_f_topic_selected);
    }
    private void unselectTopic(View view, FeedbackTopic menuItem) {
        view.findViewById(R.id.txtTopicSelected).setVisibility(View.GONE);
        view.findViewById(R.id.txtTopic).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivTopicSelected).setVisibility(View.GONE);
        view.findViewById(R.id.ivTopicIcon).setVisibility(menuItem.isWithImage() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.txtTopicIcon).setVisibility(menuItem.isWithImage() ? View.INVISIBLE : View.VISIBLE);
        view.setBackgroundResource(R.drawable.shape_f_topic_selectable);
    }

    private void openOptionalDescription(String existingText) {
        // The sheet opens with the current description, which is null until one has been entered.
        SheetOptionalDescription sheetOptionalDescription = new SheetOptionalDescription(this,existingText);
        sheetOptionalDescription.display(text -> {
            // The trimmed text is both stored for submission and shown in the description row.
            selectedOptionalDescription = text.trim();
            ((TextView)viewOptionalDescription.findViewById(R.id.txtDesc)).setText(selectedOptionalDescription);
        });
    }
    private void actClick() {
        // The progress overlay covers the screen until the submit result comes back.
        displayProgress();

        new Thread(() -> {
            // mapSelectedTopics holds at most one entry, so the first value is the single chosen
            // topic; the button's listener is only attached while the map is non-empty.
            DataResult result = DataAccess.getInstance().submitFeedback(selectedRating,mapSelectedTopics.values().iterator().next().getTitle(),selectedSubTopics,selectedOptionalDescription, true);

            new Handler(Looper.getMainLooper()).post(() -> {
                hideProgress();

                if (checkDataResultError(result)) {
                    return;
                }

                Intent intent = new Intent(this, ActivityExperienceSuccess.class);
                // POSITIVE is 1 for ratings of 4 or 5 and 0 for 1 to 3.
                intent.putExtra("POSITIVE",selectedRating > 3 ? 1 : 0);
                startActivity(intent);
                // Finishing removes this screen so going back from the success screen does not
                // return here.
                finish();
            });
        }).start();
    }

    //*********************************//
    //********** Navigation ***********//
    //*********************************//
    @Override public void goBack() {
        finish();
    }

    //*********************************//
    //**************Actions************//
    //*********************************//
    private void topicClick(View view, FeedbackTopic topic) {
        // Set to the currently selected topic when it differs from the clicked one, so it can be
        // replaced. For example, with A selected, clicking B gives A; clicking A again gives null.
        FeedbackTopic newSelection = null;

        if (!mapSelectedTopics.isEmpty() && !mapSelectedTopics.containsKey(topic.getCounter())) {
            newSelection = mapSelectedTopics.values().iterator().next();
        }

        if (selectedRating <= 3) {
            // multiple + input
            SheetSubTopics subTopicsSheet = new SheetSubTopics(this, maxReasons,topic.getTitle(),topic.getSubTopics(),mapSelectedTopics.containsKey(topic.getCounter()) ? selectedSubTopics : new ArrayList<>());

            if (topic.getSubTopics().isEmpty()) {
                // The clicked view is the chip's clickable area; its parent is the chip view whose
                // children are toggled.
                View rootView = (View)view.getParent();
                // Example: with A selected, a click on A unselects it and empties the map, so the
                // button is disabled. A click on B unselects A via selectedView, removes A and
                // selects B.
                if (mapSelectedTopics.containsKey(topic.getCounter())) {
                    // + remove
                    unselectTopic(rootView,topic,topic.getSubTopics());
                    mapSelectedTopics.remove(topic.getCounter());
                } else {
                    // + add
                    if (newSelection != null) {
                        unselectTopic(selectedView,newSelection,selectedSubTopics);
                        mapSelectedTopics.remove(newSelection.getCounter());
                    }

                    selectTopic(rootView,topic,topic.getSubTopics());
                    mapSelectedTopics.put(topic.getCounter(),topic);
                }

                // Topics without sub-topics carry no sub-topic selection.
                selectedSubTopics.clear();

                if (!mapSelectedTopics.isEmpty()) {
                    viewOptionalDescription.setVisibility(View.VISIBLE);
                    enableButtonAct(btnAct,clickListenerAct);
                } else {
                    // With no topic selected, the description row only stays visible if it already
                    // holds text.
                    viewOptionalDescription.setVisibility(((TextView)viewOptionalDescription.findViewById(R.id.txtDesc)).getText().length() > 0 ? View.VISIBLE : View.GONE);
                    disableButtonAct(btnAct);
                }

                selectedView = rootView;
            } else {
                // Copied to an effectively final local so the sheet callback lambda can use it.
                FeedbackTopic finalNewSelection = newSelection;
                subTopicsSheet.display(subTopics -> {
                    View rootView = (View)view.getParent();
                    // A non-empty pick selects this topic and replaces the earlier one. An empty
                    // pick unselects this topic and removes it from the map.
                    if (!subTopics.isEmpty()) {
                        // + add
                        if (finalNewSelection != null) {
                            unselectTopic(selectedView,finalNewSelection,selectedSubTopics);
                            mapSelectedTopics.remove(finalNewSelection.getCounter());
                        }

                        selectTopic(rootView,topic,subTopics);
                        mapSelectedTopics.put(topic.getCounter(),topic);
                    } else {
                        // + remove
                        unselectTopic(rootView,topic,subTopics);
                        mapSelectedTopics.remove(topic.getCounter());
                    }

                    selectedSubTopics.clear();
                    // The sheet's result replaces any earlier sub-topic selection.
                    selectedSubTopics.addAll(subTopics);

                    if (!mapSelectedTopics.isEmpty()) {
                        viewOptionalDescription.setVisibility(View.VISIBLE);
                        enableButtonAct(btnAct,clickListenerAct);
                    } else {
                        viewOptionalDescription.setVisibility(((TextView)viewOptionalDescription.findViewById(R.id.txtDesc)).getText().length() > 0 ? View.VISIBLE : View.GONE);
                        disableButtonAct(btnAct);
                    }

                    selectedView = rootView;
                });
            }



        } else {
            // single -strict
            selectedSubTopics.clear();
            // High ratings toggle the topic directly with no sub-topic sheet, keeping at most one
            // topic selected.
            View rootView = (View)view.getParent();
            if (mapSelectedTopics.containsKey(topic.getCounter())) {
                // + remove
                unselectTopic(rootView,topic);
                mapSelectedTopics.remove(topic.getCounter());
            } else {
                // + add
                if (newSelection != null) {
                    // selectedView still points at the chip of the topic being replaced, because
                    // it is updated only at the end of each click.
                    unselectTopic(selectedView,newSelection,selectedSubTopics);
                    mapSelectedTopics.remove(newSelection.getCounter());
                }

                selectTopic(rootView,topic);
                mapSelectedTopics.put(topic.getCounter(),topic);
            }

            if (!mapSelectedTopics.isEmpty()) {
                viewOptionalDescription.setVisibility(View.VISIBLE);
                enableButtonAct(btnAct,clickListenerAct);
            } else {
                viewOptionalDescription.setVisibility(((TextView)viewOptionalDescription.findViewById(R.id.txtDesc)).getText().length() > 0 ? View.VISIBLE : View.GONE);
                disableButtonAct(btnAct);
            }

            selectedView = rootView;
        }
    }

    //*********************************//
    //********** Interactions *********//
    //*********************************//
    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override public void onPerformClick(View v) {
            actClick();
        }
    };
    /**
     * Reads the Integer tag set in initialize as the rating.
     */
    private final View.OnClickListener clickListenerSelectStars = view -> selectRating((int)view.getTag());
    private final View.OnClickListener  clickListenerClearSelection = new OnSingleClickListener() {
        @Override public void onPerformClick(View v) {
            // Does nothing when no topic is selected.
            if (mapSelectedTopics.isEmpty()) {
                return;
            }

            // Passing false keeps the stars filled; reset hides both headers, so the one for the
            // current rating is shown again.
            reset(false);

            if (selectedRating <= 3) {
                viewHeaderNegative.setVisibility(View.VISIBLE);
            } else {
                viewHeaderPositive.setVisibility(View.VISIBLE);
            }

            // Rebuilds the chips from the cached list so every chip is shown unselected.
            displayTopics(topics);

            disableButtonAct(btnAct);
        }
    };
    private final OnSingleClickListener clickListenerSelectTopicNegative = new OnSingleClickListener(300) {
        @Override public void onPerformClick(View v) {
            // The view is the chip's clickable area, whose tag holds the topic set in
            // displayTopics.
            topicClick(v, (FeedbackTopic) v.getTag());
        }
    };
    private final View.OnClickListener clickListenerSelectTopicPositive = view -> topicClick(view, (FeedbackTopic) view.getTag());
    private final OnSingleClickListener clickListenerOptionalDescription = new OnSingleClickListener() {
        @Override public void onPerformClick(View v) {
            // Passes the stored description so the sheet opens with the current text.
            openOptionalDescription(selectedOptionalDescription);
        }
    };
}
