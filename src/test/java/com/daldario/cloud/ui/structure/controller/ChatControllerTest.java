package com.daldario.cloud.ui.structure.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.daldario.cloud.integration.messenger.MessengerAccount;
import com.daldario.cloud.ui.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import chatservice.ChatService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatControllerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        BackendServer.startFromSetting();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static String shown(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            text.append(((TextView) ((android.view.ViewGroup) item).getChildAt(0)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void userTalksWithTheAgentAndLeavingEndsTheSession() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        ChatController.ChatLoadResponse[] loaded = new ChatController.ChatLoadResponse[1];
        MessengerAccount account = new MessengerAccount("DALDARIO_DEPLOYMENT_ID", "mypurecloud.de");
        java.util.Map<String, String> attributes = new java.util.HashMap<>();
        attributes.put("Customer_Name", "Sara Ahmed");
        account.setCustomAttributes(attributes);
        ChatController chat = new ChatController.Builder(activity).build(account, response -> loaded[0] = response);
        waitFor(() -> loaded[0] != null);
        assertNull(loaded[0].getError());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, loaded[0].getFragment()).commitNow();

        View root = loaded[0].getFragment().requireView();
        Button send = root.findViewById(R.id.chat_send);
        waitFor(send::isEnabled);
        ((EditText) root.findViewById(R.id.chat_input)).setText("Is roaming active on my line?");
        send.performClick();

        ListView list = root.findViewById(R.id.chat_list);
        waitFor(() -> shown(list).contains("You asked"));
        String conversation = shown(list);
        assertTrue(conversation, conversation.contains("Is roaming active on my line?"));
        assertTrue(conversation, conversation.contains("Hello Sara Ahmed. You asked: \"Is roaming active on my line?\""));
        assertEquals(1, ChatService.startFromSetting().openConnections());

        chat.destruct();
        waitFor(() -> {
            try {
                return ChatService.startFromSetting().openConnections() == 0;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void unreachableChatServiceGivesTheLoadError() throws Exception {
        String setting = System.getProperty("viva.chat");
        System.setProperty("viva.chat", "http://127.0.0.1:1");
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            ChatController.ChatLoadResponse[] loaded = new ChatController.ChatLoadResponse[1];
            new ChatController.Builder(activity).build(new MessengerAccount("DALDARIO_DEPLOYMENT_ID", "mypurecloud.de"),
                    response -> loaded[0] = response);
            waitFor(() -> loaded[0] != null);
            assertNotNull(loaded[0].getError());
            assertEquals("configuration_error", loaded[0].getError().getErrorCode());
            assertNull(loaded[0].getFragment());
        } finally {
            System.setProperty("viva.chat", setting);
        }
    }
}
