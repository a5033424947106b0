/*
 * Tests of the live chat as it opens from the home screen's chat card. openChatFromHome signs in,
 * waits for the card's click listener, taps it and returns the chat screen. shown renders every
 * list position into text, and openConnections asks the chat service how many sessions are open.
 * The first test sends a question, reads the agent's answer and checks that closing the screen
 * closes its session. The second points the viva.chat property at an address that cannot be
 * reached for the test's run and expects the generic error dialog to close the screen.
 */
package com.selnenia.vivabahrain.feature.communication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.MainScreenTest;
import com.selnenia.vivabahrain.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import chatservice.ChatService;

/** The live chat as the home screen opens it (main screen → chat) against the chat service stand-in. */
public class ActivityDaldarioChatTest extends AppTestBase {

    private Activity openChatFromHome() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        View chat = MainScreenTest.top(main).requireView().findViewById(R.id.clChat);
        // The card gets its listener only when the home screen is ready, so tapping earlier would
        // do nothing.
        waitUntil(chat::hasOnClickListeners, TIMEOUT_MS, "no chat on the home screen");
        tap(chat);
        Activity opened = waitForNextActivity();
        assertEquals(ActivityDaldarioChat.class, opened.getClass());
        return opened;
    }

    /**
     * Builds each row with getView and no view to reuse, takes its first child as the message
     * TextView and puts one message on each line.
     */
    private static String shown(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            text.append(((TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(0)).getText()).append('\n');
        return text.toString();
    }

    /**
     * Turns the checked IOException into an unchecked one so the call can be used inside a wait
     * condition.
     */
    private static int openConnections() {
        try {
            return ChatService.startFromSetting().openConnections();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void userTalksWithTheAgentAndLeavingEndsTheSession() {
        FragmentActivity chat = (FragmentActivity) openChatFromHome();
        // The progress overlay shows as soon as the chat opens, before the service connects.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.clProgress).getVisibility());
        waitUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("chat_fragment_tag") != null, TIMEOUT_MS, "no chat");
        View root = chat.getSupportFragmentManager().findFragmentByTag("chat_fragment_tag").requireView();
        Button send = root.findViewById(com.daldario.cloud.ui.R.id.chat_send);
        // Send is enabled only once the chat is connected.
        waitUntil(send::isEnabled, TIMEOUT_MS, "not connected");
        waitUntil(() -> chat.findViewById(R.id.clProgress).getVisibility() == View.GONE, TIMEOUT_MS, "still loading");

        ((EditText) root.findViewById(com.daldario.cloud.ui.R.id.chat_input)).setText("Is roaming active on my line?");
        send.performClick();
        ListView list = root.findViewById(com.daldario.cloud.ui.R.id.chat_list);
        // The agent's reply starts with "You asked", so its arrival means the round trip is
        // complete.
        waitUntil(() -> shown(list).contains("You asked"), TIMEOUT_MS, "no answer");
        String conversation = shown(list);
        assertTrue(conversation, conversation.contains("Is roaming active on my line?\n"));
        assertTrue(conversation, conversation.contains("You asked: \"Is roaming active on my line?\". Let me look into it for you."));
        // Exactly one session is open for this chat.
        assertEquals(1, openConnections());

        chat.finish();
        closeActivities();
        // Closing the screen must close the session on the service side too.
        waitUntil(() -> openConnections() == 0, TIMEOUT_MS, "the session stayed open");
    }

    @Test
    public void unreachableChatServiceShowsTheGenericErrorAndCloses() {
        // Saved so the finally block can put the setting back.
        String setting = System.getProperty("viva.chat");
        // The chat service address is set to a port on the local machine where the connection
        // fails.
        System.setProperty("viva.chat", "http://127.0.0.1:1");
        try {
            Activity chat = openChatFromHome();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), TIMEOUT_MS, "no error");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(chat.getString(R.string.err_generic), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.findViewById(android.R.id.button1).performClick();
            // Running the main looper's queued work lets the dialog's button finish the screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(chat.isFinishing());
        } finally {
            System.setProperty("viva.chat", setting);
        }
    }
}
