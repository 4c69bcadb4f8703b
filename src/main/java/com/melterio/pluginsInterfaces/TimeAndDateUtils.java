/*
 * Gives the current time, and a text description of the time difference for a given time.
 */
package com.melterio.pluginsInterfaces;

public interface TimeAndDateUtils {
    String getTimeAndDateDiffDescription(long time);
    long getCurrentTime();
}
