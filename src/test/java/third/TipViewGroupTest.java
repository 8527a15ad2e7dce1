package third;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdenor.DeviceControlActivity;
import com.obdenor.WebViewActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TipViewGroupTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static PopupWindow shownTip() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theLoginTipOffersTheBagTheLoginPageAndCloses() {
        TipViewGroup.showLoginTip(activity);
        PopupWindow tip = shownTip();
        assertTrue(tip.isShowing());
        assertEquals(0.8f, activity.getWindow().getAttributes().alpha, 0.001);
        tip.getContentView().findViewById(R.id.login_layout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("htmlName"));
        assertFalse(tip.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001);

        TipViewGroup.showLoginTip(activity);
        shownTip().getContentView().findViewById(R.id.find_device_layout).performClick();
        assertEquals(DeviceControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingSafeModeIsReportedOnlyByTheBreakButton() {
        final List<Object> calls = new ArrayList<>();
        TipViewGroup.showSafeTip(activity, result -> calls.add(String.valueOf(result)));
        shownTip().getContentView().findViewById(R.id.continue_safe).performClick();
        assertTrue(calls.isEmpty());
        assertFalse(shownTip().isShowing());

        TipViewGroup.showSafeTip(activity, result -> calls.add(String.valueOf(result)));
        shownTip().getContentView().findViewById(R.id.break_safe).performClick();
        assertEquals(Arrays.asList("null"), calls);
        assertFalse(shownTip().isShowing());
    }

    @Test
    public void aContactWithSeveralNumbersLetsOneBeChosen() {
        final String[] chosen = {null};
        TipViewGroup.showContactTip(activity, "张三", Arrays.asList("13800000001", "13800000002", "13800000003"),
                result -> chosen[0] = (String) result);
        View content = shownTip().getContentView();
        assertEquals("张三 多个手机号码：", ((TextView) content.findViewById(R.id.phone_title)).getText().toString());
        RadioGroup numbers = content.findViewById(R.id.phone_content);
        assertEquals(3, numbers.getChildCount());
        numbers.getChildAt(1).performClick();
        assertEquals("13800000002", chosen[0]);
        assertFalse(shownTip().isShowing());
    }

    @Test
    public void theMenuReportsShareAndRefresh() {
        final List<String> tags = new ArrayList<>();
        TipViewGroup.showMenuTip(activity, 0, 0, (x, y, tag) -> tags.add(tag));
        shownTip().getContentView().findViewById(R.id.menu_share_layout).performClick();
        assertFalse(shownTip().isShowing());
        TipViewGroup.showMenuTip(activity, 0, 0, (x, y, tag) -> tags.add(tag));
        shownTip().getContentView().findViewById(R.id.menu_refresh_layout).performClick();
        assertEquals(Arrays.asList("share", "refresh"), tags);
    }
}
