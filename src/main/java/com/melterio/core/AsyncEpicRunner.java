/*
 * Dispatches request objects to the Epic registered for them, runs each on a background pool, and
 * posts the response or failure to the main thread. An epic is found by the class enclosing the
 * request's class, in a map filled once in the constructor; unregistered requests are logged and
 * get a null controller. Each submitted task is wrapped in a RequestControllerImpl so the caller
 * can cancel it. The test idling resource from the Mapper is marked waiting before submission and
 * ready after the handler runs on the UI thread.
 */
package com.melterio.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.epics.Epic;
import com.melterio.epics.backgroundTask.GetBackgroundTask;
import com.melterio.epics.backgroundTask.GetBackgroundTaskEpic;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.copy.CopyResourceEpic;
import com.melterio.epics.createNewFolder.CreateNewFolder;
import com.melterio.epics.createNewFolder.CreateNewFolderEpic;
import com.melterio.epics.delete.DeleteResource;
import com.melterio.epics.delete.DeleteResourceEpic;
import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.epics.downloadFile.DownloadFileEpic;
import com.melterio.epics.getSessionParams.GetSessionParams;
import com.melterio.epics.getSessionParams.GetSessionParamsEpic;
import com.melterio.epics.link.GetPublicLinks;
import com.melterio.epics.link.GetPublicLinksEpic;
import com.melterio.epics.link.PublicLink;
import com.melterio.epics.link.PublicLinkEpic;
import com.melterio.epics.linkRedirection.LinkRedirection;
import com.melterio.epics.linkRedirection.LinkRedirectionEpic;
import com.melterio.epics.loadResource.LoadResource;
import com.melterio.epics.loadResource.LoadResourceEpic;
import com.melterio.epics.move.MoveResource;
import com.melterio.epics.move.MoveResourceEpic;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.navigation.ValidatePassphraseEpic;
import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.epics.previousVersions.GetPreviousVersionsListEpic;
import com.melterio.epics.rename.RenameResource;
import com.melterio.epics.rename.RenameResourceEpic;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.resolveServer.ResolveServerEpic;
import com.melterio.epics.restoreDeleted.RestoreDeleted;
import com.melterio.epics.restoreDeleted.RestoreDeletedEpic;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.signIn.SignInEpic;
import com.melterio.epics.startApp.StartApp;
import com.melterio.epics.startApp.StartAppEpic;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.epics.uploadFile.UploadFileEpic;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressWarnings("unchecked")
public class AsyncEpicRunner<ResponseType> implements EpicRunner {


    private final ThreadPoolExecutor mShortRunPool;
    private final ThreadPoolExecutor mLongRunPool;
    private final Handler mUiThreadHandler;

    /**
     * Wraps a request task so cancel can stop it. Cancelled before it starts, the task returns
     * without calling the epic, so no response or exception reaches the handler. Cancelled while
     * running, the thread is only interrupted, and whatever the epic then returns or throws is
     * still delivered.
     */
    private class RequestControllerImpl implements RequestController, Runnable {
        private boolean isCanceled;
        private Thread currThread;
        private final Runnable decorated;

        private RequestControllerImpl(Runnable theRunnable) {
            decorated = theRunnable;
        }

        @Override
        synchronized public void cancel() {
            isCanceled = true;
            if (currThread != null) {
                currThread.interrupt();
            }
        }

        @Override
        public void run() {
            // Checking isCanceled and recording the thread under one lock means a cancel either
            // sees currThread and interrupts it, or has already set the flag that stops the run.
            synchronized (this) {
                if (isCanceled) {
                    return;
                } else {
                    currThread = Thread.currentThread();
                }
            }
            try {
                decorated.run();
            } finally {
                // Clearing currThread once the task ends keeps a late cancel from interrupting the
                // pool thread while it runs some other task.
                synchronized (this) {
                    currThread = null;
                }
            }
        }
    }


    /**
     * Keys are the interfaces that enclose the request classes; the raw Epic values are cast back
     * to typed epics in handleRequest, the cast that the class-wide unchecked suppression covers.
     */
    private Map<Class<?>,Epic> epics = new HashMap<>();
    private final Mapper mMapper;
    private final IdlingResourceTestsSync mEspressoIdlingResource;

