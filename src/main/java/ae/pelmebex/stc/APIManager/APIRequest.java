/*
 * Fetches one URL on a background thread and reports the outcome to an APICompleted callback,
 * together with the request code the caller chose. The URL is first passed through
 * WebProviderBase.route. The response body is built line by line. Failures found in the background
 * are posted to the UI thread through the Activity. The failureReported flag then stops
 * onPostExecute from sending a second failure for the same run. Like any AsyncTask, an instance
 * can be executed once.
 */
package ae.pelmebex.stc.APIManager;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class APIRequest extends AsyncTask<String, String, String> {
    private String urlStr;
    private APICompleted pCallback;
    private Activity contexts;
    private int requestCode;
    /**
     * Set in doInBackground before a failure callback is posted and read in onPostExecute, so each
     * failed run produces one failure callback rather than two.
     */
    private boolean failureReported;

    public APIRequest(Activity contexts, String urlStr, APICompleted pCallback, int requestCode) {
        this.urlStr = urlStr;
        this.contexts = contexts;
        this.pCallback = pCallback;
        this.requestCode = requestCode;
    }


    @Override
    protected void onPreExecute() {
    }

    /**
     * Returns the body only for HTTP 200; every other status and every caught exception returns
     * null, which onPostExecute reports as a failure with "error" unless one was already reported.
     */
    @Override
    protected String doInBackground(String... priority) {
        HttpURLConnection urlConnection = null;
        try {
            // The stored URL is rewritten by route before parsing, and the scheme check below
            // tests the routed value, not urlStr.
            String target = com.selnenia.vivabahrain.data.providers.WebProviderBase.route(urlStr);
            URL url = new URL(target);

            // Both branches are used only through the HttpURLConnection API afterwards; the HTTPS
            // cast just checks the type for https targets.
            if (target.startsWith("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setRequestProperty("Accept-Language", "en");
            // getResponseCode connects and sends the request, and returns -1 when the reply is not
            // valid HTTP.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                try {
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    // Line breaks are dropped and a space follows every line, so "a\nb" becomes "a
                    // b "; whitespace between JSON tokens does not change parsing.
                    sb.append(output + " ");
                }
                return sb.toString();
                } finally {
                    br.close();
                }
            } else if (responseCode == -1) {
                failureReported = true;
                // Posted to the UI thread because the callback updates views; doInBackground then
                // returns null and onPostExecute skips its own report.
                contexts.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pCallback.onAPIRequestComplete(false, "error", requestCode);
                    }
                });
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                failureReported = true;
                contexts.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pCallback.onAPIRequestComplete(false, "un authorised", requestCode);
                    }
                });
            }
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            failureReported = true;
            contexts.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onAPIRequestComplete(false, "error", requestCode);
                }
            });

        } catch (final MalformedURLException e) {
            e.printStackTrace();
            failureReported = true;
            contexts.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onAPIRequestComplete(false, "error", requestCode);
                }
            });

        } catch (final IOException e) {
            e.printStackTrace();
            failureReported = true;
            contexts.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pCallback.onAPIRequestComplete(false, "error", requestCode);
                }
            });

        } finally {
            // Runs after the body is read and the reader is closed, because the return value is
            // computed before finally executes.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        // A null result with no failure posted yet covers statuses other than 200, -1 and 401, for
        // example 500, which are reported here as "error".
        if (result == null) {
            if (!failureReported) {
                pCallback.onAPIRequestComplete(false, "error", requestCode);
            }
            return;
        }
        pCallback.onAPIRequestComplete(true, result, requestCode);
    }


}
