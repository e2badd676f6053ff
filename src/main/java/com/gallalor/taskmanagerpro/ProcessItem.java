/*
 * One row of the process and service lists, with its label, icon, memory and the CPU times of two
 * samples. The name methods read servInfo when it is set, else procInfo; getShownName falls back
 * to the process name until a label is loaded.
 */
package com.gallalor.taskmanagerpro;

import android.app.ActivityManager;
import android.graphics.drawable.Drawable;

public class ProcessItem {
	String label;
	Drawable icon;
	ActivityManager.RunningServiceInfo servInfo; // set on the services screen
	ActivityManager.RunningAppProcessInfo procInfo; // set on the task screens
	boolean sys;
	long cputime;
	long lastcputime;
	long mem; // resident memory in kB
	
	String getProcessName() {
		return servInfo != null ? servInfo.process : procInfo.processName;
	}
	String getPackageName() {
		if (servInfo != null)
			return servInfo.service != null ? servInfo.service.getPackageName() : servInfo.process;
		if (procInfo.pkgList != null && procInfo.pkgList.length > 0)
			return procInfo.pkgList[0];
		return procInfo.processName;
	}
	String getShownName() {
		return label != null ? label : getProcessName();
	}
}
