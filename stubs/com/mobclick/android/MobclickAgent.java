/*
 * Stand-in for the analytics service's client: nothing is sent anywhere; each call writes what it
 * would record to the Android log under the tag MobclickAgent.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onError(Context context) {
        Log.i(TAG, "error reports on for " + context.getClass().getName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "event " + event + " " + label);
    }
}
