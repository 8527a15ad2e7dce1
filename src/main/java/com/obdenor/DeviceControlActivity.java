/*
 * Runs a Bluetooth LE pairing flow across three screens that share one content frame: a start
 * screen, a search screen and a device screen. The start fragment's callback starts a scan and
 * resets the per-scan state. Each advertisement with the expected name and an unseen address is
 * checked with the server's canBind request, and an allowed device is added to blueList and stops
 * the scan. When the scan stops, the first listed device becomes the selection. If the search
 * screen is still showing, message 1 makes the handler open the device screen and request its
 * info. The header's next button then returns the device to the caller, binds it when a stored ID
 * exists, or opens the index web page.
 */
package com.obdenor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import api.HttpRequestApi;

import application.App;
import application.MyProfile;

import ble.BlueWrapper;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.Acl;
import common.SPUtils;
import common.Utils;
import common.WebViewTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.User;

import third.HeaderBar;

public class DeviceControlActivity extends BaseActivity  {

    /**
     * Intent extra key whose int value selects the mode; initView reads it once and uses
     * ITEM_DEVICE when it is missing.
     */
    public static final String ACTION = "ACTION";

    public static final String SCAN_FRAGMENT = "SCAN_FRAGMENT";

    /**
     * Intent extra key holding comma-terminated addresses to skip in every scan; it seeds
     * blueAddresses each time a scan starts.
     */
    public static final String EXCLUDE_ADDRESS = "EXCLUDE_ADDRESS";
    public static final int ITEM_DEVICE =  1;
    /**
     * Of these ACTION values, only LIST_DEVICES changes behaviour: it makes jumpControl hand the
     * device back as an activity result instead of binding it.
     */
    public static final int LIST_DEVICES = 2; //只扫描手机返回信息
    public static final int RETURN_RESULT = 3;
    /**
     * Names stored in currentFragment and switched on in showFragment.
     */
    private final String SEARCH_FRAGMENT = "SEARCH_FRAGMENT";
    private final String DEVICE_FRAGMENT = "DEVICE_FRAGMENT";
    private final String DEVICE_LIST_FRAGMENT = "DEVICE_LIST_FRAGMENT";
    /**
     * The device data that the next button sends on. The name and address come from the first
     * accepted scan result, and the name and spec are then overwritten from the device screen just
     * before sending.
     */
    private String mDeviceName = "";
    private String spec = "";
    private String mDeviceAddress = "";
    private Handler handler;
    /**
     * Comma-terminated addresses already sent to canBind in the current scan, so that repeated
     * advertisements from one device lead to a single request; it is emptied at each scan start.
     */
    private String excludeAddress = "";
    /**
     * Set when the latest canBind answer refused a device; if the scan ends with nothing listed,
     * the search screen then also shows its already-bound notice.
     */
    private boolean isBind = false;
    private boolean isPause= false;
    private ScanFragment scanFragment;
    public ScanFragment getScanFragment() {
        return scanFragment;
    }
    private HeaderBar headerBar;
    private BridgeWebView bridgeWebView;
    private WebViewTool webViewTool;
    private User userModel;
    private BlueSearchFragment searchFragment;
    private LinearLayout deviceContentLayout;
    private DeviceFragment deviceFragment;
    private BlueWrapper blueWrapper;
    /**
     * Comma-terminated addresses that onLeScan skips, tested with contains; it starts from the
     * EXCLUDE_ADDRESS extra and grows by "address," for each accepted device.
     */
    private String blueAddresses;
    /**
     * Devices accepted in the current scan, each a map with title, desc, address, background and
     * icon entries; only entry 0 is ever read.
     */
    private List<HashMap<String, Object>> blueList;
    private int action;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        // The screen builds its own fragments, so none are restored from a saved state (the
        // device fragment takes the screen's web view and cannot be rebuilt without it).
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        initView();
    }

    /**
     * Sends the selected device on and reports whether it did. In LIST_DEVICES mode it finishes
     * with RESULT_OK, a one-item deviceList holding the address and name joined by a carriage
     * return, and the spec. Otherwise, when the stored ID is not empty, it asks User to bind the
     * device with BINDNAME, BINDID and SPEC. It returns false only when neither case applies.
     */
    public boolean jumpControl(){
        if(this.action == LIST_DEVICES){
            Intent intent = new Intent();
            ArrayList list = new ArrayList();
            list.add(mDeviceAddress+"\r"+mDeviceName);

            intent.putExtra("deviceList",list);
            intent.putExtra("spec", spec);

            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
            return true;
        }else if(!"".equals(SPUtils.get(this, "ID", ""))) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("BINDNAME", mDeviceName);
            param.put("BINDID",mDeviceAddress);
            param.put("SPEC",spec);

            userModel.bindDevice(param, new ArrayList());
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Back from the device screen goes to the start screen, and back from the start screen opens
     * ControlActivity and closes this one. From any other screen, such as search, back also goes
     * to the start screen.
     */
    private void back(){
        if(currentFragment == DEVICE_FRAGMENT){
            this.showFragment(SCAN_FRAGMENT);
        }else if(currentFragment == SCAN_FRAGMENT){
            Intent intent = new Intent(this, ControlActivity.class);
            startActivity(intent);
            finish();
        }else{
            showFragment(SCAN_FRAGMENT);
        }
    }

    /**
     * Opens the named web page through User.toWebView, passing the current address, name and spec.
     */
    public  void jumpWebViewByName(String name){
        User.toWebView(this,
            name,
            mDeviceAddress,
            mDeviceName,
            spec);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView(){
        userModel = new User(this);
        // Requests the app's permission list as soon as the screen is built.
        Acl.requestAcl(this, MyProfile.APP_ACLS);
        deviceContentLayout = (LinearLayout)findViewById(R.id.device_content_layout);

        headerBar = (HeaderBar)findViewById(R.id.header_bar);

        headerBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        headerBar.setNextListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next only acts on the device screen. It takes the name and spec picked there,
                // then falls back to the index page when jumpControl had nothing to do.
                if(currentFragment == DEVICE_FRAGMENT){
                    mDeviceName = deviceFragment.getEditDeviceTxt();
                    spec = deviceFragment.getSpec();
                    if(!jumpControl())
                        jumpWebViewByName("index");
                }
            }
        });

        final Activity context = this;
        action = getIntent().getIntExtra(this.ACTION, ITEM_DEVICE);

        // Message 1 is posted by the scan-stop callback. Handling it here means the switch to the
        // device screen runs on this handler's thread rather than inside the Bluetooth callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    if(searchFragment == null)return false;
                    searchFragment.connecting();
                    initDevice();
                }
                return false;
            }
        });

        blueWrapper = new BlueWrapper(this, new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
                final String  address = device.getAddress();
                final String deviceName = device.getName();
                // A device is checked only if it advertises the expected name, is not already
                // accepted or passed in, and has not been queried in this scan. Its address goes
                // into excludeAddress before the request is sent, so later advertisements are
                // ignored while the request runs.
                if ("ZUIPRO".equals(deviceName) && !blueAddresses.contains(address)&&!excludeAddress.contains(address)) {
                    excludeAddress += address + ",";

                    HashMap reqMap = new HashMap();
                    reqMap.put("id", address);
                    // A latitude of exactly zero counts as having no fix, so the location is added
                    // only when one is known.
                    if (App.getAppInstance().getLocation().getLatitude() != 0) {
                        reqMap.put("location", App.getAppInstance().getLocation().getLocation());
                    }

                    try {
                        HttpRequestApi.doPostAsyn("/user.canBind", (Map) reqMap.clone(), new HttpRequestApi.CallBack() {
                            @Override
                            public void onRequestComplete(Object result) {
                                // A false answer means the device may not be bound here: it only
                                // sets isBind and is not listed.
                                if(!Utils.castToBoolean(result)){
                                    isBind = true;
                                    return;
                                }

                                isBind = false;

                                blueAddresses += address + ",";

                                HashMap<String, Object> h = new HashMap<>();
                                h.put("title", deviceName);
                                h.put("desc", address);
                                h.put("address", address);
                                h.put("background", R.drawable.circle_primary);
                                h.put("icon", "\uE659");
                                blueList.add(h);

                                // Accepting a device stops the scan straight away.
                                blueWrapper.stopScanLeDevice();
                            }
                        }, context);
                    } catch (Exception e) {
                        Log.d("DeviceControlActivity", String.valueOf(e.getMessage()));
                        // A request that was never sent leaves the device to be checked again.
                        excludeAddress = excludeAddress.replace(address + ",", "");
                    }
                }
            }
        }, new BlueWrapper.StopLeCanCallback() {
            @Override
            public void onCallback() {
                // When the scan stops, the first accepted device becomes the selection. With none,
                // the search screen shows its not-found state, plus the bound notice when isBind
                // is set. With one, message 1 opens the device screen, but only if search is still
                // the current screen.
                if  (blueList.size() > 0) {
                    mDeviceAddress = (String) blueList.get(0).get("address");
                    mDeviceName = (String) blueList.get(0).get("title");
                }

                if (blueList.size() <= 0) {
                    if(searchFragment != null) {
                        searchFragment.showUnSearch();
                        if (isBind) searchFragment.showBinded();
                    }
                } else if (searchFragment != null && SEARCH_FRAGMENT.equals(currentFragment) && blueList.size() > 0) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        });

        bridgeWebView = (BridgeWebView)findViewById(R.id.device_webview);
        webViewTool = WebViewTool.getWebViewToolInstance();
        // The shared web view is prepared here because DeviceFragment later calls page JavaScript
        // through it.
        webViewTool.initWebView(bridgeWebView,this);

        showFragment(SCAN_FRAGMENT);
    }

    /**
     * Passed to ScanFragment. Starting a scan resets blueList, reloads the skip list from the
     * intent, clears the queried addresses and isBind, then shows the search screen in its
     * searching state.
     */
    private FragmentCallback fragmentCallback = new FragmentCallback() {
        @Override
        @TargetApi(value = Build.VERSION_CODES.KITKAT)
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onCallback() {
            blueWrapper.scanLeDevice(true);

            blueList = new ArrayList<>();
            blueAddresses = getIntent().getStringExtra(EXCLUDE_ADDRESS);
            excludeAddress = "";
            // A missing extra becomes an empty string so the contains checks in onLeScan work.
            if(blueAddresses == null) blueAddresses = "";
            isBind = false;

            showFragment(SEARCH_FRAGMENT);

            if(searchFragment != null){
                searchFragment.searching();
            }
        }
    };

    public FragmentCallback getFragmentCallback() {
        return fragmentCallback;
    }

    /**
     * Records the name before anything else, so later callbacks that test currentFragment see the
     * new screen. It then puts the matching fragment in the frame in one committed transaction and
     * sets the header's next button and backgrounds for that screen.
     */
    public void showFragment(String fragmentName){
        currentFragment = fragmentName;
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        clearCachedFragments(transaction);
        switch (fragmentName){
            case SCAN_FRAGMENT:
                headerBar.hideNext();
                if (scanFragment == null) {
                    // clearCachedFragments has just cleared the reference, so a new fragment always
                    // replaces the frame's content.
                    scanFragment = new ScanFragment(this,fragmentCallback);
                    transaction.replace(R.id.content_frame_main, scanFragment);
                } else {
                    transaction.show(scanFragment);
                }
                headerBar.findViewById(R.id.header_bar_relative).setBackgroundResource(0);
                deviceContentLayout.setBackgroundResource(0);
                break;
            case SEARCH_FRAGMENT:
                headerBar.hideNext();
                if (searchFragment == null) {
                    searchFragment = new BlueSearchFragment(blueWrapper);
                    transaction.replace(R.id.content_frame_main, searchFragment);
                } else {
                    transaction.show(searchFragment);
                }
                headerBar.findViewById(R.id.header_bar_relative).setBackgroundResource(R.color.backgroundColor);
                deviceContentLayout.setBackgroundResource(0);
                // Only a switch to the search screen is added to the back stack.
                transaction.addToBackStack(null);
                break;
            case DEVICE_FRAGMENT:
                headerBar.findViewById(R.id.header_bar_relative).setBackgroundResource(R.color.backgroundColor);
                deviceContentLayout.setBackgroundResource(0);
                headerBar.showNext();
                if (deviceFragment == null) {
                    // The device fragment takes the name and address at creation, so the scan-stop
                    // callback sets them before message 1 leads here.
                    deviceFragment = new DeviceFragment(this,webViewTool,bridgeWebView,mDeviceName,mDeviceAddress,null);
                    transaction.replace(R.id.content_frame_main,deviceFragment);
                } else {
                    transaction.show(deviceFragment);
                }
                break;
        }
        transaction.commit();
    }

    /**
     * 清除缓存的fragment, 使下次显示时重新创建
     */
    private void clearCachedFragments(FragmentTransaction transaction) {
        // Only the references are dropped; the old fragment leaves the frame through the replace
        // call that follows.
        if (scanFragment != null)
            scanFragment = null;
        if (searchFragment != null)
            searchFragment = null;
        if (deviceFragment != null)
            deviceFragment = null;
    }

    private String currentFragment;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onResume() {
        isPause=false;
        super.onResume();
    }

    @Override
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onPause(){
        isPause=true;
        super.onPause();
        // Pausing ends any running scan so that it does not continue while the screen is hidden.
        if (blueWrapper != null) {
            blueWrapper.stopScanLeDevice();
        }
    }

    private void getDeviceInfo(){
        if(deviceFragment != null)
            deviceFragment.getDeviceInfo();
    }

    @Override
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        if (blueWrapper != null) {
            blueWrapper.stopScanLeDevice();
        }
        super.onDestroy();
    }

    /**
     * Device info is requested right after the transaction is committed. The request needs only
     * the fragment object, because the answer arrives later through its handler.
     */
    private void initDevice() {
        showFragment(DEVICE_FRAGMENT);
        getDeviceInfo();
    }

}
