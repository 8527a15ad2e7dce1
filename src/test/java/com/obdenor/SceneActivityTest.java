/*
 * Tests the scene editor against the server, a linked bag, and a place and Wi-Fi set through Site.
 * Each test signs in at given coordinates, may join a network or cache scenes, builds
 * SceneActivity with or without a "map" extra, then checks on-screen texts, the header's action
 * and what lands in the SCENARIOLIST cache. Without the extra the header offers to save a new
 * scene; with it the header offers to delete until the scene is edited. Site is cleared once after
 * the whole class.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static com.obdenor.Site.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import application.App;

import com.zuipro.obdenor.R;

import com.alibaba.fastjson.JSON;

import common.SPUtils;
import common.SerializableMap;
import common.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.WithServer;

import third.HeaderBar;

/** Scenes (J38 new, J39 existing) through SceneActivity with the server, bag and place stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SceneActivityTest extends WithServer {

    @AfterClass
    public static void clearSite() {
        // Clears Site once after all tests, so the place and network set here do not carry into
        // other classes.
        Site.clear();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<Map<String, Object>> cachedScenes() {
        // The "[]" default makes an empty cache read as an empty list.
        return (List<Map<String, Object>>) Utils.fromJSon((String) SPUtils.get(App.getAppInstance(), "SCENARIOLIST", "[]"), false);
    }

    @Test
    public void aNewSceneAtTheOfficeIsSaved() throws Exception {
        Site.signIn(server, 31.2300, 121.4858);
        // The SSID is given in quotes as the platform reports it; the screen and the saved scene
        // show it without them.
        Site.joinWifi("aa:bb:cc:00:00:01", "\"OfficeNet\"");
        Site.linkBag();
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        // Half a second lets the place, Wi-Fi and cloud lookups finish before the screen is read.
        idle(500);

        assertTrue(text(a, R.id.location_txt).endsWith(" 外滩写字楼"));
        assertEquals("OfficeNet", text(a, R.id.wifiTxt));
        // No scene is near this place yet, so the cloud line reports too little data.
        assertEquals("云安全：数据暂不充足", text(a, R.id.safe_risk));
        assertTrue(text(a, R.id.safe_btn).endsWith("安全，请放心"));
        HeaderBar header = a.findViewById(R.id.header_bar);
        assertEquals("保存场景", header.getNextTxt().getText().toString());

        header.getNextLayout().performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        Map<String, Object> scene = cachedScenes().get(0);
        // The name is the place found for the coordinates, and the tag is the one chosen for it.
        assertEquals("外滩写字楼", scene.get("NAME"));
        assertEquals("办公室", scene.get("TAG"));
        // WIFI is saved as BSSID|SSID, and WIFITYPE is 9 for a joined network, against 2 when
        // public Wi-Fi is chosen.
        assertEquals("aa:bb:cc:00:00:01|OfficeNet", scene.get("WIFI"));
        assertEquals(9, scene.get("WIFITYPE"));
        assertEquals(1, scene.get("ISSAFE"));
    }

    @Test
    public void thePublicWifiChoiceIsSavedAsPublicWifi() throws Exception {
        Site.signIn(server, 31.2300, 121.4858);
        Site.joinWifi("aa:bb:cc:00:00:03", "\"Mall\"");
        Site.linkBag();
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(500);
        // Tapping the place text shows the choices, among them public Wi-Fi.
        a.findViewById(R.id.location_txt).performClick();
        a.findViewById(R.id.publicWifiTxt).performClick();
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        waitFor(a::isFinishing);
        // Picking public Wi-Fi saves WIFITYPE 2 instead of 9.
        assertEquals(2, cachedScenes().get(0).get("WIFITYPE"));
    }

    /** A scene saved on the server for user, cached as User.login caches SCENARIOLIST; returns it. */
    private static Map<String, Object> saveScene(Map<String, Object> user, double lat, double lon, String wifi, int isSafe) {
        Map<String, Object> p = new HashMap<>();
        p.put("s", user.get("ID"));
        p.put("name", "我家");
        p.put("tag", "家");
        p.put("lat", lat);
        p.put("lon", lon);
        p.put("wifi", wifi);
        p.put("isSafe", isSafe);
        p.put("moveType", 1);
        // The server returns the saved scene with its OUID.
        Map<String, Object> scene = (Map<String, Object>) server.call("/user.saveScenario", p).get("data");
        List<Map<String, Object>> cached = cachedScenes();
        cached.add(scene);
        // The scene is appended to the cache and written back as JSON, so the editor finds it as
        // one of the account's scenes.
        SPUtils.put(App.getAppInstance(), "SCENARIOLIST", JSON.toJSONString(cached));
        return scene;
    }

    /** The scene editor as the scene list opens it (SafeFragment: the scene in the "map" extra). */
    private static SceneActivity open(Map<String, Object> scene) {
        SerializableMap map = new SerializableMap();
        map.setMap(scene);
        // The scene goes in the "map" extra wrapped in a SerializableMap, the form the editor
        // reads.
        Intent intent = new Intent(App.getAppInstance(), SceneActivity.class).putExtra("map", map);
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        idle(500);
        return a;
    }

    @Test
    public void anExistingSceneOpensToDeleteAndIsEditedThenDeleted() throws Exception {
        Map<String, Object> user = Site.signIn(server, 31.2000, 121.4000);
        Site.linkBag();
        // An unsafe scene at the signed-in place, with no Wi-Fi.
        SceneActivity a = open(saveScene(user, 31.2000, 121.4000, "", 0));
        HeaderBar header = a.findViewById(R.id.header_bar);
        assertEquals("删除场景", header.getNextTxt().getText().toString());
        assertTrue(text(a, R.id.safe_risk).endsWith("标记为不安全"));

        // Toggling the safe mark turns delete into save; saving finishes with action "save", and
        // the cache holds the scene as safe.
        a.findViewById(R.id.safe_btn).performClick();
        assertEquals("保存场景", header.getNextTxt().getText().toString());
        header.getNextLayout().performClick();
        waitFor(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("save", result.getStringExtra("action"));
        assertEquals(1, cachedScenes().get(0).get("ISSAFE"));

        // Reopened from its unchanged cached copy, the header offers delete again; that finishes
        // with action "del" and empties the cache.
        a = open(cachedScenes().get(0));
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        waitFor(a::isFinishing);
        assertEquals("del", shadowOf(a).getResultIntent().getStringExtra("action"));
        assertEquals(0, cachedScenes().size());
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheScene() throws Exception {
        Map<String, Object> user = Site.signIn(server, 31.2000, 121.4000);
        Map<String, Object> scene = saveScene(user, 31.2000, 121.4000, "", 1);
        // The scene is deleted on the server first, so the editor's delete request cannot succeed.
        server.call("/user.deleteScenario", Map.of("s", user.get("ID"), "ouid", scene.get("OUID")));
        SceneActivity a = open(scene);
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        // Waits for the progress dialog to close; the editor stays open and the cached scene
        // stays.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        assertEquals(1, cachedScenes().size());
    }

    @Test
    public void theSameWifiWithin50mIsRefusedWithATip() throws Exception {
        Map<String, Object> user = Site.signIn(server, 31.2300, 121.4858);
        Site.joinWifi("aa:bb:cc:00:00:02", "\"Cafe\"");
        // The saved scene is 0.0002 degrees of latitude north, about 22 m at about 111 km per
        // degree, so within 50 m, and on the same BSSID|SSID.
        saveScene(user, 31.2302, 121.4858, "aa:bb:cc:00:00:02|Cafe", 1);
        Site.linkBag();
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(500);
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        // The refusal comes at once, with no wait: the editor stays open, a toast shows the tip,
        // and the cache still holds one scene.
        assertFalse(a.isFinishing());
        assertEquals("已有当前WiFi和地点的场景", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText());
        assertEquals(1, cachedScenes().size());
    }

    @Test
    public void withNoPlaceFoundSavingAsksForATag() throws Exception {
        // No place is found for these coordinates, so no tag is chosen.
        Site.signIn(server, 31.0, 121.0);
        Site.linkBag();
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(500);
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请选择标签(家/办公室/学校/其他)", ((TextView) dialog.findViewById(R.id.dialog_content)).getText());
        // Confirming closes the prompt; once home is tapped as the tag, the save goes through.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        a.findViewById(R.id.home).performClick();
        ((HeaderBar) a.findViewById(R.id.header_bar)).getNextLayout().performClick();
        waitFor(a::isFinishing);
        assertEquals("家", cachedScenes().get(0).get("TAG"));
    }

    @Test
    public void aTappedTagSetsTheSafeMarkByTheRiskLevel() throws Exception {
        Site.signIn(server, 31.2300, 121.4858);
        Site.linkBag();
        // SAFE_LEVEL is set before the editor is built, so it reads level 1.
        SPUtils.put(App.getAppInstance(), "SAFE_LEVEL", 1);
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(500);
        a.findViewById(R.id.home).performClick();
        // At level 1 tapping home marks the scene safe, and tapping school marks it unsafe.
        assertTrue(text(a, R.id.safe_btn).endsWith("安全，请放心"));
        a.findViewById(R.id.school).performClick();
        assertTrue(text(a, R.id.safe_btn).endsWith("不安全，请注意"));
    }

    @Test
    public void theCloudLineCountsEveryAccountsMarks() throws Exception {
        // Three accounts each save one scene at the same point, marked safe, unsafe and unsafe.
        for (int isSafe : new int[]{1, 0, 0}) saveScene(Site.signIn(server, 31.2246, 121.4700), 31.2246, 121.4700, "", isSafe);
        // The fourth account is 0.0001 degrees north, about 11 m away.
        Site.signIn(server, 31.2247, 121.4700);
        // The cache still holds the other accounts' scenes, so it is emptied to leave the cloud
        // marks alone to decide.
        SPUtils.put(App.getAppInstance(), "SCENARIOLIST", "[]");
        Site.linkBag();
        SceneActivity a = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(500);
        // Two unsafe marks of three are 66.7%, shown rounded as 67%, and the safe button follows
        // as unsafe.
        assertEquals("云安全：67%的用户标记为不安全", text(a, R.id.safe_risk));
        assertTrue(text(a, R.id.safe_btn).endsWith("不安全，请注意"));
    }
}
