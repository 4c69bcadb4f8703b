/*
 * Receives progress as a total and a current value, in that order, both as boxed Longs.
 */
package com.melterio.pluginsInterfaces;

public interface ProgressReporter {
    void onProgress(Long totalProgress, Long currentProgress);
}
