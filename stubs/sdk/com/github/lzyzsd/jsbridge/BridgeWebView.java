// Stand-in for the jsbridge library's BridgeWebView (not served). Skeleton; the Rhino page runner follows.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultHandler(BridgeHandler handler) {
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
    }
}
