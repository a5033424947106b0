/*
 * Reads typed values out of org.json objects while tolerating loosely typed server data, where
 * numbers may arrive as strings, booleans as 0 or 1, and an amount as the word unlimited. Each
 * scalar reader first calls readObject, which turns an absent or JSON null key into null and
 * throws only when the key is required, then converts the raw value by its runtime type. In the
 * numeric and boolean readers, a value of the wrong type or unparseable text maps to the -1 EMPTY
 * sentinel or the caller's default in normal builds. When Environment.STAGING is set it throws
 * instead, so bad data surfaces in that build. The list and color readers are built on the same
 * primitives.
 */
package com.selnenia.vivabahrain.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General JSON reading functionality that can be
 * reused and extended by sub classes.
 */
public class StcObject {

    /**
     * -1 marks a value that was absent, blank or unparseable, so a real -1 in the data reads the
     * same as a missing one.
     */
    public static final int EMPTY_INT = -1;
    public static final long EMPTY_LONG = -1;
    public static final double EMPTY_DOUBLE = -1;

    /**
     * -999 is what the readers return for the word unlimited.
     */
    public static final int UNLIMITED_INT = -999;
    public static final double UNLIMITED_DOUBLE = -999;

    /**
     * No reader maps a word to 9999; only a parsed 9999 equals it, and
     * StcLineRoamingBenefit.getValueStr shows it as infinity.
     */
    public static final double INFINITE_DOUBLE = 9999;

    /**
     * Absent, JSON null or blank gives -1.0. A Double is returned as is, an Integer or Long is
     * widened, and "unlimited" (either spelling) gives -999.0. Other types and unparseable
     * strings throw under Environment.STAGING and give -1.0 otherwise. A missing key throws only
     * when isRequired.
     */
    public static Double readDouble(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return EMPTY_DOUBLE;
        }

        if (rawValue instanceof Double) {
            return (Double) rawValue;
        }

        if (rawValue instanceof Integer) {
            // Convert from int to double.
            double integerValue = Double.valueOf((Integer) rawValue);
            return integerValue * 1.0;
        }


        if (rawValue instanceof String) {
            String strValue = (String) rawValue;

            if (strValue.trim().length() == 0) {
                // Blank text counts as absent and gives -1.0, the same as EMPTY_DOUBLE.
                return (double) EMPTY_INT;
            }

            // Both spellings are compared ignoring case, so "Unlimited" also gives -999.0.
            if (strValue.equalsIgnoreCase("unlimited") || strValue.equalsIgnoreCase("غير محدود")) {
                return UNLIMITED_DOUBLE;
            }

            // Double.parseDouble trims surrounding whitespace and accepts exponent forms, so " 1e3
            // " yields 1000.0.
            try {
                // Convert from "3" to 3.
                return Double.parseDouble((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return (double) -1;
            }
        }

        // A Long is widened to double, so values beyond 2^53 may lose their lowest digits.
        if (rawValue instanceof Long) {
            return ((Long) rawValue).doubleValue();
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " returned when double expected!");
        }

        return (double) EMPTY_INT;
    }

    /**
     * Same conversion as the three-argument overload, except that absent, blank, unparseable and
     * wrong-typed values return defaultValue instead of -1. Only the English unlimited maps to
     * -999; the other spelling fails to parse and gives defaultValue, or throws under STAGING.
     */
    public static Double readDouble(JSONObject jsonObject, String key, double defaultValue, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return defaultValue;
        }

        if (rawValue instanceof Double) {
            return (Double) rawValue;
        }

        if (rawValue instanceof Integer) {
            // Convert from int to double.
            double integerValue = Double.valueOf((Integer) rawValue);
            return integerValue * 1.0;
        }


        if (rawValue instanceof String) {

            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return defaultValue;
            }

            if (strValue.equalsIgnoreCase("unlimited")) {
                return UNLIMITED_DOUBLE;
            }

            try {
                // Convert from "3" to 3.
                return Double.parseDouble((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return defaultValue;
            }
        }

        if (rawValue instanceof Long) {
            return ((Long) rawValue).doubleValue();
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " returned when double expected!");
        }

