/*
 * Single callback receiving a BDLocation from the Baidu location SDK.
 */
package com.obdenor;

import com.baidu.location.BDLocation;

public interface ReceiverLocationListener {
    public void runReceiver(BDLocation bdLocation);
}
