/*
 * Sets up four running processes that all share this JVM's pid, installs a labelled package for
 * one of them and ignores another. It then opens the user-task or all-task list. The first test
 * checks that the user list keeps only the labelled app with its memory, CPU and total. It ends
 * that app through the row dialog, then checks the list refreshes at once and again after
 * REFRESH_INTERVAL. The second test sets ignore_action to 1 and checks that the all-task list
 * keeps the system process in green and the ignored one in yellow. It also checks that ending the
 * ignored one kills nothing.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {

    /**
     * Kept in fields so a test can swap the process list and later restore the original, as at
     * 207.
     */
    private ShadowActivityManager am;
    private List<RunningAppProcessInfo> running;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Every process is this JVM, so /proc/<pid>/ holds real memory and CPU figures.
        int pid = (int) ProcessHandle.current().pid();
        am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Own app, a user app, a system process hosting the contacts provider, and the app put on
        // the ignore list below.
        running = Arrays.asList(
                new RunningAppProcessInfo(app.getPackageName(), pid, new String[]{app.getPackageName()}),
                new RunningAppProcessInfo("com.example.notes", pid, new String[]{"com.example.notes"}),
                new RunningAppProcessInfo("android.process.acore", pid, new String[]{"com.android.providers.contacts"}),
                new RunningAppProcessInfo("com.example.kept", pid, new String[]{"com.example.kept"}));
        am.setProcesses(running);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        // installPackage gives the package an applicationInfo, and the label set on it is what the
        // list shows, checked as "Notes" at 195.
        shadowOf(app.getPackageManager()).installPackage(notes);
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ignore_list", "com.example.kept").commit();
    }

    /**
     * The first idle() runs the initial load, which may start resUpdater. join() waits for that
     * thread, and the second idle() applies the updates it posted. Taking a subclass lets
     * AllTaskManagerActivity use the same path.
     */
    private static TaskManagerActivity start(Class<? extends TaskManagerActivity> cls) throws InterruptedException {
        TaskManagerActivity activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.resUpdater != null) activity.resUpdater.join();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds a fresh row at the position and returns the text of the given view id.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsUserTasksAndEndsOne() throws InterruptedException {
        TaskManagerActivity activity = start(TaskManagerActivity.class);
        ListView list = activity.getListView();
        // Its own process, the system one and the ignored one are left out.
        assertEquals(1, list.getCount());
        assertEquals("Notes", row(list, 0, R.id.txt_proc_name));
        // Memory is read from this JVM's real /proc entry, so it is not zero.
        assertFalse(row(list, 0, R.id.txt_mem).startsWith("0"));
        assertEquals("0%", row(list, 0, R.id.txt_cpu));
        // The header total matches the single listed row.
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_head_total)).getText().toString());

        // Ending refreshes the list at once; after that it refreshes every REFRESH_INTERVAL.
        am.setProcesses(new ArrayList<RunningAppProcessInfo>());
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.example.notes", am.getBackgroundPackage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        am.setProcesses(running);
        // Advancing the clock by exactly one interval runs the scheduled refresh, which sees the
        // restored list and shows one row again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbsTaskManagerActivity.REFRESH_INTERVAL));
        assertEquals(1, list.getCount());
    }

    @Test
    public void allTasksKeepSystemProcessesAndShownIgnoredOnesAreNotEnded() throws InterruptedException {
        // Set before start so the activity reads it; with 1, ignored processes stay listed (3
        // rows: notes, acore, kept) instead of being left out.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("ignore_action", 1).commit();
        TaskManagerActivity activity = start(AllTaskManagerActivity.class);
        ListView list = activity.getListView();
        assertEquals(3, list.getCount());
        assertEquals("android.process.acore", row(list, 1, R.id.txt_proc_name));
        TextView system = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_proc_name);
        // Green marks the system process.
        assertEquals(0xFF00FF00, system.getCurrentTextColor());
        TextView ignored = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.txt_proc_name);
        // Yellow marks the process on the ignore list.
        assertEquals(0xFFFFFF00, ignored.getCurrentTextColor());

        list.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing "end" on an ignored row passes no package to the background-kill call.
        assertNull(am.getBackgroundPackage());
    }
}
