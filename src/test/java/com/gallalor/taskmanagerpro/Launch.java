/*
 * Walks the tabs of MainActivity in a fixed order, skipping any tag the tab host lacks. Each tab's
 * content intent names the activity class, which is loaded by reflection and built through its
 * full setup. Idling the main looper then runs the work the tab has posted, such as a task list's
 * first refresh, before the rows are printed. Nothing is asserted; the printed output is the
 * result.
 */
package com.gallalor.taskmanagerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts the app as the device would: MainActivity, then each tab's activity from the tab's
 * intent, printing the tab's label and the text of each row that its list shows.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        for (String tag : new String[]{MainActivity.TAB_USER_TASK, MainActivity.TAB_SERVICE,
                MainActivity.TAB_ALL_TASK, MainActivity.TAB_MANAGE}) {
            if (tabs.getSpecByTag(tag) == null) continue;
            System.out.println("== " + shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel());
            Intent intent = shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
            Class<? extends Activity> cls;
            try {
                // A class that is not an Activity makes asSubclass throw; a missing class is
                // rethrown unchecked so the test fails.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Every tab activity is cast to ListActivity, so each tab must host a list.
            ListActivity tab = (ListActivity) Robolectric.buildActivity(cls, intent).setup().get();
            // Runs the messages already queued on the main looper; for a task list these include
            // the task posted in onResume and the message 1 it sends.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = tab.getListView();
            for (int i = 0; i < list.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getAdapter().getView(i, null, list), row);
                System.out.println("  " + row.toString().trim());
            }
        }
    }

    /**
     * Depth-first: a view's own text comes before its children's, each followed by two spaces that
     * the caller's trim cuts from the end.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
