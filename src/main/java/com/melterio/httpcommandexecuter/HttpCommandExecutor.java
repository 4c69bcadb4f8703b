/*
 * Sends a command to the server as one HTTP request through a NetworkClient taken from the Mapper,
 * and returns a Response. run builds the URL from the configured server address and the command's
 * path and query. prepareOutputStream then picks the method and streaming mode, addHttpHeaders
 * sets headers, and either sendDataToServer writes the body or connect is called. handleResponse
 * reads the status, handles 302/303, can pull the JSESSIONID, and copies the body into the
 * command's stream. Failures become CommandExecutorException codes, and the client is disconnected
 * in every outcome; setServerAddress must be called before run.
 */
package com.melterio.httpcommandexecuter;

import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commandexecutor.CommandExecutorException;
import com.melterio.pluginsInterfaces.NetworkClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

public class HttpCommandExecutor extends CommandExecutor {
    
    /**
     * Source of the NetworkClient prototype; run looks it up on every call.
     */
    private Mapper mMapper;
    /**
     * Sent as the User-Agent header; stays empty until setAppInfo is called.
     */
    private String mAppInfo = "";
    /**
     * Expected as scheme, "://", then authority; a null value or one without "://" fails in run
     * and ends in the Throwable catch as INTERNAL_ERROR.
     */
    private String mServerBaseUri;
    
    /**
     * Used in the Content-Type header, in each part header and in the closing line, so all three
     * carry the same value.
     */
    private static final String BOUNDARY = "----MobileBoundaryRRD29pvBCUWyLIg";
    private static final String LINE_START = "--";
    private static final String LINE_END = "\r\n";
    
    /**
     * Chunk size for copying request and response bodies, and the chunk length used when a body is
     * too large for fixed-length mode.
     */
    public static final int BUFFER_SIZE = 32768;
    
    public HttpCommandExecutor(Mapper mapper) {
        mMapper = mapper;
    }
    
    public void setServerAddress(String serverAddress) {
        mServerBaseUri = serverAddress;
    }
    
    public void setAppInfo(String appInfo) {
        mAppInfo = appInfo;
    }
    
