/*
 * Supplies a development AppConfig using plain HTTP on a fixed domain, and reports the data source
 * mode as REAL.
 */
package unnamed;

public class ServerConfigs {

  public static AppConfig createDevConfig() {
    AppConfig config = new AppConfig();
    config.setEnvironment(ServerEnvironment.DEV);
    config.setScheme(UrlScheme.HTTP);
    config.setDomain("studio.example");
    return config;
  }

  public static DataSourceMode getEnvironment() {
    return DataSourceMode.REAL;
  }
}
