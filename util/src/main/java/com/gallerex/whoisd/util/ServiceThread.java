/*
 * Contract for a named service that can be started and stopped.
 */
package com.gallerex.whoisd.util;

public interface ServiceThread {
    public void startService();
    public void stopService();
    public String getName();
}
