/*
 * Static helpers shared across the app. They cover launcher shortcuts, version codes, a cached
 * device identifier, starting activities, toasts, SD card state, launch and settings intents, and
 * an ongoing notification. Tapping that notification starts EndTaskService, which in turn uses
 * isTaskSystem to spare core processes. Two pieces of static state live here: sUniquelyCode caches
 * the identifier after its first successful lookup, and fdTargetSdkVersion holds a reflective
 * field resolved once when the class loads.
 */
package com.gallalor.taskmanagerpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;

public class GlobalUtil {

    private static final String TAG = GlobalUtil.class.getSimpleName();
    /**
     * Broadcast action that launchers listen for to add a home-screen shortcut.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    /**
     * Cache filled by getUUID; it stays empty until a lookup returns a non-empty value.
     */
    private static String sUniquelyCode;

    /**
     * Asks the launcher to add a shortcut with the app icon and name that fires shortcutIntent.
     * The duplicate extra set to false asks the launcher not to add a second copy.
     */
    public static void createShortCut(Context context, Intent shortcutIntent) {
        Intent installIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        installIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        context.sendBroadcast(installIntent);
    }

    /**
     * Checks whether any launcher favorite's stored intent text contains packageName. It queries
     * the launcher settings provider, switching to the launcher2 authority when the SDK version is
     * above 7. Any query error counts as the shortcut existing, so a failure returns true rather
     * than false.
     */
    public static boolean shortcutExists(Context context, String packageName) {
        String auth = "com.android.launcher.settings";
        if (NumberUtil.toInt(DeviceUtil.getSDKVersion()) > 7)
            auth = "com.android.launcher2.settings";
        Uri CONTENT_URI = Uri.parse("content://" + auth + "/favorites?notify=true");
        Cursor c = null;
        boolean exist = false;
        try {
            c = context.getContentResolver().query(CONTENT_URI, new String[]{"intent"},
                    "intent like ?", new String[]{"%" + packageName + "%"}, null);
            if (c != null && c.moveToFirst()) {
                exist = true;
            }
        } catch (Exception e) {
            exist = true;
        } finally {
            if (c != null) {
                try {
                    // A close failure is ignored so that it cannot replace the result already
                    // computed.
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return exist;
    }

    /**
     * Returns this app's own version code, or 1 if the package manager cannot find it.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Unlike the overload above, a missing package is passed on to the caller as
     * NameNotFoundException instead of giving a default.
     */
    public static int getVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        return packageInfo.versionCode;
    }

    /**
     * Returns the telephony device id, falling back to the Wi-Fi MAC address when that id is
     * empty. The first non-empty result is cached in the static field, so later calls skip both
     * system lookups.
     */
    public static String getUUID(Context context) {
        if (TextUtils.isEmpty(sUniquelyCode)) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            sUniquelyCode = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(sUniquelyCode)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                sUniquelyCode = wifiManager.getConnectionInfo().getMacAddress();
            }
        }
        return sUniquelyCode;
    }

