/*
 * Checks GlobalUtil helpers against Robolectric shadows: launch intents, version lookups, the
 * launcher shortcut broadcast and lookup, the settings intent and the device id. Each test first
 * sets the shadow state a helper reads, such as activities, intent filters, resolve infos, a
 * content cursor or a telephony device id. It then asserts on what the helper returns or
 * broadcasts.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GlobalUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * Two paths of getAppLaunchIntent: an activity with a MAIN/LAUNCHER filter, and a package with
     * one declared activity and no filter, which must still give a MAIN intent to that activity;
     * an unknown package gives null.
     */
    @Test
    public void launchIntentFromLauncherEntryOrOnlyActivity() throws Exception {
        ShadowPackageManager spm = shadowOf(pm);
        ComponentName main = new ComponentName("com.example.launch", "com.example.launch.Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
        Intent launch = GlobalUtil.getAppLaunchIntent(pm, "com.example.launch");
        assertEquals(main, launch.getComponent());
        // The launch intent must carry FLAG_ACTIVITY_BROUGHT_TO_FRONT.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);

        PackageInfo single = new PackageInfo();
        single.packageName = "com.example.single";
        single.versionCode = 7;
        ActivityInfo only = new ActivityInfo();
        only.name = "com.example.single.Only";
        only.packageName = single.packageName;
        single.activities = new ActivityInfo[]{only};
        spm.installPackage(single);
        Intent fallback = GlobalUtil.getAppLaunchIntent(pm, "com.example.single");
        assertEquals(Intent.ACTION_MAIN, fallback.getAction());
        assertEquals("com.example.single.Only", fallback.getComponent().getClassName());
        assertNull(GlobalUtil.getAppLaunchIntent(pm, "com.example.missing"));

        // The installed versionCode 7 must be read back; the test app's own version code is
        // expected as 1 and its target SDK, as text, as "8".
        assertEquals(7, GlobalUtil.getVersionCode(app, "com.example.single"));
        assertEquals(1, GlobalUtil.getVersionCode(app));
        assertEquals("8", GlobalUtil.getTargetSdkVersion(app, app.getApplicationInfo()));
    }

    @Test
    public void shortcutIsRequestedAndLookedUp() {
        Intent target = new Intent(app, MainActivity.class);
        // The request goes out as a broadcast, the first the app has sent in this test.
        GlobalUtil.createShortCut(app, target);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals("Task Manager", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(target, sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));

        // With no cursor set no shortcut may be found; after that, a cursor whose moveToFirst
        // returns true must count as one.
        assertFalse(GlobalUtil.shortcutExists(app, app.getPackageName()));
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            // close does nothing, so the helper may close the cursor without effect.
            @Override
            public void close() {
            }
        });
        assertTrue(GlobalUtil.shortcutExists(app, app.getPackageName()));
    }

    @Test
    public void settingsIntentOnlyWhenResolvedAndUuidFromDeviceId() {
        String clz = "com.android.settings.ManageApplications";
        // Without a resolving activity the helper must return null; after a ResolveInfo is
        // registered for the exact intent, it must return that intent.
        assertNull(GlobalUtil.getSettingsIntent(pm, clz));
        Intent it = new Intent(Intent.ACTION_MAIN).setClassName("com.android.settings", clz);
        shadowOf(pm).addResolveInfoForIntent(it, new ResolveInfo());
        assertEquals(clz, GlobalUtil.getSettingsIntent(pm, clz).getComponent().getClassName());

        // READ_PHONE_STATE is granted so the device id can be read; getUUID must return the id as
        // set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", GlobalUtil.getUUID(app));
    }
}
