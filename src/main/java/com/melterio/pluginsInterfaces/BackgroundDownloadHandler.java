/*
 * Starts and stops background downloads keyed by item href, reporting through a DownloadManager
 * listener.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.DownloadManager;

public interface BackgroundDownloadHandler {
    void startDownloadFile(String itemHref, DownloadManager.DownloadListener callback);
    void stopDownloadFile(String itemHref);
}
