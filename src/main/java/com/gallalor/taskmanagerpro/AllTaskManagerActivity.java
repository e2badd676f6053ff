package com.gallalor.taskmanagerpro;

/**
 * The user tasks list with the system processes kept, drawn in green.
 */
public class AllTaskManagerActivity extends TaskManagerActivity {
	/**
	 * The only change from TaskManagerActivity: system processes pass the filter in updateProcess.
	 */
	@Override
	protected boolean showSystem() {
		return true;
	}
}
