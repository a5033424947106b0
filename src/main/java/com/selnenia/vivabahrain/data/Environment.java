package com.selnenia.vivabahrain.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

import org.json.JSONTokener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's configuration and the current context, with the device, formatting, date and hashing
 * helpers that every part uses. Everything is static.
 */
public class Environment {

    // region configuration

    public static boolean STAGING = false;
    public static boolean LOGGING = false;
    /**
     * When set, the orders screen shows its empty state instead of an error dialog.
     */
    public static boolean SWALLOW_AUTH_ERROR = false;
    public static boolean biometricsHardwareFeatureAvailable = false;

    /**
     * When the app went to the background, in ms; 0 while it is in the foreground.
     */
    public static long APP_BG_TIME = 0;
    /**
     * -1 until the unread notifications count has been fetched once.
     */
    public static long lastUnreadNotificationsCountFetchDate = -1;

    /**
     * Bahrain's VAT rate, 10%.
     */
    public static BigDecimal VAT = new BigDecimal("0.10");

    public static StcLine selectedLine = null;

    public static String GOOGLE_STATICMAP_URL = "https://maps.googleapis.com/maps/api/staticmap?key=";

    // BenefitPay merchant facts: Bahrain, Bahraini dinar (ISO 4217 048), telecommunication services (MCC 4814).
    public static String BENEFIT_PAY_MERCHANT_COUNTRY = "BH";
    public static String BENEFIT_PAY_MERCHANT_CURRENCY = "048";
    public static String BENEFIT_PAY_MCC = "4814";
    public static String BENEFIT_PAY_MERCHANT_NAME = "YOUR_BENEFIT_PAY_MERCHANT_NAME";
    public static String BENEFIT_PAY_MERCHANT_CITY = "Manama";

    private static final String MSISDN_CODE = "973";
    private static final int AMOUNT_MAX_SCALE = 3;
    private static final String INSTANCE_PREFERENCES = "VIVABHInstance";

    private static Context currentContext = null;

    /**
     * Keeps the application context of the given one as the current context. A foreground caller
     * (true) always replaces it; a background one (false, the notification service) only sets it
     * when none is kept yet.
     */
    public static void LoadConfig(Context context, boolean foreground) {
        if (context == null)
            return;

        if (foreground || currentContext == null) {
            Context application = context.getApplicationContext();
            currentContext = application != null ? application : context;
        }
    }

    public static Context getCurrentContext() {
        return currentContext;
    }

