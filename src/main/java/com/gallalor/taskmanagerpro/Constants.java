package com.gallalor.taskmanagerpro;

/**
 * Shared constants of the app; EndTaskService implements it.
 */
public interface Constants {
}
