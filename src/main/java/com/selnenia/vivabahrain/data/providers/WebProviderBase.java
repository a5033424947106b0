/*
 * Sends HTTP requests for the data providers and turns each reply into a Result. Every public path
 * follows the same steps: the address goes through route, a connection is opened, Accept-Language
 * is taken from the current profile, optional signed headers and a POST body are added, and the
 * status code is read. A 200 reply yields SUCCESS, either with the body text or after the body is
 * saved to a file. A 401 yields SESSIONEXPIRED, any other status yields ERROR, an unknown host
 * yields NODATANETWORK, and any other exception yields ERROR. Each call opens and disconnects its
 * own connection, so no state is kept between requests.
 */
package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.lib.Result;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Has no fields. The only outside inputs are the viva.backend system property, read on every
 * request, and the language of the current profile from the DataAccess singleton.
 */
public class WebProviderBase {

    public WebProviderBase() {

    }

    private void trustEveryone() {
    }

    // The backend setting (system property viva.backend, e.g. http://127.0.0.1:18080) sends a request for
    // https://<host>/<path> to <setting>/<host>/<path>; without it the code keeps its own addresses. A space in the
    // address goes as %20, as the phone's HTTP client sends it (the desktop one would send it raw).
    public static String route(String url) {
        // Read on each call, so a change to the property takes effect on the next request without
        // rebuilding anything.
        String backend = System.getProperty("viva.backend");
        if (backend == null || backend.isEmpty() || url == null || !url.startsWith("https://")) return url;
        return backend + "/" + url.substring("https://".length()).replace(" ", "%20");
    }

