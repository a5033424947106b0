/*
 * Checks the contact form from end to end. It signs in as the prepaid account, opens the contact
 * page through a view intent and fills in and submits the form. It then polls the backend's
 * sent-mails table until a mail carrying the description appears, and checks that mail's recipient
 * and mobile line.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.selnenia.vivabahrain.fragments.FragmentContactUs;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

/** Contact us from the main screen's menu link: the form is mailed to the address the stand-in gives. */
public class ContactUsTest extends AppTestBase {

    @Test
    public void filledFormIsMailedToTheContactAddress() {
        ActivityMainScreen main = MainScreenTest.openMainScreen(this, PREPAID, PREPAID_PASSWORD);
        // The link goes to onNewIntent of the running main screen, as a link arriving later would.
        // The contact page is not on top at once, so the next line polls for it.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stcbh://open?n=contact")));
        waitUntil(() -> MainScreenTest.top(main) instanceof FragmentContactUs, TIMEOUT_MS, "contact us did not open");

        ((EditText) main.findViewById(R.id.edtName)).setText("Sara Ahmed");
        ((EditText) main.findViewById(R.id.edtEmail)).setText("sara@example.com");
        ((EditText) main.findViewById(R.id.edtMobile)).setText("33000001");
        ((EditText) main.findViewById(R.id.edtDescription)).setText("My bill is missing");
        main.findViewById(R.id.btnSubmit).performClick();

        Map<String, JSONObject> mails = backend.store.table("sent-mails");
        // The mail is stored some time after the click returns, so the table is polled. The match
        // needs the "TEXT: " prefix that the body puts before the description.
        waitUntil(() -> mails.values().stream().anyMatch(m -> m.optString("body").contains("TEXT: My bill is missing")), TIMEOUT_MS,
                "no mail sent");
        JSONObject mail = mails.values().stream().filter(m -> m.optString("body").contains("My bill is missing")).findFirst().get();
        // The mobile number was typed as eight digits but the mail must show it with 973 in front.
        // The whole mail is printed if the check fails.
        assertTrue(mail.toString(), mail.optString("to").equals("care@operator.example") && mail.optString("body").contains("Mobile: 97333000001"));
    }
}
