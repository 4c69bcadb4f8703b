/*
 * HTTP connection wrapper shaped like HttpURLConnection: createClient makes a client for a
 * location, the setters configure method, headers, timeout, output and streaming mode, connect or
 * asyncConnect opens the connection, and the getters read the response code, headers and streams.
 */
package com.melterio.pluginsInterfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public interface NetworkClient {
    void connect() throws IOException;
    NetworkClient createClient(String httpLocation) throws IOException;
    OutputStream getOutputStream() throws IOException;
    InputStream getInputStream() throws IOException;
    String getContentEncoding();
    void setTimeout(int timeoutMs);
    void setDoOutput(boolean flag);
    void addRequestProperty(String field, String newValue);
    String getHeaderField(String key);
    List<String> getHeaderFields(String key);
    void setFixedLengthStreamingMode(int contentLength);
    void setChunkedStreamingMode(int chunkLen);
    void setRequestMethod(String requestMethod) throws ProtocolException;
    int getResponseCode() throws IOException;
    InputStream getErrorStream() throws IOException;
    void setRequestProperty(String field, String newValue);
    void disconnect();
    void disableFollowRedirects();
    void asyncConnect(CountDownLatch latch) throws IOException;
    /**
     * Returns a list because one cookie key can hold several stored values.
     */
    List<String> getStoredCookie(String key);
}
