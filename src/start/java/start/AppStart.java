package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.obdenor.ControlActivity;
import com.obdenor.DeviceControlActivity;
import com.obdenor.WebViewActivity;
import com.zuipro.obdenor.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import common.SPUtils;

import device.BagLock;
import server.StubServer;
import third.HeaderBar;

/**
 * The start: runs the app in Robolectric with the server and lock stand-ins, launches it the way
 * the launcher does and follows the screens it opens, printing each and saving its picture under
 * target/start. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dobdenor.act=true it also does what a person would on the screens it reaches: on the add-a-bag
 * screen it presses 开始 with the bag in range, picks white and presses Next; on the login page it
 * logs in with the account it registered on the server (13800138000, password secret); on the control
 * screen it unlocks the bag, locks it again and opens the account settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class AppStart {
    private static final String ACCOUNT = "13800138000", PASSWORD = "secret";
    private static final boolean ACT = Boolean.getBoolean("obdenor.act");
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
        System.out.println("server stand-in: " + server.getBaseUrl());
        if (ACT) {
            server.register(ACCOUNT, PASSWORD, "小智");
            System.out.println("account on the server: " + ACCOUNT + " / " + PASSWORD);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        BagLock bag = new BagLock("C8:FD:19:4A:2B:01");
        System.out.println("lock stand-in: ZUIPRO at C8:FD:19:4A:2B:01");
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher -> " + launcher.getComponent().getClassName());
        Activity screen = Screens.launch(launcher);
        Screens.show(screen);
        act(screen);
        for (Intent next; (next = Screens.next(10)) != null; ) {
            if (next.getComponent() == null) {
                System.out.println("-- a system screen: " + next.getAction());
                continue;
            }
            screen = Screens.launch(next);
            Screens.show(screen);
            act(screen);
        }
        if (ACT) {
            System.out.println("signed in as " + SPUtils.get(app, "NAME", "") + ", bag " + SPUtils.get(app, "BLUETOOTH_NAME", "")
                    + " at " + SPUtils.get(app, "BLUETOOTH_ADDRESS", ""));
        }
    }

    /** With obdenor.act, what a person does on the screen: add the bag in range, log in. */
    private static void act(Activity screen) throws Exception {
        if (ACT && screen instanceof DeviceControlActivity) {
            System.out.println("-> 开始");
            screen.findViewById(R.id.start_found).performClick();
            for (int i = 0; i < 40 && screen.findViewById(R.id.white_layout) == null; i++) {
                Screens.settle(0.5);
            }
            Screens.show(screen);
            System.out.println("-> 白色, 下一步");
            screen.findViewById(R.id.white_layout).performClick();
            ((HeaderBar) screen.findViewById(R.id.header_bar)).getNextLayout().performClick();
        } else if (ACT && screen instanceof ControlActivity) {
            for (String[] tap : new String[][]{{"解锁", "control_unlock_layout"}, {"锁定", "control_lock_layout"}, {"账户", "account_layout"}}) {
                System.out.println("-> " + tap[0]);
                screen.findViewById(screen.getResources().getIdentifier(tap[1], "id", screen.getPackageName())).performClick();
                if (!tap[0].equals("账户")) Screens.show(screen);
            }
        } else if (ACT && screen instanceof WebViewActivity && screen.getIntent().getStringExtra("htmlName") != null) {
            System.out.println("-> 登录 " + ACCOUNT);
            ((BridgeWebView) screen.findViewById(R.id.webview)).evaluateJavascript("doLogin('" + ACCOUNT + "', '" + PASSWORD + "')", null);
        }
    }
}
