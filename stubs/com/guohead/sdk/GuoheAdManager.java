/*
 * Stand-in for the ad service's manager: it holds no connection, so finishing only logs.
 */
package com.guohead.sdk;

import android.content.Context;
import android.util.Log;

public class GuoheAdManager {

    public static void finish(Context context) {
        Log.i("GuoheAdManager", "finish " + context.getClass().getName());
    }
}
