/*
 * Schedules offline file updates from the given Mapper parameters.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.Mapper;

public interface OfflineUpdater {
    void scheduleFilesUpdates(Mapper params);
}
