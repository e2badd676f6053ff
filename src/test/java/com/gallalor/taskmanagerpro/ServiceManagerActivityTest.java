/*
 * Gives the shadow activity manager four running services and an ignore list, then opens
 * ServiceManagerActivity. It checks which rows are listed, their order, colour and running time.
 * After waiting for the background resource updater, it checks the cached label. Then it ends the
 * first service through its row dialog and checks which package was passed to the background-kill
 * call.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerActivityTest {

    /**
     * The process name also serves as the component's package. activeSince is 90500 ms before now,
     * so a started service has run 90.5 s, which the row shows as "01:30", dropping the half
     * second.
     */
    private static RunningServiceInfo service(String process, boolean started) {
        RunningServiceInfo info = new RunningServiceInfo();
        info.process = process;
        info.started = started;
        info.service = new ComponentName(process, process + ".Service");
        info.activeSince = SystemClock.uptimeMillis() - 90500;
        return info;
    }

    /**
     * Builds a fresh row each call (null convertView), so it reads the row as the adapter renders
     * it.
     */
    private static TextView name(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_proc_name);
    }

    @Test
    public void listsStartedServicesAndEndsOne() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Advances Robolectric's clock so that uptimeMillis() exceeds 90500 and activeSince stays
        // positive.
        SystemClock.sleep(100000);
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // One service is bound only (started false) and one is on the ignore list; player and
        // system are the two expected to stay.
        am.setServices(Arrays.asList(service("com.example.player", true), service("com.example.bound", false),
                service("system", true), service("com.example.kept", true)));
        // commit() writes the ignore list at once, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ignore_list", "com.example.kept").commit();

        ServiceManagerActivity activity = Robolectric.buildActivity(ServiceManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        // The bound one and the ignored one are left out; sorted by name.
        assertEquals(2, list.getCount());
        assertEquals("com.example.player", name(list, 0).getText().toString());
        // Row 1 is "system", which sorts after "com.example.player" and is shown in green.
        assertEquals(0xFF00FF00, name(list, 1).getCurrentTextColor());
        TextView since = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_since);
        assertEquals("01:30", since.getText().toString());
        // resUpdater fills procCache off the main thread; join() waits for it, and the following
        // idle() runs what it posted.
        if (activity.resUpdater != null) activity.resUpdater.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.player", activity.procCache.resCache.get("com.example.player").label);

        list.performItemClick(null, 0, 0);
        // Clicking the row opens a dialog whose first item ends the package; Robolectric records
        // that package in getBackgroundPackage().
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.example.player", am.getBackgroundPackage());
    }
}
