package com.selnenia.vivabahrain.data;

/**
 * A kind of push notification that the user turns on or off. A parent entry only heads its
 * category and has no switch of its own; enabled is filled from the stored choice.
 */
public class NotificationPreference {
    private String title = null;
    private String details = null;
    private String category = null;
    private boolean isParent = false;
    private String language = null;
    private String imageUrl = null;
    private boolean enabled = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