    /**
     * Starts the activity class explicitly from the given context; the two overloads below add
     * flags or extras to the same intent.
     */
    public static void callActivity(Context context, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    public static void callActivity(Context context, Class<?> cls, int flags) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static void callActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void shortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void longToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static boolean isSDCardMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Resolved once in the static block; it stays null if ApplicationInfo has no targetSdkVersion
     * field, and getTargetSdkVersion then reports unknown.
     */
    private static Field fdTargetSdkVersion = null;
    static {
        try {
            fdTargetSdkVersion = ApplicationInfo.class.getDeclaredField("targetSdkVersion");
        } catch (Exception e) {
            Log.d(TAG, "Current SDK version do not support 'targetSdkVersion' property.");
        }
    }

    /**
     * Reads targetSdkVersion reflectively from ai and returns it as text, such as "8". A missing
     * field or a failed read gives the localized unknown string, so the result is never null.
     */
    static String getTargetSdkVersion(Context ctx, ApplicationInfo ai) {
        if (fdTargetSdkVersion != null) {
            try {
                return String.valueOf(fdTargetSdkVersion.get(ai));
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return ctx.getString(R.string.unknown);
    }

    /**
     * Prefers the package's own launch intent. cloneFilter keeps only its action, data, type,
     * component and categories before the brought-to-front flag is added. If there is no launch
     * intent, it builds a MAIN intent only when the package declares exactly one activity. Zero or
     * several activities, an unknown package, or any exception give null.
     */
    public static Intent getAppLaunchIntent(PackageManager pm, String pkgName) {
        Intent intent = null;
        try {
            if ((intent = pm.getLaunchIntentForPackage(pkgName)) != null) {
                intent = intent.cloneFilter();
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            } else {
                PackageInfo pkginfo = getPackageInfo(pm, pkgName);
                if (pkginfo != null && pkginfo.activities != null &&
                        pkginfo.activities.length == 1) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.setClassName(pkginfo.packageName, pkginfo.activities[0].name);
                } else {
                    intent = null;
                }
            }
        } catch (Exception e) {
            intent = null;
        }

        return intent;
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    private static PackageInfo getPackageInfo(PackageManager pm, String pkgName) {
        PackageInfo ret = null;
        try {
            ret = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) { }
        return ret;
    }

    /**
     * Delegates by package name, so packageInfo and its applicationInfo must be non-null.
     */
    public static Intent getAppLaunchIntent(PackageManager pm, PackageInfo packageInfo) {
        return getAppLaunchIntent(pm, packageInfo.applicationInfo.packageName);
    }

    /**
     * Shows or removes the ongoing notification whose tap starts EndTaskService. Ongoing plus
     * no-clear keeps users from swiping it away, so the show=false branch is its only removal
     * path.
     */
    public static void updateTaskIcon(Context ctx, boolean show) {
        if (show) {
            Intent it = new Intent(ctx, EndTaskService.class);
            PendingIntent pi = PendingIntent.getService(ctx, 0, it, 0);
            Notification nc = new Notification(R.drawable.icon, null, System.currentTimeMillis());
            nc.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            nc.setLatestEventInfo(ctx,
                    ctx.getString(R.string.task_widget_name),
                    ctx.getString(R.string.task_icon_hint),
                    pi);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Both branches use this same id, so cancel removes exactly the notification posted
            // here.
            nm.notify(Integer.MAX_VALUE - 1, nc);
        } else {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancel(Integer.MAX_VALUE - 1);
        }
    }

    /**
     * Builds a MAIN intent for a class in the settings package and returns it only if some
     * activity resolves it, giving null on devices that lack that screen.
     */
    static Intent getSettingsIntent(PackageManager pm, String clzName) {
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.setClassName("com.android.settings", clzName);
        List<ResolveInfo> acts = pm.queryIntentActivities(it, 0);
        if (acts.size() > 0) {
            return it;
        }
        return null;
    }

    /**
     * Prefix match against a fixed list, so "system_server" or "android.process.acore" both count
     * as system. EndTaskService never kills a matched process.
     */
    public static boolean isTaskSystem(String processName) {
        return processName.startsWith("android") || processName.startsWith("com.android.phone") ||
                processName.startsWith("com.android.launcher") ||
                processName.startsWith("com.android.providers.contacts") ||
                processName.startsWith("com.android.providers.userdictionary") ||
                processName.startsWith("com.android.providers.media") ||
                processName.startsWith("com.android.providers.drm") ||
                processName.startsWith("com.android.providers.downloads") ||
                processName.startsWith("com.android.providers.telephony") ||
                processName.startsWith("com.android.providers.settings") ||
                processName.startsWith("com.android.providers.calendar") ||
                processName.startsWith("com.android.providers.subscribedfeeds") ||
                processName.startsWith("com.android.bugreport") ||
                processName.startsWith("com.android.inputmethod.latin") ||
                processName.startsWith("com.android.googlesearch") ||
                processName.startsWith("com.android.providers.im") ||
                processName.startsWith("com.android.contacts") ||
                processName.startsWith("com.android.fallback") ||
                processName.startsWith("com.android.development") ||
                processName.startsWith("com.android.term") ||
                processName.startsWith("com.android.soundrecorder") ||
                processName.startsWith("com.android.htclog") ||
                processName.startsWith("com.android.debugtool") ||
                processName.startsWith("com.android.htmlviewer") ||
                processName.startsWith("com.android.setupwizard") ||
                processName.startsWith("com.android.htccontacts") ||
                processName.startsWith("com.android.packageinstaller") ||
                processName.startsWith("com.android.launcher2") ||
                processName.startsWith("com.android.voicedialer") ||
                processName.startsWith("com.android.bluetooth") ||
                processName.startsWith("com.android.providers.applications") ||
                processName.startsWith("com.android.inputmethod.pinyin") ||
                processName.startsWith("com.android.globalsearch") ||
                processName.startsWith("com.google.android.providers.settings") ||
                processName.startsWith("com.google.android.apps.gtalkservice") ||
                processName.startsWith("com.google.android.providers.gmail") ||
                processName.startsWith("com.google.android.server.checkin") ||
                processName.startsWith("com.google.android.googleapps") ||
                processName.startsWith("com.google.android.apps.uploader") ||
                processName.startsWith("com.google.android.apps.localdirectory") ||
                processName.startsWith("com.google.android.googlepartnersetup") ||
                processName.startsWith("com.google.android.systemupdater") ||
                processName.startsWith("com.google.android.location") ||
                processName.startsWith("com.google.android.voicesearch") ||
                processName.startsWith("com.google.android.providers.subscribedfeeds") ||
                processName.startsWith("com.google.android.providers.enhancedgooglesearch") ||
                processName.startsWith("com.google.android.apps.googlevoice") ||
                processName.startsWith("com.google.android.providers.talk") ||
                processName.startsWith("com.google.android.partnersetup") ||
                processName.startsWith("com.tmobile.myfaves") ||
                processName.startsWith("com.htc.fieldtest") ||
                processName.startsWith("com.htc.provider.CustomizationSettings") ||
                processName.startsWith("com.htc.CustomizationSetup") ||
                processName.startsWith("com.htc.providers.uploads") ||
                processName.startsWith("com.htc.dcs.service.cht") ||
                processName.startsWith("com.htc.provider.weather") ||
                processName.startsWith("com.htc.socialnetwork.provider") ||
                processName.startsWith("com.htc.provider.settings") ||
                processName.startsWith("com.htc.dcs.service.weather") ||
                processName.startsWith("com.htc.dcs.service.stock") ||
                processName.startsWith("com.htc.launcher") ||
                processName.startsWith("com.htc.android.psclient") ||
                processName.startsWith("com.motorola.hiddenmenu") ||
                processName.startsWith("com.motorola.android.vvm.provider.VoiceMailsProvider") ||
                processName.startsWith("com.svox.pico") ||
                processName.startsWith("system");
    }
}
