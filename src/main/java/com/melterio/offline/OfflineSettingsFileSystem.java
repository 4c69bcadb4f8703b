/*
 * Holds the offline update settings in fields and saves them as one serialized
 * SettingsConfiguration in the app-private file offline_prefs. The settings are the update switch,
 * the interval in minutes, cellular use, the battery-limit switch and the minimum battery percent.
 * The constructor loads that file, or uses defaults when it does not exist: updates on, 30
 * minutes, no cellular, and a 20% battery limit that is enabled. Every setter changes one field
 * and then rewrites the whole file at once, while the getters only read the fields.
 */
package com.melterio.offline;

import android.content.Context;

import com.melterio.pluginsInterfaces.OfflineSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class OfflineSettingsFileSystem implements OfflineSettings {

    private Context mContext;
    private boolean setBatteryLimit;
    private long batteryLimit;
    private boolean isUpdateOn;
    private long updateInterval;
    private boolean useCellularNetwork;
    /**
     * A name relative to the app's files directory, used both for opening the streams and for the
     * existence check.
     */
    private final static String FILE_NAME = "offline_prefs";

    public OfflineSettingsFileSystem(Context context) {
        mContext = context;
        SettingsConfiguration settings = loadSettingsConfigurationFromFile();
        // Null only when no file exists; a failed read returns defaultSettings instead, so those
        // values end up here.
        if (settings != null) {
            isUpdateOn = settings.updateOn;
            updateInterval = settings.interval;
            useCellularNetwork = settings.useCellularNetwork;
            setBatteryLimit = settings.enableBatteryLimitation;
            batteryLimit = settings.minimumBatteryPercentage;
        } else {
            // Same values as defaultSettings.
            isUpdateOn = true;
            updateInterval = 30;
            useCellularNetwork = false;
            setBatteryLimit = true;
            batteryLimit = 20;
        }
    }

    public void writeSettingsToFile() {
        // Writes the current fields; the overload assigns them the same values again before
        // writing.
        writeSettingsToFile(isUpdateOn, updateInterval, useCellularNetwork, setBatteryLimit, batteryLimit);
    }

    private void writeSettingsToFile(boolean isUpdateOn,
                                    long updateInterval,
                                    boolean useCellularNetwork,
                                    boolean setBatteryLimit,
                                    long batteryLimit)
    {
        this.isUpdateOn = isUpdateOn;
        this.updateInterval = updateInterval;
        this.useCellularNetwork = useCellularNetwork;
        this.setBatteryLimit = setBatteryLimit;
        this.batteryLimit = batteryLimit;
        SettingsConfiguration settingsConfiguration = new SettingsConfiguration();
        settingsConfiguration.updateOn = isUpdateOn;
        settingsConfiguration.interval = updateInterval;
        settingsConfiguration.useCellularNetwork = useCellularNetwork;
        settingsConfiguration.enableBatteryLimitation = setBatteryLimit;
        settingsConfiguration.minimumBatteryPercentage = batteryLimit;
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any earlier file, so the file holds only the latest object.
            fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(settingsConfiguration);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SettingsConfiguration loadSettingsConfigurationFromFile() {
        FileInputStream fis;
        // Starts from defaults so that an exception before readObject still returns usable
        // settings.
        SettingsConfiguration settings = defaultSettings();
        try {
            File file = new File(mContext.getFilesDir() + "/" + FILE_NAME);
            if (!file.exists()) {
                // Null tells the constructor that no file was ever written.
                settings = null;
            } else {
                fis = mContext.openFileInput(FILE_NAME);
                ObjectInputStream is = new ObjectInputStream(fis);
                settings = (SettingsConfiguration) is.readObject();
                is.close();
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return settings;
    }

    private SettingsConfiguration defaultSettings() {
        SettingsConfiguration def = new SettingsConfiguration();
        def.updateOn = true;
        def.minimumBatteryPercentage = 20;
        def.enableBatteryLimitation = true;
        def.useCellularNetwork = false;
        def.interval = 30;
        return def;
    }

    /**
     * Has no serialVersionUID, so adding, removing or changing fields changes the computed one.
     * Files written earlier then fail with InvalidClassException, which is an IOException, and
     * loading falls back to defaults.
     */
    public static class SettingsConfiguration implements Serializable {
        public boolean updateOn;
        public boolean useCellularNetwork;
        public boolean enableBatteryLimitation;
        /**
         * Minutes; OfflineFilesUpdater turns this into milliseconds.
         */
        public long interval;
        /**
         * A percent from 0 to 100, compared with the battery level that OfflineFilesUpdater
         * computes.
         */
        public long minimumBatteryPercentage;
    }

    @Override
    public void setUpdateInterval(long updateInterval) {
        // Only stored and written; a running alarm keeps its old period until
        // OfflineFilesUpdater.updateInterval schedules it again.
        this.updateInterval = updateInterval;
        writeSettingsToFile();
    }

    @Override
    public void setUseCellularNetwork(boolean useCellularNetwork) {
        this.useCellularNetwork = useCellularNetwork;
        writeSettingsToFile();
    }

    @Override
    public void setSetBatteryLimit(boolean setBatteryLimit) {
        this.setBatteryLimit = setBatteryLimit;
        writeSettingsToFile();
    }

    @Override
    public void setBatteryLimit(long batteryLimit) {
        this.batteryLimit = batteryLimit;
        writeSettingsToFile();
    }

    @Override
    public long getBatteryLimit() {
        return batteryLimit;
    }

    @Override
    public boolean isSetBatteryLimit() {
        return setBatteryLimit;
    }

    @Override
    public boolean isUseCellularNetwork() {
        return useCellularNetwork;
    }

    @Override
    public long getUpdateInterval() {
        return updateInterval;
    }

    @Override
    public boolean isUpdateOn() {
        return isUpdateOn;
    }

    @Override
    public void setIsUpdateOn(boolean isUpdateOn) {
        // Turning updates off here does not cancel a scheduled alarm, but each trigger checks
        // isUpdateOn and skips the pass.
        this.isUpdateOn = isUpdateOn;
        writeSettingsToFile();
    }
}
