/*
 * Routes each request object to the use case that handles it and delivers the result through a
 * helper that owns the threading. The use case is looked up by the class that encloses the
 * request's class, in a map filled once in the constructor. Foreground use cases run at once on
 * the calling thread. Every other type is wrapped in a Runnable and a UseCaseRequestControllerImpl
 * and handed to the helper's runInBackground. Either way, runUseCase passes the response, or any
 * Throwable, to the helper's UI-thread callbacks.
 */
package com.melterio.basic;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.collaboration.ResendCollaboration;
import com.melterio.UseCases.collaboration.ResendCollaborationUseCase;
import com.melterio.UseCases.collaboration.SaveCollaboration;
import com.melterio.UseCases.collaboration.SaveCollaborationUseCase;
import com.melterio.UseCases.collaboration.SearchCollaborator;
import com.melterio.UseCases.collaboration.SearchCollaboratorUseCase;
import com.melterio.UseCases.collaboration.ShowSharedWith;
import com.melterio.UseCases.collaboration.ShowSharedWithUseCase;
import com.melterio.UseCases.collaboration.VerifyCollaborator;
import com.melterio.UseCases.collaboration.VerifyCollaboratorUseCase;
import com.melterio.UseCases.search.RecentSearches;
import com.melterio.UseCases.search.RecentSearchesUseCase;
import com.melterio.UseCases.search.SearchInFolder;
import com.melterio.UseCases.search.SearchInFolderUseCase;
import com.melterio.UseCases.sort.UpdateSortParams;
import com.melterio.UseCases.sort.UpdateSortParamsUseCase;
import com.melterio.UseCases.upload.CancelUpload;
import com.melterio.UseCases.upload.CancelUploadUseCase;
import com.melterio.UseCases.upload.ClearAllFailedUploads;
import com.melterio.UseCases.upload.ClearAllFailedUploadsUseCase;
import com.melterio.UseCases.upload.GetUploadsInfo;
import com.melterio.UseCases.upload.GetUploadsInfoUseCase;
import com.melterio.UseCases.upload.RecentUploads;
import com.melterio.UseCases.upload.RecentUploadsUseCase;
import com.melterio.UseCases.upload.RetryFailedUpload;
import com.melterio.UseCases.upload.RetryFailedUploadUseCase;
import com.melterio.UseCases.upload.UploadFile;
import com.melterio.UseCases.upload.UploadFileUseCase;
import com.melterio.UseCases.upload.UploadFromCamera;
import com.melterio.UseCases.upload.UploadFromExternalFileSytemUseCase;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.util.HashMap;
import java.util.Map;

public class UseCaseRunnerImpl<ResponseType> implements UseCaseRunner
{

    /**
     * Lets the runner leave thread switching to the caller: background execution and delivery of
     * responses and errors on the UI thread.
     */
    public interface UseCaseRunnerHelper
    {
        void handleExceptionInUiThread(Throwable e, ResponseHandler responseHandler);

        <ResponseType> void handleResponseInUiThread(ResponseType responseObj, ResponseHandler responseHandler);

        void runInBackground(Runnable runnable, UseCase.UseCaseType useCase);
    }

    /**
     * Keys are the outer classes of request types, and values are raw UseCase instances. The map
     * is written only by fillUseCases.
     */
    private final Map<Class<?>, UseCase> mUseCases = new HashMap<Class<?>, UseCase>();

    private final UseCaseRunnerHelper mUseCaseRunnerHelper;

    public UseCaseRunnerImpl(UseCaseRunnerHelper useCaseRunnerHelper)
    {
        mUseCaseRunnerHelper = useCaseRunnerHelper;
        // Filling happens in the constructor, so every key is present before the first
        // handleRequest call.
        fillUseCases();
    }

    private void fillUseCases()
    {
        mUseCases.put(GetUploadsInfo.class, new GetUploadsInfoUseCase());
        mUseCases.put(CancelUpload.class, new CancelUploadUseCase());
        mUseCases.put(ClearAllFailedUploads.class, new ClearAllFailedUploadsUseCase());
        mUseCases.put(RetryFailedUpload.class, new RetryFailedUploadUseCase());
        mUseCases.put(UploadFile.class, new UploadFileUseCase());
        mUseCases.put(SearchInFolder.class, new SearchInFolderUseCase());
        mUseCases.put(RecentSearches.class, new RecentSearchesUseCase());
        mUseCases.put(UpdateSortParams.class, new UpdateSortParamsUseCase());
        mUseCases.put(UploadFromCamera.class, new UploadFromExternalFileSytemUseCase());
        mUseCases.put(ShowSharedWith.class, new ShowSharedWithUseCase());
        mUseCases.put(SaveCollaboration.class, new SaveCollaborationUseCase());
        mUseCases.put(ResendCollaboration.class, new ResendCollaborationUseCase());
        mUseCases.put(VerifyCollaborator.class, new VerifyCollaboratorUseCase());
        mUseCases.put(SearchCollaborator.class, new SearchCollaboratorUseCase());
        mUseCases.put(RecentUploads.class, new RecentUploadsUseCase());
    }

    @Override
    public <RequestType> RequestController handleRequest(final RequestType request, final Mapper mapper,
                                                         final ResponseHandler responseHandler)
    {
        // Stays null for foreground runs and for unknown requests, so callers get a null
        // controller in both cases.
        UseCaseRequestControllerImpl requestController = null;
        // A request declared as a nested class inside GetUploadsInfo resolves to
        // GetUploadsInfo.class and so to GetUploadsInfoUseCase. A top-level request class has a
        // null enclosing class, and the lookup then finds nothing.
        final UseCase<RequestType, ResponseType> useCase = mUseCases.get(request.getClass().getEnclosingClass());
        if (useCase == null)
        {
            // An unmapped request is only logged: the response handler gets neither a response nor
            // an exception.
            Logger.log(Logger.ERROR, "UseCaseRunner" ,  "You forgot to add the use case to the use cases list");
        }
        else
        {
            UseCase.UseCaseType useCaseType = useCase.getUseCaseType();
            // A foreground use case runs synchronously here, so handleRequest returns only after
            // the response or error has been handed to the helper.
            if (UseCase.UseCaseType.FOREGROUND_USE_CASE_TYPE == useCaseType)
            {
                runUseCase(request, mapper, responseHandler, useCase);
            }
            else
            {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        runUseCase(request, mapper, responseHandler, useCase);
                    }
                };
                // The controller wraps the task and is itself the Runnable given to the helper.
                // The same object is returned, so the caller holds a handle on the scheduled work.
                requestController = new UseCaseRequestControllerImpl(task);
                mUseCaseRunnerHelper.runInBackground(requestController, useCaseType);
            }
        }
        return requestController;
    }

    /**
     * Catching Throwable sends errors from startRequest to handleExceptionInUiThread. It also does
     * this for errors thrown by handleResponseInUiThread itself.
     */
    public <RequestType> void runUseCase(RequestType request, Mapper mapper, ResponseHandler responseHandler, UseCase<RequestType, ResponseType> useCase)
    {
        try
        {
            ResponseType response;
            response = useCase.startRequest(request, mapper);
            mUseCaseRunnerHelper.handleResponseInUiThread(response, responseHandler);
        }
        catch (Throwable e)
        {
            mUseCaseRunnerHelper.handleExceptionInUiThread(e, responseHandler);
        }
    }
}
