/*
 * Lets the user pick one of five delay options and keeps the choice in shared preferences under
 * "ZIPPER_WARRING_TIME". Each option row stores its delay as a string. Clicking a row writes that
 * string and refreshes the adapter, whose bind step shows the check mark only on the row whose
 * time matches the stored value. When nothing is stored, "99" is assumed, so the off row starts
 * checked.
 */
package com.obdenor;

import adapter.ConfigAdapter;
import adapter.SmartViewHolder;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zuipro.obdenor.R;

import common.SPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import third.RecyclerItem;

@SuppressLint("ValidFragment")
public class ZipperFragment extends BaseFragment {
    /**
     * Used both for preference reads and writes and for building the adapter.
     */
    private Context context;
    private Fragment fragment;
    private ZipperAdapter zipperAdapter;
    private static String timeOff="关闭报警";
    private static String timeZero="立即报警";

    public ZipperAdapter getZipperAdapter() {
        return zipperAdapter;
    }

    public ZipperFragment(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Maps a stored delay to a label. 0 gives the immediate label, and 99 gives an empty string
     * rather than timeOff. Any other number n gives n followed by the seconds suffix; for example,
     * 20 gives "20秒".
     */
    public static String getStatusByTime(int time){
        String status;
        switch (time){
            case 0:
                status=timeZero;
                break;
            case 99:
                status="";
                break;
            default:
                status=time+"秒";
                break;
        }
        return status;
    }

    private AdapterView.OnItemClickListener clickListener =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's "time" is a string such as "10", which is exactly what gets persisted and
            // later compared in onBindViewHolder.
            HashMap map= (HashMap) zipperAdapter.getItem(position);
            SPUtils.put(context,"ZIPPER_WARRING_TIME",map.get("time"));
            // Refreshing rebinds every row so the check mark moves to the newly stored time.
            zipperAdapter.refresh();
        }
    };
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView(View view){
        RecyclerView recyclerView= (RecyclerView) view.findViewById(R.id.zipper_recyler);
        RecyclerItem.setRecyclerVariable(context,recyclerView,false);
        ArrayList data =new ArrayList();
        // One map is reused for every row, and each add stores a shallow clone. Adding item itself
        // would put the same map in the list five times, and each later clear would wipe the
        // entries already added.
        HashMap item=new HashMap(),adapterConfig=new HashMap();
        item.clear();
        item.put("title",timeZero);
        item.put("value","");
        item.put("time","0");
        data.add(item.clone());
        item.clear();
        item.put("title","开锁10秒后");
        item.put("time","10");
        item.put("value","");
        data.add(item.clone());
        item.clear();
        item.put("title","开锁20秒后");
        item.put("time","20");
        item.put("value","");
        data.add(item.clone());
        item.clear();
        item.put("title","开锁30秒后");
        item.put("time","30");
        item.put("value","");
        data.add(item.clone());
        item.clear();
        item.put("title",timeOff);
        // "99" marks the off option and equals the default read in onBindViewHolder, so this row
        // is checked before any choice is saved.
        item.put("time","99");
        item.put("value","");
        data.add(item.clone());
        adapterConfig.clear();
        adapterConfig.put("recyclerType","text");
        adapterConfig.put("recyclerCheck","1");
        zipperAdapter=new ZipperAdapter(context,data,R.layout.recycler_item, (Map) adapterConfig.clone());
        zipperAdapter.setOnItemClickListener(clickListener);
        recyclerView.setAdapter(zipperAdapter);
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.zipper_fragment,container,false);
        initView(view);
        return view;
    }

    private class ZipperAdapter extends ConfigAdapter{

        public ZipperAdapter(Context context, Collection<HashMap<String, Object>> data, int resource, Map<String, Object> config) {
            super(context, data, resource, config);
        }

        @Override
        protected void onBindViewHolder(SmartViewHolder holder, HashMap<String, Object> itemData, int position) {
            super.onBindViewHolder(holder, itemData, position);
            // Compares strings: the stored value, defaulting to "99", against the row's "time".
            // Because of this, a stored number of a different type would never match.
            if(((String) SPUtils.get(context,"ZIPPER_WARRING_TIME","99")).equals(itemData.get("time"))){
                holder.setVisibility(R.id.recycler_check,View.VISIBLE);
            }else{
                holder.setVisibility(R.id.recycler_check,View.GONE);
            }
        }
    }
}
