/*
 * Plain mutable holder for one store; every field starts null and is filled through its setter,
 * while only title and opening times have getters.
 */
package com.selnenia.vivabahrain.data;

/**
 * A store: name, opening times, position and a short text about it.
 */
public class VivaStore {
    private String title = null;
    private String openingTimes = null;
    /**
     * lat and lon are kept as text exactly as given, with no parsing or range check.
     */
    private String lat = null;
    private String lon = null;
    private String teaser = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOpeningTimes() {
        return openingTimes;
    }

    public void setOpeningTimes(String openingTimes) {
        this.openingTimes = openingTimes;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }
}
