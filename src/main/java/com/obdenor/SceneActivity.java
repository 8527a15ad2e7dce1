/*
 * Drives a screen that creates or edits a "scene": a place tag, a motion state, a WiFi choice, a
 * location choice and a safe/unsafe flag, which are saved or deleted through LocationModel.
 * initView reads the launching map, where a non-empty OUID means editing, then looks up views and
 * wires listeners. The requestLocation callback then fills state from the stored scene, from a
 * passed name and tag, or from reverse geocoding the coordinates, and initModule highlights the
 * matching buttons. Each current*Txt field holds the selected button of one group, and that
 * button's string view tag drives both click handling and the saved parameters. The header's next
 * button deletes or saves, and either way finishes with RESULT_OK plus uuid and action extras.
 */
package com.obdenor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.HttpRequestApi;

import application.App;
import application.IconFont;
import application.MyProfile;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zuipro.obdenor.R;

import common.MyPoiSearch;
import common.SPUtils;
import common.ScreenUtils;
import common.SerializableMap;
import common.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.LocationModel;
import model.Lock;

import third.HeaderBar;
import third.MyDialog;

public class SceneActivity extends BaseActivity{
    private Button safeBtn;
    /**
     * 1 means safe and 0 unsafe; changed only by the safe button toggle and setIsSafe, and sent as
     * "isSafe" on save.
     */
    private int isSafe;
    private LocationModel locationModel;

    private LinearLayout tagTypes;
    private LinearLayout movementTypes;
    private TextView wifiTxt;
    private LinearLayout location_layout;
    private TextView locationTxt;
    private TextView ignoreLocationTxt;

    private TextView safeRisk;
    private HeaderBar headerBar;

    /**
     * Request code for the map picker; onActivityResult only reads results carrying this code.
     */
    private final int GET_LOCATION_FOR_MAP = 22;

    /**
     * Holds keys "bssid", "iswifi" and "name"; built from the live network in initScene or from
     * the stored "WIFI" string when editing, then read by setWifi. It stays null when there is no
     * network object.
     */
    private HashMap<String, Object> wifi;
    private TextView noneWifi;
    private TextView publicWifiTxt;
    /**
     * A non-empty value means an existing scene is being edited: it is "" when the map has no OUID
     * and null when there is no map. While it is set, WiFi, location and map-picker handlers
     * return early.
     */
    private String mOuid;
    private String locationOuid;
    /**
     * Coordinates come from the requestLocation result and are replaced by the map picker's
     * result; sent as lat/lon only for new scenes.
     */
    private double mLat;
    private double mLon;
    /**
     * Either a TagType value or free text; buildTag maps place keywords onto TagType values and
     * setTag picks the button from it.
     */
    private String mTag;
    private PoiInfo mPoiInfo;
    private String mName;
    /**
     * Comes from WIFITYPE and defaults to NONE; ONLY_WIFI preselects ignoreLocation, and NONE
     * while editing highlights the none button.
     */
    private int mWifiType;
    /**
     * A MotionState value taken from the current location for new scenes or from MOVETYPE when
     * editing; setMove turns it into a highlighted button.
     */
    private int mSpeedType;

    private enum SCENE_ACTION_TYPE{
        SAVE,
        DEL;
    }

    /**
     * Decides what the header's next button does: DEL deletes the scene and SAVE calls saveScene.
     * Every change goes through setActionType so the button text stays in step.
     */
    private SCENE_ACTION_TYPE actionType = SCENE_ACTION_TYPE.SAVE;

    /**
     * 原始安全值
     */
    private int oldIsSafe;

    /**
     * 当前情景标签
     */
    private TextView currentTagTxt;

    /**
     * 当前运动状态
     */
    private TextView currentMoveTxt;

    /**
     * 当前WiFi标签
     */
    private TextView currentWifiTxt;

    /**
     * 当前位置标签
     */
    private TextView currentLocationTxt;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initParams looks up every view in it.
        setContentView(R.layout.scene_activity);

