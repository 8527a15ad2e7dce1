package com.obdenor;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import common.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J1: where the splash screen leads, from the stored session and the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Launches the splash as the launcher does and returns the screen it opens. */
    private Intent splashOpens() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = Screens.next(8);
        return next;
    }

    @Test
    public void withoutSessionTheAddABagScreenOpens() throws Exception {
        assertEquals(DeviceControlActivity.class.getName(), splashOpens().getComponent().getClassName());
    }

    @Test
    public void aGoodSessionLogsInAndOpensTheControlScreenForTheStoredBag() throws Exception {
        String id = (String) server.register("13900001111", "secret", "小明").get("ID");
        Map<String, Object> bag = new HashMap<>();
        bag.put("s", id);
        bag.put("id", "C8:FD:19:4A:2B:01");
        bag.put("name", "我的包");
        bag.put("spec", "Z2156B");
        server.call("/user.bind", bag);
        SPUtils.put(app, "ID", id);

        Intent next = splashOpens();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:01", next.getStringExtra("deviceAddress"));
        assertEquals("我的包", SPUtils.get(app, "BLUETOOTH_NAME", ""));
        assertEquals("小明", SPUtils.get(app, "NAME", ""));
    }

    @Test
    public void aRefusedSessionLogsOutToTheLoginPage() throws Exception {
        SPUtils.put(app, "ID", "expired");
        Intent next = splashOpens();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("htmlName"));
        assertEquals("", SPUtils.get(app, "ID", ""));
    }

    @Test
    public void withoutNetworkTheControlScreenOpensAtOnce() throws Exception {
        SPUtils.put(app, "ID", "expired");     // the server would refuse it: no check is made
        SPUtils.put(app, "BLUETOOTH_ADDRESS", "C8:FD:19:4A:2B:01");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = splashOpens();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:01", next.getStringExtra("deviceAddress"));
        assertEquals("expired", SPUtils.get(app, "ID", ""));
    }
}
