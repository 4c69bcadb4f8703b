/*
 * Checked exception carrying an error code and an optional text detail, which callers read back
 * through the getters.
 */
package com.melterio.basic;

public class EpicException extends Exception {
    /**
     * Error categories that are also passed on their own, without the exception, for example to
     * DownloadListener.onException.
     */
    public enum EpicErrorCode{
        INTERNAL_ERROR, 
        NO_CONNECTIVITY, 
        SIGNED_OFFLINE, 
        NETWORK_ERROR, 
        CONNECTION_TIMEOUT, 
        SSL_ERROR, 
        SSL_INVALID_PUBLIC_KEY, 
        PASSPHRASE_REQUIRED,
        UNKNOWN_HOST,
        INVALID_USER_OR_PASSWORD,
        TOO_MANY_TRIES,
        MALFORMED_SERVER_RESPONSE,
        FILE_NOT_FOUND,
        PERMISSION_DENIED,
        CANT_WRITE_TO_LOCAL_FILE_SYSTEM,
        SESSION_CREATION_FAILED,
        CREATE_SERVER_FAILED,
        FETCH_FOLDER_ERROR,
        UPLOAD_ERROR,
        INVALID_CREDENTIALS,
        NOT_ENOUGH_STORAGE_SPACE,
        FILE_WITH_THE_SAME_NAME_EXIST,
        CANCELED,
        FAILED_GENERATE_ENCRYPTION_KEY,
        RESPONSE_TOO_LATE_PLEASE_IGNORE,
        FAILED_SET_PIN_CODE,
        NETWORK_ON_MAIN_THREAD,
        USER_PASSWORD_REQUIRED,
    }
    
    private EpicErrorCode mErrorCode = null;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private String mErrorData = null;
    
    
    public EpicException(EpicErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    public EpicException(EpicErrorCode errorCode, String errorData) {
        mErrorCode = errorCode;
        mErrorData = errorData;
    }

    public EpicErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorData() {
        return mErrorData;
    }
}
