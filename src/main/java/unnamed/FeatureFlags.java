package unnamed;

/**
 * Global feature switch.
 */
public class FeatureFlags {

  /**
   * Public mutable static shared by every caller; it starts false.
   */
  public static boolean enabled = false;

  public FeatureFlags() {

  }
}