    public AsyncEpicRunner(Mapper theMapper) {
        mMapper = theMapper;
        mShortRunPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        mLongRunPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        // Registering an epic here is the only way a request type becomes dispatchable; without an
        // entry, handleRequest logs and returns null.
        epics.put(StartApp.class,                  new StartAppEpic());
        epics.put(ResolveServer.class,             new ResolveServerEpic());
        epics.put(SignIn.class,                    new SignInEpic());
        epics.put(GetSessionParams.class,          new GetSessionParamsEpic());
        epics.put(UploadFile.class,                new UploadFileEpic());
        epics.put(OpenFolder.class,                new OpenFolderEpic());
        epics.put(DownloadFile.class,              new DownloadFileEpic());
        epics.put(ValidatePassphrase.class,        new ValidatePassphraseEpic());
        epics.put(LoadResource.class,              new LoadResourceEpic());
        epics.put(CreateNewFolder.class,           new CreateNewFolderEpic());
        epics.put(GetBackgroundTask.class,         new GetBackgroundTaskEpic());
        epics.put(MoveResource.class,              new MoveResourceEpic() );
        epics.put(CopyResource.class,              new CopyResourceEpic() );
        epics.put(DeleteResource.class,            new DeleteResourceEpic() );
        epics.put(RenameResource.class,            new RenameResourceEpic());
        epics.put(GetBackgroundTask.class,         new GetBackgroundTaskEpic());
        epics.put(PublicLink.class,                new PublicLinkEpic());
        epics.put(GetPreviousVersionsList.class,   new GetPreviousVersionsListEpic());
        epics.put(RestoreDeleted.class,            new RestoreDeletedEpic());
        epics.put(LinkRedirection.class,           new LinkRedirectionEpic());
        epics.put(GetPublicLinks.class,            new GetPublicLinksEpic());

        mUiThreadHandler = new Handler(Looper.getMainLooper());
        // The Mapper must already hold an IdlingResourceTestsSync here, since every dispatched
        // request calls it.
        mEspressoIdlingResource = (IdlingResourceTestsSync) theMapper.getValueForKey(IdlingResourceTestsSync.class);

    }



    /**
     * Short form that sends the request to the short-run pool.
     */
    @Override
    public <RequestType> RequestController handleRequest(
            final RequestType theRequest,
            final Mapper theMapper,
            final ResponseHandler theResponseHandler)
    {
        return handleRequest(theRequest,theMapper,theResponseHandler,false);
    }

    @Override
    public <RequestType> RequestController handleRequest(
            final RequestType theRequest,
            final Mapper theMapper,
            final ResponseHandler theResponseHandler ,
            boolean isLongOperation )
    {
        // if epic is null, it means that it wasn't added to the epic list
        final Epic<RequestType,ResponseType> epic = epics.get(theRequest.getClass().getEnclosingClass());
        RequestControllerImpl retVal  = null;
        if(epic!=null) {
            // The tag strips the interface prefix from Class.toString, so interface
            // com.melterio.epics.signIn.SignIn becomes signIn.SignIn; the same tag goes to
            // resourceIsReady, so waits and releases match.
            final String requestTypeName = theRequest.getClass().getEnclosingClass().toString().replaceFirst("interface com.melterio.epics.","");
            // Marking the resource busy before submitting keeps a fast response from being
            // reported ready before the wait was recorded.
            mEspressoIdlingResource.waitingFor(requestTypeName);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final ResponseType response;
                    // Catching Throwable keeps every failure of the epic, runtime errors included,
                    // on the path to the handler instead of leaving it inside the pool's Future.
                    try {
                        response = epic.startRequest(theRequest, theMapper);
                    } catch (Throwable throwable) {
                        handleExceptionInUiThread(throwable, theResponseHandler,requestTypeName);
                        return;
                    }
                    handleResponseInUiThread(response, theResponseHandler,requestTypeName);
                }
            };

            retVal = new RequestControllerImpl(runnable);

            // Long operations go to their own pool of five threads, so they do not hold up the
            // short-run requests queued behind them.
            ThreadPoolExecutor executor =isLongOperation  ?mLongRunPool :mShortRunPool;
            executor.submit(retVal);
        } else {
            Log.e("MELTERIO", "You forgot to add the epic to the epics list");
        }
        return retVal;
    }


    /**
     * Runs the handler on the main thread and then releases the idling resource, so tests resume
     * only after the UI has seen the response.
     */
    private void handleResponseInUiThread(final ResponseType theResponse, final ResponseHandler theResponseHandler, final String requestTypeName) {
        if (null != theResponseHandler) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    theResponseHandler.handleResponse(theResponse);
                    mEspressoIdlingResource.resourceIsReady(requestTypeName);
                }
            });
        }
    }


    /**
     * Failures other than EpicException are logged, printed and sent to Crashlytics on the worker
     * thread, and the handler then gets INTERNAL_ERROR with no data. An EpicException passes its
     * own code and data and is logged at debug level on the main thread. Either way, the idling
     * resource is released after the handler runs.
     */
    private void handleExceptionInUiThread(final Throwable throwable, final ResponseHandler theResponseHandler, final String requestTypeName) {

        if (null != theResponseHandler) {
            if (!(throwable instanceof EpicException)) {
                Logger.log(Log.INFO, "AsyncEpic", throwable.toString());
                throwable.printStackTrace();
                Crashlytics.logException(throwable);
            }
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (throwable instanceof EpicException) {
                        final EpicException epicException = (EpicException) throwable;
                        Logger.log(
                                Log.DEBUG,
                                "AsyncEpic",
                                throwable.toString() + " " +  epicException.getErrorCode() + " " + epicException.getErrorData());
                        theResponseHandler.handleException(epicException.getErrorCode(), epicException.getErrorData());
                    } else {
                        theResponseHandler.handleException(EpicException.EpicErrorCode.INTERNAL_ERROR, null);
                    }
                    mEspressoIdlingResource.resourceIsReady(requestTypeName);
                }
            });
        }
    }
}
