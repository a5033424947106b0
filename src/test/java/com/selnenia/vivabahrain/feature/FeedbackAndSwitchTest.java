/*
 * Runs the app-feedback and switch-request flows from the prepaid main screen and checks the
 * records they leave in the backend store. openFeedback opens the feedback screen by its native
 * route. waitForTopic polls until taggedTopic's depth-first search finds a view tagged with a
 * FeedbackTopic. assertSent waits for the thanks screen and compares the newest "feedback"
 * submission with the rating and the topic's title. The switch test fills the form, picks the
 * current line type in a sheet and the new one on the next screen, then checks the newest
 * "switch-requests" record.
 */
package com.selnenia.vivabahrain.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.app.Dialog;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.switchtostc.ui.ActivitySTS;
import com.selnenia.vivabahrain.feature.switchtostc.ui.ActivitySTSSwitchLineType;
import com.selnenia.vivabahrain.feature.switchtostc.ui.ActivitySTSSwitchRequestRecieved;
import com.selnenia.vivabahrain.lib.CustomEditText;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperience;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperienceSuccess;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.AddonEndpoints;

/** App feedback: a rating with a topic is sent and thanked for; a switch-to-us request is received. */
public class FeedbackAndSwitchTest extends AppTestBase {

    @Test
    public void ratingWithATopicIsSent() {
        // Each test opens its own feedback screen after a fresh sign-in.
        Activity experience = openFeedback();
        // Choosing a rating makes the screen load the topics for that rating.
        experience.findViewById(R.id.ivStar5).performClick();
        // The topics show up after the rating, not at once, so they are polled for.
        View topic = waitForTopic(experience);
        topic.performClick();
        // Gives the topic selection time to settle before Send is pressed.
        runFor(500);
        experience.findViewById(R.id.btnAct).performClick();

        // A five-star rating needs only a topic, so one click on it is enough to send.
        assertSent(5, topic);
    }

    @Test
    public void ratingChangedToLowNeedsANewTopicBeforeSending() {
        // Starts like the five-star test, then lowers the rating after a topic has been picked.
        Activity experience = openFeedback();
        experience.findViewById(R.id.ivStar5).performClick();
        waitForTopic(experience).performClick();
        runFor(500);
        // the user changes the rating to 2 stars: the topics are asked again, and send waits for one
        experience.findViewById(R.id.ivStar2).performClick();
        // Lowering the rating shows the topics again and drops the earlier choice.
        View topic = waitForTopic(experience);
        // Send is pressed while no topic is picked for the new rating.
        experience.findViewById(R.id.btnAct).performClick();
        runFor(1000);
        // The progress view staying GONE shows that no send started; the message is only printed
        // when this check fails.
        assertEquals("the screen stays busy", View.GONE, experience.findViewById(R.id.clProgress).getVisibility());

        // For a low rating, clicking a topic opens a dialog of subtopics, and one of them must be
        // chosen.
        topic.performClick();
        // findViewById returns the first matching descendant, so this clicks the first subtopic in
        // the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSubTopics).findViewById(R.id.llClick).performClick();
        // Done closes the subtopic dialog and keeps the choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtHeaderDone).performClick();
        runFor(500);
        experience.findViewById(R.id.btnAct).performClick();

        // The record must carry the lowered rating, 2, not the first one.
        assertSent(2, topic);
    }

    /** Opens app feedback from the prepaid line's main screen. */
    private Activity openFeedback() {
        // Signs in and returns the main screen once it has loaded.
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // Opens the screen the way the "settings/feedback" route does, for the current profile.
        main.openNativeScreen("settings/feedback", DataAccess.getInstance().getCurrentProfile());
        Activity experience = waitForNextActivity();
        assertTrue(experience instanceof ActivityExperience);
        return experience;
    }

    /** The first topic that the rating shows, once shown. */
    private View waitForTopic(Activity experience) {
        // A one-element array, because the lambda cannot assign to a local variable.
        View[] topic = new View[1];
        // The assignment inside the condition keeps the view that the last poll found.
        waitUntil(() -> (topic[0] = taggedTopic(experience.findViewById(R.id.clTopics))) != null, TIMEOUT_MS, "no topics shown");
        return topic[0];
    }

    /** The thanks screen follows, and the server got the feedback with this rating and topic. */
    private void assertSent(int rating, View topic) {
        assertTrue(waitForNextActivity() instanceof ActivityExperienceSuccess);
        // Earlier tests may have added entries, so only the newest one is checked; get(size − 1)
        // throws if the list is empty.
        List<JSONObject> sent = AddonEndpoints.submissions(backend.store, "feedback");
        assertEquals(rating, sent.get(sent.size() - 1).optInt("rating"));
        // The record's "topic" must equal the title of the FeedbackTopic stored in the clicked
        // view's tag.
        assertEquals(((FeedbackTopic) topic.getTag()).getTitle(), sent.get(sent.size() - 1).optString("topic"));
    }

    @Test
    public void switchRequestFromTheMenuLinkIsReceived() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // Opens the form through the "switchtostc" route, as the menu link does.
        main.openNativeScreen("switchtostc", DataAccess.getInstance().getCurrentProfile());
        Activity form = waitForNextActivity();
        assertTrue(form instanceof ActivitySTS);
        ((CustomEditText) form.findViewById(R.id.edtName)).setText("Omar Khalid");
        ((EditText) form.findViewById(R.id.edtContactNumber).findViewById(R.id.edtComponent)).setText("39887766");
        // The line-type field opens a selection sheet as a dialog.
        form.findViewById(R.id.edtCurrentLineType).findViewById(R.id.viewSelectorClick).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.viewPrepaidVoice).performClick();
        // Continue closes the sheet and keeps the prepaid voice choice.
        sheet.findViewById(R.id.btnContinue).performClick();
        // Picks the current operator from the provider options.
        form.findViewById(R.id.viewProvidersOptions).findViewById(R.id.viewZain).performClick();
        // A complete form moves on to the new-line-type screen.
        form.findViewById(R.id.btnAct).performClick();

        Activity lineType = waitForNextActivity();
        assertTrue(lineType instanceof ActivitySTSSwitchLineType);
        // The new line type is picked on its own screen, separate from the current one.
        lineType.findViewById(R.id.viewPostpaidVoice).performClick();
        lineType.findViewById(R.id.btnAct).performClick();

        // The request-received screen shows that the backend accepted the request.
        assertTrue(waitForNextActivity() instanceof ActivitySTSSwitchRequestRecieved);
        List<JSONObject> sent = AddonEndpoints.submissions(backend.store, "switch-requests");
        JSONObject request = sent.get(sent.size() - 1);
        assertEquals("39887766", request.optString("contact"));
        assertEquals("Zain", request.optString("operator"));
        // The new line is stored as the app's code string for postpaid voice, not as the label on
        // screen.
        assertEquals(form.getString(R.string.sts_line_code_postpaid_voice), request.optString("new_line"));
    }

    /**
     * Checks the view itself first, then each child in order, and returns the first tagged view in
     * pre-order, or null.
     */
    private static View taggedTopic(View view) {
        if (view.getTag() instanceof FeedbackTopic) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = taggedTopic(((ViewGroup) view).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }
}
