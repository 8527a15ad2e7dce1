/*
 * Pins down the shared helpers used in talking to the server. It checks how HttpRequestApi builds
 * a form body led by the stored session, and how Utils.fromJSon turns JSON into HashMaps and
 * ArrayLists. It also checks how the cast helpers read the number and text forms the server sends,
 * and which refused permissions Acl reports as rows to request.
 */
package common;

import android.Manifest;
import android.app.Application;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import api.HttpRequestApi;
import application.MyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void formBodyStartsWithTheStoredSessionAndEncodesValues() {
        // With no ID stored and null params, the body is just s= with an empty value.
        assertEquals("s=", HttpRequestApi.getParamStringBuffer(context, null).toString());
        SPUtils.put(context, "ID", "abc");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "x y&z");
        params.put("lat", 30.5);
        params.put("empty", null);
        // Values are form-URL-encoded (a space becomes +, & becomes %26), follow the map's
        // iteration order, and a null value is written as the text null.
        assertEquals("s=abc&name=x+y%26z&lat=30.5&empty=null",
                HttpRequestApi.getParamStringBuffer(context, params).toString());
    }

    @Test
    public void fromJSonTurnsObjectsAndListsIntoMapsAndLists() {
        // With true, only the object under data is returned; nested objects become HashMaps and
        // arrays become ArrayLists, at any depth.
        HashMap<String, Object> user = (HashMap<String, Object>) Utils.fromJSon(
                "{\"data\":{\"NAME\":\"a\",\"BINDLIST\":[{\"DEVICEID\":\"d1\"}],\"TAGS\":[1,2]}}", true);
        assertEquals("a", user.get("NAME"));
        assertEquals("d1", ((ArrayList<HashMap<String, Object>>) user.get("BINDLIST")).get(0).get("DEVICEID"));
        assertEquals(2, ((List<?>) user.get("TAGS")).size());

        ArrayList<HashMap<String, Object>> rows = (ArrayList<HashMap<String, Object>>) Utils.fromJSon(
                "[{\"OUID\":\"1\",\"SUB\":[{\"k\":\"v\"}]}]", false);
        assertEquals("v", ((ArrayList<HashMap<String, Object>>) rows.get(0).get("SUB")).get(0).get("k"));
        assertEquals("b", ((List<?>) Utils.fromJSon("[\"a\",\"b\"]", false)).get(1));

        // An empty data, text that is not JSON, and null all give null instead of throwing.
        assertNull(Utils.fromJSon("{\"data\":\"\"}", true));
        assertNull(Utils.fromJSon("not json", false));
        assertNull(Utils.fromJSon(null, false));
    }

    @Test
    public void castsAcceptTheServersNumberAndTextForms() {
        // castToInt trims text, drops the fraction (2.7 gives 2), takes a Long and turns null into
        // 0.
        assertEquals(3, Utils.castToInt(" 3 "));
        assertEquals(2, Utils.castToInt(new BigDecimal("2.7")));
        assertEquals(5, Utils.castToInt(5L));
        assertEquals(0, Utils.castToInt(null));
        assertEquals(3e9, Utils.castToDouble(3000000000L), 0);    // the JSON parser gives a Long past int
        // castToBoolean accepts 1, TRUE after trimming in any case, and a numeric 1; 2, yes and
        // null give false.
        assertTrue(Utils.castToBoolean("1"));
        assertTrue(Utils.castToBoolean(" TRUE "));
        assertTrue(Utils.castToBoolean(new BigDecimal(1)));
        assertFalse(Utils.castToBoolean(2));
        assertFalse(Utils.castToBoolean("yes"));
        assertFalse(Utils.castToBoolean(null));
    }

    @Test
    public void refusedPermissionsBecomeRowsThatPointAtTheirSettings() {
        // Even with every permission in MyProfile.APP_ACLS granted, one row remains, for the
        // notification listener permission.
        shadowOf(context).grantPermissions(MyProfile.APP_ACLS);
        List<HashMap<String, Object>> rows = Acl.getNeedRequestAcl(context);
        assertEquals(1, rows.size());
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, rows.get(0).get("key"));

        // Denying fine location and SMS adds one row each, ahead of the notification row; each row
        // names the system service it points to, and the SMS row has type requestAcl.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_SMS);
        rows = Acl.getNeedRequestAcl(context);
        assertEquals(3, rows.size());
        assertEquals(Context.LOCATION_SERVICE, rows.get(0).get("service"));
        assertEquals(Context.TELEPHONY_SERVICE, rows.get(1).get("service"));
        assertEquals("requestAcl", rows.get(1).get("type"));
    }
}
