/*
 * Checked exception that carries only a message describing the conflict.
 */
package unnamed;

/**
 * A restore that would bring back a licensed manga (one taken off its source) and so stops.
 */
public class SyncConflictException extends Exception {
    public SyncConflictException(String message) {
        super(message);
    }
}
