/*
 * Checks MyPoiSearch's nearby list and its reverse-geocode tag against a place list read from the
 * file named by the obdenor.places system property. nearby and tagAt collect results through the
 * search's callbacks and return them right away, so they rely on the callbacks running before the
 * call returns. Each test sets the property, and tearDown clears it so no test inherits another's
 * file.
 */
package common;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Nearby search and the place tag, through MyPoiSearch against the search stand-in's place list. */
@RunWith(RobolectricTestRunner.class)
public class MyPoiSearchTest {
    /**
     * Absolute path of the fixture place list, resolved from the working directory the tests run
     * in.
     */
    private static final String PLACES = new File("src/test/resources/places.json").getAbsolutePath();

    @After
    public void tearDown() {
        System.clearProperty("obdenor.places");
    }

    private static List<String> nearby(double lat, double lon) {
        final List<String> names = new ArrayList<>();
        MyPoiSearch.getMyPoiSearch().getPoiList(lat, lon, data -> {
            // The callback's data is a list of PoiInfo; only the names are kept, in the order
            // given.
            for (Object p : (List<?>) data) names.add(((PoiInfo) p).name);
        });
        return names;
    }

    private static String tagAt(double lat, double lon) {
        final String[] tag = {null};
        MyPoiSearch.getMyPoiSearch().reverseGeoCode(lat, lon, new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult r) {
            }

            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult r) {
                tag[0] = MyPoiSearch.getTagByReverseGeo(r);
            }
        });
        return tag[0];
    }

    @Test
    public void nearbyPlacesComeNearestFirstOnceEach() {
        System.setProperty("obdenor.places", PLACES);
        // Out of the radius (外滩写字楼) and off the keywords (老正兴菜馆) stay out; the page after
        // the last repeats it, which ends the paging without adding the places twice.
        assertEquals(List.of("来福士商场", "人民广场地铁站", "黄浦中学", "仁济医院"), nearby(31.2300, 121.4700));
    }

    @Test
    public void aFullFirstPageEndsThePaging() throws Exception {
        StringBuilder json = new StringBuilder("[");
        // 25 places are written from farthest (i=25, latitude 31.2375) to nearest (i=1, 31.2303),
        // 0.0003 degrees apart, so a nearest-first result must reverse the file's order.
        for (int i = 25; i >= 1; i--) {
            json.append(i < 25 ? "," : "").append(String.format("{\"uid\":\"u%d\",\"name\":\"小区%d\",\"city\":\"上海\",\"lat\":%.4f,\"lon\":121.47}", i, i, 31.23 + i * 0.0003));
        }
        File file = File.createTempFile("places", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("obdenor.places", file.getPath());
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 20; i++) expected.add("小区" + i);
        // Only 小区1 to 小区20 come back, the nearest twenty of the 25, in that order.
        assertEquals(expected, nearby(31.23, 121.47));
    }

    @Test
    public void tagComesFromTheRegionThenTheDetailThenTheParent() {
        System.setProperty("obdenor.places", PLACES);
        // Per the test's name, these points are tagged first from the region, then from the
        // detail, then from the parent; the last point gets an empty tag.
        assertEquals("小区", tagAt(31.2032, 121.4000));
        assertEquals("写字楼", tagAt(31.1909, 121.4400));
        assertEquals("火车站", tagAt(31.1902, 121.3200));
        assertEquals("", tagAt(31.1502, 121.5000));
    }
}