    /**
     * Makes lang (and country, when given) the default locale and the locale of the context's
     * resources and of the application's, with the layout direction that goes with it.
     */
    public static void changeLocale(String lang, String country, Context context) {
        if (lang == null || lang.length() == 0)
            return;

        Locale locale = country == null || country.length() == 0 ? new Locale(lang) : new Locale(lang, country);
        Locale.setDefault(locale);

        if (context != null) {
            applyLocale(context.getResources(), locale);
            if (context.getApplicationContext() != null)
                applyLocale(context.getApplicationContext().getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Judged by the locale of the context's configuration, or the default locale without a
     * context.
     */
    public static boolean isRTL(Context context) {
        Locale locale = Locale.getDefault();
        if (context != null && !context.getResources().getConfiguration().getLocales().isEmpty())
            locale = context.getResources().getConfiguration().getLocales().get(0);

        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    // endregion

    // region device

    /**
     * The device's ANDROID_ID, or the install's own id where the device has none.
     */
    public static String getAndroidID() {
        String androidId = null;
        if (currentContext != null)
            androidId = Settings.Secure.getString(currentContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null || androidId.length() == 0)
            androidId = getFCMInstanceIDSync();

        return androidId == null ? "" : androidId;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G991B", without repeating a manufacturer that
     * starts the model.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;

        String name = model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH)) ? model : manufacturer + " " + model;
        name = name.trim();
        if (name.length() == 0)
            return name;

        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    // Firebase messaging is not in the build: the instance id and the push token are this
    // install's own values, kept in private preferences until deleteInstanceId.

    public static String getFCMInstanceIDSync() {
        return getInstanceValue("instanceid");
    }

    public static String getFCMInstanceTokenSync() {
        return getInstanceValue("instancetoken");
    }

    public static void deleteInstanceId() {
        if (currentContext == null)
            return;

        currentContext.getSharedPreferences(INSTANCE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove("instanceid")
                .remove("instancetoken")
                .apply();
    }

    private static synchronized String getInstanceValue(String key) {
        if (currentContext == null)
            return null;

        SharedPreferences preferences = currentContext.getSharedPreferences(INSTANCE_PREFERENCES, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = getRandomUUID();
            preferences.edit().putString(key, value).apply();
        }

        return value;
    }

    /**
     * 1 for a phone, 2 for a tablet (smallest width of 600dp or more), as the trust calls send it.
     */
    public static int getDeviceType(Context context) {
        if (context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            return 2;

        return 1;
    }

    public static String getMCC(Context context) {
        String networkOperator = getNetworkOperator(context);
        return networkOperator.length() >= 3 ? networkOperator.substring(0, 3) : "";
    }

    public static String getMNC(Context context) {
        String networkOperator = getNetworkOperator(context);
        return networkOperator.length() > 3 ? networkOperator.substring(3) : "";
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        return networkOperator == null ? "" : networkOperator;
    }

    public static boolean isRoamingState(Context context) {
        TelephonyManager telephonyManager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager connectivityManager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Huawei mobile services are not part of this app.
     */
    public static boolean isHuaweiServicesAvailable(Context context) {
        return false;
    }

    /**
     * Width and height of the display in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenDensityDPI() {
        if (currentContext == null)
            return DisplayMetrics.DENSITY_DEFAULT;

        return currentContext.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The class of the activity that the launcher starts, or null when there is none.
     */
    public static String getAppLauncherClassName(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null || intent.getComponent() == null)
            return null;

        return intent.getComponent().getClassName();
    }

    // endregion

    // region user interface

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null)
            return;

        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A code in the icon font, given as "\f2b9", "\\uf2b9", "&#xf2b9;" or a bare private-use code
     * such as "f2b9", becomes its glyph. Anything else (a glyph already) is returned as it is.
     */
    public static String getFontIconCode(String code) {
        if (code == null)
            return "";

        String value = code.trim();
        boolean prefixed = false;
        for (String prefix : new String[]{"\\u", "\\", "&#x", "0x", "U+"}) {
            if (value.startsWith(prefix)) {
                value = value.substring(prefix.length());
                prefixed = true;
                break;
            }
        }
        if (value.endsWith(";"))
            value = value.substring(0, value.length() - 1);

        if (!value.matches("[0-9a-fA-F]{4,6}"))
            return code;

        int codePoint = Integer.parseInt(value, 16);
        boolean privateUse = (codePoint >= 0xE000 && codePoint <= 0xF8FF) || codePoint >= 0xF0000;
        if (!prefixed && !privateUse)
            return code;

        return new String(Character.toChars(codePoint));
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Bolds the first occurrence of match; the text is returned unchanged when match is not in it.
     */
    public static SpannableString getFormattedSpannableWithBold(Context context, SpannableString spannable, String match) {
        int start = match == null ? -1 : spannable.toString().indexOf(match);
        if (start < 0)
            return spannable;

        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Bolds the first occurrence of match and colours it with colorRes.
     */
    public static SpannableString getFormattedSpannableWithBold(Context context, SpannableString spannable, String match, int colorRes) {
        int start = match == null ? -1 : spannable.toString().indexOf(match);
        if (start < 0)
            return spannable;

        getFormattedSpannableWithBold(context, spannable, match);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, start + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Draws the theme's selectable-item ripple over the view when it is pressed.
     */
    public static void setRippleEffectonClick(View view, Context context) {
        if (view == null || context == null)
            return;

        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true) && value.resourceId != 0)
            view.setForeground(ContextCompat.getDrawable(context, value.resourceId));
        view.setClickable(true);
    }

    public static void applyRipple(View view) {
        if (view != null)
            setRippleEffectonClick(view, view.getContext());
    }

    public static void roundImageViewCorners(ImageView imageView, final int radius) {
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        imageView.setClipToOutline(true);
    }

    // endregion

    // region notifications

    /**
     * The same id always gives the same notification id, so a repeated push replaces the earlier
     * one and the details screens can cancel it.
     */
    public static int generatePushNotificationUniqueId(String id) {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Opens the main screen of the running app on the action.
     */
    public static void openNotification(Context context, PushNotificationAction action, String mcId, String campaignMemberId, String product) {
        Intent intent = new Intent(context, ActivityMainScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putPushExtras(intent, action, mcId, campaignMemberId, product);
        context.startActivity(intent);
    }

    public static void openNotification(Context context, ArrayList<PushNotificationAction> actions, String mcId, String title, String message, String campaignMemberId, String product) {
        Intent intent = new Intent(context, ActivityMainScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putPushExtras(intent, actions, mcId, title, message, campaignMemberId, product);
        context.startActivity(intent);
    }

    /**
     * Starts the app from its splash screen, which hands the action on to the main screen.
     */
    public static void openSplash(Context context, PushNotificationAction action, String mcId, String campaignMemberId, String product) {
        Intent intent = new Intent(context, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        putPushExtras(intent, action, mcId, campaignMemberId, product);
        context.startActivity(intent);
    }

    public static void openSplash(Context context, ArrayList<PushNotificationAction> actions, String mcId, String title, String message, String campaignMemberId, String product) {
        Intent intent = new Intent(context, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        putPushExtras(intent, actions, mcId, title, message, campaignMemberId, product);
        context.startActivity(intent);
    }

    private static void putPushExtras(Intent intent, PushNotificationAction action, String mcId, String campaignMemberId, String product) {
        intent.putExtra("PushNotificationAction", action);
        intent.putExtra("pushid", mcId);
        intent.putExtra("pushcampaignmemberid", campaignMemberId);
        intent.putExtra("pushproduct", product);
    }

    private static void putPushExtras(Intent intent, ArrayList<PushNotificationAction> actions, String mcId, String title, String message, String campaignMemberId, String product) {
        intent.putParcelableArrayListExtra("PushNotificationActionLIST", actions);
        intent.putExtra("pushid", mcId);
        intent.putExtra("pushcampaignmemberid", campaignMemberId);
        intent.putExtra("pushproduct", product);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
    }

    // endregion

    // region errors

    /**
     * The server's own error (title and body) when the result carries one, else its message, else
     * the string for its code.
     */
    public static ErrorInfo getDataResultErrorInfo(DataResult result) {
        if (result.failedWithApiError()) {
            ParseProvider.APIError apiError = result.getApiError();
            if (apiError.errorBody != null && apiError.errorBody.length() > 0)
                return new ErrorInfo(apiError.errorTitle, apiError.errorBody);
        }

        if (result.getMessage() != null)
            return new ErrorInfo(null, result.getMessage());

        if (result.getCode() == DataResult.DATACODE.MISSINGDATA)
            return new ErrorInfo(null, R.string.err_datamissing);
        if (result.getCode() == DataResult.DATACODE.NODATANETWORK)
            return new ErrorInfo(null, R.string.err_nodatanetwork);

        return new ErrorInfo(null, R.string.err_generic);
    }

    /**
     * The string for a payment gateway status code that the app words itself, or 0 to keep the
     * gateway's own description.
     */
    public static int translateStatusCode(String statusCode) {
        if (statusCode != null && statusCode.trim().equals("1236"))
            return R.string.err_payment_1236;

        return 0;
    }

    // endregion

    // region validation and text

    /**
     * 0 when value has the format of type, 1 when it is empty, 2 when it does not. "mobile" is a
     * '+', a three-digit country code and an eight-digit number, e.g. "+97336123456"; "email" is an
     * email address. Types are matched ignoring case.
     */
    public static int checkFormats(Context context, String type, String value) {
        if (value == null || value.trim().length() == 0)
            return 1;

        if ("mobile".equalsIgnoreCase(type))
            return value.trim().matches("\\+\\d{3}\\d{8}") ? 0 : 2;

        if ("email".equalsIgnoreCase(type))
            return isValidEmail(value.trim()) ? 0 : 2;

        return 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * "97336123456", "+97336123456" and "0097336123456" all give "36123456"; a number without the
     * code is returned as it is.
     */
    public static String removeCodeFromMsisdn(String msisdn) {
        if (msisdn == null)
            return null;

        String value = msisdn.trim();
        if (value.startsWith("+" + MSISDN_CODE))
            return value.substring(MSISDN_CODE.length() + 1);
        if (value.startsWith("00" + MSISDN_CODE))
            return value.substring(MSISDN_CODE.length() + 2);
        if (value.startsWith(MSISDN_CODE) && value.length() > 8)
            return value.substring(MSISDN_CODE.length());

        return value;
    }

    /**
     * "36123456" gives "97336123456"; a number that has the code already keeps one.
     */
    public static String addCodeToMsisdn(String msisdn) {
        if (msisdn == null)
            return null;

        return MSISDN_CODE + removeCodeFromMsisdn(msisdn);
    }

    public static String addCodeWithPlusToMsisdn(String msisdn) {
        if (msisdn == null)
            return null;

        return "+" + addCodeToMsisdn(msisdn);
    }

    /**
     * "john SMITH" gives "John Smith".
     */
    public static String capitalizeWords(String text) {
        if (text == null)
            return null;

        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }

        return builder.toString();
    }

    /**
     * Keeps an order number such as "ORD-1234" in its own left-to-right run inside Arabic text.
     */
    public static String adjustOrderNumberForArabic(String orderNumber) {
        if (orderNumber == null)
            return null;

        return "\u2066" + orderNumber + "\u2069";
    }

    /**
     * Undoes the backslash escapes and the &amp; that some server texts still carry, e.g.
     * "Top\/new \"deals\"" gives "Top/new "deals"".
     */
    public static String replaceEscape(String text) {
        if (text == null)
            return null;

        return text.replace("\\/", "/")
                .replace("\\\"", "\"")
                .replace("\\'", "'")
                .replace("\\n", "\n")
                .replace("&amp;", "&")
                .replace("\\\\", "\\");
    }

    /**
     * A response that came as a quoted JSON string ("\"{\\\"a\\\":1}\"") gives its content
     * ("{\"a\":1}"); any other text is returned as it is.
     */
    public static String unescapeJSONString(String text) {
        if (text == null)
            return null;

        String value = text.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            try {
                Object decoded = new JSONTokener(value).nextValue();
                if (decoded instanceof String)
                    return (String) decoded;
            } catch (Exception e) {
                return text;
            }
        }

        return text;
    }

    /**
     * A null value gives an empty parameter.
     */
    public static String urlEncodeWithUTF8(String value) {
        if (value == null)
            return "";

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static byte[] getBytes_UTF_8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toBase64String(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    // endregion

    // region numbers

    /**
     * Shows an amount with at least minScale decimals and at most 3, the fils of the dinar (HALF_UP
     * beyond that): 5 with 2 gives 5.00, 12.5 with 1 gives 12.5, 1.23456 with 2 gives 1.235.
     */
    public static BigDecimal formatBigDecimal(BigDecimal amount, int minScale) {
        if (amount == null)
            return null;

        int scale = Math.max(Math.min(amount.scale(), AMOUNT_MAX_SCALE), Math.max(minScale, 0));
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * No added decimals: 5.5 stays 5.5 and 10 (even as 1E+1) prints as 10.
     */
    public static BigDecimal formatBigDecimal(BigDecimal amount) {
        return formatBigDecimal(amount, 0);
    }

    /**
     * The amount with VAT added, rounded up to 3 decimals: 1.2345 gives 1.358 at 10%.
     */
    public static BigDecimal getAmountWithVat(BigDecimal amount) {
        if (amount == null)
            return null;

        return amount.add(amount.multiply(VAT)).setScale(AMOUNT_MAX_SCALE, RoundingMode.UP);
    }

    public static int tryParseInt(String value, int defaultValue) {
        if (value == null)
            return defaultValue;

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // endregion

    // region hashing

    // Lower-case hex, not Base64: callers put the signature unencoded into form bodies and headers.
    public static String hashMac(String algorithm, String message, String key) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return toHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String sha256(String text) {
        return digest("SHA-256", text);
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        if (text == null)
            return null;

        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));

        return builder.toString();
    }

    // endregion

    // region dates

    // Dates from the server are read in English; dates for the user are written in the app's
    // locale, except the payment and order ones, which are written in English like the server's.

    /**
     * A time stamp for the trace log, e.g. "2024-05-01 13:45:10".
     */
    public static String getTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
    }

    public static String getTodayDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
    }

    public static String getTodayTime() {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());
    }

    public static String getDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    /**
     * A stamp for file names, e.g. "20240501_134510".
     */
    public static String getFilenameDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(date);
    }

    public static String getDateTime(long time, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    public static String getDateTimeForPayment(long time, String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(time));
    }

    /**
     * A transaction date from the order services ("yyyy-MM-dd HH:mm:ss") as the receipts show it,
     * e.g. "01-May-2024 | 1:45 PM"; null when it cannot be read.
     */
    public static String getOrderTransactionDateTime(String transactionDate) {
        Date date = getDateByFormat(transactionDate, "yyyy-MM-dd HH:mm:ss");
        if (date == null)
            return null;

        return new SimpleDateFormat("dd-MMM-yyyy | h:mm a", Locale.ENGLISH).format(date);
    }

    /**
     * The date written in another format, or the text as it is when it does not read with from.
     */
    public static String convertDateFormat(String date, String from, String to) {
        Date parsed = getDateByFormat(date, from);
        if (parsed == null)
            return date;

        return new SimpleDateFormat(to, Locale.getDefault()).format(parsed);
    }

    /**
     * null when the text is missing or does not read with the format.
     */
    public static Date getDateByFormat(String date, String format) {
        if (date == null || date.trim().length() == 0)
            return null;

        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * null when the text does not read with from.
     */
    public static String getDateByFormat(String date, String from, String to) {
        Date parsed = getDateByFormat(date, from);
        if (parsed == null)
            return null;

        return new SimpleDateFormat(to, Locale.getDefault()).format(parsed);
    }

    /**
     * In ms; 0 when the text does not read with the format.
     */
    public static long getDateAsLong(String date, String format) {
        Date parsed = getDateByFormat(date, format);
        return parsed == null ? 0 : parsed.getTime();
    }

    /**
     * True once the day of the date has passed: a voucher valid to today is not expired yet. A
     * missing or unreadable date never expires.
     */
    public static boolean isExpired(String date, String format) {
        Date parsed = getDateByFormat(date, format);
        if (parsed == null)
            return false;

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return parsed.before(today.getTime());
    }

    // endregion
}
