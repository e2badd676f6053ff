/*
 * Lists the device's explicitly started running services, colouring each row by whether its
 * process looks like a system process or is on the ignore list, and showing how long it has run. A
 * Runnable posted to the inherited handler reads up to 100 running services, rebuilds the shared
 * process cache under its lock, then sends empty message 1 to that handler. Tapping a row opens an
 * end/cancel dialog, and ending a service kills its package and reposts the scan. onResume reloads
 * the ignore list and starts scanning; onPause removes the pending scan and message 1.
 */
package com.gallalor.taskmanagerpro;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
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

public class ServiceManagerActivity extends AbsTaskManagerActivity {
	protected static final int ACTION_END = 1;
	protected static final int ACTION_CANCEL = 2;	
	/**
	 * One scan pass: the snapshot is filtered and sorted into procCache before message 1 is sent,
	 * so whatever handles that message sees the finished list.
	 */
	Runnable task = new Runnable() {

		@Override
		public void run() {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			updateProcess(am.getRunningServices(100));
			handler.sendEmptyMessage(1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicemanager);
		procCache = new ProcessCache(); 
		ignoreList = new LinkedHashSet<String>();
		ArrayAdapter<ProcessItem> adapter = new ArrayAdapter<ProcessItem>(this, R.layout.proc_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if (convertView == null) 
					view = getLayoutInflater().inflate(R.layout.serv_item, parent, false);
				else 
					view = convertView;
				ProcessItem itm = getItem(position);
				ImageView img_type = (ImageView)view.findViewById(R.id.img_proc_icon);
				TextView txt_name = (TextView)view.findViewById(R.id.txt_proc_name);
				TextView txt_since = (TextView)view.findViewById(R.id.txt_since);
				String lb;
				if (itm.label == null) {
					lb = itm.servInfo.process;
				}else {
					lb = itm.label;
				}
				txt_name.setText(lb);
				// System status wins over the ignore list: green for system processes, yellow for
				// ignored ones, white for the rest.
				if (itm.sys) 
					txt_name.setTextColor(0xFF00FF00);
				else if (ignoreList.contains(itm.servInfo.process))
					txt_name.setTextColor(0xFFFFFF00);
				else
					txt_name.setTextColor(0xFFFFFFFF);

				img_type.setImageDrawable(itm.icon);
				String since;
				// activeSince is compared against uptime, so 125000 ms since start becomes 125 s
				// and formats as 02:05; a negative value leaves the field blank.
				if (itm.servInfo.activeSince<0)
					since = "";
				else 
					since = DateUtils.formatElapsedTime((SystemClock.uptimeMillis()-itm.servInfo.activeSince)/1000);
				txt_since.setText(since);
				return view;
			}
		};
		getListView().setAdapter(adapter);
	}
	@Override
	protected Runnable getTask() {
		return task;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		handleAction((ProcessItem) l.getItemAtPosition(position), 0);
	}
	@Override
	protected void handleAction(final ProcessItem rap, int action) {
		switch (action) {
		case 0:
			// Captured when the dialog opens, so the protection check uses the ignore list as it
			// was at that moment.
			final boolean protect = ignoreList.contains(rap.servInfo.process);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The dialog item index maps to action codes: index 0 gives ACTION_END (1),
					// index 1 gives ACTION_CANCEL (2).
					int action = which + 1;
					if (protect && (action == ACTION_END || action == 4)) return;
					handleAction(rap,  action);
				}
			};
			new AlertDialog.Builder(ServiceManagerActivity.this).setTitle(R.string.actions).setItems(
					new CharSequence[]{getString(R.string.end_task), getString(R.string.cancel)}, 
					listener).create().show();
			break;
		case ACTION_END:
			// The ignore list is checked again here because this case can also be reached without
			// going through the dialog.
			if (!ignoreList.contains(rap.servInfo.process)){
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				if(rap.servInfo.service != null){
				 	endProcess(am, rap.servInfo.service.getPackageName());
				 	// Removing and then posting the scan refreshes the list at once instead of
				 	// waiting for the next scheduled pass, and avoids queuing a second pass.
				 	handler.removeCallbacks(getTask());
				 	handler.post(getTask());
				}
			}
			break;
		case ACTION_CANCEL:
			break;
		default:
			super.handleAction(rap, action);
			break;
		}
	}
	@Override
	protected void refreshHeader() {
	}
	protected void updateProcess(List<ActivityManager.RunningServiceInfo> list) {
		boolean showCpu = PreferenceUtil.getSharedBoolean(this, "show_cpu", true);
		if (showCpu) {
			long[] loads = readCpuLoad();
			long newload = ((loads == null) ? 0 : (loads[0] + loads[1]));
			// Deltas are only set once an earlier sample exists; for example, a previous load of
			// 1000 and a new load of 1300 give a totalDelta of 300.
			if (totalLoad != 0) totalDelta = newload - totalLoad;
			totalLoad = newload;
			long nwork = (loads == null)? 0:loads[0];
			if (totalWork != 0) workDelta = nwork - totalWork;
			totalWork = nwork;
		}
		synchronized (procCache) {
			procCache.procList.clear();
			if (list != null){
				int ignoreAction = PreferenceUtil.getSharedInt(ServiceManagerActivity.this, "ignore_action", 0);
  				for (int i = 0,size=list.size(); i < size; i++) {
				
					ActivityManager.RunningServiceInfo rs = list.get(i);
					if (rs == null) continue;
					
					if(!rs.started) continue; // skip services that were not explicitly started
					
					String name = rs.process;
					boolean isSys;
					if (name.startsWith("com.google.process") || name.startsWith("com.android.phone") ||
						name.startsWith("android.process") || name.startsWith("system") ||
						name.startsWith("com.android.inputmethod") || name.startsWith("com.android.alarmclock"))
						isSys = true;
					else 
						isSys = false;
					// With ignore_action 0, ignored processes are left out entirely; any other
					// value keeps them, and they are drawn yellow.
					if (ignoreAction == 0 && ignoreList.contains(name)) continue;
					// Items are reused by process name so their icon and label survive between
					// scans, and the old cputime moves into lastcputime.
					ProcessItem pi = procCache.resCache.get(name);
					if (pi == null) {
						pi= new ProcessItem();
						pi.servInfo = rs;
						pi.sys = isSys;
					}else {
						pi.servInfo = rs;
						pi.sys = isSys;
						pi.lastcputime = pi.cputime;
					}
					procCache.procList.add(pi);
				}
  				// Sorting happens after the whole list is rebuilt, with type 0 and direction 1 as
  				// the defaults.
  				procCache.reOrderService(PreferenceUtil.getSharedInt(this, "sort_order_type", 0), 
  						PreferenceUtil.getSharedInt(this, "sort_direction", 1));
			}
		}
	}
	@Override
	protected void onDestroy() {
		((ArrayAdapter)getListView().getAdapter()).clear();
		procCache.clear();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<String> list = EndTaskService.getIgnoreList(PreferenceManager.getDefaultSharedPreferences(ServiceManagerActivity.this));
		// A null stored list keeps the previous ignore set rather than emptying it.
		if (list != null){
			ignoreList.clear();
			ignoreList.addAll(list);
		}
		handler.post(task);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		handler.removeCallbacks(task);
		handler.removeMessages(1);
		// Setting the aborted flag on any running resource updater and dropping the reference lets
		// a new one start on the next resume.
		if (resUpdater != null) {
			resUpdater.aborted = true;
			resUpdater = null;
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
