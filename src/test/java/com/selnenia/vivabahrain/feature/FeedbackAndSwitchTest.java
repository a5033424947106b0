package com.selnenia.vivabahrain.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperience;
import com.selnenia.vivabahrain.feature.feedback.ActivityExperienceSuccess;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.AddonEndpoints;

/** App feedback: a rating with a topic is sent and thanked for. */
public class FeedbackAndSwitchTest extends AppTestBase {

    @Test
    public void ratingWithATopicIsSent() {
        signIn(POSTPAID, POSTPAID_PASSWORD);
        // As the help center's stars open it (FragmentHelpCenter): the chosen rating.
        Activity experience = startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityExperience.class).putExtra("RATING", 5));
        View[] topic = new View[1];
        waitUntil(() -> (topic[0] = taggedTopic(experience.findViewById(R.id.clTopics))) != null, TIMEOUT_MS, "no topics shown");
        topic[0].performClick();
        runFor(500);
        experience.findViewById(R.id.btnAct).performClick();

        assertTrue(waitForNextActivity() instanceof ActivityExperienceSuccess);
        List<JSONObject> sent = AddonEndpoints.submissions(backend.store, "feedback");
        assertEquals(5, sent.get(sent.size() - 1).optInt("rating"));
        assertEquals(((FeedbackTopic) topic[0].getTag()).getTitle(), sent.get(sent.size() - 1).optString("topic"));
    }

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
