/*
 * Checks T.showOnTop's two ways of showing a message. In an activity whose layout holds
 * tip_layout, that layout itself is shown with the text on a five-second timer. Without such a
 * layout, a toast pinned to the top is used, and a context that is not an activity shows nothing.
 */
package common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zuipro.obdenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import application.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TTest {

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms, running whatever falls due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theActivitysTipLayoutShowsTheTipForFiveSecondsFromTheLatestOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.custom_toast);
        View tipLayout = activity.findViewById(R.id.tip_layout);
        tipLayout.setVisibility(View.GONE);
        // tip_layout is hidden first, so VISIBLE afterwards can only come from showOnTop.
        T.showOnTop(activity, "设备已上锁");
        assertEquals(View.VISIBLE, tipLayout.getVisibility());
        idle(3000);
        // A second tip at 3000 ms restarts the timer: the layout is still visible at 6000 ms and
        // gone by 8100 ms, five seconds after this call, and no toast was used.
        T.showOnTop(activity, "设备已开锁");
        assertEquals("设备已开锁", ((TextView) activity.findViewById(R.id.toast_txt)).getText().toString());
        idle(3000);
        assertEquals(View.VISIBLE, tipLayout.getVisibility());
        idle(2100);
        assertEquals(View.GONE, tipLayout.getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutATipLayoutATopToastShowsTheTipAndASavedTipBecomesANotice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        T.showOnTop(activity, "背包未连接", true);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("背包未连接", ((TextView) toast.getView().findViewById(R.id.toast_txt)).getText().toString());
        // TOP combined with FILL_HORIZONTAL gives a full-width strip at the top of the screen.
        assertEquals(Gravity.TOP | Gravity.FILL_HORIZONTAL, toast.getGravity());
        // The true flag also saves the message as the first entry of the app's notify list.
        assertEquals("背包未连接", App.getAppInstance().getNotifyList().get(0).get("title"));
        // Not an activity: nothing is shown.
        T.showOnTop(RuntimeEnvironment.getApplication(), "x");
        // The count stays at 1, because the application context produced no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
