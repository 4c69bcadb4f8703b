/*
 * Reports a client-side failure from a CommandExecutor as a category plus optional detail text.
 * Callers switch on getErrorCode to turn it into their own error type. getErrorData is null when
 * the one-argument constructor was used.
 */
package com.melterio.commandexecutor;

public class CommandExecutorException extends Exception {
    private ClientErrors mErrorCode;
    private String mErrorData;

    public enum ClientErrors {
        SSL_ERROR,
        CONNECTION_TIMEOUT,
        NETWORK_ERROR,
        MALFORMED_URL,
        INTERNAL_ERROR,
        UNKNOWN_HOST,
        CANCELED,
        NETWORK_ON_MAIN_THREAD,
        SSL_INVALID_PUBLIC_KEY;
    };

    public CommandExecutorException(ClientErrors errorCode) {
        mErrorCode = errorCode;
    }

    public CommandExecutorException(ClientErrors errorCode, String data) {
        mErrorCode = errorCode;
        mErrorData = data;
    }

    public ClientErrors getErrorCode() {
        return mErrorCode;
    }

    public String getErrorData() {
        return mErrorData;
    }
}
