/*
 * Logging contract with tagged and untagged variants of each level, plus warn and error variants
 * that take a throwable. CryptoUtils holds its CrashlyticsLogger through this type.
 */
package unnamed;

public interface Logger2 {
    void logException(Exception ex);

    void debug(String tag, String message);

    void debug(String message);

    void debug2(String tag, String message);

    void debug2(String message);

    void info(String tag, String message);

    void info(String message);

    void warn(String tag, String message);

    void warn(String tag, String message, Throwable t);

    void warn(String message);

    void error(String tag, String message);

    void error(String tag, String message, Throwable t);

    void error(String message);

    void verbose(String tag, String message);

    void verbose(String message);
}
