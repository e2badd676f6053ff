/*
 * Checks the ongoing notification that GlobalUtil.updateTaskIcon posts and the EndTaskService it
 * starts. The notification's content intent is reused to start the service three times against
 * different process lists set on the shadow ActivityManager. Each outcome is read from the latest
 * toast or the service's stopped state. The ignore list is written to default preferences under
 * ignore_list before the first start.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EndTaskServiceTest {

    @Test
    public void notificationStartsTheServiceThatEndsTasks() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // true must post the notification, looked up by its id and required to carry the ongoing
        // flag.
        GlobalUtil.updateTaskIcon(app, true);
        Notification notification = nm.getNotification(Integer.MAX_VALUE - 1);
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EndTaskService.class.getName(), intent.getComponent().getClassName());

        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Four processes: the app itself, one holding two packages, a system-named one and one
        // named in the ignore list written below.
        am.setProcesses(Arrays.asList(
                new RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()}),
                new RunningAppProcessInfo("com.example.mail", 2, new String[]{"com.example.mail", "com.example.sync"}),
                new RunningAppProcessInfo("android.process.media", 3, new String[]{"com.android.providers.media"}),
                new RunningAppProcessInfo("com.example.kept", 4, new String[]{"com.example.kept"})));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ignore_list", "com.example.kept").commit();
        // The second argument of startCommand is the start id; each run uses a new one.
        Robolectric.buildService(EndTaskService.class, intent).create().startCommand(0, 1);
        // The shadow must have recorded com.example.sync as the last background package.
        assertEquals("2 tasks ended, 1 ignored", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.sync", am.getBackgroundPackage());

        // One package ended takes the singular text.
        am.setProcesses(Arrays.asList(new RunningAppProcessInfo("com.example.mail", 2, new String[]{"com.example.mail"})));
        Robolectric.buildService(EndTaskService.class, intent).create().startCommand(0, 2);
        assertEquals("1 task ended, 0 ignored", ShadowToast.getTextOfLatestToast());

        // With no process list the service still stops itself.
        am.setProcesses(Arrays.<RunningAppProcessInfo>asList());
        // An empty process list must still end with the service stopping itself.
        EndTaskService service = Robolectric.buildService(EndTaskService.class, intent).create().startCommand(0, 3).get();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // false must remove the notification again.
        GlobalUtil.updateTaskIcon(app, false);
        assertNull(nm.getNotification(Integer.MAX_VALUE - 1));
    }
}
