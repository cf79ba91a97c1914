package unnamed;

/**
 * The app's logger type: Logger2 under the name most callers use. CrashlyticsLogger implements it.
 */
public interface Logger extends Logger2 {
}
