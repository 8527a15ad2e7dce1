/*
 * Holds one lazily created instance that prepares a BridgeWebView in one of two ways: initWebView
 * loads a local page chosen by name, with query parameters that include client info, and registers
 * an "alert" handler for JavaScript, while initHttpWebView loads any URL with storage and
 * geolocation turned on. Either init method stores the web view in a field that the getter and
 * setter share. callJs sends a value as JSON to a named JavaScript handler and passes the reply,
 * decoded by Utils.fromJSon without the data envelope, to a JsCallback.
 */
package common;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebSettings;

import api.HttpRequestApi;

import application.MyProfile;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 视图WebView网页，工具单例
 */

public class WebViewTool {

    private final int TIME_OUT = 10 * 1000;
    private final int SLEEP_TIME = 100;
    private static WebViewTool webViewTool;
    private Object obj;
    private String result = null;
    /**
     * Last web view given to either init method or to the setter.
     */
    private BridgeWebView bridgeWebView = null;
    /**
     * Set only by the local-page initWebView.
     */
    private Context context;


    private WebViewTool() {

    }


    public BridgeWebView getBridgeWebView() {
        return bridgeWebView;
    }

    public void setBridgeWebView(BridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
    }

    public static WebViewTool getWebViewToolInstance() {
        // Created on the first call and reused afterward.
        if (webViewTool == null) {
            webViewTool = new WebViewTool();
        }
        return webViewTool;
    }

    /**
     * 初始化webView
     *
     * @param bridgeWebView
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Object initWebView(BridgeWebView bridgeWebView, final Context context) {
        // Opens the page named "index".
        return initWebView(bridgeWebView, context, "index");
    }

    /**
     * 初始化webView
     *
     * @param bridgeWebView
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Object initWebView(BridgeWebView bridgeWebView, final Context context, String handlerName) {
        return initWebView(bridgeWebView, context, handlerName, null);
    }

    /**
     * 初始化webView
     *
     * @param bridgeWebView
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Object initWebView(BridgeWebView bridgeWebView, final Context context, String handlerName, Map<String, Object> params) {
        String htmlPath;
        // A null or empty name falls back to "index".
        if (handlerName == null || "".equals(handlerName)) {
            handlerName = "index";
        }

        this.context = context;
        this.bridgeWebView = bridgeWebView;


        // 获得设置属性
        WebSettings webSettings = bridgeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A caller-supplied map is modified in place by adding "clientInfo".
        if (params == null) {
            params = new HashMap<>();
        }
        // SystemUtil.getClientInfo serialized as JSON; this overwrites any "clientInfo" value the
        // caller set.
        params.put("clientInfo", JSON.toJSONString(SystemUtil.getClientInfo(context)));
        // Replaces "index.html" in MyProfile.HTMLURL with the handler name, e.g. "order" gives
        // "order.html", and appends the string from HttpRequestApi.getParamStringBuffer.
        htmlPath = MyProfile.HTMLURL.replace("index.html", handlerName + ".html")
                + HttpRequestApi.getParamStringBuffer(context, params);

        // 默认的handler
        bridgeWebView.setDefaultHandler(new DefaultHandler());
        //设置可以支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        bridgeWebView.loadUrl(htmlPath);

        bridgeWebView.registerHandler("alert", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Passes the JavaScript data to T.showOnTop, then replies with null so a callback
                // on the page side still receives an answer.
                T.showOnTop(context, data);
                if (function != null) {
                    function.onCallBack(null);
                }
            }

        });
        // The return value is null in every case.
        return null;
    }

    /**
     * 加载网络页面
     *
     * @param bridgeWebView
     * @param context
     * @param url
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Object initHttpWebView(BridgeWebView bridgeWebView, final Context context, String url) {
        // Unlike initWebView, this does not store the context.
        this.bridgeWebView = bridgeWebView;
        // 获得设置属性
        WebSettings webSettings = bridgeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //是否允许在WebView中访问内容URL（Content Url）
        webSettings.setAllowContentAccess(true);
        //不允许file协议页面访问其他file URL
        webSettings.setAllowFileAccessFromFileURLs(false);
        //不允许file协议页面访问任意来源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        // getDir returns the app-private "database" directory and creates it if needed; it is used
        // below as the geolocation database path.
        String dir = context.getDir("database", Context.MODE_PRIVATE).getPath();
        //启用地理定位
        webSettings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(dir);
        //开启DomStorage缓存
        webSettings.setDomStorageEnabled(true);

        bridgeWebView.setDefaultHandler(new DefaultHandler());
        //加载需要显示的网页
        bridgeWebView.loadUrl(url);
        return null;
    }


    /**
     * 回调
     *
     * @param bridgeWebView
     * @param handlerName
     * @param data
     * @param jsCallback
     */
    public void callJs(BridgeWebView bridgeWebView, String handlerName, Object data, final JsCallback jsCallback) {
        // The value is sent as JSON text, so a plain String arrives quoted.
        bridgeWebView.callHandler(handlerName, JSON.toJSONString(data), new CallBackFunction() {
            @Override
            public void onCallBack(String dataStr) {
                if (jsCallback != null) {
                    // The reply is decoded without the data envelope; malformed or null replies
                    // give null data.
                    Object data = Utils.fromJSon(dataStr, false);
                    jsCallback.onCallBack(data);
                }
            }
        });
    }

    /**
     * Receives the decoded JavaScript reply from callJs.
     */
    public interface JsCallback {
        public void onCallBack(Object data);

    }

}
