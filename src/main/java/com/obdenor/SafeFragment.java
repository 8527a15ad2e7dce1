/*
 * Builds the safety settings screen shown inside ConfigActivity, made of two lists and a button
 * for a new scene. The scenario list comes from the JSON stored under SCENARIOLIST. Tapping a row
 * or the new-scene button opens SceneActivity with request code 1, and a RESULT_OK return rereads
 * the stored list. The settings list has five fixed rows: text rows push a detail fragment, and
 * switch rows save 0 or 1 under their key. initView creates both adapters, so refresh and
 * onActivityResult depend on it having run.
 */
package com.obdenor;

import adapter.ConfigAdapter;
import adapter.SmartViewHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import api.HttpRequestApi;

import application.MyProfile;

import ble.BluetoothLeService;

import com.zuipro.obdenor.R;

import common.SPUtils;
import common.ScreenUtils;
import common.SerializableMap;
import common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import model.LocationModel;
import model.Lock;

import third.RecyclerItem;
import third.SwipeItemLayout;

/**
 * 安全中心
 */
@SuppressLint("ValidFragment")
public class SafeFragment extends BaseFragment{

    public static final String SETTING_UPDATE_TIME = "SETTING_UPDATE_TIME";

    public static final String SORT = "_SORT";

    public static final String USE_SAFE = "USE_SAFE";

    @SuppressWarnings("unused")
    private String TAG = SafeFragment.class.getSimpleName();

    private DisplayMetrics screenMetrics;
    private int screenHeight;
    private View rootView;
    private ConfigAdapter useAdapter;
    private ConfigAdapter batteryAdapter;
    /**
     * Host context for resources, preferences and intents; the one-argument constructor supplies
     * it, and onCreateView falls back to the host activity when it is still null.
     */
    private Context context;
    /**
     * Created in initView; removeScene sends its delete request through it.
     */
    private LocationModel locationModel;
    /**
     * Set to "time", "zipper" or "risk" when a detail fragment is pushed from the settings list,
     * and exposed through getFragmentName.
     */
    private String fragmentName;

    @SuppressWarnings("unused")
    public SafeFragment() {
        // getActivity() returns null before the fragment is attached, so context stays null here
        // until onCreateView fills it in.
        this.context = getActivity();
    }

    public SafeFragment(Context context) {
        this.context = context;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    /**
     * Null until initView has run.
     */
    public ConfigAdapter getUseAdapter() {
        return useAdapter;
    }

    public ConfigAdapter getBatteryAdapter() {
        return batteryAdapter;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.safe_fragment, container, false);
        // Recreated by the system through the no-argument constructor, it takes its host.
        if (context == null) context = getActivity();
        initHeaderTitle();
        initView(rootView);
        return rootView;
    }

    public void initHeaderTitle(){
        String fragmentTitle = (String) getText(R.string.safe);
        initHeaderTitle(fragmentTitle);
    }

    public void initHeaderTitle(String fragmentTitle){
        // The host is cast to ConfigActivity, so any other host activity throws ClassCastException
        // here.
        ConfigActivity parent = (ConfigActivity) getActivity();
        parent.getHeaderBar().setTitleVal(fragmentTitle);
    }

