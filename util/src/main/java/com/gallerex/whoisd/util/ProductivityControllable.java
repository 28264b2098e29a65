/*
 * Contract for a named component whose event counter can be enabled, reset and read, together with
 * the counter's start time.
 */
package com.gallerex.whoisd.util;

public interface ProductivityControllable {
    public long getEventsCount();
    public void setEventsCounterEnabled(boolean enabled);
    public void resetEventsCounter();
    public long getCounterStartTime();
    public String getName();
}
