/*
 * Filters the requested keys down to those absent from the found table, keeping input order and
 * any duplicates.
 */
package Quavora.NCache.Util;

import java.util.ArrayList;
import java.util.HashMap;

public final class MiscUtil
{
    /**
     * The keys that the table of found entries does not hold.
     */
    public static Object[] GetNotAvailableKeys(Object[] keys, HashMap found)
    {
        ArrayList missing = new ArrayList();
        for (Object key : keys)
        {
            if (!found.containsKey(key))
            {
                missing.add(key);
            }
        }
        // Empty input gives an empty Object array, never null.
        return missing.toArray();
    }
}
