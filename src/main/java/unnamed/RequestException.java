/*
 * Failure of one page, carrying a status code and a message, with an optional cause, all passed
 * straight to ApiException.
 */
package unnamed;

/**
 * Ends the download of one page with a status code.
 */
public class RequestException extends ApiException {
    public RequestException(int code, String message) {
        super(code, message);
    }

    public RequestException(int code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
}
