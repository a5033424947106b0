package com.selnenia.vivabahrain.feature.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.selnenia.vivabahrain.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the web view's browser does with the gateway's card form: fills in a card, sends it, follows the redirect. */
public final class CardForm {

    private CardForm() {
    }

    /** Sends the form with this card and returns the URL the gateway's answer sends the browser to. */
    public static String submit(String form, String cardNumber) throws Exception {
        String action = find(form, "action=\"([^\"]+)\"");
        String order = find(form, "name=\"order\" value=\"([^\"]+)\"");
        // The app's setting maps https://<host>/<path> to the backend stand-in, as for the app's own requests.
        URL url = new URL(System.getProperty("viva.backend") + "/" + action.substring("https://".length()));
        String body = "order=" + order + "&card_number=" + cardNumber + "&expiry=" + URLEncoder.encode("12/30", "UTF-8") + "&cvv=123";
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        return find(answer.toString("UTF-8"), "url=([^\"]+)\"");
    }

    /**
     * Pays on the card web form that the payer opened: sends the form, lets the web view reach the redirect URL, and
     * hands the form's result back to the payer, as the system does when the form finishes.
     */
    public static void pay(Activity payer, Activity form, String cardNumber) throws Exception {
        String redirect = submit(form.getIntent().getStringExtra("FORM_SUBMIT"), cardNumber);
        WebView webView = form.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        if (!form.isFinishing()) throw new AssertionError("the form stays open after the redirect");
        shadowOf(payer).receiveResult(shadowOf(payer).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) throw new AssertionError("not in the page: " + regex + "\n" + text);
        return matcher.group(1);
    }
}
