/*
 * Single no-argument method that implementers run when notified.
 */
package com.obdenor;

public interface FragmentCallback {
    void onCallback();
}