        return defaultValue;
    }

    /**
     * Absent, blank or wrong-typed values give false; under STAGING a value of another type, such
     * as a Double, throws instead.
     */
    public static Boolean readBoolean(JSONObject jsonObject, String key, boolean isRequired) throws Exception {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return false;
        }

        if (rawValue instanceof Boolean) {
            return (boolean) rawValue;
        }

        // Only exactly 1 is true, so 2 or -1 gives false.
        if (rawValue instanceof Integer) {
            // Convert from int to boolean (0, 1) -> (false, true)
            return ((int) rawValue) == 1;
        }

        if (rawValue instanceof String) {

            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return false;
            }

            // "1" and "0" are checked first because parseBoolean would read both as false.
            if (strValue.equalsIgnoreCase("1")) {
                return true;
            } else if (strValue.equalsIgnoreCase("0")) {
                return false;
            }

            // parseBoolean returns true only for "true" in any letter case, so text such as "yes"
            // gives false.
            try {
                // Convert from "true/false" to true/false.
                return Boolean.parseBoolean((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return false;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when boolean expected!");
        }

        return false;
    }


    /**
     * Same as the three-argument overload, but absent, blank and wrong-typed values return
     * defaultValue; text that is not 1, 0 or true still gives false, not the default.
     */
    public static Boolean readBoolean(JSONObject jsonObject, String key, boolean defaultValue, boolean isRequired) throws Exception {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return defaultValue;
        }

        if (rawValue instanceof Boolean) {
            return (boolean) rawValue;
        }

        if (rawValue instanceof Integer) {
            // Convert from int to boolean (0, 1) -> (false, true)
            return ((int) rawValue) == 1;
        }

        if (rawValue instanceof String) {

            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return defaultValue;
            }

            if (strValue.equalsIgnoreCase("1")) {
                return true;
            } else if (strValue.equalsIgnoreCase("0")) {
                return false;
            }

            try {
                // Convert from "true/false" to true/false.
                return Boolean.parseBoolean((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return defaultValue;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when boolean expected!");
        }

        return defaultValue;
    }

    /**
     * A Double is rounded with Math.round, so 2.5 gives 3 and 2.4 gives 2; under
     * STAGING it throws instead. A Long takes the wrong-type path. Blank gives -1 and "unlimited"
     * gives -999.
     */
    public static Integer readInteger(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return EMPTY_INT;
        }

        if (rawValue instanceof Integer) {
            return (Integer) rawValue;
        }

        // Math.round rounds ties toward positive infinity, so -2.5 gives -2.
        if (rawValue instanceof Double) {
            if (Environment.STAGING) {
                throw new JSONException("double returned when int expected!");
            }
            // Convert from double to integer.
            return (int) Math.round((Double) rawValue);
        }

        if (rawValue instanceof String) {
            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return EMPTY_INT;
            }

            if (strValue.equalsIgnoreCase("unlimited")) {
                return UNLIMITED_INT;
            }

            // Integer.parseInt rejects decimals, surrounding spaces and values past the int range,
            // so "3.5" or " 3" gives -1, or throws under STAGING.
            try {
                // Convert from "3" to 3.
                return Integer.parseInt((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return EMPTY_INT;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when int expected!");
        }

        return EMPTY_INT;
    }

    /**
     * Differs from the three-argument overload in two ways: absent, blank, unparseable and
     * wrong-typed values give defaultValue, and a Boolean converts to 1 or 0 instead of taking the
     * wrong-type path.
     */
    public static Integer readInteger(JSONObject jsonObject, String key, int defaultValue, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return defaultValue;
        }

        if (rawValue instanceof Integer) {
            return (Integer) rawValue;
        }

        if (rawValue instanceof Boolean) {
            boolean bool = (Boolean) rawValue;
            return bool? 1: 0;
        }

        if (rawValue instanceof Double) {
            if (Environment.STAGING) {
                throw new JSONException("double returned when int expected!");
            }
            // Convert from double to integer.
            return (int) Math.round((Double) rawValue);
        }

        if (rawValue instanceof String) {
            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return defaultValue;
            }

            if (strValue.equalsIgnoreCase("unlimited")) {
                // The word unlimited still gives -999 whatever defaultValue is.
                return UNLIMITED_INT;
            }

            try {
                // Convert from "3" to 3.
                return Integer.parseInt((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return defaultValue;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when int expected!");
        }

        return defaultValue;
    }

    /**
     * A non-string value is converted with toString, so the number 5 reads as "5" and a nested
     * object as its JSON text; absent or JSON null gives null.
     */
    public static String readString(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return null;
        }

        if (rawValue instanceof String) {
            return (String) rawValue;
        }

        return rawValue.toString();
    }

    /**
     * Absent or JSON null gives defaultValue, which may itself be null.
     */
    public static String readString(JSONObject jsonObject, String key, String defaultValue, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return defaultValue;
        }

        if (rawValue instanceof String) {
            return (String) rawValue;
        }

        return rawValue.toString();
    }

    /**
     * Always returns a color in the format of #...; if the color from the server was not available or corrupted, then 4F008C is returned.
     * A missing leading # is added before the value is parsed.
     */
    public static String readColorString(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        // Passing the default into readString makes an absent or JSON null key yield it directly,
        // while an empty string from the server is caught by the length check below.
        String value = readString(jsonObject, key, "#4F008C", isRequired);

        if (value.length() == 0) {
            value = "#4F008C";
        } else if (!value.startsWith("#")) {
            // The value is not trimmed, so " 4F008C" becomes "# 4F008C", fails parseColor and
            // gives the default.
            value = '#' + value;
        }

        // Color.parseColor accepts #RRGGBB and #AARRGGBB, so "FF0000" comes back as "#FF0000"
        // while "ZZ0000" gives the default.
        try {
            // Test the value parse color method to see if the value is valid and correct.
            Color.parseColor(value);
            return value;
        } catch (Exception e) {
            return "#4F008C";
        }
    }

    public static String readColorString(JSONObject jsonObject, String key, String defaultColor, boolean isRequired) throws JSONException {
        // A null defaultColor is swapped for "" only for the lookup, so a missing key, JSON null
        // or blank text all return defaultColor itself, which may be null. Unlike the
        // three-argument overload, surrounding spaces are trimmed before parsing.
        String color = readString(jsonObject, key, defaultColor == null ? "" : defaultColor, isRequired).trim();

        if (color.length() == 0) {
            return defaultColor;
        }

        if (!color.startsWith("#")) {
            color = '#' + color;
        }

        try {
            // Test the value parse color method to see if the value is valid and correct.
            Color.parseColor(color);
            return color;
        } catch (Exception e) {
            // The default is returned as given, without being checked by parseColor.
            return defaultColor;
        }
    }

    public static Object readObject(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        // isNull is true for both an absent key and JSON null, so an explicit null is treated as
        // missing and throws when isRequired.
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            try {
                return jsonObject.get(key);
            } catch (JSONException e) {
                // Outside STAGING a failed get is reported as null, the same as an absent key.
                if (Environment.STAGING) {
                    throw e;
                }
                return null;
            }
        }

        if (isRequired) {
            throw new JSONException(key + " Not found in the json object!");
        }

        return null;
    }

    protected static JSONArray readArray(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {

        // A present value that is not an array makes getJSONArray throw, which propagates only
        // when isRequired and becomes null otherwise.
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            JSONArray result = null;
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                try {
                    result = jsonObject.getJSONArray(key);
                } catch (JSONException e) {
                    if (isRequired) {
                        throw e;
                    }
                    result = null;
                }
            }
            return result;
        }

        if (isRequired) {
            throw new JSONException(key + " Not found in the json object!");
        }

        return null;
    }

    /**
     * Always returns a list, never null. An array gives its elements in order, a non-blank string
     * gives a one-item list, and a JSON object gives its values in key-iteration order. Any other
     * present type, such as a number, gives an empty list, or throws under STAGING.
     */
    public static ArrayList<String> readStringList(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        ArrayList<String> stringList = new ArrayList<>();

        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            // optJSONArray returns null instead of throwing for a value that is not an array,
            // which sends strings and objects to the else branch.
            if (jsonObject.optJSONArray(key) != null) {
                JSONArray array;
                array = readArray(jsonObject, key, false);

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        stringList.add(array.getString(i));
                    }
                }

            } else {
                Object rawValue = readObject(jsonObject, key, false);

                if (rawValue instanceof String) {
                    String strValue = (String) rawValue;
                    if (strValue.trim().length() > 0) {
                        stringList.add(strValue);
                    }
                } else if (rawValue instanceof JSONObject) {
                    JSONObject object = (JSONObject) rawValue;
                    Iterator<?> keys = object.keys();

                    while (keys.hasNext()) {
                        String objectKey = (String) keys.next();
                        String value = object.getString(objectKey);
                        stringList.add(value);
                    }
                } else {
                    if (Environment.STAGING) {
                        throw new JSONException(key + " Could not parse object!");
                    }
                }
            }
        } else if (isRequired) {
            // A missing required key throws only under STAGING and otherwise yields the empty
            // list, unlike the scalar readers, which throw through readObject whenever isRequired.
            if (Environment.STAGING) {
                throw new JSONException(key + " Not found in the json object!");
            }
        }
        return stringList;
    }

    /**
     * For Long and Integer values the key is read again through getLong, which widens an int
     * without loss.
     */
    public static Long readLong(JSONObject jsonObject, String key, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return EMPTY_LONG;
        }

        // Both true and false give -1, while the four-argument overload sends a Boolean down the
        // wrong-type path.
        if (rawValue instanceof Boolean) {
            return EMPTY_LONG;
        }

        if (rawValue instanceof Long) {
            return jsonObject.getLong(key);
        }

        if (rawValue instanceof Integer) {
            return Long.valueOf(jsonObject.getLong(key));
        }

        // Math.round on a double returns a long directly, so 2.5 gives 3 and -2.5 gives -2.
        if (rawValue instanceof Double) {
            if (Environment.STAGING) {
                throw new JSONException("double returned when int expected!");
            }
            // Convert from double to integer.
            return Math.round(((Double) rawValue));
        }

        if (rawValue instanceof String) {
            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return EMPTY_LONG;
            }

            // Long.parseLong has no unlimited case and rejects decimals and spaces, so "unlimited"
            // and "3.5" both give -1, or throw under STAGING.
            try {
                // Convert from "3" to 3.
                return Long.parseLong((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return EMPTY_LONG;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when long expected!");
        }

        return EMPTY_LONG;
    }

    /**
     * Same rules as the three-argument overload, but absent, blank, unparseable and wrong-typed
     * values, a Boolean included, give defaultValue.
     */
    public static Long readLong(JSONObject jsonObject, String key, long defaultValue, boolean isRequired) throws JSONException {
        Object rawValue = readObject(jsonObject, key, isRequired);

        if (rawValue == null) {
            return defaultValue;
        }

        if (rawValue instanceof Long) {
            return jsonObject.getLong(key);
        }

        if (rawValue instanceof Integer) {
            return Long.valueOf(jsonObject.getLong(key));
        }

        if (rawValue instanceof Double) {
            if (Environment.STAGING) {
                throw new JSONException("double returned when int expected!");
            }
            // Convert from double to integer.
            return Math.round(((Double) rawValue));
        }

        if (rawValue instanceof String) {
            String strValue = (String) rawValue;
            if (strValue.trim().length() == 0) {
                return defaultValue;
            }

            try {
                // Convert from "3" to 3.
                return Long.parseLong((String) rawValue);
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
                return defaultValue;
            }
        }

        if (Environment.STAGING) {
            throw new JSONException(rawValue.getClass().getSimpleName() + " return when long expected!");
        }

        return defaultValue;
    }
}
