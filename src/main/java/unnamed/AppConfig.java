package unnamed;

// Holds the configuration handed to ServiceLocator
public class AppConfig {
    private ServerEnvironment entryConfig;
    private UrlScheme store;
    private String token;

    public void setEntryConfig(ServerEnvironment entryConfig) {
        this.entryConfig = entryConfig;
    }

    public void setStore(UrlScheme store) {
        this.store = store;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
