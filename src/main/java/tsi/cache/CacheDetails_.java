/*
 * Gathers per-class figures over cache entries. Each include call resolves a locator's object and,
 * under that object's class name, adds one to the object count and adds an estimated byte size;
 * when built with forDetails it also records the key's and object's strings. The getters only read
 * the three maps, and no locking is done around them.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.CacheableObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class CacheDetails_ implements CacheDetails, CacheStats
{
    @Override
    public final String[] getTypes()
    {
        // Order follows HashMap iteration, so it is unspecified.
        return type2counts.keySet().toArray(new String[type2counts.size()]);
    }
    
    @Override
    public final long getNumObjects(String type)
    {
        final Long objects = type2counts.get(type);
        
        return objects != null ? objects : 0L;
    }
    
    @Override
    public final long getNumBytes(String type)
    {
        final Long bytes = type2bytes.get(type);
        
        return bytes != null ? bytes : 0L;
    }
    
    @Override
    public final Map<String, String> getDetails(String type)
    {
        // Null for a type never included, or for every type when built without details.
        return type2details.get(type);
    }
    
    @Override
    public final long getTotalObjects()
    {
        long ret = 0;
        
        for (Long count : type2counts.values())
        {
            ret += count;
        }
        
        return ret;
    }
    
    @Override
    public final long getTotalBytes()
    {
        long ret = 0;
        
        for (Long count : type2bytes.values())
        {
            ret += count;
        }
        
        return ret;
    }
    
    public CacheDetails_(boolean forDetails)
    {
        this.forDetails = forDetails;
        // Created once and reused for every getObject call made by include.
        this.params = SimpleCacheRequestParameters.createInstance(null);
    }
    
    final void include(CacheKey key, PerishableLocator loc)
    {
        if (loc == null)
        {
            // Null locators, and locators whose object is null, leave every count unchanged.
            return;
        }
        
        final CacheableObject obj = loc.getObject(params);
        
        if (obj != null)
        {
            final String type = obj.getClass().getName();
            Long count = type2counts.get(type);
            Long bytes = type2bytes.get(type);
            
            if (forDetails)
            {
                // Keys sort case-insensitively, with natural order breaking ties, so "a" and "A"
                // stay separate entries instead of one replacing the other.
                final TreeMap<String, String> details = type2details.computeIfAbsent(type, t -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder())));
                final String k = String.valueOf(key);
                final String v = String.valueOf(loc.getObject(params));
                
                details.put(k, v);
            }
            
            if (count != null)
            {
                count += 1;
            }
            else
            {
                count = 1L;
            }
            
            type2counts.put(type, count);
            
            final long locsize = loc.bytesize();
            final long objsize = obj.bytesize();
            // Example: objsize 40 and locsize 16 give 56; objsize 0 or -1 gives just 16.
            long bytesize = objsize > 0 ? objsize + locsize : locsize;
            
            // A negative locator size is clamped here, so no include ever lowers a type's byte
            // total.
            if (bytesize < 0)
            {
                bytesize = 0;
            }
            
            if (bytes != null)
            {
                bytes += bytesize;
            }
            else
            {
                bytes = bytesize;
            }
            
            type2bytes.put(type, bytes);
        }
    }

    private final boolean forDetails;
    private final HashMap<String, TreeMap<String, String>> type2details = new HashMap<>();
    private final HashMap<String, Long> type2counts = new HashMap<>();
    private final HashMap<String, Long> type2bytes = new HashMap<>();
    private final CacheRequestParameters params;
}
