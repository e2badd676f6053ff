/*
 * Builds MainActivity under Robolectric and checks that its tab host has three tabs, each with a
 * label and an intent naming the activity it opens, and no Services tab. It then drives the
 * activity through start, resume and visible, and checks that the ad area turns visible. Last, it
 * clicks the ad and checks that a click_ad event reaches the analytics log.
 */
package com.gallalor.taskmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTabsAndShowsTheAdOnRefresh() {
        // Only create() runs here, so the ad area can be checked before the activity is shown and
        // again after.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ShadowTabHost tabs = shadowOf(activity.getTabHost());
        assertTab(tabs, MainActivity.TAB_USER_TASK, "User tasks", TaskManagerActivity.class);
        assertTab(tabs, MainActivity.TAB_ALL_TASK, "All tasks", AllTaskManagerActivity.class);
        assertTab(tabs, MainActivity.TAB_MANAGE, "Manage", AppManagerActivity.class);
        // SDK 35 is past 8, so there is no Services tab.
        assertNull(tabs.getSpecByTag(MainActivity.TAB_SERVICE));

        ViewGroup ad = (ViewGroup) activity.findViewById(R.id.adLayout);
        assertEquals(View.GONE, ad.getVisibility());
        // visible() attaches the window, and idle() runs the main-thread work this posts; the ad
        // area is expected to be VISIBLE only after both.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.getChildAt(0).performClick();
        // The analytics client logs each event as "event " + name + " " + label, so a prefix match
        // finds the click whatever label is sent.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(l -> l.msg.startsWith("event click_ad")));
    }

    /**
     * Compares the tab's label and the class named by its content intent, so it only fits tabs
     * whose content is an Intent.
     */
    private static void assertTab(ShadowTabHost tabs, String tag, String label, Class<?> cls) {
        TabHost.TabSpec spec = tabs.getSpecByTag(tag);
        assertEquals(label, shadowOf(spec).getIndicatorLabel());
        assertEquals(cls.getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
    }
}
