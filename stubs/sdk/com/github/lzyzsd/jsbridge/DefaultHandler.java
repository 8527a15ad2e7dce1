// Stand-in for the jsbridge library's DefaultHandler (not served): answers calls to handlers
// nobody registered, with no data.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(null);
        }
    }
}
