/*
 * Hosts the app's main screen as a tab activity, with a banner ad container above the tabs. Each
 * tab embeds another activity: user tasks, services on SDK versions below 8 only, all tasks, and
 * app management. Analytics calls follow the activity lifecycle. The ad listener logs clicks and,
 * on each ad refresh, posts to mHandler to make the ad container visible.
 */
package com.gallalor.taskmanagerpro;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.guohead.sdk.GuoheAdStateListener;
import com.mobclick.android.MobclickAgent;

public class MainActivity extends TabActivity {

    /**
     * Tab tags passed to newTabSpec; they identify the tabs within the TabHost.
     */
    public static final String TAB_USER_TASK = "user_task";
    public static final String TAB_SERVICE = "service";
    public static final String TAB_ALL_TASK = "all_task";
    public static final String TAB_MANAGE = "manage";

    private TabHost mTabHost;

    /**
     * Container for the ad view; the handler shows it once an ad refreshes.
     */
    private LinearLayout mAdLayout;
    /**
     * Any message, whatever its what value, reveals the ad container; the null check guards a
     * message handled before onCreate assigns the field.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAdLayout != null)
                mAdLayout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the analytics library's error reporting for this activity before any view
        // setup.
        MobclickAgent.onError(this);
        // The no-title feature must be requested before setContentView, since Android rejects
        // feature requests after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Fills the container's width and wraps the ad's height.
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mAdLayout = (LinearLayout) findViewById(R.id.adLayout);
        GuoheAdLayout adLayout = new GuoheAdLayout(this);
        adLayout.setListener(new AdsListener());
        mAdLayout.addView(adLayout, adLayoutParams);
        initView();
    }

    protected void initView() {
        mTabHost = getTabHost();
        mTabHost.setPadding(0, 0, 0, 0);
        setupTabs();
    }

    /**
     * Tabs appear in the order added, so the user-task tab comes first and is shown on launch. The
     * service tab is added only when the SDK version is below 8, giving three tabs instead of four
     * from that version on.
     */
    private void setupTabs() {
        setupUserTaskTab();
        if (DeviceUtil.getSDKVersionInt() < 8) {
            setupServiceTab();
        }
        setupAllTaskTab();
        setupUninstallTab();
    }

    private void setupUserTaskTab() {
        Intent intent = new Intent(this, TaskManagerActivity.class);
        TabHost.TabSpec tabspec = mTabHost.newTabSpec(TAB_USER_TASK);
        tabspec.setIndicator(getResources().getString(R.string.tab_indicator_usertask),
                getResources().getDrawable(R.drawable.ic_tab_usertask));
        tabspec.setContent(intent);
        mTabHost.addTab(tabspec);
    }

    private void setupServiceTab() {
        Intent intent = new Intent(this, ServiceManagerActivity.class);
        TabHost.TabSpec tabspec = mTabHost.newTabSpec(TAB_SERVICE);
        tabspec.setIndicator(getResources().getString(R.string.tab_indicator_service),
                getResources().getDrawable(R.drawable.ic_tab_service));
        tabspec.setContent(intent);
        mTabHost.addTab(tabspec);
    }

    private void setupAllTaskTab() {
        Intent intent = new Intent(this, AllTaskManagerActivity.class);
        TabHost.TabSpec tabspec = mTabHost.newTabSpec(TAB_ALL_TASK);
        tabspec.setIndicator(getResources().getString(R.string.tab_indicator_alltask),
                getResources().getDrawable(R.drawable.ic_tab_alltask));
        tabspec.setContent(intent);
        mTabHost.addTab(tabspec);
    }

    private void setupUninstallTab() {
        Intent intent = new Intent(this, AppManagerActivity.class);
        TabHost.TabSpec tabspec = mTabHost.newTabSpec(TAB_MANAGE);
        tabspec.setIndicator(getResources().getString(R.string.tab_indicator_manage),
                getResources().getDrawable(R.drawable.ic_tab_uninstall));
        tabspec.setContent(intent);
        mTabHost.addTab(tabspec);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time each session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from the ad manager's teardown are swallowed so they cannot interrupt
        // destruction.
        try {
            GuoheAdManager.finish(this);
        } catch (Exception e) {
        }
    }

    /**
     * Receives ad callbacks. Clicks are logged with the current locale as the event label, such as
     * "en_US". Each refresh posts an empty message so the container is shown through mHandler.
     * Failure and first receipt do nothing.
     */
    class AdsListener implements GuoheAdStateListener {
        @Override
        public void onClick() {
            MobclickAgent.onEvent(MainActivity.this, "click_ad",
                    getResources().getConfiguration().locale.toString());
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onReceiveAd() {
        }

        @Override
        public void onRefreshAd() {
            mHandler.sendEmptyMessage(0);
        }
    }
}
