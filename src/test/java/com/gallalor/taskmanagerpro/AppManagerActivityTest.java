/*
 * Drives AppManagerActivity through Robolectric with one user package and one system package
 * installed in the shadow PackageManager. Rows are checked by building each one through the
 * adapter's getView, so the test reads what the adapter draws. The single test walks the system
 * filter, the empty-selection toast, select and deselect all, a row toggle, the uninstall intent
 * and the reload after removal.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /**
     * Every package gets versionName 2.1; flags ORs extra ApplicationInfo flags such as
     * FLAG_SYSTEM into it.
     */
    private static void install(ShadowPackageManager spm, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        spm.installPackage(info);
        info.applicationInfo.flags |= flags;
    }

    /**
     * Returns the first row whose app_name text equals label, or -1 when none does; the test looks
     * rows up by package name.
     */
    private static int find(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name);
            if (name.getText().toString().equals(label)) return i;
        }
        return -1;
    }

    private static boolean checked(ListView list, int position) {
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.ckb_app)).isChecked();
    }

    @Test
    public void listsUserAppsAndUninstallsTheSelected() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        install(spm, "com.example.notes", 0);
        install(spm, "com.example.core", ApplicationInfo.FLAG_SYSTEM);
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        AppManagerActivity activity = controller.get();
        ListView list = activity.getListView();
        // The FLAG_SYSTEM package must not be listed.
        assertEquals(-1, find(list, "com.example.core"));
        int notes = find(list, "com.example.notes");
        assertEquals("2.1", ((TextView) list.getAdapter().getView(notes, null, list)
                .findViewById(R.id.app_version)).getText().toString());

        // Nothing is checked yet, so uninstall must only show the toast.
        activity.findViewById(R.id.btn_uninstall).performClick();
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_sel_all).performClick();
        assertTrue(checked(list, 0) && checked(list, list.getCount() - 1));
        activity.findViewById(R.id.btn_desel_all).performClick();
        // After deselect all, clicking the notes row checks it alone; 1 - notes is the other row,
        // which holds with exactly two rows listed.
        list.performItemClick(null, notes, notes);
        assertTrue(checked(list, notes));
        assertFalse(checked(list, 1 - notes));

        activity.findViewById(R.id.btn_uninstall).performClick();
        // The one checked package must yield one ACTION_DELETE intent with a package: URI.
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.notes", delete.getDataString());

        spm.deletePackage("com.example.notes");
        // Pause then resume runs loadApps again, which must drop the deleted package.
        controller.pause().resume();
        assertEquals(-1, find(list, "com.example.notes"));
    }
}
