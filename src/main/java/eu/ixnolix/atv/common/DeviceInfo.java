/*
 * Builds the JSON device identity object: MAC address with eth0 tried before wlan0, serial number,
 * model, the URL-encoded extUrl from file storage and App.installerPackage.
 */
package eu.ixnolix.atv.common;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for retrieving device information
 */
public class DeviceInfo {

    public static JSONObject buildDeviceInfo() {
        String serialNum, model, mac;
        JSONObject info = null;

        String ext = FileStorage.readFile("extUrl");  // Read ext URL

        String MACString = NetworkInterfaces.getMacAddress("eth0");

        // An empty eth0 result or this fixed address makes the lookup switch to wlan0.
        if (MACString.isEmpty() || MACString.equals("02:03:05:07:34:2A")) {
            MACString = NetworkInterfaces.getMacAddress("wlan0");
        }

        serialNum = Build.SERIAL;

        // For these serial values the MAC with colons removed is used instead; aa:bb:cc:dd:ee:ff
        // becomes AABBCCDDEEFF after upper-casing.
        if (serialNum.equals("unknown") || serialNum.equals("0123456789ABCDEF")) {
            serialNum = MACString;
            serialNum = serialNum.replace(":", "");
        }

        serialNum = serialNum.toUpperCase();
        mac = MACString.toLowerCase();
        model = android.os.Build.MODEL;
        // A missing extUrl file reads as an empty string, so an empty value is sent.
        try {ext = URLEncoder.encode(ext, "UTF-8");} catch(UnsupportedEncodingException e) { Logger.logError(e); }

        info = new JSONObject();
        try {
            info.put("mac", mac);
            info.put("manuf", "Android");
            info.put("serial", serialNum);
            info.put("model", model);
            info.put("extUrl", ext);
            info.put("source", App.installerPackage);
        } catch(JSONException e) { Logger.logError(e); }

        return info;
    }
}
