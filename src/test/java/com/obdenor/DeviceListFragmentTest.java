/*
 * Hosts DeviceListFragment in a plain Activity and feeds it rows built by bag(), each with an
 * address, a title and the address again as desc. One row is given before the fragment is added,
 * through setBlueList, and one after, through addBlueItem, so both ways of filling the list reach
 * the same RecyclerView. The list is measured and laid out by hand so that it creates its row
 * views. The tests check the result the choose button returns and that the list is inflated again
 * after a recreate.
 */
package com.obdenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zuipro.obdenor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J46: DeviceListFragment, hosted here since nothing in the app shows it, returns the checked bags. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {
    private static HashMap<String, Object> bag(String address, String title) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("address", address);
        row.put("title", title);
        row.put("desc", address);
        return row;
    }

    @Test
    public void theCheckedBagsAreReturned() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListFragment fragment = new DeviceListFragment(host, null);
        // A mutable copy, since addBlueItem later adds to the list the fragment holds.
        List<HashMap<String, Object>> bags = new ArrayList<>(List.of(bag("00:11:22:33:44:01", "通勤包")));
        fragment.setBlueList(bags);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.addBlueItem(bag("00:11:22:33:44:02", "骑行包"));

        RecyclerView list = host.findViewById(R.id.bluetooth_list);
        // An exact 480 by 800 size lets the RecyclerView lay out and create both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Only the second row is checked, so the result holds one entry: its address and title
        // joined by a carriage return.
        list.getChildAt(1).findViewById(R.id.recycler_checkbox).performClick();
        host.findViewById(R.id.choose_device_btn).performClick();

        // The choose button ends the host with RESULT_OK and the deviceList extra.
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(List.of("00:11:22:33:44:02\r骑行包"), shadowOf(host).getResultIntent().getStringArrayListExtra("deviceList"));
    }

    @Test
    public void theListIsBuiltAgainAfterARotation() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DeviceListFragment fragment = new DeviceListFragment(controller.get(), null);
        fragment.setBlueList(new ArrayList<>(List.of(bag("00:11:22:33:44:01", "通勤包"))));
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // recreate destroys and rebuilds the host. The fragment the manager restores must inflate
        // its list again.
        controller.recreate();
        assertTrue(controller.get().findViewById(R.id.bluetooth_list) instanceof RecyclerView);
    }
}
