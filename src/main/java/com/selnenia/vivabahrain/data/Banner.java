package com.selnenia.vivabahrain.data;

/**
 * Slider banner: its text, the image to show and the link it opens.
 */
public class Banner {
    private String text = null;
    private String picUrl = null;
    private String url = null;

    public Banner() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
