/*
 * Device screen where the user picks one of two spec codes and then sees device details. Tapping
 * the black or white layout sets spec and turns the matching label green; two other layouts open
 * product web pages. getDeviceInfo calls the page function Device.getDeviceInfo with the name and
 * address. The answer passes through deviceHandler, which fills title and info views found in the
 * host activity. The host reads getSpec and getEditDeviceTxt when the user moves on.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.Utils;
import common.WebViewTool;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class DeviceFragment extends BaseFragment {
    private String mDeviceName;
    private String mDeviceAddress;
    private FragmentCallback fragmentCallback;

    private WebViewTool webViewTool;
    private BridgeWebView bridgeWebView;
    /**
     * Starts on the code that the black layout also sets, so a spec exists even if the user never
     * taps either layout.
     */
    private String spec = "Z2156B";
    private TextView blackLabel;
    private TextView whiteLabel;
    private Context context;

    /**
     * Dependencies arrive through this constructor instead of fragment arguments, which is why the
     * ValidFragment lint check is suppressed on the class.
     */
    public DeviceFragment(Context context,WebViewTool webViewTool, BridgeWebView bridgeWebView, String mDeviceName, String mDeviceAddress, FragmentCallback fragmentCallback) {
        this.context = context;
        this.webViewTool = webViewTool;
        this.bridgeWebView = bridgeWebView;
        this.mDeviceName = mDeviceName;
        this.mDeviceAddress = mDeviceAddress;
        this.fragmentCallback = fragmentCallback;
    }

    public String getEditDeviceTxt(){
        // Picks the white pack name when spec is the white layout's code and the black pack name
        // for any other value, then appends the current four-digit year in brackets.
        String title = "Z214W".equals(spec)?getText(R.string.white_pack_name).toString():getText(R.string.black_pack_name).toString();
        return title+"("+Utils.nowString("yyyy")+")";
    }

    public String getSpec() {
        return spec;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_device, container, false);

        initView(view);

        return view;
    }

    public void initView(View view){

        LinearLayout ridingPackLayout = (LinearLayout)view.findViewById(R.id.riding_pack_layout);
        LinearLayout workPackLayout = (LinearLayout)view.findViewById(R.id.work_pack_layout);
        blackLabel = (TextView)view.findViewById(R.id.radioButton);
        whiteLabel = (TextView)view.findViewById(R.id.radioButton2);

        LinearLayout blackLayout = (LinearLayout)view.findViewById(R.id.black_layout);
        LinearLayout whiteLayout = (LinearLayout)view.findViewById(R.id.white_layout);

        blackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spec = "Z2156B";
                blackLabel.setTextColor(getResources().getColor(R.color.fontGreenColor));
                whiteLabel.setTextColor(getResources().getColor(R.color.fontColor));
            }
        });

        whiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spec = "Z214W";
                blackLabel.setTextColor(getResources().getColor(R.color.fontColor));
                whiteLabel.setTextColor(getResources().getColor(R.color.fontGreenColor));
            }
        });

        ridingPackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.toWebUrlView(context,"/product.html#Z2BK");
            }
        });

        workPackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.toWebUrlView(context,"/product.html#Z1BCB");
            }
        });
    }

    public static final int GET_DEVICE_INFO = 10001;

    private Handler deviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a map; its title and value strings fill the views, and a missing one
            // shows as empty text. Views are looked up through the activity, so nothing is shown
            // once getActivity returns null.
            if(msg.what == GET_DEVICE_INFO) {
                Activity activity = DeviceFragment.this.getActivity();
                HashMap deviceInfo = (HashMap) msg.obj;
                String title = (String) deviceInfo.get("title");
                String value = (String) deviceInfo.get("value");

                if(activity == null) return false;
                TextView titleView =  (TextView)activity.findViewById(R.id.device_title);
                TextView infoView =  (TextView)activity.findViewById(R.id.device_info);

                titleView.setText(title == null? "": title);
                infoView.setText(value == null? "": value);
            }
            return false;
        }
    });

    public void getDeviceInfo() {
        Map param = new HashMap();
        param.put("name", mDeviceName);
        param.put("address", mDeviceAddress);

        webViewTool.callJs(bridgeWebView, "Device.getDeviceInfo", param, new WebViewTool.JsCallback() {
            @Override
            public void onCallBack(Object result) {
                // A null answer is dropped. Other answers go through deviceHandler so the views
                // are updated on the thread that created the handler rather than inside the
                // JavaScript callback.
                if(result == null) return;
                Message msg = Message.obtain();
                msg.what = GET_DEVICE_INFO;
                msg.obj = result;
                deviceHandler.sendMessage(msg);
            }
        });
    }
}
