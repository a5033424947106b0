package com.selnenia.vivabahrain.feature.payment;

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
final class CardForm {

    private CardForm() {
    }

    /** Sends the form with this card and returns the URL the gateway's answer sends the browser to. */
    static String submit(String form, String cardNumber) throws Exception {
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

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) throw new AssertionError("not in the page: " + regex + "\n" + text);
        return matcher.group(1);
    }
}
