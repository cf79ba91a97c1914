/*
 * Mutable holder that is filled only through setters; the environment, the scheme and the domain
 * each stay null until their setter is called.
 */
package unnamed;

// Holds the configuration handed to ServiceLocator
public class AppConfig {
    private ServerEnvironment environment;
    private UrlScheme scheme;
    private String domain;

    public void setEnvironment(ServerEnvironment environment) {
        this.environment = environment;
    }

    public void setScheme(UrlScheme scheme) {
        this.scheme = scheme;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
