package com.gallalor.taskmanagerpro;

import android.os.Build;

public class DeviceUtil {

    /**
     * Build.VERSION.SDK, the text form that every SDK level has.
     */
    public static String getSDKVersion() {
        return Build.VERSION.SDK;
    }

    /**
     * 0 when the text is not a number.
     */
    public static int getSDKVersionInt() {
        return NumberUtil.toInt(getSDKVersion());
    }
}
