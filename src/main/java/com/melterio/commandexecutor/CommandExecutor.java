/*
 * Defines the contract for sending one command to a server, plus the plain data holders that
 * travel with it. A caller fills a Command with a path, a Request describing the body and an
 * output stream for the response body, then passes it to an implementation's run. run returns a
 * Response carrying the status and auth key, or throws CommandExecutorException. Callers read the
 * response body from the stream they supplied, not from the Response. The Report callbacks can
 * follow progress while content is sent or received.
 */
package com.melterio.commandexecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class CommandExecutor {
    /**
     * Every new Command starts with this response timeout until the caller overwrites the field.
     */
    private final static int DEFAULT_TIMEOUT = 10000;

    /**
     * toString returns the label rather than the constant name, so concatenating URLENCODE gives
     * "urlencoded".
     */
    public enum Format {
        XML ("xml"),
        URLENCODE ("urlencoded"),
        MULTIPART_FORM_DATA ("multipart form-data"),
        EMPTY_PUT (""),
        STREAM ("stream");

        private final String format;

        Format(String format) {
            this.format = format;
        }

        @Override
        public String toString() {
            return format;
        }
    }

    public interface Report {
        void onProgress(Long bytesSent, Long contentSize);
    }

    public static class Request {
        public Format format;
        public String body;
        public Boolean getAuthKey;
        public InputStream sendingContentInputStream;
        public long sendingContentSize;
        public Map<String, String> standardContentDisposition;

        public Map<String, String> proprietaryContentDisposition;

        /**
         * standardContentDisposition is never assigned here, so it stays null, as
         * proprietaryContentDisposition is set to be. The auth-key flag starts false and there is
         * no stream to upload (size 0) until a caller sets them.
         */
        public Request(Format format, String body) {
            this.format = format;
            this.body = body;
            getAuthKey = false;
            sendingContentInputStream = null;
            sendingContentSize = 0;
            proprietaryContentDisposition = null;
        }
    }

    public static class Command {
        public String cmdAddrress;
        public Request cmdParams;
        public OutputStream responseBodyStream;
        public String authKey;
        public Report sendingReport;
        public Report receivingReport;
        public String redirectLocation;
        public int responseTimeout;

        /**
         * authKey starts as an empty string rather than null. redirectLocation and the streams
         * stay null until set by the caller or the executor.
         */
        public Command () {
            authKey = "";
            responseTimeout = DEFAULT_TIMEOUT;
        }
    }

    public static class Response {
        private Integer status;
        private String authKey;
        private String responseString;

        /**
         * A fresh Response has status 0 and an empty auth key. responseString stays null until an
         * executor sets it.
         */
        public Response() {
            status = 0;
            authKey = "";
        }

        public Integer status() {
            return status;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public String authKey() {
            return authKey;
        }

        public void setAuthKey(String authKey) {
            this.authKey = authKey;
        }

        public String responseString() { return responseString; }

        public void setResponseString(String response) {
            this.responseString = response;
        }
    }

    public abstract Response run(Command cmd) throws CommandExecutorException;

    public abstract void setAppInfo(String appInfo);

    public abstract void setServerAddress(String serverAddress);
}
