package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import device.BagLock;
import server.StubServer;

/**
 * The start: runs the app in Robolectric with the server and lock stand-ins, launches it the way
 * the launcher does and follows the screens it opens, printing each and saving its picture under
 * target/start. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class AppStart {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
        System.out.println("server stand-in: " + server.getBaseUrl());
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
        for (Intent next; (next = Screens.next(10)) != null; ) {
            if (next.getComponent() == null) {
                System.out.println("-- a system screen: " + next.getAction());
                continue;
            }
            screen = Screens.launch(next);
            Screens.show(screen);
        }
    }
}
