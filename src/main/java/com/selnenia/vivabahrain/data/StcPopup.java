/*
 * Holds the text and links of a popup in English and Arabic. For each language there are a title,
 * image, icon, three subtitles, two actions with a title, URL, part code and app URL, an
 * appearance and an element id, making sixteen strings per language. The static createObject is
 * the parsing path: it reads the first element of the required "en" array, then the first element
 * of an optional "ar" array, and when "ar" is absent it copies every English value into the
 * matching Arabic field. Everything after that is plain getters and setters, except that the four
 * app URL fields have getters only.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the readString helper from StcObject, which createObject calls once per field, always
 * with false as the third argument.
 */
public class StcPopup extends StcObject {

    // region variables

    private String titleEn = null;
    /**
     * Every field starts null and stays null on an instance made with the implicit public
     * constructor; createObject is the only code here that fills them all in one pass.
     */
    private String imageEn = null;
    private String iconEn = null;
    private String firstSubTitleEn = null;
    private String secondSubTitleEn = null;
    private String thirdSubTitleEn = null;
    private String firstActionTitleEn = null;
    private String firstActionUrlEn = null;
    private String firstActionPartCodeEn = null;
    private String secondActionTitleEn = null;
    private String secondActionUrlEn = null;
    private String secondActionPartCodeEn = null;
    private String appearanceEn = null;
    private String elementIdEn = null;
    private String firstActionAppUrlEn = null;
    private String secondActionAppUrlEn = null;

    /**
     * Arabic fields mirror the English ones one for one, and are read with the same JSON keys from
     * the "ar" element instead of the "en" one.
     */
    private String titleAr = null;
    private String imageAr = null;
    private String iconAr = null;
    private String firstSubTitleAr = null;
    private String secondSubTitleAr = null;
    private String thirdSubTitleAr = null;
    private String firstActionTitleAr = null;
    private String firstActionUrlAr = null;
    private String firstActionPartCodeAr = null;
    private String secondActionTitleAr = null;
    private String secondActionUrlAr = null;
    private String secondActionPartCodeAr = null;
    private String appearanceAr = null;
    private String elementIdAr = null;
    private String firstActionAppUrlAr = null;
    private String secondActionAppUrlAr = null;

    // endregion

    // region methods

