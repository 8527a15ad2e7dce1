/*
 * Exercises WebViewActivity with the packaged login page and with a remote address. The first test
 * acts as the page would, calling the page's JavaScript functions through the BridgeWebView, and
 * checks the native side's reactions: the header's next button, the loading dialog and toast
 * around a registration the server rejects, and the contact picker. The second builds the activity
 * from the intent that toWebUrlView starts, then checks that the back key first walks the web
 * history and only then finishes the activity.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import application.App;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import server.WithServer;
import third.HeaderBar;

/** J43: WebViewActivity with a local page and its handlers, and with a remote page and back. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends WithServer {

    /** What a person's tap on the page does: the page's own function runs. */
    private static void tap(Activity a, String pageFunction) {
        ((BridgeWebView) a.findViewById(R.id.webview)).evaluateJavascript(pageFunction, null);
        // Gives the bridge's callbacks time to run before the caller checks the result.
        idle(100);
    }

    private static void back(Activity a) {
        // Both the down and the up event are dispatched, as a real key press gives.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theLoginPageDrivesTheHeaderLoadingTipsAndContactPicker() {
        // READ_CONTACTS is granted first so that chooseContact reaches the picker.
        shadowOf(App.getAppInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent intent = new Intent(App.getAppInstance(), WebViewActivity.class).putExtra("htmlName", "login").putExtra("title", "登录");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        idle(100);
        HeaderBar header = a.findViewById(R.id.header_bar);

        tap(a, "showRegister()");
        assertEquals(View.VISIBLE, header.getNextLayout().getVisibility());
        assertEquals("完成", header.getNextTxt().getText().toString());
        // Tapping 完成 submits the register form: a loading dialog with 正在注册中... shows, then closes
        // once the server answers, and the rejection text is toasted.
        header.getNextLayout().performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在注册中...", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        idle(100);
        assertFalse(loading.isShowing());
        assertEquals("验证码输入错误", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText());

        tap(a, "chooseContact()");
        // The picker is started for a result with ACTION_PICK; showLogin then hides the header's
        // next button again.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        tap(a, "showLogin()");
        assertEquals(View.GONE, header.getNextLayout().getVisibility());
    }

    @Test
    public void aRemotePageOpensByAddressAndBackWalksItsHistoryFirst() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Only a path is given; the loaded URL comes out prefixed with the app's host and followed
        // by an nt query parameter.
        WebViewActivity.toWebUrlView(from, "/agreement.html");
        Intent intent = shadowOf(from).getNextStartedActivity();
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        BridgeWebView page = a.findViewById(R.id.webview);
        assertTrue(page.getUrl().startsWith("https://www.app-host.example/agreement.html?nt="));

        // Two entries are pushed so that one back step is possible; after it canGoBack is false,
        // and the second back finishes the activity.
        shadowOf(page).pushEntryToHistory(page.getUrl());
        shadowOf(page).pushEntryToHistory("https://www.app-host.example/privacy.html");
        back(a);
        assertFalse(a.isFinishing());
        assertFalse(page.canGoBack());
        back(a);
        assertTrue(a.isFinishing());
    }
}
