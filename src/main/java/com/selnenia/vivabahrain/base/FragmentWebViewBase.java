/*
 * Turns links caught from a web page into native actions: the dialer, SMS, mail, the browser,
 * system settings, and native app screens opened through the host activity. Several handlers first
 * scan the link's '&'-separated pairs for an "id" value and send it to the server on a background
 * thread before launching the target. In most of them, a failure while reading the id is caught so
 * the launch still runs. The is...URL checks strip the query or fragment and match the path ending
 * to pick a native flow. The goTo... methods then choose between "my number" and "all numbers"
 * screens from a hash marker or the msisdn query parameter, and do nothing unless the fragment is
 * attached to a WebViewHostActivityBase.
 */
package com.selnenia.vivabahrain.base;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivityNotificationPreferences;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.VivaProfile;

public abstract class FragmentWebViewBase extends FragmentBase {


    /**
     * Passes the raw SMS URI straight to ACTION_VIEW without reporting any id; an unparseable URI
     * or a missing handler app shows the feature-not-available snackbar.
     */
    protected void smsTo(String sms) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sms));
            startActivity(intent);
        } catch (Exception e) {
            displayErrorSnackBar(getString(R.string.err_featurenotavailable));
        }
    }

    /**
     * Parses the mailto link and rebuilds it so the subject and body are URI-encoded, with a
     * missing subject or body becoming an empty string: "mailto:a@b" becomes
     * "mailto:a@b?subject=&body=". Any parse or launch failure shows the snackbar.
     */
    protected void sendMail(String email) {
        Intent i;
        try {
            MailTo mailTo = MailTo.parse(email);
            i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + mailTo.getTo() + "?subject="
                    + Uri.encode(mailTo.getSubject() == null ? "" : mailTo.getSubject()) + "&body="
                    + Uri.encode(mailTo.getBody() == null ? "" : mailTo.getBody())));
            startActivity(i);
        } catch (Exception e) {
            displayErrorSnackBar(getString(R.string.err_featurenotavailable));
        }
    }

    protected void openNotificationPreferences() {
        // While the fragment is detached, getActivity() is null and nothing opens.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity().getBaseContext(), ActivityNotificationPreferences.class);
            // Request code for the notification preferences screen
            startActivityForResult(intent, 2004);
        }
    }


    protected void openPhoneSettings(String url) {

        try {
            String id = "";
            // The segment before the first '&' still holds the scheme and path, so an id is
            // matched only when it follows an '&': "x:y?a=1&id=5" gives "5", while "x:y?id=5"
            // leaves id empty. The same scan is repeated in the handlers below.
            String[] parameters = url.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                // A bare "id" with no '=' throws at keyValue[1]. The catch below then skips the server
                // update, but the settings screen still opens.
                if (keyValue[0].equals("id")) {
                    id = keyValue[1];
                }
            }
            // The lambda can capture only an effectively final local, hence the copy; the server
            // update runs on its own thread rather than the UI thread.
            final String final_id = id;
            (new Thread(() ->
                    DataAccess.getInstance().updateServer(final_id,
                            "success", "converted", "1"))
            ).start();
        } catch (Exception ex) {
            // Ignore
        }

        // Runs however the report step ended, opening the system settings screen.
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(i);
        } catch (Exception ignored) {
            displayErrorSnackBar(getString(R.string.err_featurenotavailable));
        }
    }

    /**
     * Reads "id" and "native" from the link, reports the id, then asks an ActionBarActivityBase
     * host to open the screen named by "native", passing the fragment's vivaProfile. If the link
     * has no "native" pair, an empty name is passed.
     */
    protected void openNativeLink(String url) {

        String[] parameters = url.split("&");

        String id = "";
        String nativeLink = "";

        for (String parameter : parameters) {
            String[] keyValue = parameter.split("=");
            if (keyValue[0].equals("id")) {
                id = keyValue[1];
            }
            if (keyValue[0].equals("native")) {
                nativeLink = keyValue[1];
            }
        }

        final String final_id = id;

        (new Thread(() ->
                DataAccess.getInstance().updateServer(final_id, "success", "Converted", "1"))
        ).start();


        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {

            ((ActionBarActivityBase) getActivity()).openNativeScreen(nativeLink, vivaProfile);

        }
    }

    /**
     * Returns true only when the current profile from DataAccess has a Skiplino menu item and the
     * host is an ActionBarActivityBase. The item's URL is opened as a native screen name, together
     * with the fragment's own vivaProfile field rather than the profile just read.
     */
    protected boolean openSkiplino() {

        boolean openedSkiplino = false;

        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

        if (vivaProfile != null && vivaProfile.getSkiplinoMenuItem() != null && getActivity() != null) {

            if (getActivity() instanceof ActionBarActivityBase) {
                ((ActionBarActivityBase) getActivity()).openNativeScreen(vivaProfile.getSkiplinoMenuItem().getUrl(), this.vivaProfile);
                openedSkiplino = true;
            }
        }

        return openedSkiplino;
    }


    /**
     * After the report, opens the whole link, query included, with ACTION_VIEW in whatever app
     * handles it.
     */
    protected void openExternalLink(String link) {

        try {
            String id = "";
            String[] parameters = link.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equals("id")) {
                    id = keyValue[1];
                }
            }
            final String final_id = id;
            (new Thread(() ->
                    DataAccess.getInstance().updateServer(final_id, "success", "Converted", "1"))
            ).start();
        } catch (Exception ex) {
            // Ignore
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            startActivity(i);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }


    /**
     * A plain ACTION_VIEW launch with no id report.
     */
    @Override
    protected void openBrowser(String url) {

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ignored) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }


    protected void openBrowserAndLogout(String url) {

        // The host must be an ActivityMainScreen, because the cast is unchecked and any other host
        // throws ClassCastException.
        if (getActivity() != null) {
            ((ActivityMainScreen) getActivity()).signOut(url);
        }

    }

    protected void makeCall(String link) {

        // A single try covers both the id scan and the dial, so a failure while reading the id
        // also skips dialing and shows the snackbar.
        try {
            String id = "";
            String[] parameters = link.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equals("id")) {
                    id = keyValue[1];
                }
            }

            // Everything from the first '?' is dropped, and the text after "tel:" is URI-encoded:
            // "tel:100?x=1&id=9" reports "9" and dials "tel:100". If "tel:" is absent, indexOf
            // gives -1 and the substring starts at index 3.
            String[] toParse = link.split("\\?");
            String linkNoParameter = toParse[0];

            final String final_id = id;
            (new Thread(() ->
                    DataAccess.getInstance().updateServer(final_id, "success", "Converted", "1"))
            ).start();


            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(linkNoParameter.substring(linkNoParameter.indexOf("tel:") + 4))));
            startActivity(intent);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }

    }

    protected void sendEmail(String email) {

        try {
            String id = "";
            String[] parameters = email.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equals("id")) {
                    id = keyValue[1];
                }
            }
            final String final_id = id;
            (new Thread(() ->
                    DataAccess.getInstance().updateServer(final_id, "success", "Converted", "1"))
            ).start();
        } catch (Exception ex) {
            // Ignore
        }

        // Recipient, subject and body go in as extras on a bare "mailto:" intent. resolveActivity
        // checks for a mail app first, so a missing app shows the snackbar instead of throwing.
        // Nothing happens when the fragment has no context.
        if (getContext() != null) {
            MailTo mailTo = MailTo.parse(email);
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            if (i.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(i);
            } else {
                displayErrorSnackBar(R.string.err_featurenotavailable);
            }
        }
    }

    protected void sendSMS(String sms) {

        try {
            String id = "";
            String[] parameters = sms.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equals("id")) {
                    id = keyValue[1];
                }
            }
            final String final_id = id;
            (new Thread(() ->
                    DataAccess.getInstance().updateServer(final_id, "success", "Converted", "1"))
            ).start();
        } catch (Exception ex) {
            // Ignore
        }

        // Launches the full SMS URI, query included, after the report.
        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sms));
            startActivity(intent);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }

    }


    protected boolean isHomeURL(String urlToCheck) {

        if (urlToCheck.indexOf("?") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("?"));
        } else if (urlToCheck.indexOf("#") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("#"));
        }

        if (urlToCheck.endsWith("/selfcare")) {
            return true;
        }

        return false;

    }

    protected boolean isPaymentURL(String urlToCheck) {

        if (urlToCheck.indexOf("?") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("?"));
        } else if (urlToCheck.indexOf("#") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("#"));
        }

        if (urlToCheck.endsWith("/payments")) {
            return true;
        }

        return false;

    }

    protected boolean isRechargeURL(String urlToCheck) {

        if (urlToCheck.indexOf("?") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("?"));
        } else if (urlToCheck.indexOf("#") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("#"));
        }

        if (urlToCheck.endsWith("/recharge")) {
            return true;
        }

        return false;

    }

    protected boolean isRechargeVoucherURL(String urlToCheck) {

        if (urlToCheck.indexOf("?") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("?"));
        } else if (urlToCheck.indexOf("#") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("#"));
        }

        // Only an exact "/recharge-voucher" ending matches, and that path does not end with
        // "/recharge", so isRechargeURL rejects it.
        if (urlToCheck.endsWith("/recharge-voucher")) {
            return true;
        }

        return false;

    }

    protected boolean isInboxURL(String urlToCheck) {

        if (urlToCheck.indexOf("?") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("?"));
        } else if (urlToCheck.indexOf("#") > 0) {
            urlToCheck = urlToCheck.substring(0, urlToCheck.indexOf("#"));
        }

        if (urlToCheck.endsWith("/notification-center")) {
            return true;
        }

        return false;

    }

    protected void goToPaymentBill(String url) {

        // Hash markers take priority over the msisdn parameter, so a URL with "#paymynumber" opens
        // the own-number screen even when its msisdn names another line.
        if (url.contains("#pay-all-my-postpaid-lines") || url.contains("#payallnumbers")) {
            goToPaymentBillAllPostpaid();
        } else if (url.contains("#paymynumber")) {
            goToPaymentBillMyPostpaid();
        } else {

            try {
                Uri uri = Uri.parse(url);

                // A msisdn that, after Environment.removeCodeFromMsisdn, differs
                // case-insensitively from the profile username selects the all-postpaid screen. A
                // missing msisdn, a match, or any exception while parsing or comparing falls back
                // to the own-number screen.
                String msisdn = uri.getQueryParameter("msisdn");
                if (msisdn != null && !Environment.removeCodeFromMsisdn(msisdn).equalsIgnoreCase(vivaProfile.getUsername())) {
                    goToPaymentBillAllPostpaid();
                } else {
                    goToPaymentBillMyPostpaid();
                }
            } catch (Exception ex) {
                goToPaymentBillMyPostpaid();
            }

        }

    }

    protected void goToRecharge(String url) {

        if (url.contains("#recharge-all-prepaid")) {
            goToRechargeAllPrepaid();
        } else if (url.contains("#recharge-my-number")) {
            goToRechargeMyPrepaid();
        } else {

            try {
                Uri uri = Uri.parse(url);

                // Makes the same decision as bill payment, choosing between the all-prepaid and
                // own-prepaid recharge screens.
                String msisdn = uri.getQueryParameter("msisdn");
                if (msisdn != null && !Environment.removeCodeFromMsisdn(msisdn).equalsIgnoreCase(vivaProfile.getUsername())) {
                    goToRechargeAllPrepaid();
                } else {
                    goToRechargeMyPrepaid();
                }
            } catch (Exception ex) {
                goToRechargeMyPrepaid();
            }

        }
    }

    protected void goToRechargeVoucher(String url) {

        // Works only for a WebViewHostActivityBase host. A msisdn for another line is wrapped in a
        // new StcLine that carries only that msisdn and is opened in the voucher screen; otherwise
        // the generic "rechargevoucher" native screen opens.
        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {

            try {
                Uri uri = Uri.parse(url);

                String msisdn = uri.getQueryParameter("msisdn");
                if (msisdn != null && !Environment.removeCodeFromMsisdn(msisdn).equalsIgnoreCase(vivaProfile.getUsername())) {

                    StcLine line = new StcLine();
                    line.setMsisdn(msisdn);

                    ((WebViewHostActivityBase) getActivity()).openRechargeVoucher(line);
                } else {
                    ((WebViewHostActivityBase) getActivity()).openNativeScreen("rechargevoucher", vivaProfile);
                }
            } catch (Exception ex) {
                ((WebViewHostActivityBase) getActivity()).openNativeScreen("rechargevoucher", vivaProfile);
            }

        }
    }

    /**
     * Each of these helpers passes a fixed screen name and the fragment's vivaProfile to the host.
     * They are skipped silently when the fragment is detached or the host is not a
     * WebViewHostActivityBase.
     */
    protected void goToRechargeMyPrepaid() {

        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
            ((WebViewHostActivityBase) getActivity()).openNativeScreen("rechargemyprepaid", vivaProfile);
        }
    }

    protected void goToRechargeAllPrepaid() {

        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {

            ((WebViewHostActivityBase) getActivity()).openNativeScreen("rechargeallprepaid", vivaProfile);
        }
    }

    protected void goToPaymentBillMyPostpaid() {

        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
            ((WebViewHostActivityBase) getActivity()).openNativeScreen("billpaymentmypostpaid", vivaProfile);
        }
    }

    protected void goToPaymentBillAllPostpaid() {

        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
            ((WebViewHostActivityBase) getActivity()).openNativeScreen("billpaymentallpostpaid", vivaProfile);
        }
    }

    protected void goToInbox() {

        if (getActivity() != null && getActivity() instanceof WebViewHostActivityBase) {
            ((WebViewHostActivityBase) getActivity()).openNativeScreen("inbox", vivaProfile);
        }
    }



}