    @Override
    public Response run(Command command) throws CommandExecutorException {
        Response res = new Response();
        NetworkClient urlConnection = mMapper.getValueForKey(NetworkClient.class);
        
        try {
            // Index 1 is passed to URI as the authority, so it may carry a port as well as the
            // host.
            final String[] serverAddrParts = mServerBaseUri.split("://");
            final String scheme = serverAddrParts[0];
            final String hostname = serverAddrParts[1];
            
            // The path is the text before the first '?' and the query is the text up to a second
            // '?'; for "/a?x=1" the path is "/a" and the query is "x=1".
            String[] addressParts = command.cmdAddrress.split("\\?");
            final String urlAddress = addressParts[0];
            String queryParams = "";
            if (addressParts.length > 1) {
                queryParams = addressParts[1];
            }
            // The multi-argument URI constructor quotes illegal characters and toASCIIString
            // encodes non-ASCII ones, so the path and query are given unencoded; a path not
            // starting with '/' throws URISyntaxException, reported as MALFORMED_URL.
            final URI uri = new URI(scheme, hostname, urlAddress, queryParams, null);
            final String requestUrl = uri.toASCIIString();
            // Replaces the prototype with a client for this URL; only this client is disconnected
            // in finally.
            urlConnection = urlConnection.createClient(requestUrl);
            urlConnection.setTimeout(command.responseTimeout);
            // Redirects are not followed, so 302 and 303 reach handleResponse and go back to the
            // caller.
            urlConnection.disableFollowRedirects();
            // Must run before addHttpHeaders and before connecting: it sets the method, output
            // mode and streaming mode, and for uploads it rewrites cmdParams.body.
            final boolean shouldHandleOutputStream = prepareOutputStream(command, urlConnection);
            addHttpHeaders(command, urlConnection);
            // With a body, sendDataToServer opens the connection itself through asyncConnect.
            if (shouldHandleOutputStream) {
                sendDataToServer(command, urlConnection);
            }
            else {
                urlConnection.connect();
            }
            res = handleResponse(urlConnection, command);
        } catch (MalformedURLException | URISyntaxException exception) {
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.MALFORMED_URL);
        } catch (ProtocolException exception) {
            Logger.log(android.util.Log.INFO, "MELTERIOMobile", "HttpCommandExecutor " + exception.toString());
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.INTERNAL_ERROR);
        } catch (SSLHandshakeException exception) {
            throw getSslError(exception);
        } catch (SocketTimeoutException | ConnectException exception) {
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.CONNECTION_TIMEOUT);
        } catch (UnknownHostException exception) {
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.UNKNOWN_HOST);
        } catch (InterruptedIOException exception) {
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.CANCELED);
        } catch (IOException exception) {
            throw new CommandExecutorException(CommandExecutorException.ClientErrors.NETWORK_ERROR);
        } catch (Throwable e) {
            if (e.toString().contains("NetworkOnMainThreadException")) {
                throw new CommandExecutorException(CommandExecutorException.ClientErrors.NETWORK_ON_MAIN_THREAD);
            }
            else {
                Logger.log(android.util.Log.INFO, "MELTERIOMobile", "HttpCommandExecutor " + e.toString());
                throw new CommandExecutorException(CommandExecutorException.ClientErrors.INTERNAL_ERROR);
            }
        } finally {
            // Runs after handleResponse has already copied the body, so disconnecting here loses
            // nothing the caller needs.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return res;
    }

    /**
     * Maps a handshake failure by its cause: a thumbprint mismatch carries the thumbprint into
     * SSL_ERROR, an invalid public key gets its own code, and any other cause is a plain
     * SSL_ERROR.
     */
    private CommandExecutorException getSslError(SSLHandshakeException exception) {
        final CommandExecutorException response;
        if (exception.getCause() instanceof CertificateExceptionWithInvalidThumbprint) {
            CertificateExceptionWithInvalidThumbprint cause = (CertificateExceptionWithInvalidThumbprint) exception.getCause();
            response = new CommandExecutorException(CommandExecutorException.ClientErrors.SSL_ERROR, cause.getThumbprint());
        } else if (exception.getCause() instanceof CertificateExceptionInvalidPublicKey) {
            response = new CommandExecutorException(CommandExecutorException.ClientErrors.SSL_INVALID_PUBLIC_KEY);
        } else {
            response = new CommandExecutorException(CommandExecutorException.ClientErrors.SSL_ERROR);
        }
        return response;
    }
    
    private Response handleResponse(NetworkClient urlConnection, Command command) throws IOException {
        Response res = new Response();
        res.setStatus(urlConnection.getResponseCode());
        InputStream inputStream;

        // Statuses of 400 and above read the error stream, so an error body still reaches
        // responseBodyStream, and the status lets the caller tell the two apart.
        if (res.status() < 400) {
            // 302 stores Location on the command; 303 returns it as the response string. Neither
            // reads a body.
            if (res.status() == 302) {
                command.redirectLocation = urlConnection.getHeaderField("Location");
                return res;
            } else if (res.status() == 303) {
                res.setResponseString(urlConnection.getHeaderField("Location"));
                return res;
            }
            
            // The session cookie is taken only from success responses, and only when getAuthKey is
            // set.
            if (command.cmdParams != null) {
                if (command.cmdParams.getAuthKey) {
                    getSessionCookie(res, urlConnection);
                }
            }

            inputStream = urlConnection.getInputStream();
            // Only an exact "gzip" encoding is unwrapped; any other encoding passes through
            // unchanged.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
                inputStream = new GZIPInputStream(inputStream);
            }

        } else {
            inputStream = urlConnection.getErrorStream();
        }

        // getErrorStream can return null, and then no body is written.
        if (inputStream != null) {
            writeResponseStream(command, inputStream, urlConnection);

            inputStream.close();
        }
        
        return res;
    }

    /**
     * Without a responseBodyStream the body is not read at all. The total is -1 when
     * Content-Length is missing; a non-numeric header throws NumberFormatException, which run
     * reports as INTERNAL_ERROR.
     */
    private void writeResponseStream(Command command, InputStream inputStream, NetworkClient urlConnection) throws IOException {
        if (command.responseBodyStream != null) {
            String contentLengthHeader = urlConnection.getHeaderField("Content-Length");
            long totalSize = contentLengthHeader != null ? Long.valueOf(contentLengthHeader) : -1;
            long readBytes = 0;
            int numOfBytes;
            byte[] buff = new byte[BUFFER_SIZE];
            
            // Stops at end of stream (-1) or on a zero-byte read. For 70000 bytes read in full
            // buffers, progress gets 32768, 65536, 70000.
            while ((numOfBytes = inputStream.read(buff, 0, BUFFER_SIZE)) > 0) {
                readBytes += numOfBytes;
                if (command.receivingReport != null) {
                    command.receivingReport.onProgress(totalSize, readBytes);
                }
                command.responseBodyStream.write(buff, 0, numOfBytes);
            }
        }
    }

    /**
     * Builds only the text before the file bytes; sendDataToServer writes the file and the closing
     * line. It is called only when cmdParams has an upload stream, and it assumes String keys and
     * values.
     */
    private String buildMultipartFormData(Command command) throws IOException {
        final StringBuilder bodyBuilder = new StringBuilder();
        
        if (command.cmdParams.proprietaryContentDisposition != null) {
            final Iterator<?> iter = command.cmdParams.proprietaryContentDisposition.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();

                bodyBuilder.append(LINE_START).append(BOUNDARY).append(LINE_END);
                bodyBuilder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
                bodyBuilder.append(LINE_END).append(LINE_END);
                bodyBuilder.append(entry.getValue());
                bodyBuilder.append(LINE_END);
            }
        }
        
        // Each value follows `name="key";` on the same header line. With ("file", "
        // filename=\"a.bin\"") the line reads `Content-Disposition: form-data; name="file";
        // filename="a.bin"`.
        if (command.cmdParams.standardContentDisposition != null) {
            final Iterator<?> iter = command.cmdParams.standardContentDisposition.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();

                bodyBuilder.append(LINE_START).append(BOUNDARY).append(LINE_END);
                bodyBuilder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\";");
                bodyBuilder.append(entry.getValue());
                bodyBuilder.append(LINE_END);
            }
        }
        
        
        // This Content-Type and blank line close the headers of the last part opened, and the file
        // bytes follow them directly.
        bodyBuilder.append("Content-Type: ").append("application/octet-stream").append(LINE_END)
                    .append(LINE_END);
        
        return bodyBuilder.toString();
    }

    /**
     * Set-Cookie headers come first, then the stored cookie. The first entry with JSESSIONID wins,
     * and its value runs from the first '=' to the first ';' or the end: "JSESSIONID=abc123;
     * Path=/" gives "abc123".
     */
    private void getSessionCookie(Response res, NetworkClient urlConnection) {
        List<String> cookies = urlConnection.getHeaderFields("Set-Cookie");
        if (cookies.size() == 0) {
            cookies = urlConnection.getStoredCookie("JSESSIONID");
        }
        
        for (String cookieTemp : cookies) {
            if (cookieTemp != null && cookieTemp.contains("JSESSIONID")) {
                int startOfCookie = cookieTemp.indexOf("=") + 1;
                int endOfCookie = cookieTemp.indexOf(";");
                if (endOfCookie < 0) {
                    endOfCookie = cookieTemp.length();
                }
                final String cookie = cookieTemp.substring(startOfCookie, endOfCookie);
                res.setAuthKey(cookie);
                break;
            }
        }
    }
    
    /**
     * Takes the output stream before asyncConnect. The latch wait comes after close, so the method
     * returns only once the client counts the latch down.
     */
    private void sendDataToServer(Command command, NetworkClient urlConnection) throws IOException, InterruptedException { 
        final DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
        final CountDownLatch connectionDoneLatch = new CountDownLatch(1);
        urlConnection.asyncConnect(connectionDoneLatch);
        // body is never null here: prepareOutputStream returns true only with a body or an upload
        // stream, and the upload case fills body with the part headers.
        output.write(command.cmdParams.body.getBytes(Charset.forName("UTF-8")));
        
        if (command.cmdParams.sendingContentInputStream != null) {
            byte[] buff = new byte[BUFFER_SIZE];
            int numOfBytes = 0;
            long sentBytes = 0;
            
            while ((numOfBytes = command.cmdParams.sendingContentInputStream.read(buff, 0, buff.length)) > 0) {
                output.write(buff, 0, numOfBytes);
                if (command.sendingReport != null) {
                    sentBytes += numOfBytes;
                    // The total passed is the declared sendingContentSize, not a count of the
                    // stream.
                    command.sendingReport.onProgress(command.cmdParams.sendingContentSize, sentBytes);
            
                }
            }
      
            // Writes CRLF, "--", the boundary, "--", CRLF; prepareOutputStream counts this exact
            // string in the length. writeBytes keeps each char's low byte, which holds for this
            // ASCII text.
            output.writeBytes(LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END);
        }
        
        output.flush();
        output.close();
        connectionDoneLatch.await();
    }

    private void addHttpHeaders(Command command, NetworkClient urlConnection) {
        if (command.cmdParams != null) {
            // This runs after prepareOutputStream, so for STREAM it comes after any fixed-length
            // mode set there.
            if (command.cmdParams.format == Format.STREAM) {
                urlConnection.setChunkedStreamingMode(0);
            }
            
            // Formats other than these three send no Content-Type.
            if (command.cmdParams.format == Format.XML) {
                urlConnection.setRequestProperty("Content-Type", "text/xml");
                
            } else if (command.cmdParams.format == Format.URLENCODE) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                
            } else if (command.cmdParams.format == Format.MULTIPART_FORM_DATA) {
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }
        }
        
        urlConnection.addRequestProperty("User-Agent", mAppInfo);
        urlConnection.setRequestProperty("Origin", "file://");
        urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        urlConnection.setRequestProperty("Accept-Language", "en-US");
        urlConnection.setRequestProperty("Accept-Charset", "utf-8");
        
        // authKey must not be null; an empty key sends no cookie. The value is sent as JSESSIONID,
        // the name getSessionCookie extracts.
        if (command.authKey.length() > 0) {
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + command.authKey);
        }
    }

    /**
     * EMPTY_PUT always gives PUT; otherwise a body or upload stream gives POST, and neither gives
     * GET. A URLENCODE body "a=1" gives POST with length 3.
     */
    private boolean prepareOutputStream(Command command, NetworkClient urlConnection) throws IOException {
        boolean shouldHandleOutputStream;
        
        if (command.cmdParams == null) {
            shouldHandleOutputStream = false;
        }
        else if (command.cmdParams.body != null || command.cmdParams.sendingContentInputStream != null) {
            shouldHandleOutputStream = true;
        } else {
            shouldHandleOutputStream  = false;
        }
        
        String method;
        if (command.cmdParams != null && command.cmdParams.format != null && command.cmdParams.format.equals(Format.EMPTY_PUT)) {
            method = "PUT";
        }
        else {
            method = shouldHandleOutputStream ? "POST" : "GET";
        }
        
        urlConnection.setRequestMethod(method);
        
        if (shouldHandleOutputStream) {
            long contentLength = 0;
            
            // For uploads the length is sendingContentSize plus the closing line (8 chars plus the
            // boundary) plus the UTF-8 size of the part headers.
            if (command.cmdParams.sendingContentInputStream != null) {
                command.cmdParams.body = buildMultipartFormData(command);
                contentLength += command.cmdParams.sendingContentSize;
                contentLength += (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).length();
            }
            // Counted in UTF-8 bytes, not chars: "é" adds 2.
            contentLength += command.cmdParams.body.getBytes(Charset.forName("UTF-8")).length;
            
            urlConnection.setDoOutput(true);
            // Fixed-length mode takes an int, so a length of Integer.MAX_VALUE or more falls back
            // to chunked mode.
            if (contentLength < Integer.MAX_VALUE) {
                urlConnection.setFixedLengthStreamingMode((int)contentLength);
            } else {
                urlConnection.setChunkedStreamingMode(BUFFER_SIZE);
            }
            
            if (command.cmdParams.sendingContentInputStream != null) {
                urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            }
        }
        return shouldHandleOutputStream;
        
    }
}
