/*
 * Calls that app code makes to mark named work as pending, then ready, for tests.
 */
package com.melterio.testUtils;

public interface IdlingResourceTestsSync {
    void waitingFor(String resourceName);

    void resourceIsReady(String resourceName);

    void logWaitingResources();
}
