package com.melterio.pluginsInterfaces;

/**
 * Platform facts about the device and app; the string getters are expected to be non-empty.
 */
public interface Device {

    /**
     * Returns device name.
     * This method should not return null or an empty string
     *
     * @return device name
     */
    String getDeviceName();

    /**
     * Returns OS SDK level.
     *
     * @return SDK level
     */
    int getSdkLevel();

    /**
     * Returns OS Name.
     * This method should not return null or an empty string
     *
     * @return OS name
     */
    String getOSName();

    /**
     * Returns unique device ID.
     * <p>
     * IMPORTANT: please make sure that returned value is a string and NOT any other object type!
     * String must not be null.
     *
     * @return unique device id
     */
    String getDeviceUniqueId();

    /** Returns App's version.
     * This method should not return null or an empty string
     *
     * @return App's version
     */
    String getAppVersion();

}
