/*
 * Checks WebViewTool.callJs end to end through the page and the test server. getBindDevice stores
 * a session, wires a fresh BridgeWebView with initWebView, calls User.getBindDevice, and idles the
 * main looper so the answer lands before it returns. The answer starts as none, so a null result
 * shows that the callback ran and gave null.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.WithServer;

/** The app's bridge calls go through index.html to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class WebViewToolTest extends WithServer {
    private final Context context = RuntimeEnvironment.getApplication();

    private Object getBindDevice(String session) {
        SPUtils.put(context, "ID", session);
        BridgeWebView view = new BridgeWebView(context);
        WebViewTool tool = WebViewTool.getWebViewToolInstance();
        tool.initWebView(view, context);
        final Object[] answer = {"none"};
        tool.callJs(view, "User.getBindDevice", null, data -> answer[0] = data);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void boundBagsComeBackFromTheServer() {
        Map<String, Object> user = server.register("13800000001", "secret", "Tom");
        Map<String, Object> bind = new HashMap<>();
        bind.put("s", user.get("ID"));
        bind.put("id", "AA:BB:CC:DD:EE:FF");
        bind.put("name", "ZUIPRO");
        // One bag is bound to the new account, so the list for its session has exactly that entry,
        // with its DEVICEID.
        server.call("/User.bindDevice", bind);
        List<?> bags = (List<?>) getBindDevice((String) user.get("ID"));
        assertEquals(1, bags.size());
        assertEquals("AA:BB:CC:DD:EE:FF", ((Map<?, ?>) bags.get(0)).get("DEVICEID"));
    }

    @Test
    public void aRefusedSessionAnswersNothing() {
        // For a session the server refuses, the callback receives null.
        assertNull(getBindDevice("no-such-session"));
    }
}
