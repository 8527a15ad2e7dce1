/*
 * Single callback taking the context and intent a receiver delivers.
 */
package com.obdenor;

import android.content.Context;
import android.content.Intent;

public interface ReceiverListener {
    public void runReceiver(Context context, Intent intent);
}
