package com.obdenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import application.App;

import ble.BagLinkTest;
import ble.BlueWrapper;

import common.SPUtils;

import device.BagLock;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import server.StubServer;

/** Where the scene and place tests stand: the place list, a signed-in account, a linked bag, wifi. */
final class Site {
    static final String PLACES = new File("src/test/resources/places.json").getAbsolutePath();
    private static int accounts;

    private Site() {
    }

    /** Lets the app's worker threads (server calls) finish until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            BagLinkTest.idle(10);
        }
    }

    /** The phone at lat, lon with the place list; a new account signed in. */
    static Map<String, Object> signIn(StubServer server, double lat, double lon) throws Exception {
        System.setProperty("obdenor.places", PLACES);
        System.setProperty("obdenor.lat", "" + lat);
        System.setProperty("obdenor.lon", "" + lon);
        App app = App.getAppInstance();
        Map<String, Object> user = server.register("1370000" + (1000 + ++accounts), "secret", "小林");
        SPUtils.put(app, "ID", user.get("ID"));
        app.requestLocation(null);
        return user;
    }

    /** The bag linked (Lock only asks the server while it is), Lock fresh for this test's App. */
    static BagLock linkBag() throws Exception {
        BagLinkTest.resetLock();
        BagLock bag = new BagLock("00:11:22:33:44:77");
        new BlueWrapper(App.getAppInstance()).bluetoothLeService.connect(bag.getAddress());
        BagLinkTest.idle(500);
        return bag;
    }

    /** The phone joins the wifi network ssid at bssid. */
    static void joinWifi(String bssid, String ssid) {
        Context app = App.getAppInstance();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        ScanResult scan = new ScanResult();
        scan.BSSID = bssid;
        scan.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(scan));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BagLinkTest.idle(100);
    }

    static void clear() {
        for (String key : new String[]{"obdenor.places", "obdenor.lat", "obdenor.lon"}) System.clearProperty(key);
    }
}
