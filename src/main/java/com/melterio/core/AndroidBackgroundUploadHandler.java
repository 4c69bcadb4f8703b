/*
 * Forwards upload start, cancel and retry requests to FileTransferService by starting it with an
 * intent built for each action, so the transfer work runs in that service rather than in the
 * caller. Cancel and retry identify the upload by its file-transfer id.
 */
package com.melterio.core;

import android.content.Context;

import com.melterio.fileTransfer.FileTransferService;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;

public class AndroidBackgroundUploadHandler implements BackgroundUploadHandler {
	
	private final Context mContext;
	
	public AndroidBackgroundUploadHandler(Context context) {
		mContext = context;
	}
	
	@Override
	public void startUploadFile(String originalLocalPath, String remotePath) {
		mContext.startService(FileTransferService.buildUploadIntent(mContext, originalLocalPath, remotePath));		
	}
	
	@Override
	public void cancelUpload(int fileTransferId) {
		mContext.startService(FileTransferService.buildCancelUploadIntent(mContext, fileTransferId));		
	}

	@Override
	public void retryUpload(int fileTransferId) {
		mContext.startService(FileTransferService.buildRetryUploadIntent(mContext, fileTransferId));
	}
	
}