        initView();
    }

    private void saveScene(final Context context){

        // A place tag is required; without one, only a notice dialog is shown and nothing is sent.
        if(currentTagTxt == null) {
            new MyDialog(context, R.style.dialog, "请选择标签(家/办公室/学校/其他)", new MyDialog.OnCloseListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onClick(Dialog dialog, boolean confirm, String txt) {
                    dialog.dismiss();
                }
            }).setTitle("提示").show();
            return;
        }

        Map<String, Object> paramsMap = new HashMap<>();

        // 编辑情景
        if(mOuid != null && !"".equals(mOuid)) {
            // Editing sends only the two ids plus the moveType, tag and isSafe added below; name,
            // category, WiFi and coordinates are not resent.
            paramsMap.put("ouid", mOuid);
            paramsMap.put("locationOuid", locationOuid);
        }
        else{
            paramsMap.put("name", mName);
            paramsMap.put("category", mTag);
            App.NetWork netWork = App.getAppInstance().getNetWork();
            // WiFi is sent as "bssid|ssid", the same format the edit branch of initView splits on
            // the pipe.
            if(netWork.isEnabled() && netWork.isWifi()) {
                paramsMap.put("wifi", netWork.getBSsid() + "|" + netWork.getSsid());
            }
            // The checks run in priority order: ignoring location yields ONLY_WIFI whatever WiFi
            // button is chosen, then enableWiFi, then publicWiFi, and anything else yields NONE.
            if("ignoreLocation".equals(currentLocationTxt.getTag())) { // 仅wifi
                paramsMap.put("wifiType", MyProfile.WifiState.ONLY_WIFI.getValue());
            }
            else if("enableWiFi".equals(currentWifiTxt.getTag())) {
                // Choosing the connected WiFi gives PRIVATE only when the scene is marked safe and
                // the network is not public. For example, isSafe 0 on a home network still stores
                // PUBLIC.
                if(isSafe == 1 && !netWork.isPublicWiFi())
                    paramsMap.put("wifiType", MyProfile.WifiState.PRIVATE.getValue());
                else
                    paramsMap.put("wifiType", MyProfile.WifiState.PUBLIC.getValue());
            }
            else if("publicWiFi".equals(currentWifiTxt.getTag())) {
                paramsMap.put("wifiType", MyProfile.WifiState.PUBLIC.getValue());
            }
            else {
                paramsMap.put("wifiType", MyProfile.WifiState.NONE.getValue());
            }
            paramsMap.put("lon", mLon);
            paramsMap.put("lat", mLat);
        }

        String currentMoveType;
        // With no motion button selected, the scene is saved as static.
        if(currentMoveTxt == null ){
            currentMoveType =  "static";
        }
        else {
            currentMoveType = (String)currentMoveTxt.getTag();
        }
        // The cases match the view tags of the movement buttons; a tag outside these four adds no
        // moveType.
        switch (currentMoveType){
            case "static":{
                paramsMap.put("moveType", MyProfile.MotionState.STATIC.getValue());
                break;
            }
            case "walking":{
                paramsMap.put("moveType", MyProfile.MotionState.WALKING.getValue());
                break;
            }
            case "riding":{
                paramsMap.put("moveType", MyProfile.MotionState.RIDING.getValue());
                break;
            }
            case "bybus":{
                paramsMap.put("moveType", MyProfile.MotionState.BYBUS.getValue());
                break;
            }
        }

        // The saved tag is the button's visible text, so an "other" tag carries the user's typed
        // text or the text setTag placed there.
        paramsMap.put("tag", currentTagTxt.getText().toString());
        paramsMap.put("isSafe", isSafe);

        locationModel.saveScenario(paramsMap, context, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object data) {
                HashMap<String, Object> returnMap = (HashMap<String, Object>)data;
                // A null result leaves the screen open so the user can try again.
                if(returnMap == null) return;
                Intent intent = new Intent();
                // The launching intent's uuid is echoed so the caller can tell which entry the
                // result belongs to.
                intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                intent.putExtra("action", "save");
                // The server's returned map goes back wrapped in a SerializableMap under the "map"
                // key.
                SerializableMap sMap = new SerializableMap();
                sMap.setMap(returnMap);
                Bundle bundle = new Bundle();
                bundle.putSerializable("map", sMap);
                intent.putExtras(bundle);
                // The caller checks RESULT_OK together with the action extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setActionType(SCENE_ACTION_TYPE type){
        this.actionType = type;
        if(actionType == SCENE_ACTION_TYPE.DEL){ // Del
            headerBar.setNextTxt("删除场景");
        }
        else{ // Save
            headerBar.setNextTxt("保存场景");
        }
    }

    private void initEvent() {

        headerBar.setNextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DEL is chosen only in initModule when mOuid is non-empty, so mOuid is set
                // whenever this branch runs.
                if(actionType == SCENE_ACTION_TYPE.DEL){
                    locationModel.deleteScenario(mOuid, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object data) {
                            // Delete returns no map, only uuid and action "del", and the callback
                            // data is not inspected.
                            Intent intent = new Intent();
                            intent.putExtra("uuid", getIntent().getStringExtra("uuid"));
                            intent.putExtra("action", "del");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
                else{ // 默认保存
                    saveScene(v.getContext());
                }
            }
        });

        safeBtn.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // Flips between 1 and 0 on each tap.
                isSafe = isSafe == 1? 0 : 1;
                // oldIsSafe is the value loaded from the server or the stored scene. Moving away
                // from it shows the "keep unlocked/locked" wording, and returning to it restores
                // the standard wording through setIsSafe. Example: oldIsSafe 1, one tap gives 0
                // ("keep locked"), and a second tap gives 1, which restores the standard text.
                // Every branch switches the action to SAVE.
                if(isSafe != oldIsSafe && isSafe == 1){ //　当打开 “安全” 时，更新保存按钮为 “保存场景”
                    safeBtn.setText("安全，保持解锁");
                    setActionType(SCENE_ACTION_TYPE.SAVE);
                    safeBtn.setTextColor(getResources().getColor(R.color.fontGreenColor));
                }
                else if(isSafe != oldIsSafe && isSafe == 0) { // 不安全
                    safeBtn.setText("不安全，保持锁定");
                    safeBtn.setTextColor(getResources().getColor(R.color.colorWhite));
                    setActionType(SCENE_ACTION_TYPE.SAVE);
                }
                else if(isSafe == oldIsSafe && isSafe == 1){// 恢复为原始状态且安全
                    setIsSafe(1, true);
                }
                else if(isSafe == oldIsSafe && isSafe == 0){// 不安全
                    setIsSafe(0, true);
                }
            }
        });

        // 位置，标签，wifi按钮监听事件处理
        eachTxt(new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object data) {
                // With a null filter, eachTxt passes every child of tagTypes and movementTypes
                // here, so all place-tag and motion buttons share clickListener.
                TextView txt = (TextView)data;
                txt.setOnClickListener(clickListener);
            }
        }, null);

        // The WiFi and location buttons sit outside those two groups and are wired one by one.
        wifiTxt.setOnClickListener(clickListener);
        noneWifi.setOnClickListener(clickListener);
        publicWifiTxt.setOnClickListener(clickListener);
        locationTxt.setOnClickListener(clickListener);
        ignoreLocationTxt.setOnClickListener(clickListener);
    }

    /**
     * Dispatches on the clicked view's string tag. Each group test uses contains on a comma-joined
     * list, so it is a substring match, and tags of one group must not be substrings of another
     * group's list. Tags matching no list, such as the place tags, fall through to the last
     * branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // For motion buttons, the highlight moves to the clicked button and the action becomes
            // SAVE.
            if("static,walking,riding,bybus".contains((String)v.getTag())){ // 移动方式
                setActionType(SCENE_ACTION_TYPE.SAVE);
                if(currentMoveTxt != null)
                    currentMoveTxt.setBackgroundResource(R.drawable.tag_bg);
                currentMoveTxt = (TextView)v;
                currentMoveTxt.setBackgroundResource(R.drawable.tag_s_bg);
            }
            else if("enableWiFi,publicWiFi,ignoreWiFi".contains((String)v.getTag())){ // wifi
                // WiFi choice cannot change while editing an existing scene.
                if(mOuid != null && !"".equals(mOuid)) return; // 已开启情况下不允许编辑
                // Ignoring WiFi is refused while location is already ignored, so at least one of
                // the two stays in use.
                if("ignoreWiFi".equals(v.getTag()) && currentLocationTxt != null
                        && "ignoreLocation".equals(currentLocationTxt.getTag())) return; // 忽略wifi，位置按钮已经处于忽略状态
                if(currentWifiTxt != null)
                    currentWifiTxt.setBackgroundResource(R.drawable.tag_bg);
                currentWifiTxt = (TextView)v;
                currentWifiTxt.setBackgroundResource(R.drawable.tag_s_bg);
            }
            else if("enableLocation,ignoreLocation".contains((String)v.getTag())){ // location
                if(mOuid != null && !"".equals(mOuid)) return; // 已开启情况下不允许编辑
                // Tapping the already selected location button opens the map picker instead of
                // reselecting it.
                if("enableLocation".equals(v.getTag()) && currentLocationTxt != null
                        && "enableLocation".equals(currentLocationTxt.getTag())){ // 用户再次点击位置按钮，跳客户地图页
                    jumpMapActivity();
                    return;
                }
                // This mirrors the WiFi rule: location cannot be ignored while WiFi is ignored.
                if("ignoreLocation".equals(v.getTag()) && currentWifiTxt != null
                        && "ignoreWiFi".equals(currentWifiTxt.getTag())) // 忽略位置，WIFI按钮已经处于忽略状态
                    return;

                if(currentLocationTxt != null)
                    currentLocationTxt.setBackgroundResource(R.drawable.tag_bg);
                currentLocationTxt = (TextView)v;
                currentLocationTxt.setBackgroundResource(R.drawable.tag_s_bg);
            }
            else {
                // For place tags, the highlight moves first, and a default safety is then derived
                // from the SAFE_LEVEL preference. Per the comments, 3 is high and 1 is low, and
                // the value defaults to 2 when unset.
                setActionType(SCENE_ACTION_TYPE.SAVE);
                if (currentTagTxt != null) { // 标签(家／办公室／学校／其他)
                    currentTagTxt.setBackgroundResource(R.drawable.tag_bg);
                }
                currentTagTxt = (TextView)v;
                currentTagTxt.setBackgroundResource(R.drawable.tag_s_bg);
                int safeValue = (int)SPUtils.get(v.getContext(), "SAFE_LEVEL", 2);

                // For the free-text tag at level 3, text containing the station, airport, subway
                // or hospital keywords is marked unsafe and other text safe; any other level marks
                // it unsafe. The input dialog then opens prefilled with the current text, or empty
                // while the text is still the default "其他".
                if("otherTag".equals(v.getTag())){
                    final String oldText = currentTagTxt.getText().toString();
                    if(safeValue == 3){ // 高
                        if(oldText.contains("车站") || oldText.contains("机场")|| oldText.contains("地铁")|| oldText.contains("医院"))
                            setIsSafe(0, false); // 地铁，机场，医院，车站 设置为不安全
                        else
                            setIsSafe(1, false);
                    }
                    else { // 一般
                        setIsSafe(0, false); // 设置为不安全
                    }
                    new MyDialog(v.getContext(), R.style.dialog, "其他".equals(oldText)? "" : oldText, new MyDialog.OnCloseListener(){
                        @Override
                        public void onClick(Dialog dialog, boolean confirm, String txt) {
                            if(confirm){
                                // Empty input returns before dismiss, so the dialog stays open and
                                // the old text is kept.
                                if("".equals(txt) || txt == null) return;
                                ((TextView)v).setText(txt);
                            }
                            dialog.dismiss();
                        }
                    }, true).setTitle("输入标签").show();
                }
                else{
                    // For preset tags, any level other than 1 marks the scene safe; at level 1
                    // only home is safe. Example: level 1 with office gives unsafe. The false flag
                    // skips the action change because SAVE was already set above.
                    String tag = (String)v.getTag();
                    if(safeValue != 1){ // 一般和高
                        setIsSafe(1, false); // 设置为安全
                    }
                    else{ // 低
                        if("home".equals(tag)){ // 在家设置为安全
                            setIsSafe(1, false);
                        }else{ // 其他标签戴设置不安全
                            setIsSafe(0, false);
                        }
                    }
                }
            }
        }
    };

    /**
     *
     * 跳地图界面
     */
    private void jumpMapActivity() {
        // This repeats the edit guard, so the picker never opens for an existing scene.
        if(mOuid != null && !"".equals(mOuid)) return; // 已开启情况下不允许编辑
        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
        // The picker starts from the app's current location fix.
        intent.putExtra("lon", App.getAppInstance().getLocation().getLongitude());
        intent.putExtra("lat", App.getAppInstance().getLocation().getLatitude());
        startActivityForResult(intent, GET_LOCATION_FOR_MAP);
    }

    /**
     *
     * 遍历标签和移动方式按钮，对未被过滤的按钮执行回调。
     */
    private void eachTxt(HttpRequestApi.CallBack listener, String filterStr) {

        {
            // Children whose tag is found inside filterStr (a substring test) are skipped; a null
            // filter or null tag always reaches the callback. Each child is cast to TextView, so
            // these groups must contain only TextViews.
            int tagTypesCount = tagTypes.getChildCount();
            for (int i = 0; i < tagTypesCount; i++) {
                TextView txt = (TextView) tagTypes.getChildAt(i);
                if (txt.getTag() != null && filterStr != null && filterStr.contains((String) txt.getTag()))
                    ;

                else if (listener != null) listener.onRequestComplete(txt);
            }
        }

        {
            // The movement group goes through the same filter and callback as the tag group.
            int movementTypesCount = movementTypes.getChildCount();
            for (int i = 0; i < movementTypesCount; i++) {
                TextView txt = (TextView) movementTypes.getChildAt(i);
                if (txt.getTag() != null && filterStr != null && filterStr.contains((String) txt.getTag()))
                    ;
                else if (listener != null) listener.onRequestComplete(txt);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns lat, lon, name and tag, and coordinates default to 0 if missing.
        // buildTag then reads both mName and the tag, so the name must arrive with them.
        if(requestCode == GET_LOCATION_FOR_MAP && resultCode == RESULT_OK){ // 位置
            mLat = data.getDoubleExtra("lat", 0); // 纬度坐标
            mLon = data.getDoubleExtra("lon", 0); // 经度坐标
            mName = data.getStringExtra("name");
            mTag = data.getStringExtra("tag");
            buildTag(mTag);

            setTag();
            setLocationTxt(mName);
            // A picked location resets the WiFi choice to the none button and clears the other two
            // highlights; the location selection itself is not changed.
            wifiTxt.setBackgroundResource(R.drawable.tag_bg);
            publicWifiTxt.setBackgroundResource(R.drawable.tag_bg);
            currentWifiTxt = noneWifi;
            currentWifiTxt.setBackgroundResource(R.drawable.tag_s_bg);
        }
    }

    /**
     * This must run before initEvent, which attaches listeners to the views found here.
     */
    private void initParams() {

        headerBar = findViewById(R.id.header_bar);
        safeBtn = findViewById(R.id.safe_btn);
        safeBtn.setTypeface(IconFont.getIconFontInstance(this).getIconTypeface());

        tagTypes = findViewById(R.id.tagTypes);
        movementTypes = findViewById(R.id.movementTypes);
        locationTxt = findViewById(R.id.location_txt);
        ignoreLocationTxt = findViewById(R.id.ignoreLocation_txt);
        wifiTxt = findViewById(R.id.wifiTxt);
        location_layout = findViewById(R.id.location_layout);
        safeRisk = findViewById(R.id.safe_risk);
        noneWifi = findViewById(R.id.noneWiFi);
        publicWifiTxt = findViewById(R.id.publicWifiTxt);

        locationModel = new LocationModel(SceneActivity.this);

        // 设置按钮文字
        headerBar.setBackTxt("取消");

        headerBar.showNextTxt();
        // The next text stays empty until initModule calls setActionType.
        headerBar.setNextTxt("");
    }

    private void setLocationTxt(String name) {
        // The location text is an icon glyph string followed by a space and the place name.
        locationTxt.setText(this.getText(R.string.icon_location_1).toString() + " " + name);
    }

    /**
     *
     * 设置安全性
     * @param isSafe
     * @param modifySetActionType 将保存按钮设置为 “保存场景”
     */
    private void setIsSafe(int isSafe, boolean modifySetActionType) {
        // Sets the text, the color and the isSafe field together. Only the safe-button path passes
        // true to also force SAVE.
        if(isSafe == 1){ // 安全
            safeBtn.setText(this.getText(R.string.icon_logo) + " ：安全，请放心");

            safeBtn.setTextColor(getResources().getColor(R.color.fontGreenColor));
        }
        else{ // 不安全
            safeBtn.setText(this.getText(R.string.icon_logo) + " ：不安全，请注意");

            safeBtn.setTextColor(getResources().getColor(R.color.colorWhite));
        }
        this.isSafe = isSafe;

        if(modifySetActionType) setActionType(SCENE_ACTION_TYPE.SAVE);
    }

    private void setLocation() {
        // A null name keeps the location text already shown.
        if(mName != null){
            setLocationTxt(mName);
        }

        if(currentLocationTxt != null){
            // While editing, the selected location shows a disabled-selected background because it
            // cannot be changed.
            if(mOuid != null && !"".equals(mOuid))
                currentLocationTxt.setBackgroundResource(R.drawable.tag_s_disable_bg);
            else
                currentLocationTxt.setBackgroundResource(R.drawable.tag_s_bg); // setWifi 设置过
        }
    }

    private void setWifi(){

        // WiFi counts as connected only when iswifi is true and the name is non-empty; otherwise
        // the WiFi row is hidden.
        if(wifi != null && Utils.castToBoolean(wifi.get("iswifi")) && wifi.get("name") != null && !"".equals(wifi.get("name"))){ //连接wifi的情况
            findViewById(R.id.wifi_layout).setVisibility(View.VISIBLE);
            wifiTxt.setText((String)wifi.get("name"));

            // When editing with wifi type NONE, the none button is highlighted even though the stored
            // wifi name is shown.
            if(mWifiType == MyProfile.WifiState.NONE.getValue() && mOuid!=null && !"".equals(mOuid))
                currentWifiTxt = noneWifi;
            else
                currentWifiTxt = wifiTxt;
            // For a new scene on WiFi, this overrides initModule's choice and preselects
            // ignoreLocation, which saves as ONLY_WIFI unless the user changes it.
            if(mOuid == null || "".equals(mOuid))
                currentLocationTxt = ignoreLocationTxt;
        }
        else {// 未连接wifi
            // Without WiFi, ignoreLocation is hidden too, since ignoring location would leave
            // nothing, and the location button widens to 280dp. For example, density 3 gives 840
            // px.
            findViewById(R.id.wifi_layout).setVisibility(View.GONE);
            ignoreLocationTxt.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = locationTxt.getLayoutParams();
            params.width = (int)(280*ScreenUtils.getScreen(this).density);
            locationTxt.setLayoutParams(params);
            currentWifiTxt = noneWifi;
        }

        // Both branches above assign currentWifiTxt, so it is non-null here.
        if(mOuid != null && !"".equals(mOuid))
            currentWifiTxt.setBackgroundResource(R.drawable.tag_s_disable_bg);
        else
            currentWifiTxt.setBackgroundResource(R.drawable.tag_s_bg);
    }

    private void setMove() {
        // A value matching none of the four states leaves currentMoveTxt as it was, null at first,
        // and saveScene then falls back to static.
        if(mSpeedType == MyProfile.MotionState.STATIC.getValue()){ // 静止
            currentMoveTxt = findViewById(R.id.staticTxt);
        }
        else if(mSpeedType == MyProfile.MotionState.WALKING.getValue()){ // 步行
            currentMoveTxt = findViewById(R.id.walking);
        }
        else if(mSpeedType == MyProfile.MotionState.RIDING.getValue()) { // 骑行
            currentMoveTxt = findViewById(R.id.riding);
        }
        else if(mSpeedType == MyProfile.MotionState.BYBUS.getValue()){ // 公交
            currentMoveTxt = findViewById(R.id.bybus);
        }

        if(currentMoveTxt != null)
            currentMoveTxt.setBackgroundResource(R.drawable.tag_s_bg);
    }

    /**
     * Clears the old highlight and maps mTag to the home, office or school button. Any other text
     * goes onto the "other" button, replacing its label. Callers assign mTag before calling.
     */
    private void setTag() {
        if(currentTagTxt != null)
            currentTagTxt.setBackgroundResource(R.drawable.tag_bg);

        if(mTag.equals(MyProfile.TagType.HOME.getValue())) {
            currentTagTxt = findViewById(R.id.home);
        }
        else if(mTag.equals(MyProfile.TagType.OFFICE.getValue())){
            currentTagTxt = findViewById(R.id.office);
        }
        else if(mTag.equals(MyProfile.TagType.SCHOOL.getValue())){
            currentTagTxt = findViewById(R.id.school);
        }
        else if(mTag != null){
            currentTagTxt = findViewById(R.id.other);
            currentTagTxt.setText(mTag);
        }

        if(currentTagTxt != null)
            currentTagTxt.setBackgroundResource(R.drawable.tag_s_bg);
    }

    /**
     * 初始化安全行为
     * @param safe
     */
    private void initSafe(int safe) {
        // 初始化当前安全行为
        oldIsSafe = safe;
        // oldIsSafe becomes the baseline the safe button compares against, and the display is set
        // without touching the action.
        setIsSafe(safe, false);
    }

    private void buildTag(String tag){
        // Checks run in order and the first match wins: office, then home, then school. The office
        // and school checks also read mName, so mName must be set. An unmatched non-empty tag is
        // kept as free text, and an empty one becomes OTHER. Example: a name containing the
        // office-building keyword gives OFFICE whatever the tag says.
        if(mName.contains("写字楼") || tag.contains("商业地产") || tag.contains("写字楼") || tag.contains("办公楼") || tag.contains("机构")){ // 办公
            mTag = MyProfile.TagType.OFFICE.getValue();
        }
        else if(tag.contains("住宅") || tag.contains("房地产") || tag.contains("小区")){
            mTag = MyProfile.TagType.HOME.getValue();
        }
        else if(mName.contains("学校") || tag.contains("学校") || tag.contains("大学") || tag.contains("教育机构") || tag.contains("教育培训")){
            mTag = MyProfile.TagType.SCHOOL.getValue();
        }
        else if(!"".equals(tag))
            mTag = tag;
        else
            mTag = MyProfile.TagType.OTHER.getValue();
    }

    /**
     * 初始化模块，含安全、wifi、位置、标签等
     */
    private void initModule() {

        // Wifi type ONLY_WIFI starts an edited scene with ignoreLocation selected.
        if(mWifiType == MyProfile.WifiState.ONLY_WIFI.getValue()){ // 仅wifi
            // This is only the starting choice; setWifi may replace it for a new scene on WiFi.
            currentLocationTxt = ignoreLocationTxt;
        }
        else {
            currentLocationTxt = locationTxt;
        }

        // The order matters: setWifi may reassign currentLocationTxt, and setLocation then
        // highlights whichever button was chosen last.
        setWifi();
        setMove();
        setLocation();

        // Editing starts in delete mode; choosing a tag, a motion or a safety value switches to
        // save.
        if(mOuid != null && !"".equals(mOuid))
            setActionType(SCENE_ACTION_TYPE.DEL);
        else
            setActionType(SCENE_ACTION_TYPE.SAVE);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initScene() {

        // Runs on the add path after mName and mTag are known; it normalizes the tag before setTag
        // picks a button.
        buildTag(mTag);

        setTag();

        // A new scene starts from the motion state the app currently reports.
        mSpeedType = App.getAppInstance().getLocation().getSpeedType();

        App.NetWork netWork = App.getAppInstance().getNetWork();
        // With no network object, wifi stays null and setWifi treats the device as not connected.
        if(netWork != null) {
            wifi = new HashMap<>();
            wifi.put("bssid", netWork.getBSsid());
            wifi.put("iswifi", netWork.isWifi());
            wifi.put("name", netWork.getSsid());
        }

        initModule();// 初始化移动方式和位置

        // 获取云安全值
        Lock.getLockInstance(SceneActivity.this).request(this, "get", new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object data) {
                // The reply is a JSON string holding isSafe and an optional "scene" object with p,
                // total and validNum; a null reply leaves the safety display unset.
                String resultStr = (String)data;
                if(resultStr == null) return;

                HashMap<String, Object> res = (HashMap<String, Object>) Utils.fromJSon(resultStr, false);

                int safe = Utils.castToInt(res.get("isSafe"));

                JSONObject safeObj = (JSONObject)res.get("scene");
                // p is read as the percentage of users who marked this scene safe and defaults to
                // 0 without a scene object.
                int p = safeObj != null? Utils.castToInt(safeObj.get("p")) : 0;

                // The server's isSafe becomes the baseline for the safe button.
                initSafe(safe);

                int total = safeObj != null? Utils.castToInt(safeObj.get("total")) : 0;
                int num = safeObj != null? Utils.castToInt(safeObj.get("validNum")) : 0;

                // Cloud figures are shown only when total is positive and at least validNum. The
                // majority side is reported: p 30 shows "70% marked unsafe", and p 50 or more
                // shows p as safe.
                if(total > 0 && total >= num){ // 数据充足
                    if(p >= 50){
                        safeRisk.setText("云安全：" + p + "%的用户标记为安全");
                    }else{
                        safeRisk.setText("云安全："+ (100 - p)+"%的用户标记为不安全");
                    }
                }else{ // 数据不足
                    safeRisk.setText("云安全：数据暂不充足");
                }
            }
        });
    }

    private void initView() {
        // The "map" extra carries a stored scene when editing, or a name and tag when adding;
        // without it a new scene is built at the current location.
        SerializableMap serializable = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            serializable = (SerializableMap) bundle.get("map");
        }
        Map<String, Object> extraMap = null;
        if (serializable != null) {
            extraMap = serializable.getMap();
            // Values are turned into strings; a missing OUID gives "", which every edit check
            // treats as adding.
            mOuid = extraMap.get("OUID") == null ? "" : extraMap.get("OUID")+"";
            locationOuid = extraMap.get("LOCATIONOUID") == null ? "" : extraMap.get("LOCATIONOUID")+"";
            mWifiType = extraMap.get("WIFITYPE") == null? MyProfile.WifiState.NONE.getValue() : Utils.castToInt(extraMap.get("WIFITYPE"));
        }

        initParams();
        initEvent();

        final Map<String, Object> finalSceneMap = extraMap;
        // requestLocation receives the possibly null scene map, and its callback drives the rest
        // of the setup.
        locationModel.requestLocation(extraMap, new HttpRequestApi.CallBack() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onRequestComplete(Object data) {

                Map<String, Object> returnMap = (Map<String, Object>) data;

                if(returnMap == null) return;
                // Both coordinates are cast directly, so the result must hold them as Double
                // values.
                mLat = (Double) returnMap.get("lat");
                mLon = (Double) returnMap.get("lon");

                if (SceneActivity.this.mOuid != null && !"".equals(SceneActivity.this.mOuid)) { // 编辑情景

                    mName = (String) finalSceneMap.get("NAME");
                    mTag = (String)finalSceneMap.get("TAG");
                    // A stored scene without a TAG uses its NAME as the tag text.
                    if(mTag == null) mTag = mName;

                    setTag(); // 设置标签
                    if (mName != null) {
                        setLocationTxt(mName); // 设置位置
                    }

                    int ss = Utils.castToInt(finalSceneMap.get("SAFETY"));
                    int rr = Utils.castToInt(finalSceneMap.get("RISK")) + Utils.castToInt(finalSceneMap.get("SAFETY"));
                    int p =  rr > 0 ? (int)Math.ceil(ss / (float)rr * 100) : 0;

                    // The stored motion state is applied later by setMove inside initModule.
                    mSpeedType = Utils.castToInt(finalSceneMap.get("MOVETYPE"));// 设置移动方式

                    // Stored WiFi is "bssid|ssid", split on a literal pipe. One part is taken as a
                    // name with an empty bssid. An empty string still splits to one empty part, so
                    // setWifi then sees an empty name and treats it as no WiFi. A lone "|" splits
                    // to no parts and reaches the no-WiFi branch.
                    String wifiHolder = (String)(finalSceneMap.get("WIFI") == null? "" : finalSceneMap.get("WIFI"));

                    String[] wifss = wifiHolder.split("\\|");
                    wifi = new HashMap<>();
                    if(wifss.length == 1){
                        wifi.put("bssid", "");
                        wifi.put("iswifi", true);
                        wifi.put("name", wifss[0]);
                    }
                    else if(wifss.length > 1) {
                        wifi.put("bssid", wifss[0]);
                        wifi.put("iswifi", true);
                        wifi.put("name", wifss[1]);
                    }
                    else{ // 无wifi
                        wifi.put("bssid", "");
                        wifi.put("iswifi", false);
                        wifi.put("name", "");
                    }
                    // initSafe must run first, because the next line's text reads the isSafe it
                    // sets.
                    initSafe(Utils.castToInt(finalSceneMap.get("ISSAFE")));
                    safeRisk.setText("我的场景：您已在" + finalSceneMap.get("UPDATETIME") + "标记为" + (isSafe == 1? "安全" : "不安全") );
                    initModule(); // 设置wifi，移动方式，location
                } else { // 添加情景
                    // When adding, a passed name skips geocoding; otherwise the coordinates are
                    // reverse geocoded to find a place.
                    String title = finalSceneMap == null ? null : (String) finalSceneMap.get("NAME");
                    if (title != null) {
                        mName = title;
                        mTag = finalSceneMap.get("TAG") == null ? "" : (String)finalSceneMap.get("TAG");

                        initScene();
                    }
                    else {
                        MyPoiSearch.getMyPoiSearch().reverseGeoCode(mLat, mLon, new OnGetGeoCoderResultListener() {
                            @Override
                            public void onGetGeoCodeResult(GeoCodeResult result) {

                            }
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                                // With no nearby POI, only the buttons are set up, with no name or
                                // tag.
                                List<PoiInfo> datas = result.getPoiList();
                                // With no POI there is no name and no tag: the buttons are set
                                // up so that a tag the user picks can be saved.
                                if (datas == null || datas.size() <= 0) { initModule(); return; }

                                if (datas != null && datas.size() > 0) {
                                    // The first POI supplies the place name.
                                    mPoiInfo = datas.get(0);
                                    mName = mPoiInfo.name;
                                }

                                // The tag is derived from the whole geocode result and then
                                // normalized by buildTag inside initScene.
                                mTag = MyPoiSearch.getTagByReverseGeo(result);

                                initScene();
                            }
                        });
                    }
                }
            }
        });
    }
}
