/*
 * Declares a callback that receives a context together with a string key and value.
 */
package com.obdenor;

import android.content.Context;

public interface LockerCallback {
    void onCallback(Context context, String key, String value);
}
