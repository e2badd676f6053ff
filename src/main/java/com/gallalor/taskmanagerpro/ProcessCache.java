package com.gallalor.taskmanagerpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Shared between the main thread and ResourceUpdater; every access from the two goes through a
 * lock on this instance.
 */
public class ProcessCache {
	ArrayList<ProcessItem> procList = new ArrayList<ProcessItem>();
	// process name to the item whose label and icon are loaded
	HashMap<String, ProcessItem> resCache = new HashMap<String, ProcessItem>();
	
	/**
	 * type 0 sorts by the shown name, 1 by active-since; direction 1 is ascending, 0 descending.
	 */
	void reOrderService(final int type, final int direction) {
		Collections.sort(procList, new Comparator<ProcessItem>() {
			@Override
			public int compare(ProcessItem a, ProcessItem b) {
				int ret;
				// Type 1 reads servInfo, so it suits service items only.
				if (type == 1) 
					ret = Long.compare(a.servInfo.activeSince, b.servInfo.activeSince);
				else 
					ret = a.getShownName().compareToIgnoreCase(b.getShownName());
				// Negating ret reverses the order for descending.
				return direction == 1 ? ret : -ret;
			}
		});
	}
	/**
	 * Clearing resCache as well makes labels and icons load again on the next use.
	 */
	void clear() {
		procList.clear();
		resCache.clear();
	}
}
