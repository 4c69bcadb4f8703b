/*
 * Uploads a request's stream through the Session held in the mapper, creating a session first when
 * none is registered. Upload progress is passed to the request's listener only if one is set. The
 * stream is closed in a finally block whether the upload returns or throws, and an IOException
 * from close surfaces as an EpicException.
 */
package com.melterio.epics.uploadFile;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;

import java.io.IOException;

public class UploadFileEpic implements UploadFile {
	@Override
	public Response startRequest(final Request theRequest,
			Mapper theMapper) throws EpicException {
		ProgressReporter uploadProgressReporter = new ProgressReporter() {
			@Override
			public void onProgress(Long mTotal, Long mCurrent) {
				if (theRequest.progressListener != null)
					theRequest.progressListener.onProgress(mTotal, mCurrent);
			}
		};
		String remotePath = theRequest.dstFilePath;
		Session session = (Session) theMapper.getValueForKey(Session.class);
		// The mapper is read again after createSession, so that call must leave a Session under
		// Session.class or the upload line fails on null.
		if (session == null) {
			GenSession.createSession(theMapper);
			session = (Session) theMapper.getValueForKey(Session.class);
		}
		try {
			session.uploadFile(theRequest.fileInputStream, theRequest.fileName,
					theRequest.fileSize, remotePath, uploadProgressReporter);
		} finally {
			try {
				theRequest.fileInputStream.close();	
			} catch (IOException e) {
				throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
			}
		}
		return new Response();
	}
}
