/*
 * Process-wide singleton, created lazily with double-checked locking on a volatile field and
 * always built from ServerConfigs.createDevConfig(). getApi creates a MangaRockApi on its first
 * call and returns that same object afterwards.
 */
package unnamed;

public class ServiceLocator {
    private static volatile ServiceLocator instance;
    private static Object lock = new Object();

    private MangaApi api;
    private AppConfig config;

    private ServiceLocator(AppConfig config) {
        this.setConfig(config);
    }

    public static ServiceLocator getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceLocator(ServerConfigs.createDevConfig());
                }
            }
        }
        return instance;
    }

    public void setConfig(AppConfig config) {
        this.config = config;
    }

    public MangaApi getApi() {
        if (api == null) {
            api = new MangaRockApi();
        }
        return api;
    }
}
