// Stand-in for the device's HTTP stack. Android's HttpURLConnection hands over the body of any
// error reply, 401 included; the JDK's drops a 401 body when the request is sent in fixed-length
// streaming mode, so the server's message would be lost in this host. The host installs this for
// http URLs: the request body is collected, sent with the JDK's HttpClient when the reply is first
// asked for, and the reply is served as Android serves it (errors through getErrorStream, no
// redirects followed).
package com.soldedex.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

final class DeviceHttp extends HttpURLConnection {
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpResponse<byte[]> response;

    private DeviceHttp(URL url) { super(url); }

    /** Installs the handler once per process; a later call finds it in place. */
    static void install() {
        if (Boolean.getBoolean("host.deviceHttp")) return;
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new URLStreamHandler() {
            @Override protected java.net.URLConnection openConnection(URL url) { return new DeviceHttp(url); }
        } : null);
        System.setProperty("host.deviceHttp", "true");
    }

    @Override public void connect() {}
    @Override public void disconnect() {}
    @Override public boolean usingProxy() { return false; }
    @Override public OutputStream getOutputStream() { return body; }

    private HttpResponse<byte[]> response() throws IOException {
        if (response != null) return response;
        try {
            // A read timeout of zero becomes 30 seconds for the whole exchange and the connect
            // timeout is ignored; Android treats zero as no timeout.
            HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI())
                    .timeout(Duration.ofMillis(getReadTimeout() > 0 ? getReadTimeout() : 30000))
                    .method(method, getDoOutput() ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) : HttpRequest.BodyPublishers.noBody());
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet())
                for (String value : header.getValue()) request.header(header.getKey(), value);
            connected = true;
            return response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException | java.net.URISyntaxException e) { throw new IOException(e); }
    }

    /**
     * Response headers are never exposed: getHeaderField keeps the base class's null, whereas
     * Android reports the reply's headers.
     */
    @Override public int getResponseCode() throws IOException { return response().statusCode(); }

    @Override public InputStream getInputStream() throws IOException {
        if (response().statusCode() >= 400) throw new FileNotFoundException(url.toString());
        return new ByteArrayInputStream(response().body());
    }

    @Override public InputStream getErrorStream() {
        return response != null && response.statusCode() >= 400 ? new ByteArrayInputStream(response.body()) : null;
    }
}
