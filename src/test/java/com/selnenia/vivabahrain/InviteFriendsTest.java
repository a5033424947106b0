/*
 * Checks the invite-friends screen reached through the main screen's menu link. The first test
 * reads the offer texts as the backend serves them. The second wraps the get-invites endpoint to
 * add a differing postpaid section, then checks that a prepaid account still sees only the prepaid
 * texts. Both tests wait for btnInviteFriends to be shown, which marks the invites as loaded,
 * before reading the visible texts.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import backend.BackendServer;

/** Invite friends from the main screen's menu link: the offer the stand-in gives the account. */
public class InviteFriendsTest extends AppTestBase {

    @Test
    public void inviteScreenShowsTheAccountsOffer() {
        Activity invite = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "friendinvites");
        assertEquals(ActivityInviteFriends.class, invite.getClass());

        waitUntil(() -> invite.findViewById(R.id.btnInviteFriends).isShown(), TIMEOUT_MS, "the invites did not load");
        List<String> texts = visibleTexts(invite);
        assertTrue(texts.toString(), texts.contains("1 GB a friend"));
    }

    /** A prepaid account is offered the prepaid section's texts when the postpaid section differs. */
    @Test
    public void prepaidAccountIsShownThePrepaidOffer() {
        BackendServer.Endpoint[] invites = new BackendServer.Endpoint[1];
        // The wrapper reaches the endpoint it replaces through invites[0], which is backend.on's
        // return value; the finally block puts that value back. The one-element array lets the
        // lambda read a value that is assigned after the lambda is made.
        invites[0] = backend.on("invite/get-invites", r -> {
            JSONObject answer = (JSONObject) invites[0].handle(r);
            // Edits the served answer in place, adding a postpaid section whose sender short
            // title, "5 GB a friend", differs from the prepaid "1 GB a friend".
            answer.getJSONObject("offer").put("postpaid", new JSONObject()
                    .put("recipient", new JSONObject().put("long_offer_title", "5 GB free for your first month").put("short_offer_title", "5 GB free"))
                    .put("sender", new JSONObject().put("long_offer_title", "5 GB free for each friend who joins").put("short_offer_title", "5 GB a friend")));
            return answer;
        });
        try {
            Activity invite = openFromMainScreen(PREPAID, PREPAID_PASSWORD, "friendinvites");
            waitUntil(() -> invite.findViewById(R.id.btnInviteFriends).isShown(), TIMEOUT_MS, "the invites did not load");
            List<String> texts = visibleTexts(invite);
            assertTrue(texts.toString(), texts.contains("1 GB a friend"));
            // If the postpaid sender title were visible, the screen would have picked a section
            // other than the prepaid one.
            assertFalse(texts.toString(), texts.contains("5 GB a friend"));
        } finally {
            // Restores the unwrapped endpoint even when an assertion fails, so later tests get
            // unedited invites.
            backend.on("invite/get-invites", invites[0]);
        }
    }
}
