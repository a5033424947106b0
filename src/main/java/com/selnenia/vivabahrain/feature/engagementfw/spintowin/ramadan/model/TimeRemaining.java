package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model;

/**
 * Time left until the wins end date, split into days, hours, minutes and seconds for the counter.
 */
public class TimeRemaining
{
    public final long days;
    public final long hours;
    public final long minutes;
    public final long seconds;

    public TimeRemaining( long days, long hours, long minutes, long seconds )
    {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }
}
