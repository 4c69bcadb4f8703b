/*
 * Builds the app's service registry by taking the Mapper from initCommon and adding Android-backed
 * objects, each keyed by an interface or class, so other code can fetch them with getValueForKey.
 * The work runs in two phases. coreInit adds platform services that need no stored user data.
 * afterAuthorizedInit adds the certificate verifier, folder cache, network client, offline
 * storage, server factory and config resolver, which read from UserParamsStorage and
 * FileSystemManager. Those two objects come from initStorageSystem, which must therefore run
 * first, and the coreInitCompleted flag lets the second phase skip it when coreInit already ran
 * it.
 */
package com.melterio.initializer;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.RemoteConfigResolver;
import com.melterio.basic.AppInitializer;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.basic.UseCaseRunnerImpl;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.basic.securityUtils.MelterioEncryptionKeyStore;
import com.melterio.basic.securityUtils.MelterioEncryptionUtils;
import com.melterio.basic.securityUtils.MelterioPinCodeUtils;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.ServerCommandFactory;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.core.AndroidBackgroundUploadHandler;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.AndroidDevice;
import com.melterio.core.AndroidMimeTypeResolver;
import com.melterio.core.AndroidResourceCache;
import com.melterio.core.AndroidResourceLoader;
import com.melterio.core.AndroidTimeAndDateUtils;
import com.melterio.core.AndroidUploadContentParamsRetrieverFactory;
import com.melterio.core.AndroidUseCaseRunnerHelper;
import com.melterio.core.AndroidVersionChangeHelper;
import com.melterio.core.AsyncEpicRunner;
import com.melterio.core.LeftLuggage;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileSystem.FileImpl;
import com.melterio.fileSystem.JavaFileImpl;
import com.melterio.httpcommandexecuter.CertificateAndHostVerifier;
import com.melterio.httpcommandexecuter.HttpCommandExecutor;
import com.melterio.log.AndroidLogger;
import com.melterio.network.NetworkClientImpl;
import com.melterio.offline.OfflineFilesUpdater;
import com.melterio.offline.OfflineSettingsFileSystem;
import com.melterio.openIn.OpenInExternalAppResolver;
import com.melterio.openIn.OpenInFlows;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.ConfigResolver;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;
import com.melterio.pluginsInterfaces.MimeTypeResolver;
import com.melterio.pluginsInterfaces.NetworkClient;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.pluginsInterfaces.VersionChangeHelper;
import com.melterio.security.NetworkSecurityConfig;
import com.melterio.storage.AndroidFileHelper;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesUserParamsStorage;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.io.InputStream;

public class MainAppInitializer extends AppInitializer {

    /**
     * Set to true only after initStorageSystem has run on this instance, and never reset. Because
     * of that, a repeated coreInit call with isAuthorized true still builds and registers storage
     * again.
     */
    private boolean coreInitCompleted = false;

    /**
     * Both phases use the same Mapper. When isAuthorized is true, storage is built inside coreInit
     * and afterAuthorizedInit skips it; when false, afterAuthorizedInit builds it. Either way the
     * returned Mapper has gone through both phases.
     */
    public Mapper init(@NonNull Context ctx, boolean isAuthorized) {
        Mapper mapper = coreInit(ctx, isAuthorized);
        afterAuthorizedInit(ctx, mapper);
        return mapper;
    }

