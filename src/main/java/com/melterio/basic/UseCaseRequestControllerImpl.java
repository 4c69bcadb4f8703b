/*
 * Wraps a Runnable so that it can be cancelled: a cancel before run skips the work, and a cancel
 * during run interrupts the thread that is running it.
 */
package com.melterio.basic;

import com.melterio.pluginsInterfaces.UseCaseRunner;

public class UseCaseRequestControllerImpl implements UseCaseRunner.RequestController, Runnable {

    private final Runnable decorated;
    private boolean isCanceled;
    private Thread currThread;

    public UseCaseRequestControllerImpl(Runnable decorated) {
        this.decorated = decorated;
    }

    @Override
    public synchronized void cancel() {
        isCanceled = true;
        if (currThread != null) {
            currThread.interrupt();
        }
    }

    public void run() {

        synchronized (this) {
            if (isCanceled) {
                return;
            }
            currThread = Thread.currentThread();
        }

        try {
            decorated.run();
        } finally {
            // Cleared under the lock so that a late cancel cannot interrupt this thread after it
            // has moved on.
            synchronized (this) {
                currThread = null;
            }
        }
    }

}
