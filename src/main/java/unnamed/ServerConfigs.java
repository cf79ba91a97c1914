package unnamed;

public class ServerConfigs {

  public static AppConfig createDevConfig() {
    AppConfig config = new AppConfig();
    config.setEntryConfig(ServerEnvironment.DEV);
    config.setStore(UrlScheme.HTTP);
    config.setToken("studio.example");
    return config;
  }

  /**
   * Always REAL, whatever createDevConfig builds.
   */
  public static DataSourceMode getEnvironment() {
    return DataSourceMode.REAL;
  }
}
