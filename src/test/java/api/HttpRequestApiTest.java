/*
 * Tests HttpRequestApi's blocking doPost and its callback-based doPostAsyn against the running
 * test server, casting results the way the app's callers do. Tests that need a session first store
 * an account ID under "ID" with SPUtils. postAsyn makes the async call synchronous with a latch.
 * The flag argument picks whether the callback gets the reply's data or the whole reply with
 * errorCode and errorMsg. The last test stops the shared server and starts it again before it
 * ends.
 */
package api;

import android.content.Context;

import common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;
import server.WithServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** HttpRequestApi against the running server stand-in, the way the app's callers use it. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestApiTest extends WithServer {
    /**
     * This is static so that the fresh test instance JUnit makes for each test keeps counting.
     * Each signIn then registers a different number.
     */
    private static int accounts;
    private final Context context = RuntimeEnvironment.getApplication();

    private String signIn() {
        // 1000 + ++accounts appends 1001, then 1002, and so on. The ID the server returns is
        // stored as the session.
        String id = (String) server.register("1380000" + (1000 + ++accounts), "secret", "小明").get("ID");
        SPUtils.put(context, "ID", id);
        return id;
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> p = new HashMap<>();
        // Arguments are read in key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        return p;
    }

    /** doPostAsyn's answer, as its callback gets it on the worker thread. */
    private Object postAsyn(String path, Map<String, Object> p, boolean flag) throws InterruptedException {
        // An array lets the lambda write the result. The latch releases the test thread once the
        // callback has run on the worker thread.
        final Object[] got = {"no answer"};
        final CountDownLatch done = new CountDownLatch(1);
        HttpRequestApi.doPostAsyn(path, p, flag, result -> {
            got[0] = result;
            done.countDown();
        }, context);
        // If no callback comes within 10 seconds the test fails here, so the preset value is never
        // returned.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }

    @Test
    public void goodSessionGivesTheStoredUser() {
        String id = signIn();
        HashMap<String, Object> user = (HashMap<String, Object>) HttpRequestApi.doPost("/user.getSession", params("sid", id), context);
        // No errorCode means success. doPost's result is read directly as the user map.
        assertNull(user.get("errorCode"));
        assertEquals(id, user.get("ID"));
        assertEquals("小明", user.get("NAME"));
    }

    @Test
    public void listsOfRowsAndPlainValuesComeBackAsTheCallersCastThem() throws InterruptedException {
        signIn();
        assertNull(((Map) HttpRequestApi.doPost("/user.bind", params("id", "C4:7F:51:00:00:01", "name", "ZUIPRO", "spec", "Z2BK"), context)).get("errorCode"));
        // With flag true the callback gets the data part: a list of device rows here, and a
        // Boolean for canBind below.
        ArrayList<HashMap<String, Object>> bags = (ArrayList<HashMap<String, Object>>) postAsyn("/User.getBindDevice", params(), true);
        assertEquals(1, bags.size());
        assertEquals("C4:7F:51:00:00:01", bags.get(0).get("DEVICEID"));
        assertEquals("Z2BK", bags.get(0).get("DEVICESPEC"));
        assertEquals(Boolean.TRUE, postAsyn("/user.canBind", params("id", "C4:7F:51:00:00:01"), true));
    }

    @Test
    public void refusedSessionIsSeenInDataAndInTheWholeReply() throws InterruptedException {
        // This ID was never issued, so the server answers 1001. The code shows up both in doPost's
        // data and, with flag false, in the whole reply.
        SPUtils.put(context, "ID", "expired");
        HashMap<String, Object> data = (HashMap<String, Object>) HttpRequestApi.doPost("/user.getSession", params("sid", "expired"), context);
        assertEquals(1001, data.get("errorCode"));
        HashMap<String, Object> whole = (HashMap<String, Object>) postAsyn("/user.deleteScenario", params("ouid", "S1"), false);
        assertEquals(1001, whole.get("errorCode"));
        assertNotNull(whole.get("errorMsg"));
    }

    @Test
    public void errorReplyAndItsSuccessTellApartForCallersOfTheWholeReply() throws InterruptedException {
        signIn();
        HashMap<String, Object> scene = (HashMap<String, Object>) HttpRequestApi.doPost("/user.saveScenario",
                params("name", "家", "tag", "家", "lat", 30.5, "lon", 114.3, "isSafe", 1, "wifi", "aa:bb|home"), context);
        String ouid = (String) scene.get("OUID");
        // Deleting the same scenario twice: the first reply has no errorCode and data true, and
        // the second carries 1006.
        HashMap<String, Object> deleted = (HashMap<String, Object>) postAsyn("/user.deleteScenario", params("ouid", ouid), false);
        assertNull(deleted.get("errorCode"));
        assertEquals(Boolean.TRUE, deleted.get("data"));
        HashMap<String, Object> again = (HashMap<String, Object>) postAsyn("/user.deleteScenario", params("ouid", ouid), false);
        assertEquals(1006, again.get("errorCode"));
    }

    @Test
    public void unreachableServerGivesNull() throws InterruptedException {
        signIn();
        // With the server down, both the blocking and the async form yield null instead of
        // throwing.
        server.stop();
        try {
            assertNull(HttpRequestApi.doPost("/user.getSettings", params(), context));
            assertNull(postAsyn("/user.getSettings", params(), true));
        } finally {
            // The restart is in finally, so later tests find a running server even if an assertion
            // above failed.
            server = StubServer.startForApp();
        }
    }
}
