/*
 * Each test calls open(), which signs in a new account at a location through Site. It may save a
 * scene there with a safe flag and copy that scene into SCENARIOLIST, then creates a BagLock and
 * builds ControlActivity as the splash does. Helpers tap a control and idle 1.6 s, read the tip
 * line's current view, fetch the app's last log entry, and swipe the ViewPager to a list page.
 * Assertions cover the bag's lock, light and volume, the USE_SAFE preference, the tip's text and
 * colour, and the intents the screen starts. tearDown clears Site and obdenor.env, so a DEV run
 * does not carry into later tests.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static com.obdenor.Site.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import application.App;

import ble.BagLinkTest;

import com.alibaba.fastjson.JSON;
import com.zuipro.obdenor.R;

import common.SPUtils;

import device.BagLock;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import server.WithServer;
import third.AutoTextView;
import third.CircleProgressView;

/**
 * The control screen with a signed-in account, its bag (the lock stand-in) and the server
 * stand-in: unlock (J10), lights (J11), volume (J12), safe mode (J13), the notices and lock-log
 * pages (J14), the tip line (J15), the decision on open and after a scene edit (J16), the DEV page
 * (J20). Connect and lock are ControlLockTest's, the bag's lock request SceneDecisionTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends WithServer {
    private App app;
    private BagLock bag;
    private ControlActivity activity;
    /**
     * When a test sets this false, open() drops the session right after signing in.
     */
    private boolean signedIn = true;

    @After
    public void tearDown() {
        Site.clear();
        System.clearProperty("obdenor.env");
    }

    /** A new account signed in at lat, lon with the scene (or none), its bag in range; the screen opened as the splash opens it. */
    private void open(double lat, double lon, Integer sceneIsSafe) throws Exception {
        BagLinkTest.resetLock();
        app = App.getAppInstance();
        Map<String, Object> user = Site.signIn(server, lat, lon);
        // Removed after signIn, so the account exists on the server but the app holds no session.
        if (!signedIn) SPUtils.remove(app, "ID");
        if (sceneIsSafe != null) {
            Map<String, Object> p = new HashMap<>();
            p.put("s", user.get("ID"));
            p.put("name", "地铁站");
            p.put("tag", "其他");
            p.put("lat", lat);
            p.put("lon", lon);
            p.put("isSafe", sceneIsSafe);
            // The scene is saved at the same lat and lon as the account, so the decision on open
            // matches it. Its server data is written as a one-element JSON list to SCENARIOLIST,
            // the scene list the screen reads.
            Object scene = server.call("/user.saveScenario", p).get("data");
            SPUtils.put(app, "SCENARIOLIST", JSON.toJSONString(Collections.singletonList(scene)));
        }
        bag = new BagLock("00:11:22:33:44:99");
        Intent intent = new Intent(app, ControlActivity.class)
                .putExtra("deviceName", "ZUIPRO").putExtra("deviceAddress", bag.getAddress());
        activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(1600);    // the screen takes one tap a second (lock and unlock one in 1.5 s)
    }

    private TextView tip() {
        // The AutoTextView switches between child views, and the current one holds the tip being
        // shown.
        return (TextView) ((AutoTextView) activity.findViewById(R.id.lock_tip)).getCurrentView();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private HashMap<String, Object> lastLog() {
        List<HashMap<String, Object>> logs = app.getLogList();
        return logs.get(logs.size() - 1);
    }

    /** The rows of the pager's list page (0 notices, 2 lock log), as a person swipes to it. */
    private RecyclerView page(int position, int recycler) {
        ((ViewPager) activity.findViewById(R.id.controlViewPager)).setCurrentItem(position);
        // Gives the new page time to build its list rows.
        idle(500);
        return (RecyclerView) activity.findViewById(recycler);
    }

    private static TextView row(RecyclerView list, int i) {
        // The result text of row i, inside the row view.
        return (TextView) list.getChildAt(i).findViewById(R.id.lock_log_result);
    }

    @Test
    public void theDecisionOnOpenWaitsForTheBagAndShowsOnTheTipLine() throws Exception {
        open(31.2300, 121.4732, 0);
        idle(150);
        // 150 ms in, the bag is not yet linked and the tip says the scene is being recognised; the
        // decision waits for the link.
        assertTrue(tip().getText().toString().endsWith("场景识别中..."));
        assertFalse(bag.isConnected());

        idle(2000);
        // isSafe 0 makes the scene unsafe, so the decision locks on its own, logs resultType auto,
        // and shows a warning-coloured tip naming the scene.
        assertTrue(bag.isLocked());
        assertEquals("auto", lastLog().get("resultType"));
        assertEquals("不安全场景「地铁站」，已上锁", tip().getText().toString());
        assertEquals(color(R.color.warringColor), tip().getCurrentTextColor());
        activity.findViewById(R.id.lock_tip).performClick();
        // Tapping the tip opens SceneActivity for a result, carrying the uuid of the last log
        // entry so that entry's scene can be edited.
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SceneActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(lastLog().get("uuid"), editor.getStringExtra("uuid"));
    }

    @Test
    public void atASafeSceneTheBagsLockRequestKeepsItOpenWithAWhiteTipAndNoNewEntry() throws Exception {
        open(31.2300, 121.4732, 1);
        idle(2000);
        // The single entry comes from the decision on open. Opening then closing the zipper is the
        // bag's lock request, and at a safe scene it must leave both the log and the lock as they
        // were.
        assertEquals(1, app.getLogList().size());    // the decision on open
        bag.openZipper();
        bag.closeZipper();
        idle(1000);
        assertFalse(bag.isLocked());
        assertEquals(1, app.getLogList().size());
        assertTrue(tip().getText().toString().startsWith("安全场景下拉链保持开锁状态"));
        assertEquals(color(R.color.colorWhite), tip().getCurrentTextColor());
    }

    @Test
    public void unlockTappedUnlocksTheBagWithItsLogEntry() throws Exception {
        open(31.2300, 121.4732, 0);
        idle(2000);
        tap(R.id.control_unlock_layout);
        assertFalse(bag.isLocked());
        assertEquals(CircleProgressView.UNLOCKED, ((CircleProgressView) activity.findViewById(R.id.batteryProgress)).getStatus());
        // A tapped unlock logs the description 临时开锁, and the tip ends with it in white.
        assertEquals("临时开锁", ((HashMap) lastLog().get("scene")).get("DESC"));
        assertTrue(tip().getText().toString().endsWith(" 临时开锁"));
        assertEquals(color(R.color.colorWhite), tip().getCurrentTextColor());
    }

    @Test
    public void theLightButtonsToggleBreathingAndWarningAndHidingTurnsThemOff() throws Exception {
        open(0, 0, null);
        idle(2000);
        TextView breath = (TextView) activity.findViewById(R.id.control_wr_layout);
        tap(R.id.control_light_layout);
        assertEquals(View.VISIBLE, breath.getVisibility());
        // The breathing button must be at least one text line plus its padding tall, so it is
        // shown whole.
        assertTrue(breath.getHeight() >= breath.getLineHeight() + breath.getPaddingTop() + breath.getPaddingBottom());  // not cut off
        tap(R.id.control_wr_layout);
        assertEquals("_BREATH", bag.getLight());
        tap(R.id.control_urgent_layout);
        // Switching to warning also sends CMD_LEDA_OFF among the commands. Turning the light
        // button off again hides the breathing button and sets the light to OFF.
        assertEquals("_WARNING", bag.getLight());
        assertTrue(bag.getCommands().contains("CMD_LEDA_OFF"));
        tap(R.id.control_light_layout);
        assertEquals(View.INVISIBLE, breath.getVisibility());
        assertEquals("OFF", bag.getLight());
    }

    @Test
    public void theVoiceButtonMutesThenSoundsLoudOutdoorsAndLowIndoors() throws Exception {
        open(0, 0, null);
        idle(2000);
        TextView icon = (TextView) activity.findViewById(R.id.voice_icon);
        // The icon starts on small. The first tap mutes (volume 1) and the second sounds loud
        // (volume 3) outdoors. After the third tap, joining a Wi-Fi network named Home counts as
        // indoors, so the fourth tap gives the low level, volume 2.
        assertEquals(activity.getText(R.string.icon_smallVoice), icon.getText());
        tap(R.id.control_voice_layout);
        assertEquals(1, bag.getVolume());
        assertEquals(activity.getText(R.string.icon_mute), icon.getText());
        tap(R.id.control_voice_layout);
        assertEquals(3, bag.getVolume());
        assertEquals(activity.getText(R.string.icon_largeVoice), icon.getText());
        tap(R.id.control_voice_layout);
        Site.joinWifi("aa:bb:cc:00:00:09", "Home");    // indoors: small
        tap(R.id.control_voice_layout);
        assertEquals(2, bag.getVolume());
    }

    @Test
    public void safeModeGoesOnAtOnceAndOffOnlyThroughTheTip() throws Exception {
        open(0, 0, null);
        idle(2000);
        View safe = activity.findViewById(R.id.control_way_png);
        tap(R.id.control_way_png);
        // USE_SAFE 0 means safe mode is on. The default of 1 makes a missing key fail, and the
        // button turns green.
        assertEquals(0, SPUtils.get(app, "USE_SAFE", 1));
        assertEquals(R.drawable.circle_green_p, shadowOf(safe.getBackground()).getCreatedFromResId());

        // A tap while safe mode is on does not switch it off but opens a popup. continue_safe
        // closes it and leaves USE_SAFE at 0; break_safe sets 1 and turns the button grey.
        tap(R.id.control_way_png);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.continue_safe).performClick();
        assertFalse(popup.isShowing());
        assertEquals(0, SPUtils.get(app, "USE_SAFE", 1));
        tap(R.id.control_way_png);
        popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.break_safe).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, SPUtils.get(app, "USE_SAFE", 0));
        assertEquals(R.drawable.circle_gray_p, shadowOf(safe.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theNoticesPageListsNoticesAndPermissionsAndOpensTheirSettings() throws Exception {
        // These four permissions are granted first, so the notices page asks only for the ones
        // still missing.
        shadowOf(App.getAppInstance()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECEIVE_SMS",
                "android.permission.READ_SMS", "android.permission.READ_PHONE_STATE");
        open(0, 0, null);
        idle(2000);
        // A loss and return adds the blue_connect notice in row 0, in white. The rows after it are
        // permission asks in green, each opening its settings screen.
        bag.goAway();
        bag.comeBack();
        idle(3000);
        RecyclerView list = page(0, R.id.notification_recycler);
        assertEquals(activity.getString(R.string.blue_connect), row(list, 0).getText().toString());
        assertEquals(color(R.color.colorWhite), row(list, 0).getCurrentTextColor());
        TextView background = row(list, 1);
        assertEquals(color(R.color.fontGreenColor), background.getCurrentTextColor());
        ((View) background.getParent()).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Four rows: the notice plus three asks. The ask in row 1 opens the app details screen,
        // row 2 (fine location) does the same, and row 3 opens the notification listener settings.
        assertEquals(4, list.getAdapter().getItemCount());    // what is granted is not asked for
        ((View) row(list, 2).getParent()).performClick();      // the fine location
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ((View) row(list, 3).getParent()).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aLogEntryOpensTheSceneEditorAndTheEditedSceneDecidesAgain() throws Exception {
        open(31.2300, 121.4732, 0);
        idle(2000);
        tap(R.id.control_unlock_layout);
        RecyclerView list = page(2, R.id.lockLogRecy);
        // Two entries, the automatic lock on open and the tapped unlock, with the newest on top:
        // the unlock in white, the lock in the warning colour.
        assertEquals(2, list.getChildCount());
        assertEquals(color(R.color.colorWhite), row(list, 0).getCurrentTextColor());     // newest first
        assertEquals(color(R.color.warringColor), row(list, 1).getCurrentTextColor());

        ((View) row(list, 1).getParent()).performClick();
        Intent editing = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is built from the intent the screen started. It is marked safe and saved, and
        // its result is handed back through receiveResult as the system would after finish.
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, editing).setup().get();
        idle(500);
        editor.findViewById(R.id.safe_btn).performClick();     // 标记为安全
        ((third.HeaderBar) editor.findViewById(R.id.header_bar)).getNextLayout().performClick();  // 保存场景
        waitFor(editor::isFinishing);
        shadowOf(activity).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(500);

        // The first log entry's scene now has ISSAFE 1. The screen decides again, logging a
        // setting entry whose result text shows in row 0.
        assertEquals(1, ((Map) app.getLogList().get(0).get("scene")).get("ISSAFE"));
        assertEquals("setting", lastLog().get("resultType"));
        assertEquals(lastLog().get("result"), row(list, 0).getText().toString());
    }

    @Test
    public void withoutASessionTheTipSaysTheBagIsNotConnected() throws Exception {
        signedIn = false;
        open(0, 0, null);
        idle(2000);
        // With no session, the tip reports the bag as not connected and the dial stays UN_CONNECT.
        assertEquals("设备未连接", tip().getText().toString());
        assertEquals(CircleProgressView.UN_CONNECT, ((CircleProgressView) activity.findViewById(R.id.batteryProgress)).getStatus());
    }

    @Test
    public void theDevPageLogsEveryMessageFromTheBag() throws Exception {
        // DEV adds a fourth page to the pager. It is set before open() so the screen sees it when
        // it is built.
        System.setProperty("obdenor.env", "DEV");
        open(0, 0, null);
        idle(2000);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.controlViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        pager.setCurrentItem(3);
        idle(500);
        bag.startCharging();
        idle(100);
        // The DEV page appends each message from the bag as a line ending in the message name,
        // here TRG_CHARGE_ON once charging starts.
        assertTrue(((TextView) activity.findViewById(R.id.test_log)).getText().toString().endsWith(" TRG_CHARGE_ON\n"));
    }
}
