/*
 * Checked exception that carries only a message; StringDecoder.decode always throws it.
 */
package unnamed;

/**
 * Raised when a value for the push installation can't be prepared.
 */
public class PushException extends Exception {
    public PushException(String message) {
        super(message);
    }
}
