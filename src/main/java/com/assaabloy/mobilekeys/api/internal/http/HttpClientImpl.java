/*
 * Sends HTTP requests over HttpURLConnection, keeps a cookie set across calls on the same
 * instance, and can pin the server's key through a custom TLS context. sendRequest sets timeouts,
 * content type, stored cookies, pinning and basic authorization from the URL's user info, writes
 * any body, then passes the connection to handleResponse. handleResponse reads the body from the
 * input or error stream depending on the status, rejects replies from another host, records new
 * cookies and turns 503 into an exception. I/O failures surface as SeosTsmCommunicationException,
 * and the connection is disconnected whether the call returns or throws.
 */
package com.assaabloy.mobilekeys.api.internal.http;

import com.assaabloy.mobilekeys.api.internal.http.ssl.PinnedTrustManager;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientImpl implements HttpClient {

    public static final String DEFAULT_CONTENT_TYPE = "application/json";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 6000; //6 seconds
    public static final int DEFAULT_READ_TIMEOUT = 15000; //15 seconds

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientImpl.class);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Raw Set-Cookie header values from earlier successful replies. The set only grows, and all of
     * it is sent again on every later request from this instance.
     */
    private final Set<String> cookies = new HashSet<>();
    private final String contentType;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Null unless the pinning constructor ran; once set, every request must use HTTPS.
     */
    private SSLContext pinningSslContext;

    public HttpClientImpl() {
        this(DEFAULT_CONTENT_TYPE, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public HttpClientImpl(String contentType) {
        this(contentType, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public HttpClientImpl(String contentType, int connectTimeout, int readTimeout) {
        this.contentType = contentType;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Rejects a null or empty key. Any failure while building the TLS context is rethrown
     * unchecked, so an instance built by this constructor always has pinning in place.
     */
    public HttpClientImpl(String contentType, String pinnedPublicKey) {
        this(contentType);
        if (pinnedPublicKey == null || pinnedPublicKey.isEmpty()) {
            throw new IllegalArgumentException("pinnedPublicKey must not be null");
        }
        TrustManager[] trustManagers = new TrustManager[]{new PinnedTrustManager(pinnedPublicKey)};
        try {
            initSslContext(trustManagers);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public HttpClientResponse sendRequest(String url, String content, HttpClient.HttpMethod method) throws SeosTsmCommunicationException {
        LOGGER.debug("---> HTTP {} to url: {}, content: {}", method.name(), url, content);
        HttpURLConnection connection = null;

        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(this.connectTimeout);
            connection.setReadTimeout(this.readTimeout);
            connection.setRequestProperty("Content-Type", this.contentType);
            connection.setRequestProperty("Accept", this.contentType);

            // Only the name=value part before the first semicolon is sent, so a stored
            // "SESSION=abc; Path=/" becomes "SESSION=abc".
            for (String cookie : this.cookies) {
                connection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
            }

            if (this.pinningSslContext != null) {
                if (!(connection instanceof HttpsURLConnection)) {
                    // This is an unchecked exception, so it escapes the IOException handler below
                    // without being wrapped.
                    throw new IllegalStateException("Pinning was requested but the URL does not use HTTPS");
                }

                HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

                LOGGER.debug("Using custom SSL context to pin the server certificate");

                httpsConnection.setSSLSocketFactory(this.pinningSslContext.getSocketFactory());
            }

            // User info in the URL, such as "user:pw", is Base64-encoded as UTF-8 and sent as
            // Basic authorization.
            if (urlObj.getUserInfo() != null) {
                LOGGER.debug("Using HTTP basic authorization");
                byte[] encodedBytes = Base64.encode(urlObj.getUserInfo().getBytes(UTF_8));
                String basicAuthorization = "Basic " + new String(encodedBytes, UTF_8);
                connection.setRequestProperty("Authorization", basicAuthorization);
            }

            // A null or empty body means no output stream is opened. A failure while writing is
            // only logged, and the request still goes on to read the response.
            if (content != null && !content.isEmpty()) {
                try {
                    connection.setDoOutput(true);
                    writeToStream(content, new BufferedOutputStream(connection.getOutputStream()));
                } catch (IOException e) {
                    LOGGER.debug("Failed to write to OutputStream: {}", e.getMessage());
                }
            }

            return handleResponse(connection, urlObj);
        } catch (IOException ex) {
            LOGGER.warn("Error while establishing connection: {}", ex);
            throw new SeosTsmCommunicationException(ex.getMessage(), ex);
        } finally {
            // Disconnecting in finally releases the connection on both the normal and the
            // exceptional path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpClientResponse handleResponse(HttpURLConnection connection, URL url)
            throws SeosTsmCommunicationException, IOException {
        int responseCode = connection.getResponseCode();
        String body;
        if (HttpClientResponse.isSuccessfulStatusCode(responseCode)) {
            body = this.readBodyOfResponse(connection, false);

            // connection.getURL() reports the URL after any followed redirect. A host different
            // from the one requested, as with a sign-on page, is treated as an I/O failure.
            if (!url.getHost().equals(connection.getURL().getHost())) {
                LOGGER.debug("The HTTP request was redirected. Does the network require sign-on?");
                throw new IOException("The HTTP request was redirected. Does the network require sign-on?");
            }

            // Cookies are recorded only from successful replies that were not redirected to
            // another host.
            List<String> newCookies = connection.getHeaderFields().get("Set-Cookie");

            if (newCookies != null) {
                cookies.addAll(newCookies);
            }

            LOGGER.debug("<--- HTTP reply {} from url: {}, content: {}", responseCode, url.toString(), body);
        } else {
            // Non-successful replies are still returned to the caller with their error body,
            // except 503 below.
            body = this.readBodyOfResponse(connection, true);
            LOGGER.warn("<--- Received a non-successful HTTP response for URL {}, code: {}, message: {}", url, responseCode, body);
        }

        // A 503 throws even though a response was read, so callers see an unavailable server as a
        // communication failure rather than as a status code.
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new SeosTsmCommunicationException("Seos TSM returned 503");
        }

        return new HttpClientResponse(responseCode, body);
    }

    private void initSslContext(final TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        // If the platform does not know TLSv1.2, the generic TLS protocol is used instead. Key
        // managers and the random source are passed as null, so platform defaults apply and only
        // the trust decision goes to the pinning manager.
        try {
            pinningSslContext = SSLContext.getInstance("TLSv1.2");
            LOGGER.debug("Using TLSv1.2");
        } catch (NoSuchAlgorithmException ignored) {
            pinningSslContext = SSLContext.getInstance("TLS");
            LOGGER.debug("Using TLS");
        }
        pinningSslContext.init(null, trustManagers, null);
    }

    /**
     * Failing replies carry their body on the error stream instead. Returns null when there is no
     * stream. A read failure on the error stream is returned as a message in the body rather than thrown.
     */
    private String readBodyOfResponse(HttpURLConnection connection, boolean fromErrorStream) throws IOException {
        InputStream inputStream = null;
        if (fromErrorStream) {
            inputStream = connection.getErrorStream();
        } else {
            inputStream = connection.getInputStream();
        }

        String body = null;
        try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            body = inputStream == null ? null : this.readFully(new BufferedInputStream(inputStream), "UTF-8");
        } catch (IOException ex) {
            if (!fromErrorStream) {
                throw ex;
            }
            body = "Failed to read response body: " + ex.getMessage();
        }
        return body;
    }

    private String readFully(InputStream inputStream, String charsetName) throws IOException {
        return new String(readFully(inputStream), charsetName);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; for example, a 2500-byte body
     * takes reads of 1024, 1024 and 452 bytes.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            int read = inputStream.read(buf);
            if (read == -1) {
                return out.toByteArray();
            }
            out.write(buf, 0, read);
        }
    }

    /**
     * Closing the writer flushes its buffer and closes the connection's output stream, which the
     * request body needs in order to be sent in full.
     */
    private void writeToStream(String content, OutputStream stream) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, UTF_8));
        writer.write(content);
        writer.close();
    }

}
