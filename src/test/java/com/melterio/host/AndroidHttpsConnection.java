/*
 * Wraps each JDK https connection so that reading, writing, flushing and closing its body streams
 * throws InterruptedIOException once the calling thread has been interrupted. install registers a
 * URL stream handler factory whose handler opens the real connection through a URL still bound to
 * the JDK's handler, then wraps it. Every other call is forwarded to the wrapped connection, which
 * holds all request and response state. The interrupt check clears the thread's flag as it throws.
 */
package com.melterio.host;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Android's https connection (OkHttp on Okio) stops a transfer when its thread is interrupted: the
 * next read or write throws an InterruptedIOException, which the app takes as a cancel. The JDK's
 * connection, which the app gets under Robolectric, goes on. {@link #install()} gives the app the
 * JDK's connection with Android's behaviour: each read, write, flush and close first checks the
 * thread's interrupt.
 */
final class AndroidHttpsConnection extends HttpsURLConnection {
    /**
     * Holds all connection state; the setters below forward to it rather than setting the fields
     * inherited from URLConnection.
     */
    private final HttpsURLConnection mConnection;

    /** Every https URL made after this opens its connection through this class. */
    static void install() {
        // URL.setURLStreamHandlerFactory may be called once per JVM and throws an Error on a
        // second call, so AndroidHostListener.install guards this with its provider check.
        try {
            // A URL made now keeps the JDK's handler; one made from it with a spec inherits it.
            final URL jdkHttps = new URL("https://localhost/");
            // Returning null for other protocols leaves http, file and the rest on their default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new AndroidHttpsConnection((HttpsURLConnection) new URL(jdkHttps, url.toString()).openConnection());
                }
            });
        } catch (MalformedURLException e) {
            // The literal above is well formed, so this is reached only if URL rejects a fixed
            // valid spec.
            throw new AssertionError(e);
        }
    }

    private AndroidHttpsConnection(HttpsURLConnection connection) {
        // The superclass gets the same URL, so getURL on the wrapper matches the wrapped
        // connection.
        super(connection.getURL());
        mConnection = connection;
    }

    private static void checkInterrupt() throws InterruptedIOException {
        // Thread.interrupted clears the flag, so one interrupt fails one call, and later calls go
        // through unless the thread is interrupted again.
        if (Thread.interrupted()) {
            throw new InterruptedIOException("thread interrupted");
        }
    }

    private static InputStream interruptible(InputStream in) {
        // Null passes through, since getErrorStream returns null when there is no error body.
        // read(byte[]) in FilterInputStream calls read(b, off, len), so it is checked too.
        return in == null ? null : new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                checkInterrupt();
                return super.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                checkInterrupt();
                return super.read(b, off, len);
            }
        };
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // A new wrapper is made on each call, around whatever stream the JDK connection returns.
        return new FilterOutputStream(mConnection.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                checkInterrupt();
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                checkInterrupt();
                // Writing straight to out passes the whole block in one call, where
                // FilterOutputStream's own version would send it a byte at a time through
                // write(int).
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                checkInterrupt();
                out.flush();
            }

            @Override
            public void close() throws IOException {
                // Close is checked as well, so an interrupted upload fails at its end rather than
                // completing.
                checkInterrupt();
                out.close();
            }
        };
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Response bodies are checked the same way, so a download stops at its next read after an
        // interrupt.
        return interruptible(mConnection.getInputStream());
    }

    @Override
    public InputStream getErrorStream() {
        return interruptible(mConnection.getErrorStream());
    }

    // ---- the rest as the JDK's connection does it

    @Override
    public void connect() throws IOException {
        mConnection.connect();
    }

    @Override
    public void disconnect() {
        mConnection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mConnection.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return mConnection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return mConnection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return mConnection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return mConnection.getHeaderFields();
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        // Request settings go straight to the JDK connection, which is the one that sends them.
        mConnection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return mConnection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        mConnection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        mConnection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return mConnection.getRequestProperty(key);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        mConnection.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        mConnection.setDoInput(doInput);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        mConnection.setUseCaches(useCaches);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        mConnection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        mConnection.setReadTimeout(timeout);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        mConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        mConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        mConnection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public String getCipherSuite() {
        return mConnection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return mConnection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
        return mConnection.getServerCertificates();
    }
}
