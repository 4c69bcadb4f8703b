/*
 * Builds a new Mapper by running MainAppInitializer's core and post-authorization setup, then
 * overwrites selected entries with the instances held by an existing mapper. The result is freshly
 * initialized yet shares key store, encryption, file system, user params, server, session, caches
 * and upload manager with the original. getReplaceMapper fixes the order: core init, copy core
 * entries, afterAuthorizedInit, copy the remaining entries.
 */
package com.melterio.core;

import android.content.Context;

import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.initializer.MainAppInitializer;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.MapperReplacer;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class AndroidMapperReplacer implements MapperReplacer {
	private final Context mContext;

	public AndroidMapperReplacer(Context context) {
		mContext = context;

	}

	public Mapper getReplaceMapper(Mapper realMapper) {

		MainAppInitializer appInitializer = new MainAppInitializer();
		// The flag is hard-coded, so the new mapper is initialized as authorized without
		// consulting the real mapper.
		boolean mdmAuthorized = true;
		Mapper newMapper = appInitializer.coreInit(mContext, mdmAuthorized);

		// Core entries are copied before afterAuthorizedInit runs, so that step already finds the
		// original mapper's encryption, pin-code, file and user-parameter objects in the new
		// mapper.
		replaceCore(realMapper, newMapper);
		replaceAfterPinCodeResolvedInit(realMapper, appInitializer, newMapper);

		return newMapper;
	}

	public void replaceCore(Mapper realMapper, Mapper returnMapper) {
		// Six entries move here, each read from realMapper by its class key and added under the
		// same key; everything else in the new mapper stays as coreInit produced it.
		EncryptionKeyStore encryptionKeyStore = (EncryptionKeyStore) realMapper.getValueForKey(EncryptionKeyStore.class);
		returnMapper.addValueForKey(EncryptionKeyStore.class, encryptionKeyStore);

		EncryptionUtils encryptionUtils = (EncryptionUtils) realMapper.getValueForKey(EncryptionUtils.class);
		returnMapper.addValueForKey(EncryptionUtils.class, encryptionUtils);

		PinCodeUtils pinCodeUtils = (PinCodeUtils) realMapper.getValueForKey(PinCodeUtils.class);
		returnMapper.addValueForKey(PinCodeUtils.class, pinCodeUtils);

		FileInterface fileImpl = (FileInterface) realMapper.getValueForKey(FileInterface.class);
		returnMapper.addValueForKey(FileInterface.class, fileImpl);

		FileSystemManager fileSystemManager = (FileSystemManager) realMapper.getValueForKey(FileSystemManager.class);
		returnMapper.addValueForKey(FileSystemManager.class, fileSystemManager);

		UserParamsStorage userParamsStorage = (UserParamsStorage) realMapper.getValueForKey(UserParamsStorage.class);
		returnMapper.addValueForKey(UserParamsStorage.class, userParamsStorage);
	}

	public void replaceAfterPinCodeResolvedInit(Mapper realMapper, MainAppInitializer appInitializer, Mapper returnMapper) {
		// afterAuthorizedInit runs first and the copies below are added after it, so for these
		// seven keys the original mapper's objects are the last values added to the new mapper.
		appInitializer.afterAuthorizedInit(mContext, returnMapper);

		ServerCertificateAndHostVerifier certificateAndHostVerifier = (ServerCertificateAndHostVerifier) realMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
		returnMapper.addValueForKey(ServerCertificateAndHostVerifier.class, certificateAndHostVerifier);

		FolderInfoCache folderInfoCache = (FolderInfoCache) realMapper.getValueForKey(FolderInfoCache.class);
		returnMapper.addValueForKey(FolderInfoCache.class, folderInfoCache);

		Server.Factory serverFactory = (Server.Factory) realMapper.getValueForKey(Server.Factory.class);
		returnMapper.addValueForKey(Server.Factory.class, serverFactory);

		Server server = (Server) realMapper.getValueForKey(Server.class);
		returnMapper.addValueForKey(Server.class, server);

		Session session = (Session) realMapper.getValueForKey(Session.class);
		returnMapper.addValueForKey(Session.class, session);

		ResourceCache resourceCache = (ResourceCache) realMapper.getValueForKey(ResourceCache.class);
		returnMapper.addValueForKey(ResourceCache.class, resourceCache);

		UploadManager uploadManager = (UploadManager) realMapper.getValueForKey(UploadManager.class);
		returnMapper.addValueForKey(UploadManager.class, uploadManager);

	}

}
