/*
 * Shows Bluetooth devices as checkbox rows and hands the ticked ones back to the host activity.
 * The host fills the rows with setBlueList or adds them with addBlueItem. Each checkbox writes its
 * state into its row's "checked" key, so the choice stays with the row while views are recycled.
 * The choose button gathers the ticked rows into strings, sets them as the activity's "deviceList"
 * result, and finishes the activity.
 */
package com.obdenor;

import adapter.ConfigAdapter;
import adapter.SmartViewHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zuipro.obdenor.R;

import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import third.RecyclerItem;

@SuppressLint("ValidFragment")
public class DeviceListFragment extends BaseFragment {
    /**
     * The adapter is built over this list. setBlueList before the view exists only replaces the
     * field, and initView uses the new list.
     */
    private List<HashMap<String, Object>> blueList = new ArrayList();
    private Context context;
    private ConfigAdapter adapter;
    /**
     * Collects each row whose "checked" value is true into an "address\rtitle" string. The list is
     * returned as "deviceList" with RESULT_OK, and the host activity then finishes.
     */
    private View.OnClickListener bthClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = DeviceListFragment.this.getActivity();
            Intent intent = new Intent();
            List items = DeviceListFragment.this.adapter.getmList();
            ArrayList selected = new ArrayList();
            Iterator iterator = items.iterator();

            while(iterator.hasNext()) {
                HashMap item = (HashMap)iterator.next();
                if(Utils.castToBoolean(item.get("checked"))) {
                    String address = (String)item.get("address");
                    // Example: address "A1" and title "Front" give "A1\rFront".
                    String entry = address + "\r" + item.get("title");
                    selected.add(entry);
                }
            }
            intent.putExtra("deviceList", selected);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    };
    private String excludeDeviceAddress;

    /**
     * For the system, which recreates the fragment with its host; the context is then the host.
     */
    public DeviceListFragment() {
    }

    public DeviceListFragment(Context context, String excludeDeviceAddress) {
        this.context = context;
        this.excludeDeviceAddress = excludeDeviceAddress;
    }

    public String getExcludeDeviceAddress() {
        return this.excludeDeviceAddress;
    }

    public void setExcludeDeviceAddress(String excludeDeviceAddress) {
        this.excludeDeviceAddress = excludeDeviceAddress;
    }

    public List<HashMap<String, Object>> getBlueList() {
        return this.blueList;
    }

    public void setBlueList(List<HashMap<String, Object>> blueList) {
        this.blueList = blueList;
        // With an adapter present the new list is shown at once; otherwise it waits for initView.
        if(this.adapter != null) {
            this.adapter.refresh(this.blueList);
        }

    }

    public void addBlueItem(HashMap<String, Object> item) {
        // Items added before the view is created are dropped, because no adapter exists yet.
        if(this.adapter != null) {
            this.adapter.loadMore(item);
        }

    }

    @Override
    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_list, container, false);
        // Set when the no-argument constructor was used; the host activity then serves as the
        // context.
        if(this.context == null) {
            this.context = getActivity();
        }
        this.initView(view);
        return view;
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public void initView(View view) {
        view.findViewById(R.id.choose_device_btn).setOnClickListener(this.bthClick);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.bluetooth_list);
        RecyclerItem.setRecyclerVariable(this.context, recyclerView, true, 4);
        HashMap config = new HashMap();
        config.put("recyclerType", "checkbox");
        config.put("recyclerDesc", "1");
        // Rows use the "checkbox" type with descriptions shown.
        this.adapter = new DeviceListAdapter(this.context, this.blueList, R.layout.recycler_item, config);
        recyclerView.setAdapter(this.adapter);
    }


    /**
     * Keeps each row's checkbox and its "checked" value in step, in both directions.
     */
    private class DeviceListAdapter extends ConfigAdapter {
        public DeviceListAdapter(Context context, List<HashMap<String, Object>> list, int layoutId, Map<String, Object> config) {
            super(context, list, layoutId, config);
        }

        @Override
        protected void onBindViewHolder(SmartViewHolder holder, final HashMap<String, Object> model, int position) {
            super.onBindViewHolder(holder, model, position);
            CheckBox checkBox = (CheckBox)holder.findViewById(R.id.recycler_checkbox);
            // The row's "checked" value, read with castToBoolean, sets the box's state on every
            // bind.
            if(Utils.castToBoolean(model.get("checked"))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // Each toggle is written back into the row map, where the choose button reads it.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    model.put("checked", isChecked);
                }
            });
        }
    }
}
