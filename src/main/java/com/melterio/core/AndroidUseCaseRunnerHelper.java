/*
 * Supplies Android threading for the use-case runner: work is queued on one of two fixed pools of
 * five threads, and results or failures are posted to the main looper so response handlers run on
 * the UI thread. Use cases of BACKGROUND_USE_CASE_TYPE share one pool and every other type shares
 * the other, so neither group can take the other's threads.
 */
package com.melterio.core;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.melterio.UseCases.UseCase;
import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.UseCaseRunnerImpl;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AndroidUseCaseRunnerHelper implements UseCaseRunnerImpl.UseCaseRunnerHelper {

    private final ThreadPoolExecutor mShortRunPool;
    private final ThreadPoolExecutor mLongRunPool;
    private final Handler mUiThreadHandler;

    public AndroidUseCaseRunnerHelper() {
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, which makes the cast hold;
        // tasks beyond five per pool wait in its unbounded queue.
        mShortRunPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        mLongRunPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        mUiThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * submit wraps theRun in a Future that is discarded, so an exception escaping theRun stays in
     * that Future and is not thrown on the pool thread.
     */
    @Override
    public void runInBackground(Runnable theRun, UseCase.UseCaseType theUseCaseType) {
        (UseCase.UseCaseType.BACKGROUND_USE_CASE_TYPE == theUseCaseType ? mShortRunPool : mLongRunPool).submit(theRun);
    }

    @Override
    public <ResponseType> void handleResponseInUiThread(final ResponseType theResponse, final UseCaseRunner.ResponseHandler theResponseHandler) {
        if (null != theResponseHandler) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    theResponseHandler.handleResponse(theResponse);
                }
            });
        }
    }

    /**
     * Logging and Crashlytics reporting happen on the calling thread before the post, only for
     * throwables that are not EpicException and only when a handler exists. The handler then gets
     * the exception's own code and data, or INTERNAL_ERROR with null data for anything else.
     */
    @Override
    public void handleExceptionInUiThread(final Throwable throwable, final UseCaseRunner.ResponseHandler theResponseHandler) {
        if (null != theResponseHandler) {
            if (!(throwable instanceof EpicException)) {
                Logger.log(Logger.ERROR, "UseCaseRunner", throwable.toString());
                throwable.printStackTrace();
                Crashlytics.logException(throwable);
            }
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (throwable instanceof EpicException) {
                        EpicException epicException = (EpicException) throwable;
                        theResponseHandler.handleException(epicException.getErrorCode(), epicException.getErrorData());
                    } else {
                        theResponseHandler.handleException(EpicException.EpicErrorCode.INTERNAL_ERROR, null);
                    }
                }
            });
        }
    }
}
