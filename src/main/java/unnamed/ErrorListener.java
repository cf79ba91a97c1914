/*
 * Callback through which a screen passes a caught error for display.
 */
package unnamed;

/**
 * Receives an error that a screen reports to the user.
 */
public interface ErrorListener {
    void onError(Throwable error);
}
