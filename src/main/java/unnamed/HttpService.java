/*
 * Process-wide helper that opens an HttpURLConnection per call, sets redirect and timeout rules
 * plus any caller headers, and writes a form body for POST. It returns an HttpResponse2, whose
 * construction actually sends the request. getString and getWithHeaders are GET shortcuts over
 * execute.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Shared HTTP helper over HttpURLConnection. Redirects are not followed (the download thread
 * handles them itself); an error status gives its error body instead of an exception.
 */
public class HttpService {
    private static HttpService instance;

    /**
     * Lazily creates the one instance; synchronized so that two first callers cannot make two.
     */
    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * The body of a GET as UTF-8 text; any status but 200 throws.
     */
    public String getString(URL url) throws IOException {
        HttpResponse2 response = getWithHeaders(url, null);
        // Any other status throws before the body is read, including a 3xx, since redirects are
        // not followed.
        if (response.getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusCode() + " for " + url);
        }
        return new String(response.getContent(), "UTF-8");
    }

    public HttpResponse2 getWithHeaders(URL url, Map<String, String> headers) throws IOException {
        return execute(url, headers, HttpMethod.GET, null);
    }

    /**
     * Sends the request; a POST sends body.toString() as a form. For a status of 400 or more the
     * response reads the error stream.
     */
    public HttpResponse2 execute(URL url, Map<String, String> headers, HttpMethod method, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        // Connecting may take at most 20 s and each read may wait at most 30 s; a timeout is
        // thrown as an IOException.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Caller headers are set first, so this Content-Type replaces any the caller gave.
        // setDoOutput must come before getOutputStream, and the body is written before
        // HttpResponse2 reads the status.
        if (method == HttpMethod.POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body == null ? new byte[0] : body.toString().getBytes("UTF-8"));
            out.close();
        }
        return new HttpResponse2(connection);
    }
}
