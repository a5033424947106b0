/*
 * Holds the data for one navigation tab: a fixed integer index, Arabic and English icon and label
 * strings, and an optional DrawerMenuItem. There are no setters, so each value is fixed once a
 * constructor returns, and any field that constructor does not set stays null.
 */
package com.selnenia.vivabahrain.data;

public class NavTab {

    /**
     * Icon strings come in eight variants along three axes: language (Arabic or English), selected
     * or not, and unread or not. Each combination has its own getter.
     */
    private String iconArabic = null;

    private String iconArabicUnread = null;

    private String iconSelectedArabic = null;

    private String iconSelectedArabicUnread = null;

    private String iconEnglish = null;

    private String iconEnglishUnread = null;

    private String iconSelectedEnglish = null;

    private String iconSelectedEnglishUnread = null;

    private String textEnglish = null;

    private String textArabic = null;

    /**
     * Position of the tab, set by every constructor and readable only through getIndex.
     */
    private int index;

    private DrawerMenuItem menuItem = null;

    /**
     * Only the index is known, so every icon, text and menu item field stays null.
     */
    public NavTab(int index) {
        this.index = index;
    }

    public NavTab(int index, DrawerMenuItem menuItem) {
        this.index = index;
        this.menuItem = menuItem;
    }
    /**
     * Fills only the plain Arabic and English icons and both labels; the selected and unread icon
     * variants stay null.
     */
    public NavTab(int index, String iconArabic, String iconEnglish,
                  String textArabic, String textEnglish, DrawerMenuItem menuItem) {
        this.index = index;
        this.iconArabic = iconArabic;
        this.iconEnglish = iconEnglish;
        this.textArabic = textArabic;
        this.textEnglish = textEnglish;
        this.menuItem = menuItem;
    }

    public String getIconArabic() {
        return iconArabic;
    }

    public String getIconEnglish() {
        return iconEnglish;
    }

    public String getTextArabic() {
        return textArabic;
    }

    public String getTextEnglish() {
        return textEnglish;
    }

    public String getIconSelectedArabic() {
        return iconSelectedArabic;
    }

    public String getIconSelectedEnglish() {
        return iconSelectedEnglish;
    }

    public String getIconSelectedArabicUnread() {
        return iconSelectedArabicUnread;
    }

    public String getIconArabicUnread() {
        return iconArabicUnread;
    }

    public String getIconEnglishUnread() {
        return iconEnglishUnread;
    }

    public String getIconSelectedEnglishUnread() {
        return iconSelectedEnglishUnread;
    }

    public int getIndex() {
        return index;
    }

    public DrawerMenuItem getMenuItem() {
        return menuItem;
    }
}
