/*
 * Builds per-class statistics over cache entries: each include call looks up the object behind a
 * locator and adds one to a count and its byte size to a total, both kept by the object's class
 * name. When built with forDetails set, it also keeps a sorted map per class from each key's text
 * to its object's text. The getters only read these maps. A class never included reports zero
 * objects and zero bytes and has no details map.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.CacheableObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class CacheStats_ implements CacheStats {
    private HashMap<String, TreeMap<String, String>> type2details = new HashMap<String, TreeMap<String, String>>();
    private HashMap<String, Long> type2counts = new HashMap<String, Long>();
    private HashMap<String, Long> type2bytes = new HashMap<String, Long>();
    private boolean forDetails;
    
    public CacheStats_(boolean forDetails) {
        this.forDetails = forDetails;
    }

    protected void include(CacheKey key, PerishableLocator loc) {
        if (loc == null) { return; }
        // A null locator or a null object adds nothing, so such entries never appear in getTypes
        // or the totals.
        CacheableObject obj = loc.getObject(-1);
        if (obj != null) {
            String type = obj.getClass().getName();
            Long count = type2counts.get(type);
            Long bytes = type2bytes.get(type);
            if (forDetails) {
                TreeMap<String, String> details = type2details.get(type);
                if (details == null) {
                    // Case-insensitive ordering, with ties broken by natural ordering, keeps two
                    // keys whose text differs only in letter case as separate entries.
                    details = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
                    type2details.put(type, details);
                }
                // String.valueOf turns a null key into "null". A repeated key text replaces the
                // earlier detail value, although the count below still goes up for each call.
                String detailKey = String.valueOf(key);
                String detailValue = String.valueOf(loc.getObject(-1));
                details.put(detailKey, detailValue);
            }
                
            if (count != null) {
                count = new Long(count.longValue() + 1);
            } else {
                count = new Long(1);
            }
            type2counts.put(type, count);
            long locsize = loc.bytesize();
            long objsize = obj.bytesize();

            // NOTE: an object reporting a bytesize() of 0 or less is counted
            // as worth only the locator bytesize.
            long bytesize = objsize > 0 ? objsize + locsize : locsize;
            // Clamping a negative locator size to zero stops one entry from lowering the type's
            // byte total.
            if (bytesize < 0) { bytesize = 0; }
            if (bytes != null) {
                bytes = new Long(bytes.longValue() + bytesize);
            } else {
                bytes = new Long(bytesize);
            }
            type2bytes.put(type, bytes);
        }
    }

    /**
     * The types come back in the HashMap's order, which is unspecified.
     */
    public String[] getTypes() {
        return type2counts.keySet().toArray(new String[type2counts.size()]);
    }

    public long getNumObjects(String type) {
        Long objects = type2counts.get(type);
        return objects != null ? objects.longValue() : 0L;
    }

    public long getNumBytes(String type) {
        Long bytes = type2bytes.get(type);
        return bytes != null ? bytes.longValue() : 0L;
    }
    
    /**
     * Returns the stored map itself, or null when forDetails is false or the type was never
     * included.
     */
    public Map<String,String> getDetails(String type) {
        return type2details.get(type);
    }
    
    /**
     * The sum equals the number of include calls that found a non-null object.
     */
    public long getTotalObjects() {
        Long count;
        long ret = 0L;
        for (Iterator k = type2counts.values().iterator();k.hasNext();) {
            count = (Long)k.next();
            ret += count.longValue();
        }
        return ret;
    }
    
    public long getTotalBytes() {
        Long count;
        long ret = 0L;
        for (Iterator k = type2bytes.values().iterator();k.hasNext();) {
            count = (Long)k.next();
            ret += count.longValue();
        }
        return ret;
    }
}