    public static StcPopup createObject(JSONObject jsonObject) throws JSONException {
        // English is read before Arabic because the fallback branch copies the English fields; if
        // the two steps were swapped, the fallback would copy nulls instead of values.
        StcPopup stcObject = new StcPopup();

        //region English object

        JSONObject enObject = jsonObject.getJSONArray("en").getJSONObject(0);
        // The "en" key is mandatory. getJSONArray throws JSONException when it is missing or not
        // an array, and getJSONObject(0) throws when the array is empty or its first item is not
        // an object. Only index 0 is read, so any further elements are ignored.
        stcObject.titleEn = readString(enObject,"title",false);
        stcObject.imageEn = readString(enObject,"image",false);
        stcObject.iconEn = readString(enObject,"icon",false);
        stcObject.firstSubTitleEn = readString(enObject,"first_subtitle",false);
        stcObject.secondSubTitleEn = readString(enObject,"second_subtitle",false);
        stcObject.thirdSubTitleEn = readString(enObject,"third_subtitle",false);
        stcObject.firstActionTitleEn = readString(enObject,"first_action_title",false);
        stcObject.firstActionUrlEn = readString(enObject,"first_action_url",false);
        // The part code is kept as the string readString returns; nothing here parses or checks
        // it.
        stcObject.firstActionPartCodeEn = readString(enObject,"first_action_partcode",false);
        stcObject.secondActionTitleEn = readString(enObject,"second_action_title",false);
        stcObject.secondActionUrlEn = readString(enObject,"second_action_url",false);
        stcObject.secondActionPartCodeEn = readString(enObject,"second_action_partcode",false);
        stcObject.appearanceEn = readString(enObject,"appearance",false);
        stcObject.elementIdEn = readString(enObject,"element_id",false);
        // Each action has both a web URL and an app URL, read from separate keys, and nothing here
        // falls back from one to the other.
        stcObject.firstActionAppUrlEn = readString(enObject,"first_action_app_url",false);
        stcObject.secondActionAppUrlEn = readString(enObject,"second_action_app_url",false);

        //endregion

        //region Arabic object

        JSONArray arJsonArray = jsonObject.optJSONArray("ar");

        // optJSONArray returns null both when "ar" is absent and when it holds a non-array value,
        // so either case lands here. Example: for an input with only "en", titleAr ends up holding
        // the same String reference as titleEn, and the same holds for all sixteen pairs.
        if (arJsonArray == null) {
            stcObject.titleAr = stcObject.titleEn;
            stcObject.imageAr = stcObject.imageEn;
            stcObject.iconAr = stcObject.iconEn;
            stcObject.firstSubTitleAr = stcObject.firstSubTitleEn;
            stcObject.secondSubTitleAr = stcObject.secondSubTitleEn;
            stcObject.thirdSubTitleAr = stcObject.thirdSubTitleEn;
            stcObject.firstActionTitleAr = stcObject.firstActionTitleEn;
            stcObject.firstActionUrlAr = stcObject.firstActionUrlEn;
            stcObject.firstActionPartCodeAr = stcObject.firstActionPartCodeEn;
            stcObject.secondActionTitleAr = stcObject.secondActionTitleEn;
            stcObject.secondActionUrlAr = stcObject.secondActionUrlEn;
            stcObject.secondActionPartCodeAr = stcObject.secondActionPartCodeEn;
            stcObject.appearanceAr = stcObject.appearanceEn;
            stcObject.elementIdAr = stcObject.elementIdEn;
            stcObject.firstActionAppUrlAr = stcObject.firstActionAppUrlEn;
            stcObject.secondActionAppUrlAr = stcObject.secondActionAppUrlEn;
        }
        else {
            // A present "ar" array must still have an object at index 0, or getJSONObject throws
            // JSONException and no popup is returned. From here the Arabic values are read on
            // their own with no per-field fallback, so an Arabic element that lacks "title" does
            // not borrow the English title.
            JSONObject arObject = arJsonArray.getJSONObject(0);
            // The Arabic reads use the same keys in the same order as the English block. A new
            // field therefore has to be added to both blocks and to the fallback copy.
            stcObject.titleAr = readString(arObject,"title",false);
            stcObject.imageAr = readString(arObject,"image",false);
            stcObject.iconAr = readString(arObject,"icon",false);
            stcObject.firstSubTitleAr = readString(arObject,"first_subtitle",false);
            stcObject.secondSubTitleAr = readString(arObject,"second_subtitle",false);
            stcObject.thirdSubTitleAr = readString(arObject,"third_subtitle",false);
            stcObject.firstActionTitleAr = readString(arObject,"first_action_title",false);
            stcObject.firstActionUrlAr = readString(arObject,"first_action_url",false);
            stcObject.firstActionPartCodeAr = readString(arObject,"first_action_partcode",false);
            stcObject.secondActionTitleAr = readString(arObject,"second_action_title",false);
            stcObject.secondActionUrlAr = readString(arObject,"second_action_url",false);
            stcObject.secondActionPartCodeAr = readString(arObject,"second_action_partcode",false);
            stcObject.appearanceAr = readString(arObject,"appearance",false);
            stcObject.elementIdAr = readString(arObject,"element_id",false);
            stcObject.firstActionAppUrlAr = readString(arObject,"first_action_app_url",false);
            stcObject.secondActionAppUrlAr = readString(arObject,"second_action_app_url",false);
        }

        //endregion

        return stcObject;

    }

    /**
     * Getters hand back the stored reference and may return null, for instance on an instance that
     * never went through createObject.
     */
    public String getTitleEn() {
        return titleEn;
    }

    /**
     * Each setter changes one language only. After the fallback, calling setTitleEn("New") leaves
     * getTitleAr() returning the old English title, because the two fields were linked only by the
     * copy made in createObject.
     */
    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getImageEn() {
        return imageEn;
    }

    public void setImageEn(String imageEn) {
        this.imageEn = imageEn;
    }

    public String getIconEn() {
        return iconEn;
    }

    public void setIconEn(String iconEn) {
        this.iconEn = iconEn;
    }

    public String getFirstSubTitleEn() {
        return firstSubTitleEn;
    }

    public void setFirstSubTitleEn(String firstSubTitleEn) {
        this.firstSubTitleEn = firstSubTitleEn;
    }

    public String getSecondSubTitleEn() {
        return secondSubTitleEn;
    }

    public void setSecondSubTitleEn(String secondSubTitleEn) {
        this.secondSubTitleEn = secondSubTitleEn;
    }

    public String getThirdSubTitleEn() {
        return thirdSubTitleEn;
    }

    public void setThirdSubTitleEn(String thirdSubTitleEn) {
        this.thirdSubTitleEn = thirdSubTitleEn;
    }

    public String getFirstActionTitleEn() {
        return firstActionTitleEn;
    }

    public void setFirstActionTitleEn(String firstActionTitleEn) {
        this.firstActionTitleEn = firstActionTitleEn;
    }

    public String getFirstActionUrlEn() {
        return firstActionUrlEn;
    }

    public void setFirstActionUrlEn(String firstActionUrlEn) {
        this.firstActionUrlEn = firstActionUrlEn;
    }

