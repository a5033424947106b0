package com.selnenia.vivabahrain.feature.helpcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.communication.ui.ActivityDaldarioChatTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The help center's home (as a guest) against the backend stand-in: its articles load, the search filters them, and the FAQs open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityDaldarioChatTest.App.class)
public class ActivityHelpCenterTest {

    @BeforeClass
    public static void startServices() throws Exception {
        BackendServer.startFromSetting();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    @Test
    public void homeLoadsAndSearchFindsArticlesOrNone() throws Exception {
        ActivityHelpCenter activity = Robolectric.buildActivity(ActivityHelpCenter.class).setup().get();
        View results = activity.findViewById(R.id.viewSearchResults);
        RecyclerView list = activity.findViewById(R.id.rvHelpcenterSearchResults);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clKnowledgeBaseContent).getVisibility());

        EditText search = activity.findViewById(R.id.edtSearch);
        search.setText("roaming");
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clKnowledgeBaseContent).getVisibility());
        int roaming = list.getAdapter().getItemCount();
        assertTrue("roaming articles: " + roaming, roaming >= 2);

        search.setText("zzqx");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, results.getVisibility());

        search.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clKnowledgeBaseContent).getVisibility());

        activity.findViewById(R.id.llFaqs).performClick();
        Intent faqs = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityArtifacts.class.getName(), faqs.getComponent().getClassName());
        ActivityArtifacts artifacts = Robolectric.buildActivity(ActivityArtifacts.class, faqs).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup top = artifacts.findViewById(R.id.llTopArtifacts);
        assertEquals(1, top.getChildCount());
        assertEquals("Why is my balance lower than expected?", ((TextView) top.getChildAt(0).findViewById(R.id.txtArtifact)).getText().toString());
    }
}
