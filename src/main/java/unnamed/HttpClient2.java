/*
 * Hands out a new HttpCall per request; nothing is sent until execute.
 */
package unnamed;

/**
 * Makes calls for HttpRequests.
 */
public class HttpClient2 {
    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(request);
    }
}