    public String getFirstActionPartCodeEn() {
        return firstActionPartCodeEn;
    }

    public void setFirstActionPartCodeEn(String firstActionPartCodeEn) {
        this.firstActionPartCodeEn = firstActionPartCodeEn;
    }

    public String getSecondActionTitleEn() {
        return secondActionTitleEn;
    }

    public void setSecondActionTitleEn(String secondActionTitleEn) {
        this.secondActionTitleEn = secondActionTitleEn;
    }

    public String getSecondActionUrlEn() {
        return secondActionUrlEn;
    }

    public void setSecondActionUrlEn(String secondActionUrlEn) {
        this.secondActionUrlEn = secondActionUrlEn;
    }

    public String getSecondActionPartCodeEn() {
        return secondActionPartCodeEn;
    }

    public void setSecondActionPartCodeEn(String secondActionPartCodeEn) {
        this.secondActionPartCodeEn = secondActionPartCodeEn;
    }

    public String getAppearanceEn() {
        return appearanceEn;
    }

    public void setAppearanceEn(String appearanceEn) {
        this.appearanceEn = appearanceEn;
    }

    public String getElementIdEn() {
        return elementIdEn;
    }

    public void setElementIdEn(String elementIdEn) {
        this.elementIdEn = elementIdEn;
    }

    /**
     * The Arabic accessors match the English ones; the caller decides which language to show,
     * since this class holds both and picks neither.
     */
    public String getTitleAr() {
        return titleAr;
    }

    public void setTitleAr(String titleAr) {
        this.titleAr = titleAr;
    }

    public String getImageAr() {
        return imageAr;
    }

    public void setImageAr(String imageAr) {
        this.imageAr = imageAr;
    }

    public String getIconAr() {
        return iconAr;
    }

    public void setIconAr(String iconAr) {
        this.iconAr = iconAr;
    }

    public String getFirstSubTitleAr() {
        return firstSubTitleAr;
    }

    public void setFirstSubTitleAr(String firstSubTitleAr) {
        this.firstSubTitleAr = firstSubTitleAr;
    }

    /**
     * The app URL getters have no matching setters, so after createObject these four values can't
     * be changed from outside the class.
     */
    public String getFirstActionAppUrlAr() {
        return firstActionAppUrlAr;
    }

    public String getFirstActionAppUrlEn() {
        return firstActionAppUrlEn;
    }

    public String getSecondActionAppUrlAr() {
        return secondActionAppUrlAr;
    }

    public String getSecondActionAppUrlEn() {
        return secondActionAppUrlEn;
    }

    public String getSecondSubTitleAr() {
        return secondSubTitleAr;
    }

    public void setSecondSubTitleAr(String secondSubTitleAr) {
        this.secondSubTitleAr = secondSubTitleAr;
    }

    public String getThirdSubTitleAr() {
        return thirdSubTitleAr;
    }

    public void setThirdSubTitleAr(String thirdSubTitleAr) {
        this.thirdSubTitleAr = thirdSubTitleAr;
    }

    public String getFirstActionTitleAr() {
        return firstActionTitleAr;
    }

    public void setFirstActionTitleAr(String firstActionTitleAr) {
        this.firstActionTitleAr = firstActionTitleAr;
    }

    public String getFirstActionUrlAr() {
        return firstActionUrlAr;
    }

    public void setFirstActionUrlAr(String firstActionUrlAr) {
        this.firstActionUrlAr = firstActionUrlAr;
    }

    public String getFirstActionPartCodeAr() {
        return firstActionPartCodeAr;
    }

    public void setFirstActionPartCodeAr(String firstActionPartCodeAr) {
        this.firstActionPartCodeAr = firstActionPartCodeAr;
    }

    public String getSecondActionTitleAr() {
        return secondActionTitleAr;
    }

    public void setSecondActionTitleAr(String secondActionTitleAr) {
        this.secondActionTitleAr = secondActionTitleAr;
    }

    public String getSecondActionUrlAr() {
        return secondActionUrlAr;
    }

    public void setSecondActionUrlAr(String secondActionUrlAr) {
        this.secondActionUrlAr = secondActionUrlAr;
    }

    public String getSecondActionPartCodeAr() {
        return secondActionPartCodeAr;
    }

    public void setSecondActionPartCodeAr(String secondActionPartCodeAr) {
        this.secondActionPartCodeAr = secondActionPartCodeAr;
    }

    public String getAppearanceAr() {
        return appearanceAr;
    }

    public void setAppearanceAr(String appearanceAr) {
        this.appearanceAr = appearanceAr;
    }

    public String getElementIdAr() {
        return elementIdAr;
    }

    public void setElementIdAr(String elementIdAr) {
        this.elementIdAr = elementIdAr;
    }

    // endregion

}
