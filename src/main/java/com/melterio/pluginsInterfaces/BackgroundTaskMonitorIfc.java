/*
 * Watches a FileManagerBackgroundTask: init supplies the parameters, the task, a time interval and
 * a result callback, and must come before execute.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Mapper;

public interface BackgroundTaskMonitorIfc {
	void init(Mapper params, FileManagerBackgroundTask fileManagerBackgroundTask, int timeInterval, BackgroundTaskResultCallback taskResultCallback);
	void execute();
}