    /**
     * Downloads the reply body into path/filename with the signed auth headers and returns SUCCESS
     * with no body text. Any status other than 200 returns before the file is opened, so an
     * existing file of that name stays untouched in that case.
     */
    protected Result downloadFile(String path, String filename, String url, String msisdn, String deviceId, long timestamp, String signature) {
        // Routing comes first, so the https check below sees the routed address: with an http
        // backend set, a plain HttpURLConnection is used.
        url = route(url);
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // A null address makes this constructor throw, which ends as ERROR. A non-HTTP scheme
            // makes one of the casts below throw ClassCastException, which also ends as ERROR.
            URL url2=new URL(url); 
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)url2.openConnection();
            }else{
                connection = (HttpURLConnection)url2.openConnection();
            }

            // Both limits are 60000 ms (60 s). A timeout is not an UnknownHostException, so it
            // ends as ERROR rather than NODATANETWORK.
            connection.setReadTimeout(60000 );
            connection.setConnectTimeout(60000 );
            // The method and all headers must be set before getResponseCode, because URLConnection
            // throws IllegalStateException once it is connected.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // If the profile lookup throws, for example on a null profile, the exception is caught
            // below and the call returns ERROR.
            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
            connection.setRequestProperty("x-stc-auth-signature", signature);
            connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
            // The fixed prefix 973 is placed in front of the given number, so 12345678 is sent as
            // 97312345678. A number that already carries the prefix would get it twice.
            connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);
            // This call sends the request and blocks until a status line arrives or a timeout
            // expires.
            int res = connection.getResponseCode();

            // Only exactly 200 counts as success. A 201 or 204 ends as ERROR, and 401 is the only
            // code mapped to SESSIONEXPIRED.
            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            File dir = new File(path);
            // FileOutputStream creates the file or truncates an existing one. If the directory
            // does not exist it throws FileNotFoundException, which gives ERROR.
            File file = new File(dir, filename);

            input = new BufferedInputStream(connection.getInputStream());
            output= new FileOutputStream(file);

            // Reads in chunks of up to 1024 bytes and writes only count bytes each time. For a
            // 2500-byte body the reads return 1024, 1024 and 452. If a read fails partway, the
            // bytes already written stay in the file and ERROR is returned.
            byte data[] = new byte[1024 ];
            int count;
            while ((count = input.read(data)) != -1) {
                 output.write(data, 0, count);
            }

            output.flush();
            return new Result(Result.CODE.SUCCESS);
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            // The finally block runs after the return value has been chosen. Cleanup exceptions
            // are swallowed, so they never replace that Result.
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
            if (output != null) try { output.close(); } catch (Exception ex2) { }
            if (input != null) try { input.close(); } catch (Exception ex2) { }
        }
    }

    // Get Without Authentication
    protected Result getConnectionResponseNative(String url) {
        // Plain GET: no request method is set, so the default GET is used, and no auth headers are
        // added.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            URL url2=new URL(url);
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)url2.openConnection();
            }else{
                connection = (HttpURLConnection)url2.openConnection();
            }

            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            // The API-version header is added only when the routed address still begins with the
            // shop prefix. With a backend set, the address starts with the backend instead, so the
            // header is left out.
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            // Connect timeout becomes 120000 ms (120 s) only for addresses containing the kycdata
            // path. The read timeout and all other addresses keep the connection defaults.
            if(url.contains("selfcareapi/kycdata")) connection.setConnectTimeout(120000);

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            // Decodes with the platform default charset. readLine drops line breaks and each line
            // gets one trailing space, so the body "a\nb" becomes "a b ".
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            // An empty 200 body still succeeds, carrying the empty string.
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Get with Auth
    protected Result getConnectionResponseNative(String url, String msisdn, String deviceId, long timestamp, String signature) {
        // Same GET as the unauthenticated version, plus the four auth headers and the same
        // API-version and kycdata timeout rules.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            URL url2=new URL(url);
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)url2.openConnection();
            }else{
                connection = (HttpURLConnection)url2.openConnection();
            }

            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
            connection.setRequestProperty("x-stc-auth-signature", signature);
            connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
            connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            // longer connect timeout for kyc data
            if(url.contains("selfcareapi/kycdata")) connection.setConnectTimeout(120000);

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Get with Trust, Trust & Auth can be combined
    protected Result getConnectionTrustResponseNative(String url, String msisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        // GET that always carries the auth headers and adds the trust headers when a trust
        // signature is given. It has no API-version or kycdata timeout rule.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            // A null address reaches startsWith here and throws NullPointerException, which is
            // caught and returns ERROR.
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)new URL(url).openConnection();
            }else{
                connection = (HttpURLConnection)new URL(url).openConnection();
            }

            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            // The trust headers reuse the same deviceId and timestamp as the auth headers and
            // carry no msisdn.
            if(trustSignature != null){
                connection.setRequestProperty("x-stc-trust-deviceid", deviceId);
                connection.setRequestProperty("x-stc-trust-signature", trustSignature);
                connection.setRequestProperty("x-stc-trust-timestamp", String.valueOf(timestamp));
            }
            // These four auth headers are set whatever authSignature holds. Only the post variant
            // below makes them optional.
            connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
            connection.setRequestProperty("x-stc-auth-signature", authSignature);
            connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
            connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Post Null
    protected Result getConnectionPostResponseNative(String url) {
        // POST with no body and no auth headers. setDoInput(true) below only restates the
        // URLConnection default.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("https://")) {
                trustEveryone();
                connection = (HttpsURLConnection) new URL(url).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }

            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            // The method is switched to POST while doOutput stays false, so nothing is written as
            // a body.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Post Only Command
    protected Result getConnectionPostResponseNative(String url, String content) {
        // Unsigned POST that sends content as the body.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("https://")) {
                trustEveryone();
                connection = (HttpsURLConnection) new URL(url).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }

            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            // doOutput must be true before getOutputStream, or that call throws ProtocolException
            // and the method returns ERROR.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream os = connection.getOutputStream();
            // content is encoded with the platform default charset, and null content throws,
            // giving ERROR. The stream is closed before getResponseCode so the whole body is sent
            // before the status is read.
            os.write(content.getBytes());
            os.flush();
            os.close();

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Post Command, Deviceid, Signature, Timestamp, Msisdn
    protected Result getConnectionPostResponseNative(String url, String content, String msisdn, String deviceId, long timestamp, String signature) {
        // POST with a body and the four auth headers. It follows the same API-version rule as the
        // GETs.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)new URL(url).openConnection();
            }else{
                connection = (HttpURLConnection)new URL(url).openConnection();
            }
            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
            connection.setRequestProperty("x-stc-auth-signature", signature);
            connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
            connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The body goes out only after every header has been set, because headers cannot be
            // changed once the output stream has opened the connection.
            OutputStream os = connection.getOutputStream();
            os.write(content.getBytes());
            os.flush();
            os.close();

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Post ONLY Info, Deviceid, Signature, Timestamp, Msisdn
    protected Result getConnectionPostResponseNative(String url, String msisdn, String deviceId, long timestamp, String signature) {
        // Signed POST whose arguments carry no body. doOutput is set, but getOutputStream is never
        // called, so no body is written.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)new URL(url).openConnection();
            }else{
                connection = (HttpURLConnection)new URL(url).openConnection();
            }
            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());
            connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
            connection.setRequestProperty("x-stc-auth-signature", signature);
            connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
            connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);
            if(url.startsWith("https://shop.provider.example/")) connection.setRequestProperty("x-stc-eshop-api-version", "3");

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // With no body written, this call is what opens the connection and sends the request.
            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    // Post Command with optional Trust and Auth headers
    protected Result getConnectionPostTrustResponseNative(String url, String content, String msisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        // POST with a body in which both header groups are optional and are chosen by which
        // signature is non-null.
        url = route(url);
        HttpURLConnection connection = null;
        try {
            if(url.startsWith("https://")){
                trustEveryone();
                connection = (HttpsURLConnection)new URL(url).openConnection();
            }else{
                connection = (HttpURLConnection)new URL(url).openConnection();
            }
            connection.setRequestProperty("Accept-Language", DataAccess.getInstance().getCurrentProfile().getLocaleLanguage());

            // With a trust signature but no auth signature, only the three trust headers and
            // Accept-Language are sent. With both null, Accept-Language is the only extra header.
            if(trustSignature != null){
                connection.setRequestProperty("x-stc-trust-deviceid", deviceId);
                connection.setRequestProperty("x-stc-trust-signature", trustSignature);
                connection.setRequestProperty("x-stc-trust-timestamp", String.valueOf(timestamp));
            }

            // Only this group carries the msisdn, again with the 973 prefix.
            if(authSignature != null){
                connection.setRequestProperty("x-stc-auth-deviceid", deviceId);
                connection.setRequestProperty("x-stc-auth-signature", authSignature);
                connection.setRequestProperty("x-stc-auth-timestamp", String.valueOf(timestamp));
                connection.setRequestProperty("x-stc-auth-msisdn", "973" + msisdn);
            }

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The same charset and null-content rules apply as in the unsigned body POST.
            OutputStream os = connection.getOutputStream();
            os.write(content.getBytes());
            os.flush();
            os.close();

            int res = connection.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
            } else if (res == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new Result(Result.CODE.SESSIONEXPIRED);
            } else {
                return new Result(Result.CODE.ERROR);
            }

            // The reply is read only after the 200 check, so error bodies are never read or
            // returned.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            StringBuilder xmlResult = new StringBuilder();
            while ((s = in.readLine()) != null) {
                xmlResult.append(s + " ");
            }
            return new Result().succeeds(xmlResult.toString());
        } catch (UnknownHostException uex) {
            uex.printStackTrace();
            return new Result(Result.CODE.NODATANETWORK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Result(Result.CODE.ERROR);
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Exception ex2) { }
        }
    }

    /**
     * Form-style encoding in UTF-8, so "a b&c" becomes "a+b%26c", unlike route, which writes a
     * space as %20.
     */
    protected String urlEncode(String value) {
        String st = value;
        // If encoding throws, including on a null value, the original value is returned unchanged,
        // so null yields null.
        try { st = URLEncoder.encode(st, "utf-8"); } catch (Exception ex) { }
        return st;
    }

}