    /**
     * Returns the same Mapper that initCommon produced, with the objects below added to it.
     * Storage is only set up here when isAuthorized is true.
     */
    @NonNull
    public Mapper coreInit(@NonNull Context ctx, boolean isAuthorized) {
        Mapper mapper = initCommon();

        Logger.init(new AndroidLogger());

        EspressoIdlingResource idlingResourceSync = new EspressoIdlingResource();
        // The object is stored under the IdlingResourceTestsSync key rather than its concrete
        // class, so lookups must use that key.
        mapper.addValueForKey(IdlingResourceTestsSync.class, idlingResourceSync);

        EpicRunner epicRunner = new AsyncEpicRunner(mapper);
        mapper.addValueForKey(EpicRunner.class, epicRunner);

        UseCaseRunner useCaseRunner = new UseCaseRunnerImpl(new AndroidUseCaseRunnerHelper());
        mapper.addValueForKey(UseCaseRunner.class, useCaseRunner);

        Device device = new AndroidDevice(ctx);
        mapper.addValueForKey(Device.class, device);

        MimeTypeResolver mimeTypeResolver = new AndroidMimeTypeResolver();
        mapper.addValueForKey(MimeTypeResolver.class, mimeTypeResolver);

        Connectivity connectivity = new AndroidConnectivity(ctx);
        // UploadManager is read from the mapper rather than created, so initCommon must already
        // have registered it. The new connectivity object is given it as a listener before
        // connectivity is itself registered.
        UploadManager uploadManager = mapper.getValueForKey(UploadManager.class);
        connectivity.registerConnectivityListener(uploadManager);
        mapper.addValueForKey(Connectivity.class, connectivity);

        ResourceLoader resourceLoader = new AndroidResourceLoader(ctx, mapper);
        mapper.addValueForKey(ResourceLoader.class, resourceLoader);

        //Get max available VM memory, in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for cache.
        final int cacheSize = maxMemory / 8;
        // maxMemory is in kilobytes after dividing by 1024 and is then narrowed to int. For
        // example, a 268,435,456-byte heap gives 262,144 KB and a cacheSize of 32,768 KB.
        ResourceCache resourceCache = new AndroidResourceCache(cacheSize);
        mapper.addValueForKey(ResourceCache.class, resourceCache);

        LeftLuggage leftLuggage = new LeftLuggage();
        mapper.addValueForKey(LeftLuggage.class, leftLuggage);

        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = new AndroidUploadContentParamsRetrieverFactory(ctx, mapper);
        mapper.addValueForKey(UploadContentParamsRetriever.Factory.class, uploadContentParamsRetrieverFactory);

        VersionChangeHelper versionChangeHelper = new AndroidVersionChangeHelper(ctx);
        // Only the handler is registered, so the version change helper is reachable through
        // VersionChangesHandler and not by its own key.
        VersionChangesHandler versionChangesHandler = new VersionChangesHandler(mapper, versionChangeHelper);
        mapper.addValueForKey(VersionChangesHandler.class, versionChangesHandler);

        BackgroundUploadHandler backgroundUploadHandler = new AndroidBackgroundUploadHandler(ctx);
        mapper.addValueForKey(BackgroundUploadHandler.class, backgroundUploadHandler);

        TimeAndDateUtils timeAndDateUtils = new AndroidTimeAndDateUtils(ctx);
        mapper.addValueForKey(TimeAndDateUtils.class, timeAndDateUtils);

        OpenInFlows.ExternalAppResolver externalAppResolver = new OpenInExternalAppResolver();
        mapper.addValueForKey(OpenInFlows.ExternalAppResolver.class, externalAppResolver);

        ExternalServicesListener serviceListener = new ExternalServicesListener();
        mapper.addValueForKey(ExternalServicesListener.class, serviceListener);

        OfflineSettings offlineSettings = new OfflineSettingsFileSystem(ctx);
        mapper.addValueForKey(OfflineSettings.class, offlineSettings);

        // When the user is already authorized, storage is built now and the flag is set so
        // afterAuthorizedInit does not build it a second time.
        if (isAuthorized) {
            initStorageSystem(ctx, mapper);
            coreInitCompleted = true;
        }

        return mapper;
    }

