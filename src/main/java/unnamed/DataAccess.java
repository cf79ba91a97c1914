package unnamed;

import android.content.ContentValues;

import java.util.Collection;
import java.util.List;

/**
 * Generic persistence over Entity types. Read methods may return null on failure, as in
 * BaseDataAccess. deleteById and the batch methods report nothing.
 */
public interface DataAccess {

    public <T extends Entity> T findById(Object id, Class<T> type);

    public <T extends Entity> List<T> findAll(Class<T> type);

    public <T1,T2 extends Entity> List<T2> findByField(T1 key, Class<T2> type, String field);

    public <T extends Entity> List<T> findByIds(List<Object> ids, Class<T> type);

    public <T extends Entity> void save(T entity);

    public <T extends Entity> void saveAll(List<T> entities);

    public <T extends Entity> void saveAll(Collection<T> entities);

    public <T extends Entity> int deleteAll(Collection<T> entities);

    public <T extends Entity> void deleteById(Object id, Class<T> type);

    public <T extends Entity> void deleteAll(List<T> entities);

    public <T extends Entity> void deleteByIds(List<Object> ids, Class<T> type);

    public <T extends Entity> boolean clearTable(Class<T> type);

    /**
     * column names the column matched against id. The return value is the number of rows changed.
     */
    public int update(String table, String column, int id, ContentValues values);

    public <T extends Entity> int deleteList(List<T> entities, Class<? extends Entity> type);

}
