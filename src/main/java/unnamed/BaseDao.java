package unnamed;

import android.content.Context;

/**
 * The Base Data Access Object class.
 */
public class BaseDao {
    protected Context context;
    /**
     * Each DAO gets its logger from CrashlyticsLogger when it is constructed.
     */
    protected Logger logger = CrashlyticsLogger.getInstance();
    protected LibraryDao database;

    /**
     * The constructor for the Base Data Access Object
     * @param context the application context
     */
    public BaseDao(Context context) {
        this.setContext(context);

        // database is assigned only here. A later setContext call changes context but keeps the
        // same store.
        database = OrmliteMangaCacheService.getInstance(context);
    }

    /**
     * Sets the application context
     * @param context the application context
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
