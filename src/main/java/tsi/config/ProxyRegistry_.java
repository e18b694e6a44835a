/*
 * Holds the configured proxy types and answers lookups across them. createInstance runs init,
 * which loads the types from the proxy/types folder under the given configuration directory into a
 * map. It then copies them into a list sorted by descending priority. Most lookups walk that list
 * and stop at the first type that claims the value or maps it to non-null, logging the outcome and
 * returning null when none does. The two conversions between document and proxy IDs instead pass
 * the value through every type in turn.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.config.ProxyType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyRegistry_ implements ProxyRegistry
{
    private static final String
        PROXY_DIR = "proxy",
        TYPES_DIR = PROXY_DIR + File.separator + "types";

    /**
     * Filled by the element factory during init; getProxyType reads it directly.
     */
    private final Map<String, ProxyType> proxyTypes =
        new HashMap<String, ProxyType> ();

    /**
     * Holds the same types as the map, ordered highest priority first; every search below walks
     * this list.
     */
    private final List<ProxyType> sortedProxyTypes =
        new ArrayList<ProxyType> ();

    public static final ProxyRegistry_ createInstance (String configdir)
    {
        ProxyRegistry_ registry = new ProxyRegistry_ ();
        registry.init (configdir);
        return registry;
    }

    /**
     * Each call appends the map's values to the list without clearing it, so each type appears in
     * the list once only after a single call.
     */
    public final void init (String configdir)
    {
        String typesDirectory = configdir + File.separator + TYPES_DIR;
        AbstractConfiguredElementFactory.defaultLoader ().createConfiguredElements
            (typesDirectory, ProxyType.class, ProxyType.class, proxyTypes);

        sortedProxyTypes.addAll (proxyTypes.values ());

        // highest priority first
        Collections.sort
            (sortedProxyTypes,
             new Comparator<ProxyType> ()
             {
                 @Override
                 public int compare
                     (ProxyType o1, ProxyType o2)
                 {
                     int p1 = o1.getPriority ();
                     int p2 = o2.getPriority ();
                     // Compares directly instead of subtracting, so extreme priorities cannot
                     // overflow. For priorities 5 and 2 it returns -1, placing 5 first.
                     // Collections.sort is stable, so equal priorities keep the map's unspecified
                     // iteration order.
                     return p1 == p2 ? 0 : p1 > p2 ? -1 : 1;
                 }
             });
    }

    @Override
    public final ProxyType getProxyType (String type)
    {
        // Returns null when no type is stored under that key.
        return proxyTypes.get (type);
    }

    @Override
    public final ProxyType getProxyTypeForProxyId
        (Context context, String proxyId)
    {
        // The first claiming type in priority order wins, and a lower-priority type that would
        // also claim the ID is never asked.
        for (ProxyType type : sortedProxyTypes)
        {
            if (type.claimsProxyId (context, proxyId))
            {
                Debug.proxies.println
                    (type.getName (), " claims proxy ID ", proxyId);
                return type;
            }
        }
        Debug.proxies.println
            ("WARNING: No proxy type claims proxy ID ", proxyId);
        return null;
    }

    @Override
    public final ProxyType getProxyTypeForUrl
        (Context context, String url)
    {
        for (ProxyType type : sortedProxyTypes)
        {
            if (type.claimsUrl (context, url))
            {
                Debug.proxies.println (type.getName (), " claims URL ", url);
                return type;
            }
        }
        Debug.proxies.println ("WARNING: No proxy type claims URL ", url);
        return null;

    }

    @Override
    public final ProxyType getProxyTypeForDocumentId
        (Context context, SearchEngine engine, String documentId)
    {
        for (ProxyType type : sortedProxyTypes)
        {
            if (type.claimsDocumentId (context, engine, documentId))
            {
                Debug.proxies.println
                    (type.getName (), " claims document ID ", documentId);
                return type;
            }
        }
        Debug.proxies.println
            ("WARNING: No proxy type claims document ID ", documentId);
        return null;
    }

    @Override
    public final String getUrlForProxyId
        (Context context, String proxyId)
    {
        // A type returning null passes the ID on to the next type; the first non-null URL is the
        // answer.
        for (ProxyType type : sortedProxyTypes)
        {
            String url = type.getUrlForProxyId (context, proxyId);
            if (url != null)
            {
                Debug.proxies.println
                    (type.getName (), " mapped proxy ID ", proxyId, " => URL ", url);
                return url;
            }
        }
        Debug.proxies.println
            ("WARNING: No proxy type mapped proxy ID ", proxyId, " to a URL.");
        return null;
    }

    @Override
    public final String getProxyIdForUrl
        (Context context, String url)
    {
        for (ProxyType type : sortedProxyTypes)
        {
            String proxyId = type.getProxyIdForUrl (context, url);
            if (proxyId != null)
            {
                Debug.proxies.println
                    (type.getName (), " mapped URL ", url, " => proxy ID ", proxyId);
                return proxyId;
            }
        }
        Debug.proxies.println
            ("WARNING: No proxy type mapped URL ", url, " to a proxy ID.");
        return null;
    }

    @Override
    public final String getProxyIdForDocumentId
        (Context context, SearchEngine engine, String documentId)
    {
        // Every type sees the output of the ones before it. If type A turns d into a and type B
        // returns null for a, the result is a. With no transformation the input comes back
        // unchanged, so a non-null input never yields null.
        String proxyId = documentId;
        for (ProxyType type : sortedProxyTypes)
        {
            String newProxyId =
                type.getProxyIdForDocumentId (context, engine, proxyId);
            if (newProxyId != null)
            {
                Debug.proxies.println
                    (type.getName (), " transformed proxy ID ", proxyId,
                     " => ", newProxyId);
                proxyId = newProxyId;
            }
        }

        Debug.proxies.println
            ("Registry mapped document ID ", documentId, " => proxy ID", proxyId);
        return proxyId;
    }

    @Override
    public final String getDocumentIdForProxyId
        (Context context, SearchEngine engine, String proxyId)
    {
        // Walks the same highest-first order as the forward conversion, not its reverse, applying
        // each non-null result before asking the next type.
        String documentId = proxyId;
        for (ProxyType type : sortedProxyTypes)
        {
            String newDocumentId =
                type.getDocumentIdForProxyId (context, engine, documentId);
            if (newDocumentId != null)
            {
                Debug.proxies.println
                    (type.getName (), " transformed document ID ", documentId,
                     " => ", newDocumentId);
                documentId = newDocumentId;
            }
        }

        Debug.proxies.println
            ("Registry mapped proxy ID ", proxyId, " => document ID", documentId);
        return documentId;
    }
}
