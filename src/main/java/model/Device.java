/*
 * Handles device binding for the app. It turns server device records into list items, stores the
 * active Bluetooth device name and address in preferences, and reports the address to the user
 * profile. It also disconnects the Bluetooth service and fetches the bound device list through the
 * web view bridge, caching it under BIND_LIST.
 */
package model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import api.HttpRequestApi;

import application.App;

import ble.BluetoothLeService;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.SPUtils;
import common.WebViewTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备相关
 */
public class Device {

    private Context context;

    public Device(Context context) {
        this.context = context;
    }

    /**
     * Maps server keys DEVICENAME, DEVICEID and DEVICEDESCRIPTION to the title, address and spec
     * fields of a list item; a missing description becomes an empty string.
     */
    public HashMap<String, Object> getBindItem(HashMap<String, Object> device) {
        HashMap<String, Object> bindItem = new HashMap<String, Object>();
        bindItem.put("title", device.get("DEVICENAME"));
        bindItem.put("address", device.get("DEVICEID"));
        bindItem.put("spec", device.get("DEVICEDESCRIPTION") == null ? "" : device.get("DEVICEDESCRIPTION"));
        bindItem.put("key", "bindDevice");
        bindItem.put("icon", context.getText(R.string.icon_check));
        return bindItem;
    }

    /**
     * 保存当前设备的名称和MAC地址到本地，并将设备ID更新到用户信息
     */
    public static void startDevice(Context context, String mDeviceName, String mDeviceAddress) {
        // Preferences are written before the address check, so a null or empty address is still
        // stored, but then no update request is sent.
        SPUtils.put(context, "BLUETOOTH_NAME", mDeviceName);
        SPUtils.put(context, "BLUETOOTH_ADDRESS", mDeviceAddress);
        Map<String, Object> changeUser = new HashMap<String, Object>();
        Map<String, Object> param = new HashMap<String, Object>();
        if ((mDeviceAddress == null) || "".equals(mDeviceAddress)) {
            return;
        }
        param.put("deviceId", mDeviceAddress);
        changeUser.put("changeUser", JSON.toJSONString(param));
        try {
            HttpRequestApi.doPostAsyn("/user.updateUser", changeUser, null, context);
        } catch (Exception e) {
            Log.d("Device.startDevice", e.getMessage());
        }
    }

    /**
     * 断开设备
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnectDevice(String address, String name) {
        // Passing the given name and address through startDevice saves them and updates the server
        // before the link is dropped.
        Device.startDevice(context, name, address);
        BluetoothLeService service = BluetoothLeService.getInstance();
        App.getAppInstance().setRequestConnect(true);
        if (service != null) {
            service.disconnect();
            try {
                // When a service exists, this blocks the calling thread for half a second after
                // disconnect; an interrupt ends the wait early and is ignored.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    public void getBindList(final Context context, WebViewTool webViewTool, BridgeWebView webView, final HttpRequestApi.CallBack callBack) {
        webViewTool.callJs(webView, "User.getBindDevice", null, new WebViewTool.JsCallback() {
            @Override
            public void onCallBack(Object object) {
                // The bridge result is cast to a list of maps; a null or empty list clears the
                // cache, and the callback still receives it unchanged, possibly null.
                ArrayList<HashMap<String, Object>> deviceList = (ArrayList<HashMap<String, Object>>) object;
                // 判断返回参数是否为空
                if(deviceList != null && deviceList.size() > 0) {
                    // 保存已绑卡号
                    SPUtils.put(context, "BIND_LIST", JSON.toJSONString(deviceList));
                }
                else {
                    SPUtils.remove(context, "BIND_LIST");
                }

                if(callBack != null) { callBack.onRequestComplete(deviceList);}
            }
        });
    }
}
