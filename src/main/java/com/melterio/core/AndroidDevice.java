/*
 * Supplies device details from Android build constants and system services: model name, OS name,
 * SDK level, a fixed app version string, and a per-device id.
 */
package com.melterio.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.melterio.pluginsInterfaces.Device;

public class AndroidDevice implements Device {
    private final Context mContext;

    public AndroidDevice(Context context) {
        mContext = context;
    }

    @Override
    public String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Inserts a colon after every two characters and keeps the first 17, e.g. "0123456789abcdef"
     * becomes "01:23:45:67:89:ab"; input shorter than 16 characters makes substring throw.
     */
    private String convertToMacFormat(String orig) {
        char divisionChar = ':';
        final String formattedMAC = orig.replaceAll("(.{2})", "$1" + divisionChar).substring(0, 17);
        return formattedMAC;
    }

    @Override
    public String getDeviceUniqueId() {
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        // When the Wi-Fi address equals the fixed value compared here, the id falls back to
        // ANDROID_ID reformatted as a MAC-style string, then to the bluetooth_address setting; a
        // null result at any stage ends as an empty string.
        if (macAddr != null && macAddr.equals("02:00:00:00:00:00")) {
            macAddr = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (macAddr == null || macAddr.length() == 0) {
                macAddr = Settings.Secure.getString(mContext.getContentResolver(),
                        "bluetooth_address");
                if (macAddr == null) {
                    macAddr = "";
                }
            } else {
                macAddr = convertToMacFormat(macAddr);
            }
        } else {
            if (macAddr == null) {
                macAddr = "";
            }
        }
        return macAddr;
    }

    @Override
    public String getOSName() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getAppVersion() {
        return "5.10.40";
    }

    @Override
    public int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }
}
