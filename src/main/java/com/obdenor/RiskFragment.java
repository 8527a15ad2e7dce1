/*
 * Lets the user choose one of three risk levels, 谨慎 (1), 一般 (2) and 轻松 (3), shown as a
 * RecyclerView list. Tapping a row saves its level through SPUtils under "SAFE_LEVEL". It then
 * refreshes the list so the check mark moves to the row whose level matches, and reloads the
 * description from Lock.getSafeLevelDesc. With nothing saved, level 2 is treated as current.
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
import android.widget.TextView;

import com.zuipro.obdenor.R;

import common.SPUtils;
import common.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Lock;

import third.RecyclerItem;

@SuppressLint("ValidFragment")
public class RiskFragment extends BaseFragment {
    private Fragment fragment;
    private Context context;
    private View rootView;
    private RiskAdapter riskAdapter;
    private int lastPosition = -1;

    public RiskAdapter getRiskAdapter() {
        return riskAdapter;
    }


    /**
     * The context is kept for the adapter, the saved-level reads and the description lookup.
     */
    public RiskFragment(Context context, Fragment fragment){
        this.context = context;
        this.fragment = fragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView(View rootView){
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.zipper_recyler);
        RecyclerItem.setRecyclerVariable(this.context, recyclerView, false);

        // One map is reused for all three rows: it is cleared and a clone is added each time,
        // since adding the map itself would leave every row pointing at the last values.
        List<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<>();
        HashMap<String,Object> adapterConfig = new HashMap<>();
        item.clear();
        item.put("title", "谨慎");
        item.put("value", "");
        item.put("level", 1);
        data.add((HashMap<String, Object>) item.clone());

        item.clear();
        item.put("title", "一般");
        item.put("level", 2);
        item.put("value", "");
        data.add((HashMap<String, Object>) item.clone());

        item.clear();
        item.put("title", "轻松");
        item.put("level", 3);
        item.put("value", "");
        data.add((HashMap<String, Object>) item.clone());

        adapterConfig.clear();
        adapterConfig.put("recyclerType","text");
        adapterConfig.put("recyclerCheck", "1");

        // The adapter config: text rows with the check column enabled.
        this.riskAdapter = new RiskAdapter(this.context,data, R.layout.recycler_item,(HashMap<String,Object>)adapterConfig.clone());
        this.riskAdapter.setOnItemClickListener(this.clickListener);
        recyclerView.setAdapter(this.riskAdapter);
        // rootView must be stored before setRiskTip, which finds the description view in it.
        this.rootView = rootView;
        this.setRiskTip();
    }

    private void setRiskTip(){
        ((TextView)this.rootView.findViewById(R.id.risk_level_desc)).setText(Lock.getSafeLevelDesc(this.context));
    }

    /**
     * The clicked position indexes the adapter's rows; for example, tapping the third row saves 3.
     * refresh then rebinds every row so the check marks are recomputed from the saved level.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String , Object> item = (HashMap<String , Object>) RiskFragment.this.riskAdapter.getItem(position);
            SPUtils.put(RiskFragment.this.context, "SAFE_LEVEL", Utils.castToInt(item.get("level")));
            RiskFragment.this.riskAdapter.refresh();
            //更新TIP
            RiskFragment.this.setRiskTip();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches the
        // returned view.
        View view = inflater.inflate(R.layout.risk_fragment, container, false);
        this.initView(view);
        return view;
    }

    private class RiskAdapter extends ConfigAdapter {
        public RiskAdapter(Context context, Collection<HashMap<String, Object>> data, int itemLayoutId, Map<String, Object> config) {
            super(context, data, itemLayoutId, config);
        }
        @Override
        protected void onBindViewHolder(SmartViewHolder holder, HashMap<String, Object> model, int position) {
            super.onBindViewHolder(holder, model, position);
            // The saved level is read on every bind and defaults to 2, so with nothing saved the
            // 一般 row is checked.
            int safeLevel = (int) SPUtils.get(context, "SAFE_LEVEL", 2);
            // Both branches are needed because a recycled holder may still carry the check
            // visibility of the row it showed before.
            if(Utils.castToInt(model.get("level")) == safeLevel){
                holder.setVisibility(R.id.recycler_check, View.VISIBLE);
            }else{
                holder.setVisibility(R.id.recycler_check, View.GONE);
            }
        }
    }
}
