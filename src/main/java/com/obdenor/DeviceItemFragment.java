/*
 * Shows one bound Bluetooth device: its detail rows, plus buttons to delete it, make it the active
 * device, and find it. Rows come from the web view's "Device.getDeviceDetail" bridge call, with a
 * name row and a spec row added at the front. The stored preferences "BLUETOOTH_ADDRESS" and
 * "BLUETOOTH_NAME" mark the active device, and delete, bind and rename all read or change them.
 * Delete, bind and rename report to the host through UnBindListener. When no listener is given,
 * delete and bind pop this fragment off the back stack themselves. A rename goes out to
 * UpdateFiledActivity and comes back in onActivityResult, which rewrites row 0.
 */
package com.obdenor;

import adapter.ConfigAdapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import api.HttpRequestApi;

import ble.BluetoothLeService;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.AppUtils;
import common.SPUtils;
import common.T;
import common.Utils;
import common.WebViewTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.Device;
import model.Lock;

import third.MyDialog;
import third.OnClickEvent;
import third.RecyclerItem;
import third.ZLoading;

@SuppressLint("ValidFragment")
public class DeviceItemFragment extends BaseFragment {
    /**
     * Request code for the rename screen.
     */
    public final static int UPDATE_FIELD = 9;
    /**
     * Also cast to Activity when showing the "no last location" tip, so it must be an Activity.
     */
    private Context context;
    private ConfigAdapter deviceAdapter;
    private WebViewTool webViewTool;
    private String mDeviceName;
    private BridgeWebView bridgeWebView;
    private String mSpec;
    private String mDeviceAddress;
    /**
     * May be null; delete and bind then pop the back stack instead of reporting.
     */
    private UnBindListener unBindListener;
    /**
     * Created in initView; only the bind click uses it.
     */
    private Device deviceModel;
    /**
     * Set true by setDel and false by setNormal, which runs on every touch of the root view.
     */
    private boolean canDel = false;

    /**
     * The fragment's only constructor; click and bridge callbacks read these references for the
     * fragment's whole life.
     */
    public DeviceItemFragment(Context context, WebViewTool webViewTool, BridgeWebView bridgeWebView, String mDeviceAddress, String mDeviceName, String mSpec, UnBindListener unBindListener) {
        this.context = context;
        this.mSpec = mSpec;
        this.mDeviceAddress = mDeviceAddress;
        this.webViewTool = webViewTool;
        this.bridgeWebView = bridgeWebView;
        this.mDeviceName = mDeviceName;
        this.unBindListener = unBindListener;
    }

