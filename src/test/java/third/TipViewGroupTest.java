/*
 * Checks the popup menu from TipViewGroup.showMenuTip: clicking its share or refresh row closes
 * the popup and reports the tag share or refresh to the listener. The popup under test is the
 * latest one Robolectric records for the application.
 */
package third;

import android.app.Activity;
import android.widget.PopupWindow;

import com.zuipro.obdenor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TipViewGroupTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static PopupWindow shownTip() {
        // The shadow keeps the last popup window shown, so each call made after showMenuTip sees
        // the new menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theMenuReportsShareAndRefresh() {
        final List<String> tags = new ArrayList<>();
        TipViewGroup.showMenuTip(activity, 0, 0, (x, y, tag) -> tags.add(tag));
        shownTip().getContentView().findViewById(R.id.menu_share_layout).performClick();
        assertFalse(shownTip().isShowing());
        // The menu is shown again because the first click closed it.
        TipViewGroup.showMenuTip(activity, 0, 0, (x, y, tag) -> tags.add(tag));
        shownTip().getContentView().findViewById(R.id.menu_refresh_layout).performClick();
        assertEquals(Arrays.asList("share", "refresh"), tags);
    }
}
