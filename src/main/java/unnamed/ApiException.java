/*
 * Checked exception that carries a numeric code and a description to the CodedException base, with
 * an optional cause.
 */
package unnamed;

public class ApiException extends CodedException {
    public ApiException(int code, String description) {
        super(code, description);
    }

    public ApiException(int code, String description, Throwable throwable) {
        super(code, description, throwable);
    }
}