    @SuppressLint({"ResourceAsColor"})
    private void setBindEnble(Button button) {
        button.setText("已启用");
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.border_bind);
    }

    @SuppressLint({"ResourceAsColor"})
    private void setDel(View view) {
        this.canDel = true;
        view.setBackgroundResource(R.drawable.border_del);
        ((Button)view).setTextColor(this.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Puts the delete button back to its normal border and red text.
     */
    @SuppressLint({"ResourceAsColor"})
    private void setNormal(View view) {
        this.canDel = false;
        view.setBackgroundResource(R.drawable.border_all);
        ((Button)view).setTextColor(this.getResources().getColor(R.color.red));
    }

    @Override
    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.device_detail_fragment, container, false);
        this.initView(view);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void runStop(String command) {
        // Sends the command through the Lock instance for this context, over the current
        // BluetoothLeService instance.
        Lock.getLockInstance(this.context).stop(BluetoothLeService.getInstance(), command);
    }

    private String getDeviceLocationHref(String latitude, String longitude) {
        // Builds the map link through AppUtils, labelled as the last position.
        return AppUtils.getLbsHref(latitude, longitude, "最后位置");
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public void initView(View view) {
        this.deviceModel = new Device(this.context);
        // Reused: first as the bridge arguments, then cleared and filled again as the adapter
        // config.
        final HashMap params = new HashMap();
        final Button deleteButton = (Button)view.findViewById(R.id.delete_device_btn);
        final Button bindButton = (Button)view.findViewById(R.id.bind_device_btn);
        // When the stored active-device address equals this device's address, the bind button
        // starts in its disabled, already-enabled state.
        if(((String)SPUtils.get(this.context, "BLUETOOTH_ADDRESS", "")).equals(this.mDeviceAddress)) {
            this.setBindEnble(bindButton);
        }

        deleteButton.setOnClickListener(this.delClickListener);
        bindButton.setOnClickListener(this.bindClickListener);
        view.findViewById(R.id.find_device_btn).setOnClickListener(this.findListener);
        ConfigActivity activity = (ConfigActivity)this.getActivity();
        // Returns false so the touch still reaches child views; any touch on the page resets the
        // delete button.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                DeviceItemFragment.this.setNormal(deleteButton);
                return false;
            }
        });
        final RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.single_recyler);
        RecyclerItem.setRecyclerVariable(this.context, recyclerView, true);
        params.put("address", this.mDeviceAddress);
        params.put("name", this.mDeviceName);
        // The callback gets the device's row list. Two fixed rows go in front of it, then the list
        // becomes the adapter.
        this.webViewTool.callJs(this.bridgeWebView, "Device.getDeviceDetail", params, new WebViewTool.JsCallback() {
            @Override
            public void onCallBack(Object result) {
                ArrayList list = (ArrayList)result;
                // No detail list, no rows.
                if(list == null) return;
                // One map is filled, cloned into the list, cleared and filled again. The clone
                // keeps the name row apart from the spec values. Example: a bridge list of 3 rows
                // ends with 5, name at 0, spec at 1, then the original 3.
                HashMap item = new HashMap();
                item.put("title", "名称");
                item.put("value", DeviceItemFragment.this.mDeviceName);
                item.put("key", "name");
                item.put("recyclerNext", "1");
                list.add(0, item.clone());
                item.clear();
                item.put("title", "型号");
                item.put("value", DeviceItemFragment.this.mSpec);
                item.put("key", "spec");
                list.add(1, item.clone());
                if(list != null && list.size() != 0) {
                    params.clear();
                    params.put("recyclerType", "text");
                    // The config is cloned, so later use of params cannot change the adapter's
                    // copy.
                    DeviceItemFragment.this.deviceAdapter = new ConfigAdapter(DeviceItemFragment.this.context, list, R.layout.recycler_item, (Map)params.clone());
                    DeviceItemFragment.this.deviceAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                            // Only the row keyed "name" reacts to a tap; other rows do nothing.
                            if("name".equals(((HashMap)DeviceItemFragment.this.deviceAdapter.getItem(position)).get("key"))) {
                                Intent intent = new Intent(DeviceItemFragment.this.context, UpdateFiledActivity.class);
                                intent.putExtra("field", "name");
                                intent.putExtra("value", DeviceItemFragment.this.mDeviceName);
                                intent.putExtra("uid", DeviceItemFragment.this.mDeviceAddress);
                                intent.putExtra("type", "device");
                                // Started from the fragment, so the result arrives in this
                                // fragment's onActivityResult with UPDATE_FIELD.
                                DeviceItemFragment.this.startActivityForResult(intent, UPDATE_FIELD);
                            }

                        }
                    });
                    recyclerView.setAdapter(DeviceItemFragment.this.deviceAdapter);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == UPDATE_FIELD && resultCode == Activity.RESULT_OK) {
            String uid = data.getStringExtra("uid");
            String newName = data.getStringExtra("result");
            // Row 0 is always the name row, because initView inserts it at index 0.
            HashMap item = (HashMap)this.deviceAdapter.getItem(0);
            item.put("value", newName);
            this.deviceAdapter.replace(item, 0);
            // The cached name and the stored "BLUETOOTH_NAME" change only when the returned uid is
            // this device's address.
            if(this.mDeviceAddress.equals(uid)) {
                this.mDeviceName = newName;
                SPUtils.put(this.context, "BLUETOOTH_NAME", newName);
            }

            // The host gets the returned uid and name whether or not they match this device.
            if(this.unBindListener != null) {
                this.unBindListener.afterUpdate(uid, newName);
            }
        }

    }

    private View.OnClickListener delClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint({"ResourceAsColor"})
        public void onClick(View view) {
            // Asks for confirmation first; nothing is removed unless the dialog reports confirmed.
            new MyDialog(DeviceItemFragment.this.context, R.style.dialog, "是否删除此设备", new MyDialog.OnCloseListener() {
                @Override
                @RequiresApi(
                        api = Build.VERSION_CODES.JELLY_BEAN_MR2
                )
                public void onClick(Dialog dialog, boolean confirmed, String text) {
                    if(confirmed) {
                        HashMap params = new HashMap();
                        params.put("id", DeviceItemFragment.this.mDeviceAddress);
                        final ZLoading loading = new ZLoading(DeviceItemFragment.this.context);
                        loading.showLoading("正在删除设备...");
                        // "User.unBind" runs through the bridge with the device address as "id";
                        // the loading view stays up until its callback.
                        DeviceItemFragment.this.webViewTool.callJs(DeviceItemFragment.this.bridgeWebView, "User.unBind", params, new WebViewTool.JsCallback() {
                            @Override
                            @RequiresApi(
                                    api = Build.VERSION_CODES.JELLY_BEAN_MR2
                            )
                            public void onCallBack(Object result) {
                                if(DeviceItemFragment.this.unBindListener != null) {
                                    // If this is the active device, both stored keys are removed
                                    // and the BLE service is disconnected before the page closes.
                                    if(((String)SPUtils.get(DeviceItemFragment.this.context, "BLUETOOTH_ADDRESS", "")).equals(DeviceItemFragment.this.mDeviceAddress)) {
                                        SPUtils.remove(DeviceItemFragment.this.context, "BLUETOOTH_ADDRESS");
                                        SPUtils.remove(DeviceItemFragment.this.context, "BLUETOOTH_NAME");
                                        BluetoothLeService service = BluetoothLeService.getInstance();
                                        if(service != null) {
                                            service.disconnect();
                                            try {
                                                // Blocks the callback's thread for 500 ms after the
                                                // disconnect, before the fragment is popped and the
                                                // host told.
                                                Thread.sleep(500L);
                                            } catch (InterruptedException ignored) {
                                            }
                                        }
                                    }

                                    // Pops first, then tells the host the removed address.
                                    DeviceItemFragment.this.getFragmentManager().popBackStack();
                                    DeviceItemFragment.this.unBindListener.afterDel(DeviceItemFragment.this.mDeviceAddress);
                                } else {
                                    DeviceItemFragment.this.getFragmentManager().popBackStack();
                                }

                                // Dismissed in both branches, after the page has been popped.
                                loading.dismiss();
                            }
                        });
                    }
                    // Runs for both answers; the unbind callback arrives later, after this
                    // dismiss.
                    dialog.dismiss();
                }
            }).setTitle("提示").show();
        }
    };
    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        @RequiresApi(
                api = Build.VERSION_CODES.JELLY_BEAN_MR2
        )
        public void onClick(View view) {
            // Disables the tapped button first, then passes this address and name to
            // Device.disconnectDevice.
            DeviceItemFragment.this.setBindEnble((Button)view);
            DeviceItemFragment.this.deviceModel.disconnectDevice(DeviceItemFragment.this.mDeviceAddress, DeviceItemFragment.this.mDeviceName);
            if(DeviceItemFragment.this.unBindListener != null) {
                DeviceItemFragment.this.unBindListener.afterBind();
            } else {
                DeviceItemFragment.this.getFragmentManager().popBackStack();
            }

        }
    };
    /**
     * Posted 10 seconds after the loud voice is set, to mute it again.
     */
    private Runnable setMuteVoiceRun = new Runnable() {
        @Override
        @RequiresApi(
                api = Build.VERSION_CODES.LOLLIPOP
        )
        public void run() {
            Lock.getLockInstance(DeviceItemFragment.this.context).setMuteVoice(DeviceItemFragment.this.context, BluetoothLeService.getInstance());
        }
    };
    private OnClickEvent findListener = new OnClickEvent() {
        @Override
        @RequiresApi(
                api = Build.VERSION_CODES.LOLLIPOP
        )
        public void click(View view) {
            BluetoothLeService service = BluetoothLeService.getInstance();
            Lock lock = Lock.getLockInstance(DeviceItemFragment.this.context);
            // connected to this very device: ring it, otherwise show its last known location
            if(service.getmConnectionState() == BluetoothProfile.STATE_CONNECTED && DeviceItemFragment.this.mDeviceAddress.equals(service.getmBluetoothDeviceAddress())) {
                // "VOICE" defaults to 1. Only then does the lock get the loud voice, muted again
                // after 10000 ms.
                if((Integer) SPUtils.get(DeviceItemFragment.this.context, "VOICE", 1) == 1) {
                    lock.setLargeVoice(DeviceItemFragment.this.context, service);
                    (new Handler()).postDelayed(DeviceItemFragment.this.setMuteVoiceRun, 10000L);
                }

                // The command is sent whether or not the voice was raised.
                DeviceItemFragment.this.runStop("FIND_FLASH1");
            } else {
                // Not connected to this device: ask the server for its bound-device record and its
                // last location.
                final HashMap params = new HashMap();
                params.put("id", DeviceItemFragment.this.mDeviceAddress);
                final ZLoading loading = new ZLoading(DeviceItemFragment.this.context);

                try {
                    loading.showLoading("正在查找定位...");
                    HttpRequestApi.doPostAsyn("/User.getBindDevice", params, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            loading.dismiss();
                            // A null reply stops here; the loading view is already closed.
                            if(result == null) {
                                return;
                            }

                            ArrayList list = (ArrayList)result;
                            if(list != null && list.size() > 0) {
                                // Only the first record is used.
                                HashMap device = (HashMap)list.get(0);
                                String location = (String)device.get("DEVICELOCATION");
                                if(location == null) {
                                    // the reply comes on the request's thread: the tip is shown on the UI thread
                                    ((Activity) DeviceItemFragment.this.context).runOnUiThread(() -> T.showOnTop(DeviceItemFragment.this.context, "暂未找到设备的最后位置"));
                                } else {
                                    // format: "lat,lon~time"
                                    String[] locationParts = location.split("~");
                                    // Example: "30.5,120.25~T" gives parts ["30.5,120.25", "T"],
                                    // then lat 30.5 and lon 120.25 after castToDouble.
                                    String coordinates = locationParts[0];
                                    String[] latLon = coordinates.split(",");
                                    Intent intent = new Intent(DeviceItemFragment.this.context, DeviceMapActivity.class);
                                    intent.putExtra("time", locationParts[1]);
                                    intent.putExtra("title", DeviceItemFragment.this.mDeviceName);
                                    intent.putExtra("unChangeLocation", true);
                                    intent.putExtra("lon", Utils.castToDouble(latLon[1]));
                                    intent.putExtra("lat", Utils.castToDouble(latLon[0]));
                                    // Opens the map with the location fixed in place, titled with
                                    // the device name and showing the time.
                                    DeviceItemFragment.this.startActivity(intent);
                                }

                            }
                        }
                    }, DeviceItemFragment.this.context);
                } catch (Exception e) {
                    // Failures while starting the request close the loading view and are only
                    // logged.
                    loading.dismiss();
                    Log.d("DeviceItemFragment", e.getMessage());
                }
            }

        }
    };

    /**
     * Host callbacks for a delete, a bind and a rename on this page.
     */
    public interface UnBindListener {
        void afterDel(String address);

        void afterBind();

        void afterUpdate(String address, String name);
    }
}
