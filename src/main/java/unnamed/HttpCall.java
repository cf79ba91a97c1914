/*
 * Carries out one HttpRequest as a GET through the shared HttpService, adding a no-cache header
 * when the request asked for it, and wraps the reply in a RawResponse.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One request made through HttpService.
 */
public class HttpCall {
    private final HttpRequest request;

    HttpCall(HttpRequest request) {
        this.request = request;
    }

    public RawResponse execute() throws IOException {
        Map<String, String> headers = new HashMap<>();
        if (request.noCache) {
            headers.put("Cache-Control", "no-cache");
        }
        return new RawResponse(HttpService.getInstance().getWithHeaders(new URL(request.url), headers));
    }
}
