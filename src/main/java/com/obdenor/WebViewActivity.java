/*
 * Hosts a bridge-enabled web view that loads either a bundled page named by the "htmlName" extra
 * or a remote page from the "webUrl" extra; "htmlName" wins when both are present. For bundled
 * pages it registers JavaScript handlers that log the user in, open the contact picker, drive the
 * header's next button and show or hide a single loading dialog. The contact flow crosses an
 * activity round-trip: the "getContact" handler starts the picker, onActivityResult receives the
 * pick, and setContact pushes name and phone back into the page through a JavaScript call. Back
 * key presses step through web history before leaving the activity.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;

import api.HttpRequestApi;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.zuipro.obdenor.R;

import common.SerializableMap;
import common.Utils;
import common.WebViewTool;

import java.util.HashMap;
import java.util.Map;

import model.User;

import third.HeaderBar;
import third.ZLoading;

public class WebViewActivity extends BaseActivity {
    public static final String SHOW_NEW_ACCOUNT_TIP = "SHOW_NEW_ACCOUNT_TIP";
    public static final String USERNAME="NAME";
    public static final String USERID="USERID";
    public static final String SID="ID";
    public static final String MOBILE2="MOBILE2";
    public static final String NAME2="NAME2";
    public static final String ACCOUNT="ACCOUNT";
    public static final String PASSWORD="PASSWORD";
    public static final String MOBILE="MOBILE";
    public static final String BIND_LIST="BIND_LIST";
    public static final String SCENES="SCENARIOLIST";
    public static final String BIND="BINDLIST";
    public static final String BLUETOOTH_NAME ="BLUETOOTH_NAME";
    public static final String BLUETOOTH_ADDRESS ="BLUETOOTH_ADDRESS";
    public static final String  SAFE_SETTINGS="SAFE_SETTINGS";
    public static final String  POINT="POINT";
    private BridgeWebView bridgeWebView;
    private WebViewTool webViewTool;
    private  HeaderBar headerBar;
    private static final int PICK_CONTACT = 1;
    private ZLoading zLoading;
    /**
     * Opens the default host with the given channel path and an empty title.
     */
    public static void toWebUrlView(Context context,String channel){
        toWebUrlView(context, "https://www.app-host.example",channel,"");
    }
    public static void toWebUrlView(Context context,String url,String channel,String title){
        Intent intent=new Intent(context,WebViewActivity.class);
        intent.putExtra("title",title);
        // The separator is chosen by looking only at the channel. For example, channel "/a?x=1"
        // yields url+"/a?x=1&nt=<uptime>", while "/a" yields url+"/a?nt=<uptime>". The
        // elapsed-uptime value makes each launch's URL differ.
        intent.putExtra("webUrl",url+channel+(channel.indexOf("?")>-1?"&":"?")+"nt="+SystemClock.elapsedRealtime());
        ((Activity)context).startActivity(intent);
    }
    @Override
    @SuppressLint("WrongViewCast")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        String htmlName =getIntent().getStringExtra("htmlName");
        String title=getIntent().getStringExtra("title");
        String webUrl=getIntent().getStringExtra("webUrl");
        Bundle bundle  =getIntent().getExtras();

        // When no "map" extra was passed, a null map is handed to initWebView.
        SerializableMap serializableMap= (SerializableMap) bundle.get("map");
        bridgeWebView= (BridgeWebView) findViewById(R.id.webview);
        headerBar= (HeaderBar) findViewById(R.id.header_bar);
        // A null title leaves the header title untouched.
        if(title!=null){
            headerBar.setTitleVal(title);
        }

        webViewTool=WebViewTool.getWebViewToolInstance();
        // Captured so the anonymous handlers can reach the private loading helpers and pass this
        // activity on to User.
        final WebViewActivity activity=this;
        if(htmlName!=null){
            webViewTool.initWebView(bridgeWebView,this,htmlName,serializableMap==null?null:serializableMap.getMap());
            bridgeWebView.registerHandler("login", new BridgeHandler() {
                public void handler(String data, CallBackFunction function) {
                    activity.hideLoading();
                    // "".equals is null-safe, so an empty or null payload skips the login and only
                    // closes the dialog.
                    if(!"".equals(data) && data!=null){
                        HashMap map= (HashMap) Utils.fromJSon(data,false);
                        new User(activity).login(map);
                    }
                }
            });
            bridgeWebView.registerHandler("getContact", new BridgeHandler() {
                public void handler(String data, CallBackFunction function) {
                    // The picked contact comes back in onActivityResult under this same request
                    // code.
                    User.chooseContact(activity,WebViewActivity.PICK_CONTACT);
                }
            });
            bridgeWebView.registerHandler("autoComplete", new BridgeHandler() {
                public void handler(String data, CallBackFunction function) {
                    // "register" turns the header's next button into a submit control: its click
                    // shows the loading dialog and asks the page to run User.register. Any other
                    // value hides the button, and "success" also closes the dialog.
                    if("register".equals(data)){
                        headerBar.setNextTxt("完成");
                        headerBar.showNextTxt();
                        headerBar.setNextListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.showLoading("正在注册中...");
                                webViewTool.callJs(bridgeWebView,"User.register",null,null);
                            }
                        });
                    }else{
                        if("success".equals(data)){
                            activity.hideLoading();
                        }
                        headerBar.hideNext();
                    }
                }
            });
            bridgeWebView.registerHandler("loading", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                   // The payload becomes the dialog text, but see showLoading for why a call made
                   // while a dialog is held shows nothing new.
                   showLoading(data);
                }
            });
            bridgeWebView.registerHandler("hideLoading", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    activity.hideLoading();
                }
            });
        }else if(webUrl!=null){
            // Remote pages get no JavaScript handlers, so the login, contact and loading calls
            // only work for bundled pages.
            webViewTool.initHttpWebView(bridgeWebView,this,webUrl);
        }
    }
    /**
     * Only one dialog is held at a time. If the field is already set, the call does nothing, so a
     * new message appears only after hideLoading has cleared the field.
     */
    private void showLoading(String val){
        if(zLoading==null){
            zLoading=new ZLoading(this);
            zLoading.showLoading(val);
        }
    }
    /**
     * The field is nulled after dismissing so that the next showLoading builds a fresh dialog.
     */
    private void hideLoading(){
        if(zLoading!=null && zLoading.isShowing()){
            zLoading.dismiss();
            zLoading=null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back press while the page has history, so the activity finishes only from
        // the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && bridgeWebView.canGoBack()) {
            bridgeWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Sends a map with "phone" and "name" to the page's User.setContact function, passing no
     * callback.
     */
    private void setContact(String name, String mobilePhone ){
        HashMap maps = new HashMap();
        maps.put("phone", mobilePhone);
        maps.put("name", name);
        webViewTool.callJs(bridgeWebView,"User.setContact",maps,null);
    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check whether the result is ok
        if (resultCode == RESULT_OK) {
            // Check for the request code
            switch (requestCode) {
                case PICK_CONTACT:
                    // contactResult resolves the picked contact into a map. A contact without a
                    // phone is dropped, so the page never receives a missing number.
                    User.contactResult(this, data, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            Map contact= (Map) result;
                            if(contact!=null && contact.get("phone")!=null){
                                setContact((String) contact.get("name"),(String) contact.get("phone"));
                            }
                        }
                    });
                    break;
            }
        }
    }
}
