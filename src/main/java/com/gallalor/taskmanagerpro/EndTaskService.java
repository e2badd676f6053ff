/*
 * Kills the packages of running app processes each time the service is started. It skips its own
 * process, any process that GlobalUtil.isTaskSystem matches, and any process named in the
 * whitespace-separated ignore_list preference. It then toasts how many packages were killed and
 * how many processes were ignored, and logs an analytics event. Each start handles one request and
 * then stops itself by its start id.
 */
package com.gallalor.taskmanagerpro;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EndTaskService extends Service implements Constants {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> raps = am.getRunningAppProcesses();
        if (raps != null) {
            String pkgSelf = getPackageName();
            int killCount = 0;
            int ignoreCount = 0;
            ArrayList<String> ignore = getIgnoreList(PreferenceManager.getDefaultSharedPreferences(this));
            for (int i = 0, len = raps.size(); i < len; i++) {
                ActivityManager.RunningAppProcessInfo rap = raps.get(i);
                String process = rap.processName;
                // Skipping its own package keeps restartPackage from ending this app while the
                // loop is still running.
                if (process.equals(pkgSelf))
                    continue;
                if (GlobalUtil.isTaskSystem(process))
                    continue;
                // The ignore list is matched exactly against process names, but killing works per
                // package listed for that process.
                if (ignore == null || !ignore.contains(process)) {
                    if (rap.pkgList == null)
                        continue;
                    for (String pkg : rap.pkgList) {
                        if (pkg == null)
                            continue;
                        am.restartPackage(pkg);
                        // The count is of packages, not processes, so a process hosting two
                        // packages adds 2.
                        killCount++;
                    }
                } else {
                    ignoreCount++;
                }
            }
            // With 3 killed and 1 ignored, kill_info2 is formatted with 3 and 1; a count of 0 or 1
            // picks kill_info.
            int id = killCount > 1 ? R.string.kill_info2 : R.string.kill_info;
            GlobalUtil.shortToast(this, getString(id, killCount, ignoreCount));
            MobclickAgent.onEvent(this, "end_task", "notification");
        }
        // Stopped even when getRunningAppProcesses returned null, which shows no toast.
        stopSelfResult(startId);
    }

    /**
     * Splits the preference on whitespace, so "com.a  com.b" gives [com.a, com.b]. A null
     * preferences object, an unset or empty value, or a value of only whitespace all return null
     * rather than an empty list, so callers need to test only for null.
     */
    static ArrayList<String> getIgnoreList(SharedPreferences sp) {
        if (sp == null)
            return null;
        String list = sp.getString("ignore_list", null);
        if (list == null || list.length() == 0)
            return null;
        StringTokenizer st = new StringTokenizer(list);
        ArrayList<String> ret = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            ret.add(st.nextToken());
        }
        if (ret.size() == 0)
            return null;
        return ret;
    }
}
