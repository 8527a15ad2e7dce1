/*
 * Drives the safety settings page of a signed-in account under Robolectric. Each test opens page 2
 * with open, acts on the rows of its lists or of a pushed sub-page, then checks what SPUtils
 * stored, what the server holds for the account, or which commands the linked bag received. Scenes
 * are written to the server through scene before start, so the started app loads them into the
 * scene list. The Back shadow pops a pushed fragment before finishing the activity, and the
 * sub-page tests rely on it to get back to the main list. choose, check and pick wrap steps that
 * several tests repeat.
 */
package com.obdenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ble.BlueWrapper;

import com.zuipro.obdenor.R;

import common.SPUtils;
import common.SerializableMap;

import device.BagLock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import start.Screens;
import third.HeaderBar;

/** The safety settings (ConfigActivity page 2, SafeFragment): J32 to J37, on a signed-in account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SafetySettingsTest.Back.class)
public class SafetySettingsTest extends SignedIn {
    /** Back as the platform does it (Robolectric's stand-in only finishes): a page on the back stack closes first. */
    @Implements(Activity.class)
    public static class Back extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow wraps, so the override can reach its
         * fragment manager.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate returns false when the back stack is empty, and only then is
            // the activity finished. A back press on a sub-page therefore shows the settings list
            // again, and a second press closes the screen.
            if (!activity.getFragmentManager().popBackStackImmediate()) activity.finish();
        }
    }


    /** A scene the account saved (from the scene editor, on this or another phone). */
    static Map<String, Object> scene(Map<String, Object> user, String tag, double lat, int isSafe) {
        // Map.of gives an immutable map, so it is copied into a HashMap before putAll. The name is
        // the tag with a fixed suffix and lon is the same for every scene, so scenes differ only
        // by tag, lat and safe mark.
        Map<String, Object> p = new HashMap<>(Map.of("s", user.get("ID"), "name", tag + "附近", "tag", tag, "lat", lat, "lon", 121.4));
        p.putAll(Map.of("isSafe", isSafe, "moveType", 1, "wifi", ""));
        // The saved scene is the "data" part of the server reply; its OUID is what the tests
        // compare against.
        return (Map<String, Object>) server.call("/user.saveScenario", p).get("data");
    }

    static String title(Activity a) {
        // Reads the header title, which tells whether a sub-page or the main safety page is
        // showing.
        return text(root(a), R.id.header_title);
    }

    /** The bag in reach and linked, as the control screen leaves it. */
    static BagLock link() throws Exception {
        BagLock lock = new BagLock(bag(1));
        // Connects to the bag's address through the BLE service; the half-second settle lets the
        // link finish before a test sends commands.
        new BlueWrapper(app).bluetoothLeService.connect(lock.getAddress());
        Screens.settle(0.5);
        return lock;
    }

    @Test
    public void theSceneListOpensASceneReloadsAfterTheEditAndOffersANewOne() throws Exception {
        Map<String, Object> user = newAccount();
        // One safe scene (isSafe 1) and one unsafe one (isSafe 0), saved before start so the list
        // shows both in save order.
        Map<String, Object> home = scene(user, "家", 31.20, 1);
        scene(user, "办公室", 31.30, 0);
        start();
        Activity a = open(2);
        // Each row reads as the tag followed by its safe mark.
        assertEquals(Arrays.asList("家 安全", "办公室 不安全"), rows(root(a), R.id.use_recyler));
        assertEquals(app.getString(R.string.icon_home), text(row(root(a), R.id.use_recyler, 0), R.id.recycler_icon));
        row(root(a), R.id.use_recyler, 0).performClick();
        // A row click starts the editor for a result with the scene in the "map" extra; matching
        // OUIDs show it is the tapped scene.
        IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(home.get("OUID"), ((SerializableMap) edit.intent.getSerializableExtra("map")).getMap().get("OUID"));
        Activity editor = Screens.launch(edit.intent);
        Screens.settle(0.5);
        // Toggles the safe mark, then the header's next button saves the scene and finishes the
        // editor.
        editor.findViewById(R.id.safe_btn).performClick();
        ((HeaderBar) editor.findViewById(R.id.header_bar)).getNextLayout().performClick();
        waitFor(editor::isFinishing);
        // Handing the editor's result back to the list activity is what makes it reload, so the
        // first row now shows the new mark.
        shadowOf(a).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("家 不安全", rows(root(a), R.id.use_recyler).get(0));
        a.findViewById(R.id.new_scene).performClick();
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SceneActivity.class.getName(), add.intent.getComponent().getClassName());
        // New scene starts the editor with no extras at all, so no scene is passed as it is for a
        // row click.
        assertEquals(null, add.intent.getExtras());
    }

    @Test
    public void aSwipedSceneIsDeleted() throws Exception {
        Map<String, Object> user = newAccount();
        scene(user, "家", 31.20, 1);
        Map<String, Object> office = scene(user, "办公室", 31.30, 0);
        start();
        Activity a = open(2);
        // Row 1 is the office scene.
        View row = row(root(a), R.id.use_recyler, 1);
        // A leftward drag at y 20: down at x 600, moves to 500 and 300, up at 300, 300 px in all.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            // obtain takes down time, event time, action, x, y and meta state.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 20, 0));
        }
        View delete = row.findViewById(R.id.tv_text);
        // The row is scrolled by exactly the width of its delete view, so the delete view is fully
        // shown.
        assertEquals(delete.getWidth(), row.getScrollX());
        delete.performClick();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.use_recyler);
        // Waits until the RecyclerView holds one child.
        waitFor(() -> list.getChildCount() == 1);   // the list itself redrawn
        assertEquals("家 安全", rows(root(a), R.id.use_recyler).get(0));
        // The deleted OUID is gone from the local cache, and the server keeps one scene for the
        // account.
        assertFalse(((String) SPUtils.get(app, "SCENARIOLIST", "")).contains((String) office.get("OUID")));
        assertEquals(1, ((List) account(user).get("SCENARIOLIST")).size());
    }

    /** The rows of the page that the safety row at position opens, after picking its row choice. */
    static View choose(Activity a, int position, int choice) throws Exception {
        row(root(a), R.id.battery_recyler, position).performClick();
        Screens.settle(0.2);
        View page = a.findViewById(R.id.zipper_recyler).getRootView();
        row(page, R.id.zipper_recyler, choice).performClick();
        return page;
    }

    static int check(View page, int position) {
        // Visibility of a row's check mark: VISIBLE for the chosen row, GONE for the others.
        return row(page, R.id.zipper_recyler, position).findViewById(R.id.recycler_check).getVisibility();
    }

    @Test
    public void theRiskPreferenceIsChosen() throws Exception {
        signIn();
        Activity a = open(2);
        // Before any choice the first row shows the default level's label.
        assertEquals("安全风险偏好 一般", rows(root(a), R.id.battery_recyler).get(0));
        View risk = choose(a, 0, 0);
        assertEquals("安全风险偏好", title(a));
        // Picking the first choice stores SAFE_LEVEL 1, not 0.
        assertEquals(1, SPUtils.get(app, "SAFE_LEVEL", 0));
        assertEquals(View.VISIBLE, check(risk, 0));
        assertEquals(View.GONE, check(risk, 1));
        // The description under the list follows the chosen level.
        assertEquals("只有家才是安全的港湾", text(risk, R.id.risk_level_desc));
        // Back pops the sub-page, so the title returns to the safe page and the row shows the new
        // level.
        a.onBackPressed();
        Screens.settle(0.2);
        assertEquals(app.getString(R.string.safe), title(a));
        assertEquals("安全风险偏好 谨慎", rows(root(a), R.id.battery_recyler).get(0));
    }

    @Test
    public void theZipperAlarmIsChosen() throws Exception {
        signIn();
        Activity a = open(2);
        assertEquals("拉链忘拉报警 20秒", rows(root(a), R.id.battery_recyler).get(1));
        View zipper = choose(a, 1, 1);
        // The zipper time is stored as the string "10", not a number; the default row shows 20
        // seconds.
        assertEquals("10", SPUtils.get(app, "ZIPPER_WARRING_TIME", ""));
        assertEquals(View.VISIBLE, check(zipper, 1));
        assertEquals(View.GONE, check(zipper, 2));
        a.onBackPressed();
        Screens.settle(0.2);
        assertEquals("拉链忘拉报警 10秒", rows(root(a), R.id.battery_recyler).get(1));
    }

    @Test
    public void theSwitchesAreSavedAndTheBatteryOneReachesTheBag() throws Exception {
        signIn();
        // The bag is linked before the page opens so switch commands can reach it.
        BagLock lock = link();
        Activity a = open(2);
        Switch unsafe = (Switch) row(root(a), R.id.battery_recyler, 2).findViewById(R.id.recycler_switch);
        assertTrue(unsafe.isChecked());
        unsafe.performClick();
        // The get default is 1, so the check fails unless a 0 was actually written.
        assertEquals(0, SPUtils.get(app, "UNSAFEAREA", 1));
        Switch battery = (Switch) row(root(a), R.id.battery_recyler, 3).findViewById(R.id.recycler_switch);
        battery.performClick();
        Screens.settle(0.5);
        assertEquals(0, SPUtils.get(app, "BATTERY_USE_UP", 1));
        // The last command the bag received, read after a settle that gives the write time to
        // arrive; each click of the battery switch toggles between the OFF and ON commands.
        assertEquals("SET_BATUNLOCK_OFF", lock.getCommands().get(lock.getCommands().size() - 1));
        battery.performClick();
        Screens.settle(0.5);
        assertEquals("SET_BATUNLOCK_ON", lock.getCommands().get(lock.getCommands().size() - 1));
    }

    /** Answers the time picker that is showing. */
    static void pick(int hour, int minute) {
        // dialog() returns the dialog that is showing; it must be a TimePickerDialog or the cast
        // fails.
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void unlockTimesAreAddedAndRemoved() throws Exception {
        signIn();
        Activity a = open(2);
        // Row 4 opens the unlock-time page.
        row(root(a), R.id.battery_recyler, 4).performClick();
        Screens.settle(0.2);
        assertEquals("定时开锁", title(a));
        // Each span is {start hour, start minute, end hour, end minute}; one add takes two
        // pickers, start first and then end.
        for (int[] span : new int[][]{{7, 30, 9, 0}, {18, 0, 19, 0}}) {
            a.findViewById(R.id.add_time).performClick();
            pick(span[0], span[1]);
            pick(span[2], span[3]);
        }
        // Spans are stored zero-padded as HH:mm-HH:mm, joined by commas in the order added, so
        // 7:30 becomes 07:30.
        assertEquals("07:30-09:00,18:00-19:00", SPUtils.get(app, "TIME_UNLOCK_LIST", ""));
        ListView list = (ListView) a.findViewById(R.id.time_list);
        // getView with a null convertView builds a fresh row, whose title colour is then checked.
        TextView span = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.recycler_title);
        assertEquals(app.getColor(R.color.colorWhite), span.getCurrentTextColor());   // readable on the dark page
        // Tapping a span opens a confirm dialog; its positive button removes that span from
        // storage and from the adapter.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(0.1);
        assertEquals("18:00-19:00", SPUtils.get(app, "TIME_UNLOCK_LIST", ""));
        assertEquals(1, list.getAdapter().getCount());
        a.onBackPressed();
        Screens.settle(0.2);
        // Back to the main list, row 4 shows the remaining span after its title.
        assertEquals("定时开锁 18:00-19:00", rows(root(a), R.id.battery_recyler).get(4));
    }

    @Test
    public void leavingSavesTheChangedSettingsAndTheBagFollowsTheNewDecision() throws Exception {
        Map<String, Object> user = signIn();
        BagLock lock = link();
        // The bag starts unlocked.
        assertFalse(lock.isLocked());
        Activity a = open(2);
        // Choice 0 of the risk row stores SAFE_LEVEL 1.
        choose(a, 0, 0);
        a.onBackPressed();
        Screens.settle(0.2);
        // The first back closes the sub-page and this second one finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // SETTING_UPDATE_TIME appears in SPUtils once the upload has finished, so the test waits
        // on it before reading the server.
        waitFor(() -> SPUtils.contains(app, "SETTING_UPDATE_TIME"));
        // The server returns the settings as a JSON string in the SETTINGS field of the first data
        // entry.
        String saved = (String) ((Map) ((List) server.call("/user.getSettings", Map.of("s", user.get("ID"))).get("data")).get(0)).get("SETTINGS");
        // Passing saved as the message prints it if the check fails; the level is stored as the
        // string "1".
        assertTrue(saved, saved.contains("\"SAFE_LEVEL\":\"1\""));
        // Nothing but the settings change touches the bag after linking, so waiting for it to lock
        // checks the new decision.
        waitFor(lock::isLocked);
    }

    @Test
    public void leavingWithTheSettingsUnchangedSavesNothing() throws Exception {
        signIn();
        open(2).onBackPressed();
        waitFor(() -> SPUtils.contains(app, "SETTING_UPDATE_TIME"));   // the account's first settings
        start();                                                        // the next start fetches them
        // With the key removed, it can only reappear if the second exit uploads again.
        SPUtils.remove(app, "SETTING_UPDATE_TIME");
        open(2).onBackPressed();
        Screens.settle(1);
        assertFalse(SPUtils.contains(app, "SETTING_UPDATE_TIME"));
    }
}
