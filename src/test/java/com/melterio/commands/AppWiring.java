package com.melterio.commands;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.melterio.basic.AppInitializer;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.securityUtils.MelterioEncryptionKeyStore;
import com.melterio.basic.securityUtils.MelterioEncryptionUtils;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.AndroidDevice;
import com.melterio.core.AndroidVersionChangeHelper;
import com.melterio.core.AsyncEpicRunner;
import com.melterio.fileSystem.FileImpl;
import com.melterio.fileSystem.JavaFileImpl;
import com.melterio.httpcommandexecuter.CertificateAndHostVerifier;
import com.melterio.httpcommandexecuter.HttpCommandExecutor;
import com.melterio.log.AndroidLogger;
import com.melterio.network.NetworkClientImpl;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;
import com.melterio.pluginsInterfaces.NetworkClient;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.security.NetworkSecurityConfig;
import com.melterio.storage.AndroidFileHelper;
import com.melterio.storage.SharedPreferencesUserParamsStorage;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's mapper for the server jobs, built with the lines of MainAppInitializer's coreInit,
 * initStorageSystem and afterAuthorizedInit that these jobs use. MainAppInitializer and
 * MelterioApplication themselves compile only once the missing screens exist (they reach
 * PasscodeActivity through LeftLuggage, MelterioActivity and BaseMelterioActivity); the tests move
 * to the real Application then.
 */
final class AppWiring {
    private static final Object NO_RESPONSE = new Object();

    private AppWiring() {
    }

    static Mapper appMapper(Context context) {
        // The device has free space (Robolectric's StatFs reports none until told).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Mapper mapper = new AppInitializer().initCommon();
        Logger.init(new AndroidLogger());
        mapper.addValueForKey(IdlingResourceTestsSync.class, new EspressoIdlingResource());
        mapper.addValueForKey(EpicRunner.class, new AsyncEpicRunner(mapper));
        mapper.addValueForKey(Device.class, new AndroidDevice(context));
        mapper.addValueForKey(Connectivity.class, new AndroidConnectivity(context));
        mapper.addValueForKey(VersionChangesHandler.class, new VersionChangesHandler(mapper, new AndroidVersionChangeHelper(context)));

        mapper.addValueForKey(JavaFileInterface.class, new JavaFileImpl());
        mapper.addValueForKey(FileInterface.class, new FileImpl());
        EncryptionKeyStore encryptionKeyStore = new MelterioEncryptionKeyStore(mapper);
        mapper.addValueForKey(EncryptionKeyStore.class, encryptionKeyStore);
        EncryptionUtils encryptionUtils = new MelterioEncryptionUtils(encryptionKeyStore);
        mapper.addValueForKey(EncryptionUtils.class, encryptionUtils);
        FileSystemManager fileSystemManager = new FileSystemManager(new AndroidFileHelper(context), mapper);
        mapper.addValueForKey(FileSystemManager.class, fileSystemManager);
        fileSystemManager.init(encryptionUtils);
        UserParamsStorage userParamsStorage = new SharedPreferencesUserParamsStorage(context, fileSystemManager);
        userParamsStorage.init();
        mapper.addValueForKey(UserParamsStorage.class, userParamsStorage);
        ((ItemsBrowser) mapper.getValueForKey(ItemsBrowser.class)).setUserParamsStorage(userParamsStorage);

        ServerCertificateAndHostVerifier certificateAndHostVerifier = new CertificateAndHostVerifier();
        certificateAndHostVerifier.init(Build.VERSION.SDK_INT, new NetworkSecurityConfig().getTrustedPublicKeys(context));
        certificateAndHostVerifier.setAllowedCertificateThumbprint(userParamsStorage.getAllowedThumbprint());
        mapper.addValueForKey(ServerCertificateAndHostVerifier.class, certificateAndHostVerifier);
        FolderInfoCache folderInfoCache = new FolderInfoCache();
        mapper.addValueForKey(FolderInfoCache.class, folderInfoCache);
        mapper.addValueForKey(NetworkClient.class, new NetworkClientImpl());
        CommandExecutor networkClient = new HttpCommandExecutor(mapper);
        mapper.addValueForKey(Server.Factory.class, new ServerCommandFactory(networkClient, folderInfoCache));
        return mapper;
    }

    /** Runs a request through the app's epic runner and idles the main looper until it is answered. */
    @SuppressWarnings("unchecked")
    static <T> T run(Mapper mapper, Object request) throws Exception {
        final Object[] outcome = new Object[1];
        ((EpicRunner) mapper.getValueForKey(EpicRunner.class)).handleRequest(request, mapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                outcome[0] = response == null ? NO_RESPONSE : response;
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                outcome[0] = new EpicException(errorCode, errorData);
            }
        });
        long deadline = System.currentTimeMillis() + 30000;
        while (outcome[0] == null) {
            assertTrue("no answer to " + request.getClass().getName(), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (outcome[0] instanceof EpicException) {
            throw (EpicException) outcome[0];
        }
        return outcome[0] == NO_RESPONSE ? null : (T) outcome[0];
    }
}
