package com.selnenia.vivabahrain.feature.communication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import chatservice.ChatService;

/** The live chat screen (where openLiveChat leads) against the chat service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ActivityDaldarioChatTest.App.class)
public class ActivityDaldarioChatTest {

    /** The app, with the permissions the manifest asks for granted (Robolectric grants none), a fresh analytics client and an image loader. */
    public static class App extends VivaAppClass {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            try {
                Field singleton = Analytics.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                Analytics previous = (Analytics) singleton.get(null);
                if (previous != null) {
                    singleton.set(null, null);
                    previous.shutdown();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
            try {
                Picasso.setSingletonInstance(new Picasso.Builder(this).build());
            } catch (IllegalStateException alreadySet) {
                // an earlier test's app set it (Robolectric starts no content provider, so Picasso.get() has no context)
            }
        }
    }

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

    private static String shown(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            text.append(((TextView) ((ViewGroup) item).getChildAt(0)).getText()).append('\n');
        }
        return text.toString();
    }

    private static int openConnections() {
        try {
            return ChatService.startFromSetting().openConnections();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void userTalksWithTheAgentAndLeavingEndsTheSession() throws Exception {
        ActivityController<ActivityDaldarioChat> controller = Robolectric.buildActivity(ActivityDaldarioChat.class).setup();
        ActivityDaldarioChat activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clProgress).getVisibility());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("chat_fragment_tag") != null);
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("chat_fragment_tag");
        View root = chat.requireView();
        Button send = root.findViewById(com.daldario.cloud.ui.R.id.chat_send);
        waitFor(send::isEnabled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.GONE, activity.findViewById(R.id.clProgress).getVisibility());

        ((EditText) root.findViewById(com.daldario.cloud.ui.R.id.chat_input)).setText("Is roaming active on my line?");
        send.performClick();
        ListView list = root.findViewById(com.daldario.cloud.ui.R.id.chat_list);
        waitFor(() -> shown(list).contains("You asked"));
        String conversation = shown(list);
        assertTrue(conversation, conversation.contains("Is roaming active on my line?\n"));
        assertTrue(conversation, conversation.contains("You asked: \"Is roaming active on my line?\". Let me look into it for you."));
        assertEquals(1, openConnections());

        controller.pause().stop().destroy();
        waitFor(() -> openConnections() == 0);
    }

    @Test
    public void unreachableChatServiceShowsTheGenericErrorAndCloses() throws Exception {
        String setting = System.getProperty("viva.chat");
        System.setProperty("viva.chat", "http://127.0.0.1:1");
        try {
            ActivityDaldarioChat activity = Robolectric.buildActivity(ActivityDaldarioChat.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog.findViewById(android.R.id.message);
            assertNotNull(message);
            assertEquals(activity.getString(R.string.err_generic), message.getText().toString());
            dialog.findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            System.setProperty("viva.chat", setting);
        }
    }
}
