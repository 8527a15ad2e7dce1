package com.obdenor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupWindow;
import android.widget.TextView;

import application.App;

import ble.BagLinkTest;

import com.zuipro.obdenor.R;

import common.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.WithServer;
import start.Screens;

/** Where the settings tests stand: an account signed in with its bags on the server stand-in, and the settings screens. */
abstract class SignedIn extends WithServer {
    private static int accounts;
    static App app;

    /** Each test: this test's App, and Lock fresh for it. */
    @Before
    public void fresh() throws Exception {
        BagLinkTest.resetLock();
        app = App.getAppInstance();
    }

    /** Runs the main looper and the server threads until done holds (10 s of app time at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Screens.settle(0.1);
        assertTrue("waited in vain", done.getAsBoolean());
    }

    /** The account's n-th bag (each account has bags of its own). */
    static String bag(int n) {
        return String.format("C8:FD:19:4A:%02d:%02d", accounts, n);
    }

    /** The server binds a bag to the account, as a bind from another phone would. */
    static void bind(Map<String, Object> user, String id, String name) {
        Map<String, Object> p = new HashMap<>();
        p.put("s", user.get("ID"));
        p.put("id", id);
        p.put("name", name);
        p.put("spec", "Z2156B");
        server.call("/user.bind", p);
    }

    /** A new account with a bag, signed in as the app does on start (splash, /user.getSession, User.login). */
    static Map<String, Object> signIn(String... otherBags) throws Exception {
        Map<String, Object> user = newAccount(otherBags);
        start();
        return user;
    }

    /** A new account with its bags (我的包 and otherBags), its session stored on the phone. */
    static Map<String, Object> newAccount(String... otherBags) {
        Map<String, Object> user = server.register("1390000" + (1000 + ++accounts), "secret", "小明");
        bind(user, bag(1), "我的包");
        for (int i = 0; i < otherBags.length; i++) bind(user, bag(i + 2), otherBags[i]);
        SPUtils.put(app, "ID", user.get("ID"));
        return user;
    }

    /** The app started with the stored session: the splash logs in and fetches the settings. */
    static void start() throws Exception {
        SPUtils.remove(app, "SAFE_SETTINGS");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(Screens.next(8));
        waitFor(() -> SPUtils.contains(app, "SAFE_SETTINGS"));
    }

    /** The account as the server keeps it. */
    static Map<String, Object> account(Map<String, Object> user) {
        return (Map<String, Object>) server.call("/user.getSession", Map.of("s", user.get("ID"))).get("data");
    }

    static Activity open(int page) throws Exception {
        Activity a = Robolectric.buildActivity(ConfigActivity.class, new Intent(app, ConfigActivity.class).putExtra("page", page)).setup().get();
        Screens.settle(0.3);
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list laid out as on a phone, and its row at position. */
    static View row(View root, int list, int position) {
        RecyclerView rv = (RecyclerView) root.findViewById(list);
        rv.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 720, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row's "title value". */
    static List<String> rows(View root, int list) {
        List<String> out = new ArrayList<>();
        int n = ((RecyclerView) root.findViewById(list)).getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            View row = row(root, list, i);
            out.add((text(row, R.id.recycler_title) + " " + text(row, R.id.recycler_value)).trim());
        }
        return out;
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }
}
