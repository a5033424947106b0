/*
 * Plain mutable holder for a banner title, banner text and a shahid flag. Both strings start as
 * null and the flag as false until the setters run, and each getter returns whatever was last set.
 */
package com.selnenia.vivabahrain.feature.shahid.model;

public class TvAndStreamingItem {

    private String bannerTitle = null;
    private String bannerText = null;
    private boolean shahid = false;

    public boolean isShahid() {
        return shahid;
    }

    public void setShahid(boolean shahid) {
        this.shahid = shahid;
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public void setBannerTitle(String bannerTitle) {
        this.bannerTitle = bannerTitle;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }


}
