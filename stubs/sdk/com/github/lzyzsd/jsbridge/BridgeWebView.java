// Stand-in for the jsbridge library's BridgeWebView (not served). The web engine is a host that
// doesn't run here, so this view hands a local page's scripts to Rhino (interpreted): loadUrl
// ("file:///android_asset/NAME.html?QUERY") reads the asset and, posted to the main looper as a real
// page load finishes later, runs its <script> blocks (inline, or src= another asset) with the globals a bridge page has:
// window, location.search/href, document.addEventListener ('WebViewJavascriptBridgeReady' fires
// after the scripts), console.log, a synchronous XMLHttpRequest (open, setRequestHeader, send,
// onreadystatechange/onload, readyState, status, responseText), APIHOST (the system property
// obdenor.apihost, when set) and WebViewJavascriptBridge (registerHandler, callHandler, init).
// Java registerHandler/callHandler meet the page's callHandler/registerHandler both ways with data
// strings (JSON text) and callbacks; evaluateJavascript runs script in the page. Calls made before
// the page has run wait for it; calls from other threads are posted to the main looper; once the page
// runs, calls run at once on the main thread. Remote (http/https) pages are only recorded (getUrl).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    private static final String ASSET = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("\\ssrc=[\"']([^\"']+)[\"']");
    /**
     * The page has no DOM here: document has only addEventListener, which keeps just the
     * WebViewJavascriptBridgeReady listeners and drops others such as DOMContentLoaded or load, so
     * page code that touches elements throws in Rhino. The bridge object lacks the library's send,
     * and this XMLHttpRequest ignores open's async flag: send blocks and calls onreadystatechange
     * only once, at readyState 4, where a browser reports each state.
     */
    private static final String PRELUDE = "var window = this, self = this;\n"
            + "var location = {search: __search, href: __href}; window.location = location;\n"
            + "var console = {log: function () { __native.log(Array.prototype.join.call(arguments, ' ')); }};\n"
            + "console.info = console.warn = console.error = console.log;\n"
            + "var __ready = [];\n"
            + "var document = {addEventListener: function (n, f) { if (n == 'WebViewJavascriptBridgeReady') __ready.push(f); }};\n"
            + "window.addEventListener = document.addEventListener;\n"
            + "function __str(d) { return d == null ? null : typeof d == 'string' ? d : JSON.stringify(d); }\n"
            + "var WebViewJavascriptBridge = (function () {\n"
            + "  var handlers = {}, callbacks = {}, seq = 0, defaultHandler = null;\n"
            + "  return {\n"
            + "    init: function (f) { defaultHandler = f; },\n"
            + "    registerHandler: function (n, f) { handlers[n] = f; },\n"
            + "    callHandler: function (n, d, f) { var id = null; if (typeof d == 'function') { f = d; d = null; }\n"
            + "      if (f) { id = 'js_cb_' + (++seq); callbacks[id] = f; } __native.send(String(n), __str(d), id); },\n"
            + "    _fromJava: function (n, d, id) { var h = handlers[n] || defaultHandler; if (!h) return;\n"
            + "      h(d, function (r) { if (id) __native.respond(id, __str(r)); }); },\n"
            + "    _callback: function (id, d) { var f = callbacks[id]; delete callbacks[id]; if (f) f(d); }\n"
            + "  };\n"
            + "})();\n"
            + "function XMLHttpRequest() { this.readyState = 0; this.status = 0; this.responseText = ''; this._h = {}; }\n"
            + "XMLHttpRequest.prototype.open = function (m, u) { this._m = String(m); this._u = String(u); this.readyState = 1; };\n"
            + "XMLHttpRequest.prototype.setRequestHeader = function (k, v) { this._h[k] = String(v); };\n"
            + "XMLHttpRequest.prototype.send = function (b) {\n"
            + "  var r = String(__native.http(this._m, this._u, JSON.stringify(this._h), b == null ? null : String(b))), i = r.indexOf('\\n');\n"
            + "  this.status = parseInt(r.substring(0, i), 10); this.responseText = r.substring(i + 1); this.readyState = 4;\n"
            + "  if (this.onreadystatechange) this.onreadystatechange();\n"
            + "  if (this.status && this.onload) this.onload(); if (!this.status && this.onerror) this.onerror();\n"
            + "};\n";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    /**
     * Calls to handlers that nobody registered are answered with null here, while the library's
     * DefaultHandler answers with a fixed text.
     */
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler main = new Handler(Looper.getMainLooper());
    // calls waiting for the page to run; null while a page is running
    private List<Runnable> waiting = new ArrayList<>();
    private ScriptableObject scope;
    private String url;
    private int loads, seq;

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) handlers.put(handlerName, handler);
    }

    public void callHandler(final String handlerName, final String data, final CallBackFunction callBack) {
        onPage(new Runnable() {
            @Override
            public void run() {
                String id = null;
                if (callBack != null) {
                    id = "java_cb_" + (++seq);
                    callbacks.put(id, callBack);
                }
                call("_fromJava", handlerName, data, id);
            }
        });
    }

    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);
        this.url = url;
        // A javascript: URL counts as a navigation in this stub. It drops the running page's scope
        // and makes later calls wait for a page that never runs, whereas WebView runs such a
        // script in the current page.
        scope = null;
        if (waiting == null) waiting = new ArrayList<>();
        final int load = ++loads;
        if (url != null && url.startsWith(ASSET)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (load == loads) runPage(url);
                }
            });
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void evaluateJavascript(final String script, final ValueCallback<String> resultCallback) {
        onPage(new Runnable() {
            @Override
            public void run() {
                org.mozilla.javascript.Context cx = enter();
                try {
                    Object r = cx.evaluateString(scope, script, "evaluateJavascript", 1, null);
                    Object json = r instanceof Undefined ? null : NativeJSON.stringify(cx, scope, r, null, null);
                    if (resultCallback != null) resultCallback.onReceiveValue(json instanceof String ? (String) json : "null");
                } catch (RhinoException e) {
                    Log.w(TAG, "evaluateJavascript: " + e.getMessage());
                    if (resultCallback != null) resultCallback.onReceiveValue("null");
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }
        });
    }

    private void onPage(final Runnable r) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    onPage(r);
                }
            });
        } else if (waiting != null) {
            waiting.add(r);
        } else {
            r.run();
        }
    }

    private static org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        WrapFactory wrap = new WrapFactory();
        wrap.setJavaPrimitiveWrap(false);
        cx.setWrapFactory(wrap);
        return cx;
    }

    private void runPage(String url) {
        String rest = url.substring(ASSET.length());
        int hash = rest.indexOf('#');
        if (hash >= 0) rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        String name = q >= 0 ? rest.substring(0, q) : rest;
        String html = asset(name);
        if (html == null) return;
        org.mozilla.javascript.Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__native", org.mozilla.javascript.Context.javaToJS(new Native(), scope));
            ScriptableObject.putProperty(scope, "__search", q >= 0 ? rest.substring(q) : "");
            ScriptableObject.putProperty(scope, "__href", url);
            String apihost = System.getProperty("obdenor.apihost");
            if (apihost != null) ScriptableObject.putProperty(scope, "APIHOST", apihost);
            cx.evaluateString(scope, PRELUDE, "bridge", 1, null);
            Matcher m = SCRIPT.matcher(html);
            while (m.find()) {
                Matcher src = SRC.matcher(m.group(1));
                // A src is only read as an asset relative to the page's folder, so a script from
                // http or https is not fetched, while a WebView would load it.
                String file = src.find() ? name.substring(0, name.lastIndexOf('/') + 1) + src.group(1) : name;
                String script = file.equals(name) ? m.group(2) : asset(file);
                try {
                    if (script != null) cx.evaluateString(scope, script, file, 1, null);
                } catch (RhinoException e) {
                    Log.w(TAG, name + ": " + e.getMessage());
                }
            }
            cx.evaluateString(scope, "for (var i = 0; i < __ready.length; i++) __ready[i]({bridge: WebViewJavascriptBridge});", "bridge", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        List<Runnable> calls = waiting;
        waiting = null;
        for (Runnable r : calls) r.run();
    }

    private void call(String function, Object... args) {
        org.mozilla.javascript.Context cx = enter();
        try {
            Scriptable bridge = (Scriptable) scope.get("WebViewJavascriptBridge", scope);
            ((Function) ScriptableObject.getProperty(bridge, function)).call(cx, scope, bridge, args);
        } catch (RhinoException e) {
            Log.w(TAG, function + ": " + e.getMessage());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private String asset(String name) {
        try (InputStream in = getContext().getAssets().open(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "no asset " + name + ": " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** What the page's script reaches of the host: the bridge's messages, the network and the log. */
    public class Native {
        public void send(String handlerName, String data, final String callbackId) {
            BridgeHandler handler = handlers.get(handlerName);
            (handler != null ? handler : defaultHandler).handler(data, new CallBackFunction() {
                @Override
                public void onCallBack(final String response) {
                    if (callbackId == null) return;
                    onPage(new Runnable() {
                        @Override
                        public void run() {
                            call("_callback", callbackId, response);
                        }
                    });
                }
            });
        }

        public void respond(String callbackId, String data) {
            CallBackFunction callBack = callbacks.remove(callbackId);
            if (callBack != null) callBack.onCallBack(data);
        }

        public void log(String text) {
            Log.i(TAG, text);
        }

        /** Returns the status, a line break and the body; status 0 when nothing answered. */
        public String http(String method, String address, String headersJson, String body) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                Map<String, Object> headers = com.alibaba.fastjson.JSON.parseObject(headersJson);
                for (Map.Entry<String, Object> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                if (body != null) {
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                conn.disconnect();
                return status + "\n" + text;
            } catch (Exception e) {
                Log.w(TAG, "XMLHttpRequest " + address + ": " + e);
                return "0\n";
            }
        }
    }
}
