/*
 * Sets up process-wide state when the app starts: crash reporting, an ActivitiesTracker, and a
 * Mapper built by MainAppInitializer's core stage. The Mapper is a registry looked up by class,
 * from which the pin-code utility, folder cache, storage and test sync objects are fetched. A
 * second initialization stage (afterAuthorizedInit) is guarded by
 * mIsMapperFullyInitializedAfterAuthorization, which initBackend and the subclass's onAuthorized
 * both check and set. signOut swaps in a newly initialized Mapper and passes it to
 * FileTransferService through a bound connection. When the tracker reports that no started
 * activity remains, the folder cache is written to storage.
 */
package com.melterio.core.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.melterio.basic.Mapper;
import com.melterio.basic.securityUtils.MelterioPinCodeUtils;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.initializer.MainAppInitializer;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.security.PRNGFixes;
import com.melterio.testUtils.IdlingResourceTestsSync;

import io.fabric.sdk.android.Fabric;

public class BaseMelterioApplication extends Application
        implements ActivitiesTracker.ActivitiesStateChangeListener {
    private ActivitiesTracker mActivitiesTracker;
    /**
     * Becomes true once afterAuthorizedInit has run on the current mapper; the subclass reads and
     * sets it too.
     */
    protected boolean mIsMapperFullyInitializedAfterAuthorization;
    protected MainAppInitializer mAppInitializer;
    private Mapper mMapper;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        mActivitiesTracker = new ActivitiesTracker(this);
        // The tracker needs both registrations: the return to the foreground is detected in
        // onActivityResumed, but the move to the background only through onTrimMemory with
        // TRIM_MEMORY_UI_HIDDEN, which is a component callback.
        registerActivityLifecycleCallbacks(mActivitiesTracker);
        registerComponentCallbacks(mActivitiesTracker);
        mAppInitializer = new MainAppInitializer();
        // Only the core stage runs here; isAuthorized() is overridable and returns true in this
        // class.
        mMapper = mAppInitializer.coreInit(this, isAuthorized());
        mIsMapperFullyInitializedAfterAuthorization = false;

        PRNGFixes.apply();

        // Tells the test idling resource that application start-up has reached this point.
        IdlingResourceTestsSync resourceTestsSync = (IdlingResourceTestsSync)mMapper.getValueForKey(IdlingResourceTestsSync.class);
        resourceTestsSync.resourceIsReady("ApplicationOnCreate");

        MelterioPinCodeUtils pinCodeUtils = (MelterioPinCodeUtils) mMapper.getValueForKey(PinCodeUtils.class);
        // Registered so the pin-code utility receives onMovingBackground and onComingForeground.
        mActivitiesTracker.registerBackgroundListener(pinCodeUtils);
    }

    /**
     * Flush the folder cache from memory to storage
     */
    @Override
    public void onLastActiveActivityStopped() {
        FolderInfoCache cache = (FolderInfoCache) mMapper.getValueForKey(FolderInfoCache.class);
        // The mapper may hold no folder cache, in which case nothing is written.
        if (cache != null) {
            UserParamsStorage userParamsStorage = (UserParamsStorage) mMapper.getValueForKey(UserParamsStorage.class);
            cache.store(userParamsStorage.getFolderInfoCacheOutputStream());
        }
    }

    public void initBackend() {
        if (!mIsMapperFullyInitializedAfterAuthorization) {
            MainAppInitializer mainAppInitializer = new MainAppInitializer();
            mainAppInitializer.afterAuthorizedInit(this, mMapper);
            mIsMapperFullyInitializedAfterAuthorization = true;
        }
    }

    public Mapper getMapper() {
        return mMapper;
    }

    /**
     * registerBackgroundListener only appends, so the utility from the previous mapper stays in
     * the tracker's list as well.
     */
    public void signOut() {
        MainAppInitializer mainAppInitializer = new MainAppInitializer();
        Mapper mapper = mainAppInitializer.init(this, isAuthorized());
        mMapper = mapper;
        // The fresh mapper has its own pin-code utility; it is the one the lock asks, so it must
        // hear of the app moving to the background too.
        mActivitiesTracker.registerBackgroundListener((MelterioPinCodeUtils) mapper.getValueForKey(PinCodeUtils.class));
        FileTransferServiceUpdater fileTransferServiceUpdater = new FileTransferServiceUpdater(mapper);
        // The new mapper reaches the service only after binding completes, in onServiceConnected.
        fileTransferServiceUpdater.updateService(this);
    }

    private class FileTransferServiceUpdater implements ServiceConnection {
        private final Mapper mMapper;

        public FileTransferServiceUpdater(Mapper mapper) {
            mMapper = mapper;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the bound service to return its LocalBinder.
            FileTransferService.LocalBinder binder = (FileTransferService.LocalBinder) iBinder;
            FileTransferService service = binder.getService();
            service.updateMapper(mMapper);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }

        public void updateService(Context context) {
            Intent intent = new Intent(context, FileTransferService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; binding through the
            // application context is not tied to an activity's lifetime.
            context.getApplicationContext().bindService(intent, this, BIND_AUTO_CREATE);
        }

    }

    protected boolean isAuthorized() {
        return true ;
    }

    protected boolean useEncFileSystem() {
        return true;
    }

    public static boolean isMdmWrapped() {
        // Reads a JVM system property that defaults to "false"; parseBoolean returns true only for
        // "true", ignoring case.
        return Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"));
    }
}
