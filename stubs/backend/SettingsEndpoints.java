// Part of the backend stand-in (see BackendServer): the account settings: the password change with its ID (CPR) and
// SMS-code checks, the admin line of the account, and the account's e-fada links.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

public class SettingsEndpoints {

    private static final SecureRandom random = new SecureRandom();

    public static void register(BackendServer s) {
        s.on("settings/verify-cpr", SettingsEndpoints::verifyCpr);
        s.on("settings/validate-otp", SettingsEndpoints::validateOtp);
        s.on("settings/change-password", SettingsEndpoints::changePassword);
        s.on("settings/set-administrator", SettingsEndpoints::setAdministrator);
        s.on("settings/efada", SettingsEndpoints::efada);
        s.on("settings/efada/seal.png", r -> seal());
    }

    /** Accounts (by MSISDN) whose SMS code was verified for a password change. */
    private static Map<String, Boolean> verified(Store store) {
        return store.table("settings-verified-codes");
    }

    /** The admin line of each account (by the account's MSISDN). */
    public static Map<String, String> adminLines(Store store) {
        return store.table("settings-admin-lines");
    }

    private static boolean ownerCpr(Request r, Account account, String cpr) {
        return cpr != null && cpr.equals(AccountEndpoints.idNumbers(r.store).get(account.msisdn));
    }

    /** The ID number must be the account owner's; a code is then sent by SMS to the account's number. */
    static Object verifyCpr(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        if (!ownerCpr(r, account, r.param("cpr")))
            return SignInEndpoints.error("Verification failed", "The ID number does not match the owner of this account.");
        AccountEndpoints.smsCodes(r.store).put(account.msisdn, String.format(Locale.US, "%04d", random.nextInt(10000)));
        verified(r.store).remove(account.msisdn);
        return new JSONObject().put("success", 1);
    }

    /** The code must be the one last sent to the account's number. */
    static Object validateOtp(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String sent = AccountEndpoints.smsCodes(r.store).get(account.msisdn);
        if (sent == null || !sent.equals(r.param("pin")))
            return SignInEndpoints.error("Invalid code", "The verification code you entered is not correct.");
        verified(r.store).put(account.msisdn, true);
        return new JSONObject().put("success", 1);
    }

    /** With the owner's ID number and the verified code, the account takes the new password; the code is used up. */
    static Object changePassword(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String pin = r.param("pin");
        String password = r.param("password");
        String sent = AccountEndpoints.smsCodes(r.store).get(account.msisdn);
        if (!ownerCpr(r, account, r.param("cpr")) || sent == null || !sent.equals(pin) || !verified(r.store).containsKey(account.msisdn))
            return SignInEndpoints.error("Verification failed", "Please verify your ID number and the code again.");
        if (password == null || password.isEmpty())
            return SignInEndpoints.error("Invalid password", "Please enter a new password.");
        account.password = password;
        AccountEndpoints.smsCodes(r.store).remove(account.msisdn);
        verified(r.store).remove(account.msisdn);
        return new JSONObject().put("success", 1);
    }

    /** Makes one of the account's lines its admin line. */
    static Object setAdministrator(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null ? null : account.line(msisdn);
        if (line == null)
            return SignInEndpoints.error("Admin rights", "This line is not on your account.");
        adminLines(r.store).put(account.msisdn, line.msisdn);
        account.admin = true;
        return new JSONObject().put("success", 1).put("msisdn", line.msisdn);
    }

    /** The account's e-fada page, on the backend's host, and the seal, at the address this stand-in serves it from. */
    static Object efada(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String base = "https://" + r.host + "/settings/efada/" + account.msisdn;
        return new JSONObject().put("success", 1).put("efadaUrl", base)
                .put("sealUrl", "http://" + r.header("Host") + "/" + r.host + "/settings/efada/seal.png");
    }

    /** The seal: a plain placeholder, one purple disc, as a PNG. */
    static byte[] seal() throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4F008C));
        g.fillOval(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
