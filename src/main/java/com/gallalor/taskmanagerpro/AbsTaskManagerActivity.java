package com.gallalor.taskmanagerpro;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Base of the process lists: a screen's task fills procCache and sends message 1, the handler
 * shows the list and posts the task again after REFRESH_INTERVAL until the screen stops it.
 */
public abstract class AbsTaskManagerActivity extends ListActivity {
	protected static final int REFRESH_INTERVAL = 3000;
	protected ProcessCache procCache;
	protected Set<String> ignoreList;
	protected ResourceUpdater resUpdater;
	// CPU jiffies of the last sample and the deltas to the one before
	protected long totalLoad, totalDelta, totalWork, workDelta;
	
	/**
	 * Created on the main thread, so handleMessage, and every task posted to it, runs there; only
	 * ResourceUpdater works off that thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ArrayAdapter<ProcessItem> adapter = (ArrayAdapter<ProcessItem>)getListView().getAdapter();
			switch (msg.what) {
			case 1:
				boolean missing = false;
				// Notifications stay off during clear and the adds so the list redraws once, at
				// notifyDataSetChanged.
				adapter.setNotifyOnChange(false);
				adapter.clear();
				// ResourceUpdater copies procList under the same lock, so it never sees a
				// half-filled list.
				synchronized (procCache) {
					for (ProcessItem itm : procCache.procList) {
						adapter.add(itm);
						if (itm.label == null || itm.icon == null) missing = true;
					}
				}
				adapter.notifyDataSetChanged();
				refreshHeader();
				// Only one updater runs at a time. Items still missing after it finishes are
				// picked up by a later refresh.
				if (missing && resUpdater == null) {
					resUpdater = new ResourceUpdater();
					resUpdater.start();
				}
				// This keeps the refresh loop going. onPause stops it by removing the task and any
				// pending message 1.
				postDelayed(getTask(), REFRESH_INTERVAL);
				break;
			case 2:
				// sent by resUpdater once it has loaded the labels and icons
				if (msg.obj == resUpdater) resUpdater = null;
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	protected abstract Runnable getTask();
	protected abstract void refreshHeader();
	
	/**
	 * Fallback for the actions a screen does not handle itself.
	 */
	protected void handleAction(ProcessItem rap, int action) {
	}
	
	protected void endProcess(ActivityManager am, String packageName) {
		am.restartPackage(packageName);
	}
	
	/**
	 * The "cpu" line of /proc/stat as {work, idle} jiffies, idle counting iowait; null when it
	 * cannot be read.
	 */
	protected long[] readCpuLoad() {
		// The trailing space matches only the total "cpu" line, not the per-core "cpu0", "cpu1"
		// lines.
		String line = readProcLine("/proc/stat", "cpu ");
		if (line == null) return null;
		String[] fields = line.trim().split("\\s+");
		long work = 0, idle = 0;
		try {
			// Fields 1 to 8 are user, nice, system, idle, iowait, irq, softirq and steal. For "cpu
			// 100 0 50 800 20 0 5 0" this gives work 155 and idle 820.
			for (int i = 1; i < fields.length && i <= 8; i++) {
				if (i == 4 || i == 5) 
					idle += Long.parseLong(fields[i]);
				else 
					work += Long.parseLong(fields[i]);
			}
		} catch (NumberFormatException e) {
			// A malformed line gives null, not a partial sum.
			return null;
		}
		return new long[]{work, idle};
	}
	
	/**
	 * First line of the file that starts with prefix, or null.
	 */
	static String readProcLine(String path, String prefix) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				// An empty prefix matches the first line.
				if (line.startsWith(prefix)) return line;
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// A missing file, such as a process that has exited, an IOException, or no matching line
		// all give null.
		return null;
	}
	
	/**
	 * Loads the label and icon of each listed item from its package and keeps the item in
	 * procCache.resCache, then has the handler redraw the list.
	 */
	protected class ResourceUpdater extends Thread {
		/**
		 * volatile so the worker sees the flag that onPause sets on the main thread.
		 */
		volatile boolean aborted;
		
		@Override
		public void run() {
			PackageManager pm = getPackageManager();
			ArrayList<ProcessItem> items;
			synchronized (procCache) {
				// The loop runs on a copy, so the lock is not held while resources load, and
				// updateProcess may refill procList meanwhile.
				items = new ArrayList<ProcessItem>(procCache.procList);
			}
			for (ProcessItem itm : items) {
				if (aborted) return;
				if (itm.label == null || itm.icon == null) {
					try {
						ApplicationInfo ai = pm.getApplicationInfo(itm.getPackageName(), 0);
						itm.label = ai.loadLabel(pm).toString();
						itm.icon = ai.loadIcon(pm);
					} catch (PackageManager.NameNotFoundException e) {
						// A process without a package keeps its name and gets the default icon.
						itm.label = itm.getProcessName();
						itm.icon = pm.getDefaultActivityIcon();
					}
				}
				synchronized (procCache) {
					// Keyed by process name; updateProcess reuses this item on later refreshes, so
					// the label and icon load once.
					procCache.resCache.put(itm.getProcessName(), itm);
				}
			}
			// Not reached when aborted. Passing this lets the handler tell a current updater from
			// a stale one.
			handler.sendMessage(handler.obtainMessage(2, this));
		}
	}
}
