/*
 * Adapts one HttpsURLConnection to the NetworkClient interface. An instance made with the public
 * constructor holds no connection and serves only as a factory: createClient opens a connection
 * object for the URL and returns a new instance wrapping it, and every other method delegates to
 * that connection. As HttpsURLConnection requires, timeouts, method, headers and streaming mode
 * must be set before the streams or the response code are first read.
 */
package com.melterio.network;

import com.melterio.pluginsInterfaces.NetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

public class NetworkClientImpl implements NetworkClient
{
    /**
     * Null on a factory instance, so only instances returned by createClient can use the other
     * methods.
     */
    private HttpsURLConnection mUrlConnection;

    public NetworkClientImpl()
    {
        // Factory instance only; real clients are made through createClient
    }


    /**
     * openConnection does not contact the server yet; a URL whose scheme is not https fails the
     * cast with ClassCastException.
     */
    private NetworkClientImpl(String requestUrl) throws IOException
    {
        URL url = new URL(requestUrl);
        mUrlConnection = (HttpsURLConnection) url.openConnection();
    }

    @Override
    public NetworkClientImpl createClient(String requestUrl) throws IOException
    {
        NetworkClientImpl newHttpsClientInterface = new NetworkClientImpl(requestUrl);
        return newHttpsClientInterface;
    }

    @Override
    public void setTimeout(int responseTimeout)
    {
        // One value in milliseconds bounds both connecting and each read; zero means no limit.
        mUrlConnection.setConnectTimeout(responseTimeout);
        mUrlConnection.setReadTimeout(responseTimeout);
    }

    @Override
    public void disableFollowRedirects()
    {
        mUrlConnection.setInstanceFollowRedirects(false);
    }

    @Override
    public void connect() throws IOException
    {
        // The connection is opened implicitly when the streams or response are first accessed
    }

    /**
     * The latch is released at once, so a thread waiting on it resumes without any network work.
     */
    @Override
    public void asyncConnect(final CountDownLatch connectionDoneLatch) throws IOException
    {
        // Nothing to wait for; the connection is opened lazily
        connectionDoneLatch.countDown();
    }

    @Override
    public void disconnect()
    {
        mUrlConnection.disconnect();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException
    {
        mUrlConnection.setRequestMethod(method);
    }

    @Override
    public void setDoOutput(boolean mode)
    {
        mUrlConnection.setDoOutput(mode);
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return mUrlConnection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return mUrlConnection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() throws IOException
    {
        return mUrlConnection.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException
    {
        return mUrlConnection.getResponseCode();
    }

    @Override
    public String getHeaderField(String headerName)
    {
        return mUrlConnection.getHeaderField(headerName);
    }

    @Override
    public List<String> getHeaderFields(String headerName)
    {
        // Null when the response has no header under that exact key.
        return mUrlConnection.getHeaderFields().get(headerName);
    }

    @Override
    public List<String> getStoredCookie(String name)
    {
        // No cookie store is consulted; always returns an empty list
        List<String> formatCookies = new ArrayList<String>();

        return formatCookies;
    }

    @Override
    public String getContentEncoding()
    {
        return mUrlConnection.getContentEncoding();
    }

    @Override
    public void setChunkedStreamingMode(int chunkedStreamingMode)
    {
        mUrlConnection.setChunkedStreamingMode(chunkedStreamingMode);
    }

    @Override
    public void setRequestProperty(String headerName, String headerValue)
    {
        mUrlConnection.setRequestProperty(headerName, headerValue);
    }

    @Override
    public void addRequestProperty(String headerName, String headerValue)
    {
        // Adds another value for the header, while setRequestProperty replaces any earlier values.
        mUrlConnection.addRequestProperty(headerName, headerValue);
    }


    @Override
    public void setFixedLengthStreamingMode(int contentLength)
    {
        // Declares the exact body length in bytes before the output stream is opened; writing more
        // than that fails with an IOException.
        mUrlConnection.setFixedLengthStreamingMode(contentLength);
    }
}
