/*
 * Drives the account screens end to end inside Robolectric against the test server. The login web
 * page is opened the way the login tip opens it, and each tap is replaced by running the page's
 * own function through the BridgeWebView. Each test then reads the result from SPUtils keys, the
 * latest toast or popup, the next started activity via Screens.next, or the server's records via
 * server.call. The Contacts provider answers the contact picker during registration. Location
 * comes from the obdenor.lat and obdenor.lon properties followed by requestLocation.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.SPUtils;

import device.BagLock;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ble.BagLinkTest;
import ble.BlueWrapper;
import server.WithServer;
import start.Screens;
import third.HeaderBar;

/** J2 log in, J3 register, J4 log out, J17 the login tip, J18 the new-account tip and back twice. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithServer {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The login page as the login tip opens it (User.toWebView). */
    private WebViewActivity loginPage() throws Exception {
        // toWebView needs an activity to start from, so a bare Activity is built for it. The
        // WebViewActivity intent it starts is taken from the application's started-activity queue
        // and launched.
        model.User.toWebView(Robolectric.buildActivity(Activity.class).setup().get(), "login", "", "", "");
        WebViewActivity page = (WebViewActivity) Screens.launch(shadowOf(app).getNextStartedActivity());
        // A short idle lets the page finish loading before functions are run on it.
        idle(100);
        return page;
    }

    /** What a person's tap on the page does: the page's own function runs. */
    private static void tap(Activity a, String pageFunction) {
        ((BridgeWebView) a.findViewById(R.id.webview)).evaluateJavascript(pageFunction, null);
        // evaluateJavascript works asynchronously, so the looper is run to let the page's call
        // reach the app.
        idle(100);
    }

    private static String tip() {
        // Reads the text view inside the latest custom toast. If no toast has been shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
    }

    @Test
    public void logInStoresTheUserAndOpensTheNextScreen() throws Exception {
        server.register("13911112222", "secret", "小明");
        WebViewActivity page = loginPage();
        // A wrong password shows the tip and leaves "ID" empty, so nothing is signed in.
        tap(page, "doLogin('13911112222', 'wrong')");
        assertEquals("账号或密码错误", tip());
        assertEquals("", SPUtils.get(app, "ID", ""));

        tap(page, "doLogin('13911112222', 'secret')");
        // The next screen must start within 3 seconds, and the login page finishes itself.
        assertEquals(DeviceControlActivity.class.getName(), Screens.next(3).getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals("小明", SPUtils.get(app, "NAME", ""));
        // The stored mobile keeps the first three and last four digits and masks the middle four.
        assertEquals("139****2222", SPUtils.get(app, "MOBILE", ""));
        Site.waitFor(() -> SPUtils.contains(app, "TIME_UNLOCK_LIST"));     // no settings yet: the defaults
        assertEquals("20", SPUtils.get(app, "ZIPPER_WARRING_TIME", ""));
        assertEquals(2, (int) (Integer) SPUtils.get(app, "SAFE_LEVEL", 0));
        Map<String, Object> s = new HashMap<>();
        s.put("s", SPUtils.get(app, "ID", ""));
        // The stored ID works as a live session: sent as "s" to /user.getSession, it returns the
        // same user.
        assertEquals("小明", ((Map) server.call("/user.getSession", s).get("data")).get("NAME"));
    }

    /** The contacts a picker offers: one contact, 小红, with one number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Any URI containing "phones" is treated as the number lookup and gets one number.
            // Every other query gets the single contact row with _ID 7, which the picked URI below
            // points at.
            if (uri.toString().contains("phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"+86 139-0000-9999"});
                return phones;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // HAS_PHONE_NUMBER is "1", so the contact counts as having a number.
            c.addRow(new Object[]{"7", "小红", "1"});
            return c;
        }

        public String getType(Uri uri) {
            // The write and type methods do nothing, because the picker only queries.
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void registerWithTheCodeAndAnEmergencyContact() throws Exception {
        // The permission grant and the provider registered under ContactsContract.AUTHORITY let
        // the app's contact queries reach Contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        System.setProperty("obdenor.lat", "30.0");
        System.setProperty("obdenor.lon", "120.0");
        // The phone's position becomes 30.0, 120.0, which the registration's scene then takes.
        application.App.getAppInstance().requestLocation(null);
        WebViewActivity page = loginPage();
        HeaderBar header = page.findViewById(R.id.header_bar);
        tap(page, "showRegister()");
        // The server records the code it sends, and lastCode reads it back for the form.
        tap(page, "sendCode('13922223333')");
        assertEquals("验证码已发送", tip());
        tap(page, "chooseContact()");
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // The result request the page started is answered with RESULT_OK and a contact URI ending
        // in 7, which matches the row Contacts returns.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        tap(page, "fillIn('code', '" + server.lastCode("13922223333") + "'); fillIn('password', 'pw'); fillIn('name', '小刚'); fillIn('tag', 'home')");
        header.getNextLayout().performClick();     // 完成

        assertEquals(DeviceControlActivity.class.getName(), Screens.next(3).getComponent().getClassName());
        // Registration leaves the new-account tip flag at 1. The last test shows how
        // ControlActivity uses it.
        assertEquals(1, (int) (Integer) SPUtils.get(app, "SHOW_NEW_ACCOUNT_TIP", 0));
        Site.waitFor(() -> SPUtils.contains(app, "SCENARIOLIST"));          // home, where the phone is
        String scenes = (String) SPUtils.get(app, "SCENARIOLIST", "");
        // The scene saved at registration carries the typed tag and the phone's latitude 30.0.
        assertTrue(scenes, scenes.contains("\"TAG\":\"home\"") && scenes.contains("\"LATITUDE\":30.0"));
        Site.clear();
        Map<String, Object> login = new HashMap<>();
        login.put("account", "13922223333");
        login.put("password", "pw");
        // Logging in on the server with the new password shows what registration stored there.
        Map user = (Map) server.call("/user.login", login).get("data");
        assertEquals("小刚", user.get("NAME"));
        assertEquals("小红", user.get("NAME2"));
        // The picked number "+86 139-0000-9999" is stored with the country code, spaces and dashes
        // removed.
        assertEquals("13900009999", user.get("MOBILE2"));
    }

    @Test
    public void logOutResetsTheKeysDisconnectsAndOpensTheControlScreen() throws Exception {
        Map<String, Object> user = server.register("13933334444", "secret", "小明");
        SPUtils.put(app, "ID", user.get("ID"));
        SPUtils.put(app, "BLUETOOTH_ADDRESS", "00:11:22:33:44:88");
        // Lock's static fields are cleared first, so the Lock used on logout is built on this
        // test's App.
        BagLinkTest.resetLock();
        BagLock bag = new BagLock("00:11:22:33:44:88");
        new BlueWrapper(app).bluetoothLeService.connect(bag.getAddress());
        idle(500);
        // The preconditions: a stored session, a stored bag address and a connected bag.
        assertTrue(bag.isConnected());

        // ConfigActivity is opened with page extra 1, the page whose layout has the logout button.
        Activity settings = Screens.launch(new Intent(app, ConfigActivity.class).putExtra("page", 1));
        Screens.settle(1);
        settings.findViewById(R.id.login_out_btn).performClick();       // 退出登录
        // Logout goes through a confirm dialog. Only its confirm button goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle(500);
        assertEquals("", SPUtils.get(app, "ID", ""));
        assertEquals("", SPUtils.get(app, "BLUETOOTH_ADDRESS", ""));
        // Logout clears both keys to "" and drops the bag's connection.
        assertFalse(bag.isConnected());
        Intent next = Screens.next(1);
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        // The flags are exactly NEW_TASK and CLEAR_TASK, so the control screen starts a fresh task
        // with nothing behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notSignedInTheControlsAndSettingsShowTheLoginTip() throws Exception {
        // No "ID" is stored in this test, so the app is not signed in.
        Activity control = Screens.launch(new Intent(app, ControlActivity.class));
        Screens.settle(1);
        // A lock tap while signed out shows the login tip popup instead of sending a command.
        control.findViewById(R.id.control_lock_layout).performClick();
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        tip.getContentView().findViewById(R.id.know_layout).performClick();      // 了解小Z
        // The learn-more option dismisses the tip and opens a web page given by the webUrl extra.
        assertTrue(Screens.next(1).getStringExtra("webUrl").startsWith("https://www.app-host.example/?nt="));
        assertFalse(tip.isShowing());

        control.findViewById(R.id.account_layout).performClick();    // 账户
        tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        // The window is dimmed to alpha 0.8 while the tip shows and goes back to 1 once an option
        // dismisses it.
        assertEquals(0.8f, control.getWindow().getAttributes().alpha, 0.001);
        tip.getContentView().findViewById(R.id.login_layout).performClick();
        Intent next = Screens.next(1);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("htmlName"));
        assertFalse(tip.isShowing());
        assertEquals(1f, control.getWindow().getAttributes().alpha, 0.001);

        control.findViewById(R.id.account_layout).performClick();
        // The tip's find-device option opens the bag search screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.find_device_layout).performClick();
        assertEquals(DeviceControlActivity.class.getName(), Screens.next(1).getComponent().getClassName());
    }

    @Test
    public void theNewAccountTipShowsOnceAndBackTwiceLeaves() throws Exception {
        // This sets the flag as registration leaves it.
        SPUtils.put(app, "SHOW_NEW_ACCOUNT_TIP", 1);
        Activity control = Screens.launch(new Intent(app, ControlActivity.class));
        Screens.settle(1);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        // The flag is removed as soon as the tip shows, which is why it shows only once.
        assertFalse(SPUtils.contains(app, "SHOW_NEW_ACCOUNT_TIP"));
        tip.getContentView().findViewById(R.id.new_account_iknow).performClick();
        assertFalse(tip.isShowing());
        // Getting focus again neither reopens the tip nor creates a new popup.
        control.onWindowFocusChanged(true);
        assertFalse(tip.isShowing());
        assertEquals(tip, shadowOf(app).getLatestPopupWindow());

        // The first press shows the toast. After 2000 ms of app time the next press counts as a
        // first press again, so only the press right after it moves the task back.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        control.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        idle(2000);                                    // too late: this counts as a first press again
        control.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(shadowOf(control).isTaskMovedToBack());
        control.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(control).isTaskMovedToBack());
    }
}
