/*
 * Adapts an HttpResponse2 to a small response with a status code and a body. The body's stream and
 * length are read from the wrapped response only when asked for.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The response of an HttpCall: its status code and body.
 */
public class RawResponse {
    private final HttpResponse2 response;

    RawResponse(HttpResponse2 response) {
        this.response = response;
    }

    public int code() {
        return response.getStatusCode();
    }

    public Body body() {
        return new Body();
    }

    public class Body {
        public InputStream byteStream() throws IOException {
            return response.getContentStream();
        }

        /** The Content-Length, or -1 when the server sent none. */
        public long contentLength() {
            String length = response.getHeader("Content-Length");
            // A header that is not a number makes parseLong throw NumberFormatException.
            return length != null ? Long.parseLong(length) : -1;
        }
    }
}
