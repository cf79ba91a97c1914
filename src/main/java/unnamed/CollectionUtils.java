package unnamed;

import java.util.List;

public class CollectionUtils {
    /**
     * Return true if list is null or empty
     */
    public static boolean isEmpty(List list) {
        // size() is read only when the null check has not already returned true.
        return (list == null || list.size() == 0);
    }
}
