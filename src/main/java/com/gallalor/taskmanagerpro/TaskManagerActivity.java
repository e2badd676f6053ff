/*
 * Lists the running app processes with their memory and CPU share and lets the user end one. Each
 * refresh runs task: it samples /proc, rebuilds procCache.procList in updateProcess, then sends
 * message 1 so the base handler fills the adapter and schedules task again. Items are reused
 * through procCache.resCache, keyed by process name, so labels, icons and the previous CPU time
 * carry over between refreshes. onResume loads the ignore list and starts the loop; onPause
 * cancels it and flags a running ResourceUpdater to abort.
 */
package com.gallalor.taskmanagerpro;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class TaskManagerActivity extends AbsTaskManagerActivity {
	protected static final int ACTION_END = 1;
	protected static final int ACTION_CANCEL = 2;
	/**
	 * Posted through handler, so it runs on the UI thread; message 1 must follow updateProcess so
	 * the handler shows the new list.
	 */
	Runnable task = new Runnable() {

		@Override
		public void run() {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			updateProcess(am.getRunningAppProcesses());
			handler.sendEmptyMessage(1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskmanager);
		procCache = new ProcessCache();
		ignoreList = new LinkedHashSet<String>();
		ArrayAdapter<ProcessItem> adapter = new ArrayAdapter<ProcessItem>(this, R.layout.proc_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView 
						: getLayoutInflater().inflate(R.layout.proc_item, parent, false);
				// Example for the CPU column below: cputime rising from 500 to 530 while
				// totalDelta is 300 jiffies shows 10%.
				ProcessItem itm = getItem(position);
				TextView txt_name = (TextView)view.findViewById(R.id.txt_proc_name);
				txt_name.setText(itm.getShownName());
				// Green marks a system process, yellow an ignored one, which is only listed when
				// ignore_action is not 0; the rest are white.
				if (itm.sys) 
					txt_name.setTextColor(0xFF00FF00);
				else if (ignoreList.contains(itm.procInfo.processName))
					txt_name.setTextColor(0xFFFFFF00);
				else
					txt_name.setTextColor(0xFFFFFFFF);
				((ImageView)view.findViewById(R.id.img_proc_icon)).setImageDrawable(itm.icon);
				((TextView)view.findViewById(R.id.txt_mem)).setText(
						Formatter.formatFileSize(TaskManagerActivity.this, itm.mem * 1024));
				// The process's share of all CPU time since the last sample.
				long cpu = totalDelta > 0 ? (itm.cputime - itm.lastcputime) * 100 / totalDelta : 0;
				((TextView)view.findViewById(R.id.txt_cpu)).setText(cpu + "%");
				return view;
			}
		};
		getListView().setAdapter(adapter);
	}
	@Override
	protected Runnable getTask() {
		return task;
	}
	/**
	 * User tasks leave the system processes out; AllTaskManagerActivity keeps them.
	 */
	protected boolean showSystem() {
		return false;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Action 0 opens the choice dialog, whose chosen item comes back into handleAction as
		// ACTION_END or ACTION_CANCEL.
		handleAction((ProcessItem) l.getItemAtPosition(position), 0);
	}
	@Override
	protected void handleAction(final ProcessItem rap, int action) {
		switch (action) {
		case 0:
			// protect is read when the dialog opens; ACTION_END checks the ignore list again, so a
			// process ignored meanwhile is still kept.
			final boolean protect = ignoreList.contains(rap.procInfo.processName);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Item 0 is ACTION_END, item 1 ACTION_CANCEL; an ignored process is not ended.
					int action = which + 1;
					if (protect && action == ACTION_END) return;
					handleAction(rap, action);
				}
			};
			new AlertDialog.Builder(this).setTitle(R.string.actions).setItems(
					new CharSequence[]{getString(R.string.end_task), getString(R.string.cancel)}, 
					listener).create().show();
			break;
		case ACTION_END:
			// Each package of the process goes through endProcess; removeCallbacks drops the
			// pending delayed run before the immediate one, so the loop does not run twice.
			if (!ignoreList.contains(rap.procInfo.processName) && rap.procInfo.pkgList != null) {
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				for (String pkg : rap.procInfo.pkgList)
					endProcess(am, pkg);
				handler.removeCallbacks(getTask());
				handler.post(getTask());
			}
			break;
		case ACTION_CANCEL:
			break;
		default:
			// Any other action number goes to the base class.
			super.handleAction(rap, action);
			break;
		}
	}
	@Override
	protected void refreshHeader() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// The header shows the row count, free memory and overall CPU use as workDelta * 100 /
		// totalDelta; 150 work jiffies out of 300 give 50.
		am.getMemoryInfo(mi);
		((TextView)findViewById(R.id.txt_head_total)).setText(String.valueOf(procCache.procList.size()));
		((TextView)findViewById(R.id.txt_head_mem)).setText(
				getString(R.string.free, Formatter.formatFileSize(this, mi.availMem)));
		((TextView)findViewById(R.id.txt_head_cpu)).setText(
				getString(R.string.cpu_usage, totalDelta > 0 ? workDelta * 100 / totalDelta : 0));
	}
	protected void updateProcess(List<ActivityManager.RunningAppProcessInfo> list) {
		// Sampling happens only when show_cpu is on, true by default; otherwise the deltas keep
		// their last values.
		if (PreferenceUtil.getSharedBoolean(this, "show_cpu", true)) {
			long[] loads = readCpuLoad();
			long newload = ((loads == null) ? 0 : (loads[0] + loads[1]));
			// The first sample only sets totalLoad, having nothing to subtract, so deltas start at
			// the second refresh; 10000 then 10300 give totalDelta 300.
			if (totalLoad != 0) totalDelta = newload - totalLoad;
			totalLoad = newload;
			long nwork = (loads == null)? 0:loads[0];
			if (totalWork != 0) workDelta = nwork - totalWork;
			totalWork = nwork;
		}
		synchronized (procCache) {
			procCache.procList.clear();
			// A null process list leaves procList empty; task still sends message 1, so the screen
			// shows no rows.
			if (list == null) return;
			int ignoreAction = PreferenceUtil.getSharedInt(this, "ignore_action", 0);
			String self = getPackageName();
			for (ActivityManager.RunningAppProcessInfo rap : list) {
				String name = rap.processName;
				// The app's own process is never listed.
				if (name.equals(self)) continue;
				boolean isSys = GlobalUtil.isTaskSystem(name);
				if (isSys && !showSystem()) continue;
				// With ignore_action 0, ignored processes are left out; otherwise drawn in yellow.
				if (ignoreAction == 0 && ignoreList.contains(name)) continue;
				// A cached item keeps its label and icon, so only new processes wait for
				// ResourceUpdater.
				ProcessItem pi = procCache.resCache.get(name);
				if (pi == null) {
					pi = new ProcessItem();
					pi.procInfo = rap;
					readProcess(pi);
					// A new item starts its CPU delta at the next sample.
					pi.lastcputime = pi.cputime;
				} else {
					pi.procInfo = rap;
					// lastcputime takes the old cputime before readProcess reads the new one, so
					// their difference is the CPU time since the previous refresh.
					pi.lastcputime = pi.cputime;
					readProcess(pi);
				}
				pi.sys = isSys;
				procCache.procList.add(pi);
			}
		}
	}
	/**
	 * Reads the resident memory (kB) from /proc/<pid>/status and the CPU time (user and system
	 * jiffies) from /proc/<pid>/stat.
	 */
	protected void readProcess(ProcessItem pi) {
		// The empty prefix matches the first line, which holds the whole stat record.
		String stat = readProcLine("/proc/" + pi.procInfo.pid + "/stat", "");
		if (stat != null) {
			// After the name in parentheses come the state and then fields 4 on; utime is 14, stime 15.
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			pi.cputime = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
		}
		String rss = readProcLine("/proc/" + pi.procInfo.pid + "/status", "VmRSS:");
		// Every non-digit is stripped, so "VmRSS:   12345 kB" gives 12345.
		pi.mem = (rss == null) ? 0 : Long.parseLong(rss.replaceAll("\\D", ""));
	}
	@Override
	protected void onDestroy() {
		((ArrayAdapter)getListView().getAdapter()).clear();
		// Clearing the cache drops the loaded labels and icons with the screen.
		procCache.clear();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<String> list = EndTaskService.getIgnoreList(PreferenceManager.getDefaultSharedPreferences(this));
		if (list != null){
			ignoreList.clear();
			ignoreList.addAll(list);
		}
		// Starts the refresh loop; the list fills once message 1 is handled.
		handler.post(task);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		// Both the pending task and any queued message 1 are removed, since message 1 is what
		// reposts the task.
		handler.removeCallbacks(task);
		handler.removeMessages(1);
		// The updater is only flagged; it returns before its next item, and any later message 2
		// from it no longer matches resUpdater.
		if (resUpdater != null) {
			resUpdater.aborted = true;
			resUpdater = null;
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