    /**
     * init scenario list data
     *
     * @param scenarios stored scenarios
     * @return adapter rows for the scenarios
     */
    private ArrayList<HashMap<String, Object>> formatSceneList(ArrayList<HashMap<String, Object>> scenarios){
        // Each scenario becomes one row: TAG as title, the whole scenario under scene for
        // SceneActivity, a label from ISSAFE, OUID for deletion, and an icon matched from TAG
        // against the home, office and school tag values, with a generic location icon otherwise.
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        // One map is cleared and refilled per scenario; the shallow clone added at the end is what
        // keeps rows distinct, and adding the map itself would make every row the same object.
        HashMap<String, Object> adapterData = new HashMap<>();
        for(HashMap<String, Object> scene : scenarios){
            adapterData.clear();
            String tag = (String)scene.get("TAG");
            adapterData.put("title", tag);
            adapterData.put("scene", scene);
            // ISSAFE 1 gives the first label; 0 or any other number gives the second.
            adapterData.put("value", Utils.castToInt(scene.get("ISSAFE")) == 1 ? "安全" : "不安全");
            adapterData.put("OUID", scene.get("OUID"));
            if(MyProfile.TagType.HOME.getValue().equals(tag) ){
                adapterData.put("icon", context.getText(R.string.icon_home));
            }else if(MyProfile.TagType.OFFICE.getValue().equals(tag)) {
                adapterData.put("icon", context.getText(R.string.icon_office));
            }else if(MyProfile.TagType.SCHOOL.getValue().equals(tag)) {
                adapterData.put("icon", context.getText(R.string.icon_school));
            }else{
                adapterData.put("icon", context.getText(R.string.icon_location_1));
            }
            // Resource IDs are stored, not resolved sizes or colors.
            adapterData.put("iconSize", R.dimen.sp_10);
            adapterData.put("iconColor", R.color.fontColor);
            data.add((HashMap<String, Object>) adapterData.clone());
        }
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the code both scene launches in initView use.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The list is reread from preferences, not from the returned intent; with nothing
            // stored the "[]" default gives an empty list.
            ArrayList<HashMap<String, Object>> scenarios = (ArrayList<HashMap<String, Object>>) Utils.fromJSon((String) SPUtils.get(context, "SCENARIOLIST" , "[]"), false);
            useAdapter.refresh(formatSceneList(scenarios));
        }
    }

    /**
     * init select scenario recycler
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void initView(View view){
        rootView = view;
        locationModel = new LocationModel(context);
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        ArrayList<HashMap<String, Object>> scenarios = new ArrayList<>();
        HashMap<String, Object> adapterData = new HashMap<>();
        HashMap<String, Object> adapterParams = new HashMap<>();
        screenMetrics = ScreenUtils.getScreen(context);
        screenHeight = ScreenUtils.getScreenHeight(context);
        // Get the recyclerView control
        RecyclerView useRecyler = (RecyclerView) view.findViewById(R.id.use_recyler);
        // Set recyclerView params
        RecyclerItem.setRecyclerVariable(context, useRecyler, false);
        // Same source and default as onActivityResult, so an empty store shows a list with no
        // rows.
        scenarios = (ArrayList<HashMap<String, Object>>) Utils.fromJSon((String) SPUtils.get(context, "SCENARIOLIST" , "[]"), false);
        // init adapter data
        adapterParams.clear();
        // Adapter-wide params; they are cloned at construction because adapterParams is cleared
        // and reused for the settings adapter below.
        adapterParams.put("recyclerType", "text");
        adapterParams.put("recyclerNext", "1");
        useAdapter = new SceneAdapter(context, formatSceneList(scenarios), R.layout.slide_recycler_item, (Map<String, Object>)adapterParams.clone());
        useAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row's scene map is sent, wrapped in a SerializableMap under "map"
                // because a Bundle extra needs a Serializable; request code 1 makes
                // onActivityResult refresh the list afterwards.
                HashMap<String, Object> item = (HashMap<String, Object>)useAdapter.getItem(position);
                Intent intent = new Intent(context, SceneActivity.class);
                SerializableMap myMap=new SerializableMap();
                myMap.setMap((Map) item.get("scene"));
                Bundle bundle=new Bundle();
                bundle.putSerializable("map",myMap);
                intent.putExtras(bundle);
                startActivityForResult(intent,1);
            }
        });
        useRecyler.setAdapter(useAdapter);



        RecyclerView batteryRecyler = (RecyclerView) view.findViewById(R.id.battery_recyler);
        // Set recyclerView params
        RecyclerItem.setRecyclerVariable(context, batteryRecyler, false);
        // Rows are in a fixed order: 0 SAFE_LEVEL, 1 ZIPPER_WARRING_TIME, 2 UNSAFEAREA, 3
        // BATTERY_USE_UP, 4 TIME_UNLOCK_LIST; refresh() updates positions 0, 1 and 4, so
        // reordering or inserting rows here must be mirrored there.
        ArrayList<HashMap<String, Object>> batteryData = new ArrayList<>();
        // init adapter data
        adapterData.clear();
        // Rows with recyclerType text show a value and an arrow and open a detail fragment when
        // tapped.
        adapterData.put("title", "安全风险偏好");
        adapterData.put("key", "SAFE_LEVEL");
        adapterData.put("background",  R.drawable.circle_primary);
        adapterData.put("value", Lock.getSafeLevel(context));
        adapterData.put("icon",  getText(R.string.icon_risk));
        adapterData.put("recyclerType", "text");
        adapterData.put("recyclerNext", "1");
        batteryData.add((HashMap<String, Object>) adapterData.clone());
        adapterData.clear();
        adapterData.put("title", "拉链忘拉报警");
        adapterData.put("key", "ZIPPER_WARRING_TIME");
        adapterData.put("background",  R.drawable.circle_yellow);
        // The label is derived from the stored ZIPPER_WARRING_TIME value, with "99" used when
        // nothing is stored.
        adapterData.put("value", ZipperFragment.getStatusByTime(Utils.castToInt(SPUtils.get(context, "ZIPPER_WARRING_TIME", "99"))));
        adapterData.put("icon",  getText(R.string.icon_zipper));
        adapterData.put("recyclerType", "text");
        adapterData.put("recyclerNext", "1");
        batteryData.add((HashMap<String, Object>) adapterData.clone());
        adapterData.clear();
        // No recyclerType here, so SafeAdapter does not hide this row's switch and binds it to the
        // UNSAFEAREA preference.
        adapterData.put("title", "不安全场景下连接断开时报警");
        adapterData.put("key", "UNSAFEAREA");
        adapterData.put("background",  R.drawable.circle_red);
        adapterData.put("icon",  getText(R.string.icon_safe));
        batteryData.add((HashMap<String, Object>) adapterData.clone());
        adapterData.clear();
        // Switch row; toggling it also sends a command to the lock in SafeAdapter.
        adapterData.put("title", "电池耗尽前自动开锁");
        adapterData.put("key", "BATTERY_USE_UP");
        adapterData.put("background",  R.drawable.circle_red);
        adapterData.put("icon",  getText(R.string.icon_battery));
        batteryData.add((HashMap<String, Object>) adapterData.clone());
        adapterData.clear();
        adapterData.put("title", context.getText(R.string.time_unlock_1));
        adapterData.put("value", TimeListFragment.getShowTime(context, "TIME_UNLOCK_LIST"));
        adapterData.put("key", "TIME_UNLOCK_LIST");
        adapterData.put("background",  R.drawable.circle_purple);
        adapterData.put("icon",  getText(R.string.icon_time));
        adapterData.put("recyclerType", "text");
        adapterData.put("recyclerNext", "1");
        batteryData.add((HashMap<String, Object>) adapterData.clone());
        // init adapter: safety settings
        adapterParams.clear();
        // The adapter-wide type is switch; SafeAdapter lets a row's own text type override it.
        adapterParams.put("recyclerType", "switch");
        batteryAdapter = new SafeAdapter(context, batteryData, R.layout.recycler_item, (Map<String, Object>)adapterParams.clone());
        batteryAdapter.setOnItemClickListener(clickListener);
        batteryRecyler.setAdapter(batteryAdapter);


        TextView newScene = (TextView) view.findViewById(R.id.new_scene);
        newScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SceneActivity.class);
                // No extras are attached, unlike a tap on an existing row; request code 1 still
                // refreshes the list on return.
                startActivityForResult(intent,1);
            }
        });
    }

    // set itemClick Listener
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dispatches on the row's key; the three text rows each set fragmentName, retitle the
            // header and add their fragment over config_frame_main on the back stack, so Back
            // returns here; switch rows match no branch and do nothing on tap.
            HashMap<String, Object> item = (HashMap<String, Object>)batteryAdapter.getItem(position);
            if("TIME_UNLOCK_LIST".equals(item.get("key"))){
                    SimpleDateFormat hmsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    Date showTime = new Date();
                    hmsFormat.format(showTime);
                    setFragmentName("time");
                    initHeaderTitle(context.getText(R.string.time_title).toString());
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.config_frame_main, new TimeListFragment(context, 2));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
            }else if("ZIPPER_WARRING_TIME".equals(item.get("key"))){
                    setFragmentName("zipper");
                    initHeaderTitle("拉链忘拉报警");
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // getTargetFragment() is passed as it stands: the target set on this fragment,
                    // or null if none was set.
                    fragmentTransaction.add(R.id.config_frame_main, new ZipperFragment(context, getTargetFragment()));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
            }else if("SAFE_LEVEL".equals(item.get("key"))){
                setFragmentName("risk");
                initHeaderTitle("安全风险偏好");
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.config_frame_main, new RiskFragment(context, getTargetFragment()));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    };

    public void refresh(){
        // Row maps are updated in place and then replaced at the same position so the adapter
        // redraws them; this needs initView to have built batteryAdapter first.
        HashMap<String, Object> item = (HashMap<String, Object>)batteryAdapter.getItem(0);
        item.put("value", Lock.getSafeLevel(context));
        HashMap<String, Object> zipperItem = (HashMap<String, Object>)batteryAdapter.getItem(1);
        // Here "-1" is the default when nothing is stored.
        zipperItem.put("value", ZipperFragment.getStatusByTime(Utils.castToInt(SPUtils.get(context, "ZIPPER_WARRING_TIME", "-1"))));
        HashMap<String, Object> timeItem = (HashMap<String, Object>)batteryAdapter.getItem(4);
        timeItem.put("value", TimeListFragment.getShowTime(context, "TIME_UNLOCK_LIST" ));
        batteryAdapter.replace(item, 0);
        batteryAdapter.replace(zipperItem, 1);
        batteryAdapter.replace(timeItem, 4);
    }

    private void removeScene(String ouid, final int position) {
        // A row without an OUID sends no request and stays in the list.
        if(null == ouid || "".equals(ouid)) return;
        locationModel.deleteScenario(ouid, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object t) {
                // The row is removed only after the delete request completes, on the UI thread (the
                // reply comes on the request's). The position used is the one captured when the row
                // was bound.
                ((Activity) context).runOnUiThread(() -> useAdapter.remove(position));
            }
        });
    }

    /**
     * Adapter for scenario rows in the swipe layout; each row's delete action is bound with that
     * row's data.
     */
    public class SceneAdapter extends ConfigAdapter {

        public SceneAdapter(Context context, Collection<HashMap<String, Object>> data, int layout, Map<String, Object> params) {
            super(context, data, layout, params);
        }

        @Override
        protected void onBindViewHolder(SmartViewHolder holder, final HashMap<String, Object> model, final int position) {
            super.onBindViewHolder(holder, model, position);
            SwipeItemLayout slideLayout = (SwipeItemLayout) holder.findViewById(0);
            // 防止右滑回弹
            slideLayout.close();
            // Tapping tv_text deletes this row's scenario; the listener captures model and
            // position at bind time.
            TextView textView = (TextView) holder.findViewById(R.id.tv_text);
            // Layouts without tv_text get no delete handler.
            if(null != textView){
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeScene((String)model.get("OUID"), position);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adapter for the settings rows: text rows show the value and arrow and hide the switch, and
     * each row whose switch stays visible is tied to the preference named by its key.
     */
    public class SafeAdapter extends ConfigAdapter{

        public SafeAdapter(Context context, Collection<HashMap<String, Object>> data, int layout, Map<String, Object> params) {
            super(context, data, layout, params);
        }

        @Override
        protected void onBindViewHolder(SmartViewHolder holder,  final HashMap<String, Object> model, int position) {
            super.onBindViewHolder(holder, model, position);
            if("1".equals(model.get("recyclerNext")))
                holder.setVisibility(R.id.recycler_next, View.VISIBLE);
            if("text".equals(model.get("recyclerType"))){
                holder.setVisibility(R.id.recycler_value, View.VISIBLE);
                holder.setVisibility(R.id.recycler_switch, View.GONE);
            }
            // Checked after the text branch has hidden the switch, so only switch rows read or
            // write a preference.
            if(holder.getVisibility(R.id.recycler_switch) == View.VISIBLE){
                // A stored 1 shows the switch on; any other value, including the default 0 when
                // unset, shows it off.
                int onOff = (Integer) SPUtils.get(context, (String)model.get("key"), 0);
                holder.setChecked(R.id.recycler_switch, onOff == 1 ? true : false);
                holder.setOnCheckedChangeListener(R.id.recycler_switch, new CompoundButton.OnCheckedChangeListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String key = (String) model.get("key");

                        // BATTERY_USE_UP also sends the change to the lock through the
                        // BluetoothLeService instance; every other key is only saved.
                        if("BATTERY_USE_UP".equals(key)){
                            Lock lock = Lock.getLockInstance(context);
                            if(isChecked){
                                lock.openBatUnLock(BluetoothLeService.getInstance());
                            }else{
                                lock.closeBatUnLock(BluetoothLeService.getInstance());
                            }
                        }

                        // Written as an Integer 1 or 0, matching the Integer cast used when the
                        // state is read.
                        SPUtils.put(context,key, isChecked ? 1 : 0 );
                    }
                });
            }
        }
    }

}
