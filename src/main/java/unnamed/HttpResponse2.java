/*
 * Wraps one HttpURLConnection after its request is sent: the status is read once up front, headers
 * come straight from the connection, and the body comes from the normal or the error stream
 * according to that status.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Status, headers and body of one HttpService request.
 */
public class HttpResponse2 {
    private final HttpURLConnection connection;
    private final int statusCode;

    HttpResponse2(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode sends the request and waits for the status line, so a network failure
        // surfaces here as an IOException.
        this.statusCode = connection.getResponseCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The header's value, whatever its case, or null when absent.
     */
    public String getHeader(String name) {
        return connection.getHeaderField(name);
    }

    public InputStream getContentStream() throws IOException {
        // HttpURLConnection throws from getInputStream for such statuses; getErrorStream can be
        // null when there is no body, which becomes an empty stream.
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Reads the whole body and closes the stream.
     */
    public byte[] getContent() throws IOException {
        InputStream in = getContentStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
