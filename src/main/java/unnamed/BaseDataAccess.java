/*
 * Implements DataAccess by fetching an ORMLite Dao from helper for each call and running the query
 * or write through it. Every method that catches SQLException logs the message and carries on, so
 * reads hand back null and writes just stop. The bulk writes take different routes:
 * saveAll(Collection) and deleteByIds use one callBatchTasks call, deleteAll(List) uses one per
 * 500-item block, saveAll(List) opens its own transactions on database in 2000-item blocks, and
 * deleteList deletes 500-item sublists without a batch. Subclasses must set helper before any
 * call, and must also set database before saveAll(List) or update.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class BaseDataAccess implements DataAccess {

    protected Context context;
    /**
     * Source of every Dao used here and the target of clearTable; the constructor leaves it null
     * until a subclass assigns it.
     */
    protected DatabaseHelper2 helper;
    /**
     * Used only by saveAll(List) for its transactions and by update; the Dao-based methods never
     * touch it.
     */
    protected SQLiteDatabase database;

    Logger2 logger = CrashlyticsLogger.getInstance();

    protected BaseDataAccess() { }

    @Override
    public <T1, T2 extends Entity> List<T2> findByField(T1 key, Class<T2> type, String field) {
        List<T2> rst = null;
        try {
            // Builds WHERE field = key, so field must be a column name; on SQLException the
            // initial null is returned.
            rst = helper.getDao(type).queryBuilder().where().eq(field, key).query();
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
        return rst;

    }

    @Override
    public <T extends Entity> T findById(Object id, Class<T> type) {
        T rst = null;
        try {
            // queryForId yields null when no row has that id, so a null result covers both a
            // missing row and a failed query.
            rst = helper.<Dao<T, Object>, T>getDao(type).queryForId(id);
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
        return rst;
    }

    @Override
    public <T extends Entity> List<T> findAll(Class<T> type) {
        List<T> rst = null;
        try {
            rst = helper.getDao(type).queryForAll();
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
        return rst;
    }

    /**
     * Looks only at fields declared on type itself, not inherited ones, and returns the columnName
     * of the first one flagged as id; with no such field the result is the empty string.
     */
    private <T extends Entity> String getIdColumnName(Class<T> type) {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            DatabaseField annotation = fields[i].getAnnotation(DatabaseField.class);
            if (annotation != null && annotation.id()) {
                return annotation.columnName();
            }
        }
        return "";
    }

    @Override
    public <T extends Entity> List<T> findByIds(List<Object> ids, Class<T> type) {
        List<T> rst = null;
        try {
            Dao<T, Object> dao = helper.getDao(type);
            String idColumn = getIdColumnName(type);
            // Produces a single WHERE idColumn IN (ids) query, so all matching rows come back in
            // one list.
            rst = dao.queryBuilder().where().in(idColumn, ids).query();
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
        return rst;
    }

    @Override
    public <T extends Entity> void deleteById(Object id, Class<T> type) {
        try {
            helper.<Dao<T, Object>, T>getDao(type).deleteById(id);
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
    }

    @Override
    public <T extends Entity> void deleteByIds(final List<Object> ids, Class<T> type) {
        // Null or empty ids return before any Dao is fetched.
        if (ids == null || ids.size()<=0) {
            return;
        }
        try {
            final Dao<T, Object> dao = helper.getDao(type);
            // callBatchTasks runs all the deletes as one batch; it declares throws Exception,
            // hence the second catch below.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws SQLException {
                    for (Object id : ids) {
                        dao.deleteById(id);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    @Override
    public <T extends Entity> int deleteAll(Collection<T> entities) {
        int ret = 0;
        if (entities == null || entities.size()<=0) {
            return ret;
        }
        try {
            // The Dao is chosen by the runtime class of the first element, so every element is
            // expected to be of that class; for example, a set of Favorite objects uses the
            // Favorite Dao.
            Class<?> type = entities.iterator().next().getClass();
            Dao<T, ?> dao = (Dao<T, ?>) helper.getDao(type);
            // Returns the row count that Dao.delete reports for the whole collection; empty input
            // or a failure gives 0.
            ret = dao.delete(entities);
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return ret;
    }

    @Override
    public <T extends Entity> boolean clearTable(Class<T> type) {
        return helper.clearTable(type);
    }

    /**
     * Upserts with createOrUpdate. A List argument resolves to the List overload below, which
     * upserts in blocks.
     */
    @Override
    public <T extends Entity> void saveAll(final Collection<T> entities) {
        if (entities == null || entities.size()<=0) {
            return;
        }
        try {
            final Class<?> type = entities.iterator().next().getClass();
            final Dao<T, ?> dao = (Dao<T, ?>) helper.getDao(type);
            // All upserts share one callBatchTasks call, so unlike the List overload this one has
            // no block size.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws SQLException {
                    for (T entity : entities) {
                        dao.createOrUpdate(entity);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Deletes one entity at a time inside one callBatchTasks call per 500-item block; 1,200
     * entities give blocks of 500, 500 and 200. A failure skips the remaining blocks while earlier
     * blocks stay deleted. Unlike deleteAll(Collection), it returns no count, and any argument
     * typed as a List reaches this overload.
     */
    @Override
    public <T extends Entity> void deleteAll(List<T> entities) {

        if ( entities == null || entities.size()<=0) {
            return;
        }
        try {
            int block = 500;
            final Class<?> type = entities.iterator().next().getClass();
            final Dao<T, ?> dao = (Dao<T, ?>) helper.getDao(type);
            int size = entities.size();
            for (int i = 0; i < size; i += block) {
                // subList is a view of entities, so entities must not change size while the loop
                // runs.
                final List<T> subList = entities.subList(i, Math.min(i + block, size));
                dao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws SQLException {
                        for (T entity : subList) {
                            dao.delete(entity);
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    @Override
    public <T extends Entity> void saveAll(List<T> entities) {
        if (entities == null || entities.size() <= 0)
            return;
        try {
            // Works in blocks of 2000, each its own transaction. For example, 4,500 entities run
            // as 2000, 2000 and 500. A failure rolls back its block and stops the loop.
            int block = 2000;
            Class<?> type = entities.iterator().next().getClass();
            Dao<T, ?> dao = (Dao<T, ?>) helper.getDao(type);

            int size = entities.size();
            for (int i = 0; i < size; i += block) {
                List<T> subList = entities.subList(i, Math.min(i + block, size));
                database.beginTransaction();
                try {
                    for (T entity : subList) {
                        dao.createOrUpdate(entity);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (SQLException e) {
            logger.warn("CacheService", e.getMessage());
        } catch (Exception e) {
            logger.warn("CacheService", e.getMessage());
        }
    }

    @Override
    public <T extends Entity> void save(T entity) {
        // Upserts a single entity outside any batch; a null entity throws NullPointerException
        // from getClass, which is not caught here.
        try {
            ((Dao<T, ?>) helper.getDao(entity.getClass())).createOrUpdate(entity);
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Unlike deleteAll, the Dao comes from the type argument, not from the elements. Each 500-item
     * sublist goes to Dao.delete as one collection and the counts are summed; 1,200 entities make
     * calls for 500, 500 and 200. On a failure, the count from finished blocks is returned.
     */
    @Override
    public <T extends Entity> int deleteList(List<T> entities, Class<? extends Entity> type) {
        int block = 500;
        int ret = 0;
        if (entities == null || entities.size()<=0) {
            return ret;
        }
        try {
            Dao<T, ?> dao = (Dao<T, ?>) helper.getDao(type);
            int size = entities.size();
            for (int i = 0; i < size; i+=block) {
                List<T> subList = entities.subList(i, Math.min(i+block, size));
                if (subList == null || subList.size() == 0) {
                    return ret;
                }
                ret +=  dao.delete(subList);
            }
        } catch (SQLException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return ret;
    }


    @Override
    public int update(String table, String column, int id, ContentValues values){
        // column goes into the SQL text as the column name; only id is bound as an argument.
        String key = column +" = ?";
        // For example, id 7 becomes the bound string "7", so the clause reads column = ? with
        // argument 7.
        String[] keyValue = new String[]{id+""};
        return database.update(table,values,key,keyValue);
    }

}
