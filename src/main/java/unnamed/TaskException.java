/*
 * Passes its code and message to CodedException unchanged.
 */
package unnamed;

/**
 * Ends a whole download task with a status code.
 */
public class TaskException extends CodedException {
    public TaskException(int code, String message) {
        super(code, message);
    }
}
