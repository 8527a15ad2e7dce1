/*
 * Callback pair a receiver can invoke with its context and intent before and after its work.
 */
package com.obdenor;

import android.content.Context;
import android.content.Intent;

public interface ReceiverBooleanListener {
    //执行方法之前，返回是否成功回调
    public boolean runReceiverBoolean(Context context, Intent intent);
    //执行方法之后回调
    public void runReceiverAfter(Context context, Intent intent);
}
