package com.selnenia.vivabahrain.feature.eshoponapp;

import android.content.Intent;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgc;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Digital gift cards: the catalogue the menu opens, from the backend's cards. */
public class GiftCardsTest extends AppTestBase {

    @Test
    public void catalogueListsTheBackendsCards() {
        signIn(PREPAID, PREPAID_PASSWORD);
        ActivityDgc dgc = (ActivityDgc) startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityDgc.class));
        waitUntil(() -> visibleTexts(dgc).contains("PlayNet") && visibleTexts(dgc).contains("StreamBox"), TIMEOUT_MS,
                "gift cards not shown: " + visibleTexts(dgc));
    }
}