    /**
     * Expects a Mapper that has been through coreInit. It builds storage first if coreInit skipped
     * it, because everything below reads UserParamsStorage or FileSystemManager from the mapper.
     */
    public void afterAuthorizedInit(@NonNull Context ctx, @NonNull Mapper mapper) {
        if (!coreInitCompleted) {
            initStorageSystem(ctx, mapper);
            coreInitCompleted = true;
        }

        UserParamsStorage userParamsStorage = mapper.getValueForKey(UserParamsStorage.class);
        // This calls init on the registered instance, even though initStorageSystem also calls
        // init right after creating it.
        userParamsStorage.init();

        OfflineFilesUpdater offlineFilesUpdater = new OfflineFilesUpdater();
        offlineFilesUpdater.init(ctx);
        mapper.addValueForKey(OfflineUpdater.class, offlineFilesUpdater);

        ServerCertificateAndHostVerifier certificateAndHostVerifier = new CertificateAndHostVerifier();
        // The verifier is given the platform API level and the public keys from
        // NetworkSecurityConfig. The stored thumbprint is applied afterwards, whatever value
        // storage returns.
        certificateAndHostVerifier.init(Build.VERSION.SDK_INT, new NetworkSecurityConfig().getTrustedPublicKeys(ctx));

        String allowedCertificateThumbprint = userParamsStorage.getAllowedThumbprint();
        certificateAndHostVerifier.setAllowedCertificateThumbprint(allowedCertificateThumbprint);

        mapper.addValueForKey(ServerCertificateAndHostVerifier.class, certificateAndHostVerifier);

        FolderInfoCache folderInfoCache = new FolderInfoCache();
        mapper.addValueForKey(FolderInfoCache.class, folderInfoCache);
        // The cache is registered first and then filled from the stream held in user params
        // storage. ServerCommandFactory later receives this same instance.
        final InputStream folderInfoCacheInputStream = userParamsStorage.getFolderInfoCacheInputStream();
        folderInfoCache.restore(folderInfoCacheInputStream);

        NetworkClient httpsClient = new NetworkClientImpl();
        mapper.addValueForKey(NetworkClient.class, httpsClient);
        // The executor is built after NetworkClient is in the mapper. It is not registered under
        // its own key and is reached only through the server factory created below.
        CommandExecutor commandExecutor = new HttpCommandExecutor(mapper);

        FileSystemManager fsm = mapper.getValueForKey(FileSystemManager.class);
        SharedPreferencesOfflineAccessStorage offlineAccessStorage = new SharedPreferencesOfflineAccessStorage(ctx, fsm);
        offlineAccessStorage.init(mapper);
        mapper.addValueForKey(SharedPreferencesOfflineAccessStorage.class, offlineAccessStorage);
        // One instance is registered under two keys, so lookups by the concrete class and by
        // OfflineStorage return the same object.
        mapper.addValueForKey(OfflineStorage.class, offlineAccessStorage);

        // A second AndroidDevice is created and added under Device.class, the key coreInit already
        // used. Its app version forms the executor's app info as the app name, a slash, then the
        // version.
        Device device = new AndroidDevice(ctx);
        mapper.addValueForKey(Device.class, device);
        commandExecutor.setAppInfo(ctx.getString(R.string.app_name) + '/' + device.getAppVersion());

        Server.Factory serverFactory = new ServerCommandFactory(commandExecutor, folderInfoCache);
        mapper.addValueForKey(Server.Factory.class, serverFactory);

        ConfigResolver configResolver = new RemoteConfigResolver(ctx);
        mapper.addValueForKey(ConfigResolver.class, configResolver);
    }

    /**
     * The order of steps matters here. The key store is built before the encryption utils that
     * wrap it, and the file system manager is given those utils through init before the security
     * file system is requested. PinCodeUtils and UserParamsStorage are created only after the file
     * system manager exists.
     */
    private void initStorageSystem(@NonNull Context ctx, @NonNull Mapper mapper) {
        JavaFileInterface javaFileInterface = new JavaFileImpl();
        mapper.addValueForKey(JavaFileInterface.class, javaFileInterface);

        FileInterface fileInterface = new FileImpl();
        mapper.addValueForKey(FileInterface.class, fileInterface);

        AndroidFileHelper androidFileHelper = new AndroidFileHelper(ctx);

        EncryptionKeyStore encryptionKeyStore = new MelterioEncryptionKeyStore(mapper);
        mapper.addValueForKey(EncryptionKeyStore.class, encryptionKeyStore);

        EncryptionUtils encryptionUtils = new MelterioEncryptionUtils(encryptionKeyStore);
        mapper.addValueForKey(EncryptionUtils.class, encryptionUtils);

        FileSystemManager fileSystemManager = new FileSystemManager(androidFileHelper, mapper);
        mapper.addValueForKey(FileSystemManager.class, fileSystemManager);
        // init receives the encryption utilities before any file system is fetched from the
        // manager below.
        fileSystemManager.init(encryptionUtils);

        // File system with id 1 is the security file system
        PinCodeUtils pinCodeUtils = new MelterioPinCodeUtils(encryptionKeyStore, (SecurityFileSystem)fileSystemManager.getFileSystemById(FileSystemManager.SECURITY_FILE_SYSTEM_ID));
        mapper.addValueForKey(PinCodeUtils.class, pinCodeUtils);

        UserParamsStorage userParamsStorage = new SharedPreferencesUserParamsStorage(ctx, fileSystemManager);
        userParamsStorage.init();
        mapper.addValueForKey(UserParamsStorage.class, userParamsStorage);

        // ItemsBrowser is fetched, not created, so initCommon must have registered it before this
        // runs.
        ItemsBrowser itemsBrowser = mapper.getValueForKey(ItemsBrowser.class);
        itemsBrowser.setUserParamsStorage(userParamsStorage);

        // If reading or applying the show-deleted value throws NullPointerException, the exception
        // is swallowed. Initialisation then continues without that setting being applied.
        try {
            itemsBrowser.initShowDeleted(userParamsStorage.getShowDeleted());
        } catch (NullPointerException exception) { }
    }
}
