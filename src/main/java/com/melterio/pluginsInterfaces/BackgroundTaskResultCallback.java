/*
 * Receives state reports for a background task, one method for each state: completed, failed or
 * still running.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.FileManagerBackgroundTask;

public interface BackgroundTaskResultCallback {
	void onCompleted(FileManagerBackgroundTask task);
	void onFailed(FileManagerBackgroundTask task);
	void onRunning(FileManagerBackgroundTask task);
}
