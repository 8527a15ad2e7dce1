/*
 * Robolectric tests for the settings page (ConfigActivity page 1) and the screens it starts, each
 * run on a fresh account that SignedIn's signIn registers on the server stub, binds to bag(1) and
 * signs in through the splash. A test opens the page with open(1), clicks RecyclerView rows found
 * with row and rows, and then checks three things: the views, the values SPUtils keeps on the
 * phone, and the account as account(user) reads it back from the server. Server calls, image
 * decoding and BLE work finish later, so results are polled with waitFor, which settles the looper
 * in 0.1 s steps. The static helpers below build the files, cursors and intents that the camera,
 * gallery and contact pickers would return.
 */
package com.obdenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ble.BlueWrapper;

import com.zuipro.obdenor.R;

import common.AppUtils;
import common.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import device.BagLock;

import start.Screens;

/** The settings page (ConfigActivity page 1, GeneralFragment): J21 to J31, on a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignedIn {

    @Test
    public void thePageShowsTheAccountAndItsRows() throws Exception {
        Map<String, Object> user = signIn();
        // The masked number keeps the first three and last four of the 11 digits: the first
        // account newAccount registers is 13900001001, shown as 139****1001.
        String mobile = "139****" + ((String) account(user).get("MOBILE")).substring(7);
        File file = new File(app.getFilesDir(), "me.jpg");
        // The photo is stored on the server before the page opens, so the logo can only fill in
        // from the server; waitFor(shows) then waits for the decoded bitmap.
        photo(file.getPath(), Color.GREEN);   // the account's photo, uploaded before
        server.call("/fileupload", Map.of("s", user.get("ID"), "file", java.nio.file.Files.readAllBytes(file.toPath())));
        Activity a = open(1);
        ImageView logo = (ImageView) a.findViewById(R.id.user_logo);
        waitFor(() -> shows(logo));
        assertEquals("小明", text(root(a), R.id.name_txt));
        assertEquals("手机 ：" + mobile, text(root(a), R.id.mobile_txt));
        assertEquals("0", text(root(a), R.id.point_txt));
        // rows joins title and value with a space and trims, so a row with no value, such as the
        // password row, compares as its title alone.
        assertEquals(Arrays.asList("昵称 小明", "手机号 " + mobile, "密码与安全", "紧急联系人"), rows(root(a), R.id.user_recyler));
        assertEquals(Arrays.asList("我的包 使用中", "发现新设备"), rows(root(a), R.id.config_recyler));
        assertEquals(Arrays.asList("新手指南", "帮助与反馈", "检查更新", "关于 1.0"), rows(root(a), R.id.about_recyler));
        // The first row of the safety list must start ConfigActivity again for a result, on page
        // 2.
        row(root(a), R.id.safe_recyler, 0).performClick();
        IntentForResult safety = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), safety.intent.getComponent().getClassName());
        assertEquals(2, safety.intent.getIntExtra("page", 0));
    }

    @Test
    public void renameKeepsTheDialogOnAnEmptyNameAndSavesANewOne() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        row(root(a), R.id.user_recyler, 0).performClick();
        Dialog d = dialog();
        EditText edit = (EditText) d.findViewById(R.id.dialog_edit);
        // The dialog opens with the current nickname already filled in.
        assertEquals("小明", edit.getText().toString());
        edit.setText("");
        d.findViewById(R.id.dialog_confirm).performClick();
        // An empty name must be refused without closing the dialog.
        assertTrue(d.isShowing());
        edit.setText("小红");
        d.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(d.isShowing());
        // The stored NAME changes only after the save completes, so waiting on it orders the
        // header, row and server checks after the save.
        waitFor(() -> "小红".equals(SPUtils.get(app, "NAME", "")));
        assertEquals("小红", text(root(a), R.id.name_txt));
        assertEquals("昵称 小红", rows(root(a), R.id.user_recyler).get(0));
        assertEquals("小红", account(user).get("NAME"));
    }

    /** A photo the camera or gallery app leaves at path. */
    static void photo(String path, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Whether the server serves the account's photo. */
    static boolean uploaded(Map<String, Object> user) {
        // The URL is built from USERID, and only a 200 response counts; an IOException also gives
        // false, so waitFor can keep polling until the upload lands.
        try {
            URL url = new URL(server.getBaseUrl() + "/icon/photo/" + account(user).get("USERID") + ".jpg");
            return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static boolean shows(ImageView view) {
        // The placeholder is set as the view's background, not its drawable, so this is false
        // until a real bitmap has been decoded into the view.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /**
     * Throws ClassCastException if id is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)    // real decoding: an empty file gives no bitmap
    public void aPhotoFromTheCameraIsUploadedShownAndCached() throws Exception {
        Map<String, Object> user = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File cached = new File(AppUtils.getFilePath(app) + "/Images/" + account(user).get("USERID") + ".jpg");
        cached.getParentFile().mkdirs();
        cached.createNewFile();    // a cached photo still being written
        Activity a = open(1);
        ImageView logo = (ImageView) a.findViewById(R.id.user_logo);
        assertNotNull(logo.getBackground());   // the placeholder shows while there is no photo
        logo.performClick();
        popup().getContentView().findViewById(R.id.pop_camera).performClick();
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // As a camera app would, the test writes the picture to the EXTRA_OUTPUT path and returns
        // an empty result intent, so the page has to read the file from its own output uri.
        photo(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), Color.RED);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> shows(logo));
        assertEquals(60, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertTrue(uploaded(user));
        waitFor(() -> cached.length() > 0);
    }

    @Test
    public void aPhotoFromTheGalleryIsUploaded() throws Exception {
        Map<String, Object> user = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity a = open(1);
        a.findViewById(R.id.user_logo).performClick();
        popup().getContentView().findViewById(R.id.pop_gallery).performClick();
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The first pick returns a uri whose cursor has the DATA column but no rows; waiting for
        // the cursor to close shows the app queried it and gave it up, and the test then checks
        // that a second pick still works.
        Uri gone = Uri.parse("content://gallery/images/8");    // a picture the provider has no row for
        RoboCursor none = new RoboCursor();
        none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        none.setResults(new Object[0][]);
        shadowOf(app.getContentResolver()).setCursor(gone, none);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(gone));
        waitFor(none::isClosed);
        File file = new File(app.getFilesDir(), "IMG_7.jpg");
        photo(file.getPath(), Color.BLUE);
        Uri picked = Uri.parse("content://gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // One row that holds the file path, as the media provider's DATA column would.
        cursor.setResults(new Object[][]{{file.getPath()}});
        shadowOf(app.getContentResolver()).setCursor(picked, cursor);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> uploaded(user));
    }

    @Test
    public void theAccountAndSafetyPagesAreBuiltAgainAfterARotation() throws Exception {
        signIn();
        // n = 1 is the account page and n = 2 the safety page; each is recreated as on a rotation,
        // and the first row of its list must be rebuilt with its value.
        for (int n = 1; n <= 2; n++) {
            ActivityController<ConfigActivity> page = Robolectric.buildActivity(ConfigActivity.class, new Intent(app, ConfigActivity.class).putExtra("page", n)).setup();
            Screens.settle(0.3);
            page.recreate();
            Screens.settle(0.3);
            assertEquals(n == 1 ? "昵称 小明" : "安全风险偏好 一般", rows(root(page.get()), n == 1 ? R.id.user_recyler : R.id.battery_recyler).get(0));
        }
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        // Row 2 (password and security) starts UpdateActivity without a result, so it is fetched
        // with getNextStartedActivity.
        row(root(a), R.id.user_recyler, 2).performClick();
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // secret is the password newAccount registers.
        type(u, R.id.update_edit1, "secret");
        type(u, R.id.update_edit2, "newpass");
        type(u, R.id.update_edit3, "newpass");
        u.findViewById(R.id.update_btn).performClick();
        waitFor(u::isFinishing);
        Map<String, Object> login = server.call("/user.login", Map.of("account", account(user).get("MOBILE"), "password", "newpass"));
        // No errorCode on a login with the new password shows the change reached the server.
        assertNull(login.get("errorCode"));
    }

    @Test
    public void aWrongOldPasswordOrAMismatchIsShownInTheTip() throws Exception {
        signIn();
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        type(u, R.id.update_edit1, "guess");
        type(u, R.id.update_edit2, "newpass");
        // newpas differs from newpass, and the tip is checked right after the click with no wait,
        // so the mismatch must be caught on the phone.
        type(u, R.id.update_edit3, "newpas");
        u.findViewById(R.id.update_btn).performClick();
        assertEquals("两次输入的新密码不一致", text(root(u), R.id.update_tip));
        type(u, R.id.update_edit3, "newpass");
        u.findViewById(R.id.update_btn).performClick();
        // The wrong old password only shows up once the server replies, hence the wait; the screen
        // must then stay open.
        waitFor(() -> "原密码错误".equals(text(root(u), R.id.update_tip)));
        assertFalse(u.isFinishing());
    }

    @Test
    public void thePhoneIsChangedWithTheVerificationCode() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        row(root(a), R.id.user_recyler, 1).performClick();
        UpdateActivity u = Robolectric.buildActivity(UpdatePhoneActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // Typed with spaces; the server's code is later looked up under 13911112222, so the app
        // must strip them.
        type(u, R.id.update_edit1, "139 1111 2222");
        u.findViewById(R.id.update_btn).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        Dialog verify = dialog();
        // The editable field is child 1 of the security-code group.
        EditText code = (EditText) ((ViewGroup) verify.findViewById(R.id.edit_security_code)).getChildAt(1);
        // Picks a code sure to be wrong: 111111 if the real code is 000000, otherwise 000000.
        code.setText("000000".equals(server.lastCode("13911112222")) ? "111111" : "000000");
        waitFor(() -> "验证码输入错误".equals(text(verify.getWindow().getDecorView(), R.id.tv_text)));
        code.setText("");
        // Clearing the started activities leaves Screens.next free to find only what the
        // successful bind starts.
        shadowOf(app).clearNextStartedActivities();
        code.setText(server.lastCode("13911112222"));
        waitFor(() -> text(verify.getWindow().getDecorView(), R.id.tv_text).startsWith("绑定成功"));
        assertEquals("13911112222", account(user).get("MOBILE"));
        Intent login = Screens.next(4);
        // After the number changes, the app must go to the login page.
        assertEquals("login", login.getStringExtra("htmlName"));
    }

    /** The contact the picker returns, with its numbers. */
    static Intent contact(String name, String... numbers) {
        // Both the contact uri and Phone.CONTENT_URI are fixed, so each call replaces the previous
        // cursors and a test can only set up one contact.
        Uri uri = Uri.parse("content://com.android.contacts/contacts/5");
        RoboCursor person = new RoboCursor();
        person.setColumnNames(Arrays.asList(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID));
        // HAS_PHONE_NUMBER is 1 and _ID is 5, matching the contact uri.
        person.setResults(new Object[][]{{name, "1", "5"}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        Object[][] rows = new Object[numbers.length][];
        // One row per number; with no numbers the phone cursor is empty.
        for (int i = 0; i < numbers.length; i++) rows[i] = new Object[]{numbers[i]};
        phones.setResults(rows);
        shadowOf(app.getContentResolver()).setCursor(uri, person);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        return new Intent().setData(uri);
    }

    @Test
    public void anEmergencyContactWithOneNumberIsSaved() throws Exception {
        Map<String, Object> user = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity a = open(1);
        row(root(a), R.id.user_recyler, 3).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The +86 prefix, spaces and dashes must all be dropped: the server gets 13900009999 and
        // the row shows 139****9999.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, contact("妈妈", "+86 139-0000-9999"));
        waitFor(() -> "紧急联系人 139****9999".equals(rows(root(a), R.id.user_recyler).get(3)));
        assertEquals("妈妈", SPUtils.get(app, "NAME2", ""));
        assertEquals("13900009999", account(user).get("MOBILE2"));
    }

    @Test
    public void aContactWithSeveralNumbersAsksWhichOne() throws Exception {
        Map<String, Object> user = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity a = open(1);
        row(root(a), R.id.user_recyler, 3).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Of the three numbers, 010-1234 is not offered: the popup lists only two, and child 1 is
        // 13700007777.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, contact("爸爸", "13900008888", "010-1234", "13700007777"));
        assertEquals("爸爸 多个手机号码：", text(popup().getContentView(), R.id.phone_title));
        ViewGroup numbers = (ViewGroup) popup().getContentView().findViewById(R.id.phone_content);
        assertEquals(2, numbers.getChildCount());
        numbers.getChildAt(1).performClick();
        assertFalse(popup().isShowing());
        waitFor(() -> "13700007777".equals(account(user).get("MOBILE2")));
    }

    @Test
    public void shareOffersTheQrImage() throws Exception {
        signIn();
        Activity a = open(1);
        a.findViewById(R.id.point_layout).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM points to an image file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Bitmap qr = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file counts as the QR resource when its decoded width matches the zuiproqr
        // drawable's.
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.zuiproqr).getWidth(), qr.getWidth());
    }

    @Test
    public void refreshFromTheMenuShowsBagsBoundElsewhere() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        // The bag is bound on the server after the page has loaded, so only the refresh from the
        // header menu can bring it into the list.
        bind(user, bag(2), "第二个包");
        ((ConfigActivity) a).getHeaderBar().getNextLayout().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        popup().getContentView().findViewById(R.id.menu_refresh_layout).performClick();
        waitFor(() -> rows(root(a), R.id.config_recyler).size() == 3);
        assertEquals(Arrays.asList("我的包 使用中", "第二个包", "发现新设备"), rows(root(a), R.id.config_recyler));
        // The refreshed bind list is also stored on the phone under BIND_LIST.
        assertTrue(((String) SPUtils.get(app, "BIND_LIST", "")).contains(bag(2)));
    }

    /** The detail page of the n-th row of the bag list. */
    static View detail(Activity a, int n) throws Exception {
        // A bag row opens its detail page; after the 0.3 s settle, the root view of single_recyler
        // is the page to search.
        row(root(a), R.id.config_recyler, n).performClick();
        Screens.settle(0.3);
        return a.findViewById(R.id.single_recyler).getRootView();
    }

    @Test
    public void theBagDetailShowsTheBagAndRenamesIt() throws Exception {
        signIn();
        Activity a = open(1);
        View page = detail(a, 0);
        List<String> rows = rows(page, R.id.single_recyler);
        assertEquals("名称 我的包", rows.get(0));
        // Row 2 of the detail list holds the bag's address.
        assertEquals("地址 " + bag(1), rows.get(2));
        row(page, R.id.single_recyler, 0).performClick();
        IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        UpdateActivity u = Robolectric.buildActivity(UpdateFiledActivity.class, edit.intent).setup().get();
        type(u, R.id.update_edit1, "新名字");
        u.findViewById(R.id.update_btn).performClick();
        waitFor(u::isFinishing);
        // The result is handed back by hand, since the edit screen was built apart from the
        // settings activity.
        shadowOf(a).receiveResult(edit.intent, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        assertEquals("名称 新名字", rows(page, R.id.single_recyler).get(0));
        assertEquals("新名字", SPUtils.get(app, "BLUETOOTH_NAME", ""));
        // The bag list on the settings page shows the new name only after an update, so it is
        // waited for.
        waitFor(() -> rows(root(a), R.id.config_recyler).get(0).equals("新名字 使用中"));
    }

    @Test
    public void anotherBagIsEnabled() throws Exception {
        signIn("第二个包");
        Activity a = open(1);
        // Row 1 is the second bag; its enable button must be active because that bag is not in
        // use.
        TextView enable = (TextView) detail(a, 1).findViewById(R.id.bind_device_btn);
        assertTrue(enable.isEnabled());
        enable.performClick();
        assertEquals("已启用", enable.getText().toString());
        // Enabling stores the bag's address and moves the in-use marker in the list.
        assertEquals(bag(2), SPUtils.get(app, "BLUETOOTH_ADDRESS", ""));
        assertEquals(Arrays.asList("我的包", "第二个包 使用中", "发现新设备"), rows(root(a), R.id.config_recyler));
    }

    @Test
    public void findingALinkedBagRingsAndFlashesItThenMutesIt() throws Exception {
        signIn();
        // A fake bag at bag(1), linked over BLE before the page opens, so finding it can reach it.
        BagLock lock = new BagLock(bag(1));
        new BlueWrapper(app).bluetoothLeService.connect(lock.getAddress());
        Screens.settle(0.5);
        Activity a = open(1);
        detail(a, 0).findViewById(R.id.find_device_btn).performClick();
        Screens.settle(0.5);
        // Finding sets volume 3 and the B_FLASH1 light; about 10 s later the volume must be back
        // to 1.
        assertEquals(3, lock.getVolume());
        assertEquals("B_FLASH1", lock.getLight());
        Screens.settle(10);
        assertEquals(1, lock.getVolume());
    }

    @Test
    public void findingABagOutOfReachShowsItsLastPlaceOrATip() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        View find = detail(a, 0).findViewById(R.id.find_device_btn);
        find.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // With no link and no stored location, the app shows a custom toast, read from its
        // toast_txt view.
        assertEquals("暂未找到设备的最后位置", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText());
        // The server gets a last place for the bag as latitude,longitude text; the next find must
        // open the map at those numbers, titled with the bag's name.
        server.call("/user.canBind", Map.of("s", user.get("ID"), "id", bag(1), "location", "31.23,121.48"));
        Screens.settle(1);
        find.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(31.23, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.48, map.getDoubleExtra("lon", 0), 1e-9);
        assertEquals("我的包", map.getStringExtra("title"));
    }

    @Test
    public void deletingTheBagInUseForgetsIt() throws Exception {
        Map<String, Object> user = signIn("第二个包");
        Activity a = open(1);
        // Row 0 is the bag in use, so deleting it must clear BLUETOOTH_ADDRESS and BLUETOOTH_NAME.
        detail(a, 0).findViewById(R.id.delete_device_btn).performClick();
        dialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor(() -> !SPUtils.contains(app, "BLUETOOTH_ADDRESS"));
        Screens.settle(0.2);
        assertFalse(SPUtils.contains(app, "BLUETOOTH_NAME"));
        // The detail page is popped, leaving no fragment on the back stack.
        assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList("第二个包", "发现新设备"), rows(root(a), R.id.config_recyler));
        // The server keeps only the second bag.
        assertEquals(1, ((List) server.call("/User.getBindDevice", Map.of("s", user.get("ID"))).get("data")).size());
    }

    @Test
    public void aBagAddedFromTheSettingsIsBoundAndListed() throws Exception {
        Map<String, Object> user = signIn();
        // Two fake bags are in range; bag(1) is excluded from the scan, so bag(3) is the one
        // found.
        new BagLock(bag(1));
        new BagLock(bag(3));
        Activity a = open(1);
        // Row 1 is the add-device row, started for a result with ACTION 2.
        row(root(a), R.id.config_recyler, 1).performClick();
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, add.intent.getIntExtra("ACTION", 0));
        assertTrue(add.intent.getStringExtra("EXCLUDE_ADDRESS").contains(bag(1)));
        Activity adding = Screens.launch(add.intent);
        adding.findViewById(R.id.start_found).performClick();
        // The scan has found a bag once black_layout is on screen; the header's next button then
        // finishes and returns the result.
        waitFor(() -> adding.findViewById(R.id.black_layout) != null);
        ((third.HeaderBar) adding.findViewById(R.id.header_bar)).getNextLayout().performClick();
        assertTrue(adding.isFinishing());
        shadowOf(a).receiveResult(add.intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        waitFor(() -> rows(root(a), R.id.config_recyler).size() == 3);
        // The bag just added becomes the bag in use, and the server now holds two.
        assertEquals(bag(3), SPUtils.get(app, "BLUETOOTH_ADDRESS", ""));
        assertEquals(2, ((List) server.call("/User.getBindDevice", Map.of("s", user.get("ID"))).get("data")).size());
    }

    @Test
    public void aboutGuideAndHelpOpenTheirPages() throws Exception {
        Map<String, Object> user = signIn();
        Activity a = open(1);
        // The help page's address carries the account's USERID; both addresses are checked only up
        // to the nt= parameter.
        String[] pages = {"/guide.html?nt=", "/fnq.html?u=" + account(user).get("USERID") + "&nt="};
        for (int i = 0; i < 2; i++) {
            row(root(a), R.id.about_recyler, i).performClick();
            assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("webUrl").startsWith("https://www.app-host.example" + pages[i]));
        }
        // Row 3 is about; row 2 (check for updates) is not clicked.
        row(root(a), R.id.about_recyler, 3).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The about page shows the same version, 1.0, as the about row.
        assertEquals("1.0", text(root(about), R.id.about_version));
        about.findViewById(R.id.jump_agreement).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("webUrl").contains("/agreement.html?nt="));
        about.findViewById(R.id.jump_agreement1).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("webUrl").contains("/privacy.html?nt="));
    }
}
