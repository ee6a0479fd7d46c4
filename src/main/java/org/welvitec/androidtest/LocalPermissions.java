/*
 * Works out, from an SDK level and a grant lookup, whether Bluetooth and Wi-Fi peer features may
 * run and which permissions remain to request. Bluetooth needs the three Bluetooth permissions
 * from S on, and Wi-Fi needs system support and API Q or later.
 */
package org.welvitec.androidtest;

import android.os.Build;

import java.util.ArrayList;

final class LocalPermissions {
    static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    static final String ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String WIFI = "android.permission.NEARBY_WIFI_DEVICES";

    interface Grants { boolean has(String permission); }

    static boolean bluetoothAllowed(int sdk, Grants grants) {
        return sdk >= Build.VERSION_CODES.S
                ? grants.has(SCAN) && grants.has(CONNECT) && grants.has(ADVERTISE)
                : grants.has(FINE);
    }

    static boolean wifiAllowed(int sdk, boolean systemSupported, Grants grants) {
        return systemSupported && sdk >= Build.VERSION_CODES.Q
                && grants.has(sdk >= Build.VERSION_CODES.TIRAMISU ? WIFI : FINE);
    }

    static String[] missing(int sdk, boolean systemSupported, Grants grants) {
        ArrayList<String> missing = new ArrayList<>();
        if (sdk >= Build.VERSION_CODES.S) {
            missing.add(ADVERTISE); missing.add(CONNECT); missing.add(SCAN);
        }
        // Location covers Bluetooth below S and Wi-Fi from Q until Tiramisu; e.g. sdk 32 with
        // Wi-Fi support lists the three Bluetooth permissions plus coarse and fine.
        if (sdk < Build.VERSION_CODES.S || systemSupported
                && sdk >= Build.VERSION_CODES.Q && sdk < Build.VERSION_CODES.TIRAMISU) {
            missing.add(COARSE); missing.add(FINE);
        }
        if (systemSupported && sdk >= Build.VERSION_CODES.TIRAMISU) missing.add(WIFI);
        missing.removeIf(grants::has);
        // Fine location is always requested together with coarse location.
        if (missing.contains(FINE) && !missing.contains(COARSE)) missing.add(0, COARSE);
        return missing.toArray(new String[0]);
    }
}
