/*
 * Drives the add-a-bag screen (DeviceControlActivity) under Robolectric against the server that
 * WithServer provides. scan() opens the screen and presses start, deviceInfo() waits for the
 * found-device text, next() presses the header's next button, and bags() asks the server which
 * bags an account has bound. A test creates a BagLock at an address before scanning so that the
 * scan finds it, or creates none so that it finds nothing. The "ID" preference decides the path.
 * When it is set, next binds the bag and opens ControlActivity. When it is absent, next opens a
 * web page whose login does the binding.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.SPUtils;
import common.SerializableMap;

import device.BagLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import server.WithServer;
import start.Screens;
import third.HeaderBar;

/** J5 scan and J6 choose and bind: the add-a-bag screen with the lock stand-in in range, or none. */
@RunWith(RobolectricTestRunner.class)
public class AddBagTest extends WithServer {
    /**
     * The application that every test uses to build intents and to read and write preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The add-a-bag screen with 开始 pressed. */
    private Activity scan() throws Exception {
        Activity adding = Screens.launch(new Intent(app, DeviceControlActivity.class));
        // Launching the screen also starts a permission request, so it is cleared here; later
        // Screens.next calls then see the screen the test's own taps start.
        shadowOf(app).clearNextStartedActivities();        // the permission request, a system screen
        adding.findViewById(R.id.start_found).performClick();
        return adding;
    }

    /** Waits for the device screen and returns the device info the page gave. */
    private static String deviceInfo(Activity adding) throws Exception {
        // Settles half a second per try for up to 40 tries. If the device view never appears, info
        // is null and the waitFor below fails rather than hanging.
        for (int i = 0; i < 40 && adding.findViewById(R.id.device_info) == null; i++) Screens.settle(0.5);
        TextView info = adding.findViewById(R.id.device_info);
        Site.waitFor(() -> info.getText().length() > 0);
        return info.getText().toString();
    }

    private static void next(Activity adding) {
        ((HeaderBar) adding.findViewById(R.id.header_bar)).getNextLayout().performClick();
    }

    /**
     * Posts the session as "s" to /User.getBindDevice and returns the reply's "data" as a list of
     * bag rows, each with DEVICEID and DEVICESPEC.
     */
    private List<Map> bags(Object session) {
        Map<String, Object> s = new HashMap<>();
        s.put("s", session);
        return (List<Map>) server.call("/User.getBindDevice", s).get("data");
    }

    @Test
    public void signedInTheFoundBagIsBoundInWhiteAndTheControlScreenOpens() throws Exception {
        // The new account's ID serves as the session; storing it under "ID" is what makes the
        // screen treat the user as signed in.
        Object id = server.register("13944445555", "secret", "小明").get("ID");
        SPUtils.put(app, "ID", id);
        new BagLock("C8:FD:19:4A:2B:11");
        Activity adding = scan();
        assertEquals("地址 C8:FD:19:4A:2B:11，未绑定，可添加到您的账户", deviceInfo(adding));
        // Choosing white before next is what yields spec Z214W and the "(白)" device name below;
        // the second test leaves the default black and gets Z2156B.
        adding.findViewById(R.id.white_layout).performClick();
        next(adding);

        Intent control = Screens.next(5);
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:11", control.getStringExtra("deviceAddress"));
        assertTrue(control.getStringExtra("deviceName").startsWith("小Z智能背包(白)("));
        Map bag = bags(id).get(0);
        assertEquals("C8:FD:19:4A:2B:11", bag.get("DEVICEID"));
        assertEquals("Z214W", bag.get("DEVICESPEC"));
        // The bind is also kept on the phone: the BIND_LIST preference must contain the bound
        // address.
        assertTrue(((String) SPUtils.get(app, "BIND_LIST", "")).contains("C8:FD:19:4A:2B:11"));
    }

    @Test
    public void notSignedInNextOpensThePageWhoseLoginBindsTheBag() throws Exception {
        Object id = server.register("13955556666", "secret", "小林").get("ID");
        new BagLock("C8:FD:19:4A:2B:12");
        Activity adding = scan();
        deviceInfo(adding);
        next(adding);                                   // black, the default

        Intent web = Screens.next(2);
        assertEquals("index", web.getStringExtra("htmlName"));
        // The address rides in the SerializableMap extra, so the page knows which bag to bind once
        // the login succeeds.
        assertEquals("C8:FD:19:4A:2B:12", ((SerializableMap) web.getSerializableExtra("map")).getMap().get("address"));
        Activity page = Screens.launch(web);
        // Lets the page load its script before doLogin is called on it.
        idle(100);
        ((BridgeWebView) page.findViewById(R.id.webview)).evaluateJavascript("doLogin('13955556666', 'secret')", null);
        Intent control = Screens.next(5);
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("C8:FD:19:4A:2B:12", control.getStringExtra("deviceAddress"));
        assertEquals("Z2156B", bags(id).get(0).get("DEVICESPEC"));
    }

    @Test
    public void aRotationDuringTheSearchOrOnTheFoundBagBuildsTheScreenAgain() throws Exception {
        ShadowChoreographer.setPaused(true);    // as Screens.launch: the scan animation runs on frames
        ActivityController<DeviceControlActivity> adding = Robolectric.buildActivity(DeviceControlActivity.class).setup();
        // Round 0 rotates while the search is still running with no bag in range. Round 1 adds a
        // bag and rotates once it has been found. Each round must end with the start button
        // visible on the rebuilt screen.
        for (int round = 0; round < 2; round++) {
            if (round == 1) new BagLock("C8:FD:19:4A:2B:14");
            adding.get().findViewById(R.id.start_found).performClick();
            if (round == 0) Screens.settle(1);
            else deviceInfo(adding.get());
            Bundle state = new Bundle();
            // Save, pause, stop and destroy, then setup(state), is the order a configuration
            // change goes through, so the rebuilt screen restores from the saved Bundle.
            adding.saveInstanceState(state).pause().stop().destroy();
            adding = Robolectric.buildActivity(DeviceControlActivity.class).setup(state);
            Screens.settle(1);
            assertEquals(View.VISIBLE, adding.get().findViewById(R.id.start_found).getVisibility());
        }
    }

    @Test
    public void nothingInRangeOffersAgainAndABagOfAnotherAccountIsSaidToBeBound() throws Exception {
        Activity adding = scan();
        // No BagLock exists yet, so settling 11 s lets the search end empty, and the screen offers
        // 再次搜索 without the already-bound line.
        Screens.settle(11);
        TextView title = adding.findViewById(R.id.search_title);
        assertEquals("再次搜索", title.getText().toString());
        assertEquals(View.VISIBLE, adding.findViewById(R.id.no_search_title).getVisibility());
        assertEquals(View.GONE, adding.findViewById(R.id.binded_title).getVisibility());

        // The address is bound to a different account on the server first, so the rescan that
        // finds it must report the bag as bound.
        Map<String, Object> bind = new HashMap<>();
        bind.put("s", server.register("13966667777", "secret", "小王").get("ID"));
        bind.put("id", "C8:FD:19:4A:2B:13");
        server.call("/user.bind", bind);
        new BagLock("C8:FD:19:4A:2B:13");
        title.performClick();                          // 再次搜索
        idle(100);
        title = adding.findViewById(R.id.search_title);
        assertEquals("正在搜索...", title.getText().toString());
        // A second 11 s settle ends the rescan, and the already-bound line shows together with
        // 再次搜索.
        Screens.settle(11);
        assertEquals("再次搜索", title.getText().toString());
        assertEquals(View.VISIBLE, adding.findViewById(R.id.binded_title).getVisibility());
    }
}
