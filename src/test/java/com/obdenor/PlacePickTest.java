/*
 * Runs the map picker, the place search and a bag's location map with obdenor.places set to
 * Site.PLACES, so place lookups near the test coordinates return known names and addresses.
 * start() builds an activity with lat and lon extras, touch() and drag() send raw MotionEvents to
 * the map, and rows() lays out the search list to read its row titles. A result goes from one
 * screen to another by hand through receiveResult, as the system would after finish. tearDown
 * clears Site after each test.
 */
package com.obdenor;

import static ble.BagLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import application.App;

import com.zuipro.obdenor.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Places (J40 map picker, J41 place search, J42 a bag's last location) over the place stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlacePickTest {
    @Before
    public void setUp() {
        System.setProperty("obdenor.places", Site.PLACES);
    }

    @After
    public void tearDown() {
        Site.clear();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> type, double lat, double lon) {
        Intent intent = new Intent(App.getAppInstance(), type).putExtra("lat", lat).putExtra("lon", lon);
        // idle lets the place lookup for the starting point finish before the test reads the
        // screen.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return a;
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // The arguments are down time 0, the given event time, the action, x and y, and no meta
        // state. The event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drags the map by dy pixels, down the screen. */
    private static void drag(Activity a, int dy) {
        View map = a.findViewById(R.id.mmap);
        // Down at (100, 100), a move dy pixels lower 400 ms later, and up at 500 ms: a drag rather
        // than a tap.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(map, MotionEvent.ACTION_MOVE, 100, 100 + dy, 400);
        touch(map, MotionEvent.ACTION_UP, 100, 100 + dy, 500);
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.single_recyler);
        // A 2000-pixel height leaves room for every row to be laid out, since getChildCount counts
        // only laid-out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.recycler_title)).getText().toString());
        return titles;
    }

    @Test
    public void theMapPickerFromASceneShowsTheAddressFollowsADragAndReturnsThePoint() {
        // These properties give the scene screen its current location, which the map picker then
        // opens on.
        System.setProperty("obdenor.lat", "31.2291");
        System.setProperty("obdenor.lon", "121.4700");
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class).setup().get();
        idle(100);
        scene.findViewById(R.id.location_txt).performClick();
        Intent started = shadowOf(scene).getNextStartedActivityForResult().intent;
        MapActivity a = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        idle(100);
        assertEquals("老正兴菜馆", text(a, R.id.map_location_name));
        assertEquals("黄浦区福州路556号", text(a, R.id.map_location_address));

        // A 300-pixel drag down moves the point north. The returned lat goes from 31.2291 to
        // 31.2307, lon stays 121.47, and the name changes to the place found there.
        drag(a, 300);
        assertEquals("来福士商场", text(a, R.id.map_location_name));
        touch(a.findViewById(R.id.mmap), MotionEvent.ACTION_DOWN, 100, 100, 600);   // a plain tap keeps the point
        touch(a.findViewById(R.id.mmap), MotionEvent.ACTION_UP, 100, 100, 700);
        a.findViewById(R.id.confirmLocation).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(31.2307, result.getDoubleExtra("lat", 0), 0.0001);
        assertEquals(121.47, result.getDoubleExtra("lon", 0), 0.0001);
        shadowOf(scene).receiveResult(started, shadowOf(a).getResultCode(), result);
        // Back on the scene screen, the location ends with the picked place's name, and the other
        // field gets the place's tag.
        assertTrue(text(scene, R.id.location_txt).endsWith(" 来福士商场"));
        assertEquals("商场", text(scene, R.id.other));
    }

    /** The map's place name tapped: the search it starts, run as the app starts it. */
    private static LocationSearchActivity openSearch(MapActivity map) {
        // An ACTION_UP on the name alone is enough to start the search.
        touch(map.findViewById(R.id.map_location_name), MotionEvent.ACTION_UP, 1, 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(MapActivity.SEARCH_CODE, started.requestCode);
        // The city passed to the search is taken from the map's current place.
        assertEquals("上海", started.intent.getStringExtra("city"));
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, started.intent).setup().get();
        idle(100);
        return search;
    }

    @Test
    public void theSearchListsNearbyPlacesSuggestsTypedOnesAndItsPickMovesTheMap() {
        MapActivity map = start(MapActivity.class, 31.2291, 121.4700);
        LocationSearchActivity search = openSearch(map);
        assertEquals(List.of("老正兴菜馆", "来福士商场", "人民广场地铁站"), rows(search).subList(0, 3));

        ((EditText) search.findViewById(R.id.search_edit)).setText("写字楼");
        idle(100);
        // Right after typing, the list still shows the nearby places; the typed suggestions
        // replace them only after a further idle.
        assertEquals("老正兴菜馆", rows(search).get(0));
        idle(100);
        assertEquals(List.of("外滩写字楼", "徐家汇写字楼"), rows(search));
        ((RecyclerView) search.findViewById(R.id.single_recyler)).getChildAt(0).performClick();
        assertTrue(search.isFinishing());

        // The map receives the result under the search's own intent, as its answer to the request.
        shadowOf(map).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("外滩写字楼", text(map, R.id.map_location_name));
        assertEquals("黄浦区中山东一路", text(map, R.id.map_location_address));
        map.findViewById(R.id.confirmLocation).performClick();
        // Confirming returns the picked place's coordinates and its tag.
        assertEquals(121.4858, shadowOf(map).getResultIntent().getDoubleExtra("lon", 0), 0.00001);
        assertEquals("写字楼", shadowOf(map).getResultIntent().getStringExtra("tag"));
    }

    @Test
    public void aCancelledSearchLeavesTheMapsPoint() {
        MapActivity map = start(MapActivity.class, 31.2291, 121.4700);
        LocationSearchActivity search = openSearch(map);
        search.findViewById(R.id.cancel_search).performClick();
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Cancel finishes with RESULT_CANCELED, and the map keeps its point and name.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals("老正兴菜馆", text(map, R.id.map_location_name));
    }

    @Test
    public void aBagsLastLocationShowsItsNameAndTimeAndCannotBeChanged() {
        Intent intent = new Intent(App.getAppInstance(), DeviceMapActivity.class).putExtra("lat", 31.2291).putExtra("lon", 121.47)
                .putExtra("title", "我的背包").putExtra("time", "2024-05-01 08:30").putExtra("unChangeLocation", true);
        DeviceMapActivity a = Robolectric.buildActivity(DeviceMapActivity.class, intent).setup().get();
        idle(100);
        assertEquals("我的背包", text(a, R.id.header_title));
        assertEquals("2024-05-01 08:30", text(a, R.id.header_desc));
        // unChangeLocation hides the confirm button. A drag and a tap on the name then change
        // nothing and start no screen.
        assertEquals(View.GONE, a.findViewById(R.id.confirmLocation).getVisibility());
        assertEquals("老正兴菜馆", text(a, R.id.map_location_name));
        drag(a, 300);
        touch(a.findViewById(R.id.map_location_name), MotionEvent.ACTION_UP, 1, 1, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("老正兴菜馆", text(a, R.id.map_location_name));
    }
}
