/*
 * Holds the offline update preferences: whether updates run, whether cellular data may be used,
 * the update interval, and a battery limit that isSetBatteryLimit switches on or off.
 */
package com.melterio.pluginsInterfaces;

public interface OfflineSettings {
    boolean isUpdateOn();
    void setIsUpdateOn(boolean isUpdateOn);

    boolean isUseCellularNetwork();
    void setUseCellularNetwork(boolean useCellularNetwork);

    long getUpdateInterval();
    void setUpdateInterval(long updateInterval);

    boolean isSetBatteryLimit();
    void setSetBatteryLimit(boolean setLimit);

    long getBatteryLimit();
    void setBatteryLimit(long batteryLimit);
}
