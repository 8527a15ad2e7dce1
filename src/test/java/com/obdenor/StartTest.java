/*
 * Drives the app's start-up and two of its screens under Robolectric, against the test server that
 * WithServer starts once for the class. Each test seeds the stored preferences (session ID, bag
 * address) or the server's records, launches an activity, and checks which screen Screens reports
 * as opened next and with what extras. signIn stands in for a login: it registers on the server
 * and writes ID and NAME directly, so the splash and the settings screen read them as they would
 * after a real login.
 */
package com.obdenor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import device.BagLock;
import server.WithServer;
import start.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 (where the splash screen leads), J7 (back on the add-a-bag screen), J19 (账户 opens the settings). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {
    /**
     * The Robolectric application, used for every SPUtils read and write and for the system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the splash as the launcher does and returns the screen it opens. */
    private Intent splashOpens() throws Exception {
        // setup() takes the splash through create, start and resume, so whatever it starts is
        // queued before Screens.next is asked for it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Screens.next(8);
    }

    /** Registers an account on the server stand-in and stores its session and name as a login would. */
    private String signIn(String mobile) {
        // register returns the account record as a map; its ID is the session string that later
        // requests carry as parameter s, as the bind in the next test does.
        String id = (String) server.register(mobile, "secret", "小明").get("ID");
        // Writing ID and NAME directly skips the login page; NAME is what the settings screen
        // later shows.
        SPUtils.put(app, "ID", id);
        SPUtils.put(app, "NAME", "小明");
        return id;
    }

    @Test
    public void withoutSessionTheAddABagScreenOpens() throws Exception {
        assertEquals(DeviceControlActivity.class.getName(), splashOpens().getComponent().getClassName());
    }

    @Test
    public void aGoodSessionLogsInAndOpensTheControlScreenForTheStoredBag() throws Exception {
        String id = signIn("13900001111");
        Map<String, Object> bag = new HashMap<>();
        // The bind carries the session as s, the bag's address, its display name and a spec, so
        // the server then lists this bag for the account.
        bag.put("s", id);
        bag.put("id", "C8:FD:19:4A:2B:01");
        bag.put("name", "我的包");
        bag.put("spec", "Z2156B");
        server.call("/user.bind", bag);

        // The splash accepts the session and opens ControlActivity with the bound bag's address,
        // and stores that bag's name as BLUETOOTH_NAME.
        Intent next = splashOpens();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:01", next.getStringExtra("deviceAddress"));
        assertEquals("我的包", SPUtils.get(app, "BLUETOOTH_NAME", ""));
    }

    @Test
    public void aRefusedSessionLogsOutToTheLoginPage() throws Exception {
        // An ID the server does not know makes the splash reset ID to the empty string and open
        // the web page named login.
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
        // Clearing the active network, broadcasting CONNECTIVITY_ACTION and then draining the main
        // looper lets any connectivity receiver see the offline state before the splash starts.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = splashOpens();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:01", next.getStringExtra("deviceAddress"));
        // The unverified ID is kept as it was; offline, the stored BLUETOOTH_ADDRESS alone decides
        // the screen.
        assertEquals("expired", SPUtils.get(app, "ID", ""));
    }

    @Test
    public void backGoesFromTheDeviceScreenToScanAndFromScanToTheControlScreen() throws Exception {
        // Creating a BagLock switches Bluetooth on and makes the bag advertise, so the scan
        // started below can find it.
        new BagLock("C8:FD:19:4A:2B:02");
        Activity adding = Screens.launch(new Intent(app, DeviceControlActivity.class));
        adding.findViewById(R.id.start_found).performClick();   // 开始: scan, /user.canBind, the device screen
        // Polls up to 40 times, half a step each, for black_layout (the device screen), because
        // the scan and /user.canBind take several looper steps.
        for (int i = 0; i < 40 && adding.findViewById(R.id.black_layout) == null; i++) {
            Screens.settle(0.5);
        }
        assertNotNull(adding.findViewById(R.id.black_layout));
        // The first back closes the device screen and returns to the scan view, whose start_found
        // button is back.
        adding.onBackPressed();
        Screens.settle(0.5);
        assertNull(adding.findViewById(R.id.black_layout));
        assertNotNull(adding.findViewById(R.id.start_found));
        // The second back opens ControlActivity and finishes the add-a-bag screen.
        adding.onBackPressed();
        assertEquals(ControlActivity.class.getName(), Screens.next(1).getComponent().getClassName());
        assertTrue(adding.isFinishing());
    }

    @Test
    public void accountOpensTheSettings() throws Exception {
        signIn("13900002222");
        Activity control = Screens.launch(new Intent(app, ControlActivity.class));
        Screens.settle(1);
        control.findViewById(R.id.account_layout).performClick();   // 账户
        Intent next = Screens.next(1);
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        // The extra page is 1 for the settings; 0 is only the default returned when the extra is
        // absent.
        assertEquals(1, next.getIntExtra("page", 0));
        Activity settings = Screens.launch(next);
        Screens.settle(1);
        // The NAME written by signIn is what name_txt shows.
        assertEquals("小明", ((TextView) settings.findViewById(R.id.name_txt)).getText().toString());
    }
}
