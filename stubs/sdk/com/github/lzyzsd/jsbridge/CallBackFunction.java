// Stand-in for the jsbridge library's CallBackFunction (not served): the answer to a bridge call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
