/*
 * Runs background folder tasks on a fixed pool of two threads, so at most two run at once and the
 * rest wait in the queue. The Future from submit is not kept, so nothing waits for a task or reads
 * its outcome.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.pluginsInterfaces.FolderFetcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFolderFetcherPool implements FolderFetcher.AsyncFolderFetcher {
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    @Override
    public void runBackgroundTask(final BackgroundTask backgroundTask) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                backgroundTask.run();
            }
        });
    }
}
