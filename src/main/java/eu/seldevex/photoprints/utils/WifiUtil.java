/*
 * Lists nearby Wi-Fi network names for display and leaves out names that contain WPS. registerWifi
 * must run first: it gets the WifiManager from the application context, turns Wi-Fi on and stores
 * the manager. getWifiList then uses that stored manager for the connection info and the scan
 * results. getWifiList also turns Wi-Fi on through the manager passed to it, and it rebuilds the
 * stored name list on every call.
 */
package eu.seldevex.photoprints.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {
    public static final String TAG = WifiUtil.class.getSimpleName();

    /*
     * Needed for Wifi SSID list
     */
    private WifiManager mWifiManager;
    private ArrayList<String> mListWPS = new ArrayList<String>();
    private WifiInfo mWifiInfo;

    public WifiManager registerWifi(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(true);
        return mWifiManager;
    }

    /*
     * Filter out WPS SSID names
     */
    public String filterSSID(ScanResult scanResult) {
        // The check is case-sensitive, so Shop-WPS is dropped while Shop-wps is kept.
        String result = scanResult.SSID;
        if (result.contains("WPS")) {
            result = null;
        }
        return result;
    }

    /*
     * Used to show the list with all ssid networks
     */
    public ArrayList<String> getWifiList(Context context, WifiManager wifiManager) {

        wifiManager.setWifiEnabled(true);
        mWifiInfo = mWifiManager.getConnectionInfo();

        List<ScanResult> listScanResults = mWifiManager.getScanResults();

        mListWPS = new ArrayList<String>();
        for (ScanResult scanResult : listScanResults) {
            String ssidResult = filterSSID(scanResult);
            if (ssidResult != null) {
                mListWPS.add(ssidResult);
            }
        }
        return mListWPS;
    }
}
