package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.util.List;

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
}
