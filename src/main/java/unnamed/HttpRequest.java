/*
 * Immutable GET request of a URL and a no-cache flag, built through RequestBuilder and read by
 * HttpCall.
 */
package unnamed;

/**
 * A GET request for HttpClient2, made with RequestBuilder.
 */
public class HttpRequest {
    final String url;
    final boolean noCache;

    private HttpRequest(String url, boolean noCache) {
        this.url = url;
        this.noCache = noCache;
    }

    /**
     * Setters can be called in any order and repeated; the last url wins, and noCache, once set,
     * stays set.
     */
    public static class RequestBuilder {
        private String url;
        private boolean noCache;

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /** Asks caches on the way not to answer from a stored copy. */
        public RequestBuilder noCache() {
            this.noCache = true;
            return this;
        }

        /**
         * The url is not checked here, so a builder that never got one builds a request with a
         * null url.
         */
        public HttpRequest build() {
            return new HttpRequest(url, noCache);
        }
    }
}
