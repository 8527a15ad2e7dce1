/*
 * Checks ZLoading's timed close. showLoading with only a text closes the dialog after ten seconds,
 * and a given time replaces that limit. Dismissing and then showing again keeps the earlier timer
 * from closing the new showing.
 */
package third;

import android.app.Activity;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZLoadingTest {

    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsItsTextAndClosesItselfAfterTenSeconds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZLoading loading = new ZLoading(activity);
        loading.showLoading("正在查找定位...");
        // The dialog is up at 100 ms and still at 9900 ms, and closed by 10100 ms, so the default
        // limit falls between those two.
        idle(100);
        assertTrue(loading.isShowing());
        assertEquals("正在查找定位...", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        idle(9800);
        assertTrue(loading.isShowing());
        idle(200);
        assertFalse(loading.isShowing());
    }

    @Test
    public void anEarlierTimerDoesNotCloseALaterShowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZLoading loading = new ZLoading(activity);
        loading.showLoading("first", 1000);
        loading.dismiss();
        // The first timer would fire at 1000 ms, yet the dialog is still shown at 2000 ms; only
        // the second showing's 5000 ms closes it, by the 5000 ms mark.
        loading.showLoading("second", 5000);
        assertEquals("second", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        idle(2000);
        assertTrue(loading.isShowing());
        idle(3000);
        assertFalse(loading.isShowing());
    }
}
