/*
 * Exposes named counters as a map of key to long. NONE is a shared no-op instance whose map is
 * always empty, and the default print writes one "key: value" line per entry of asMap.
 */
package com.bralatix.admin.ldap;

import com.google.common.annotations.Beta;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

/**
 * LDAP query statistics, each identified by a string key.
 */
@Beta
public interface LdapQueryStats
{
    /**
     * Stands in wherever no statistics are kept; reset and print do nothing.
     */
    public static final LdapQueryStats NONE = new LdapQueryStats()
    {
        @Override
        public final void print(PrintWriter out)
        {
            // do nothing
        }

        @Override
        public final Map<String,Long> asMap()
        {
            return Collections.emptyMap();
        }

        @Override
        public final void reset()
        {
            // do nothing
        }
    };

    public default void print(PrintWriter out)
    {
        // Lines come out in the iteration order of the map that asMap returns.
        for(Map.Entry<String,Long> e : asMap().entrySet())
        {
            out.println(e.getKey() + ": " + e.getValue());
        }
    }

    public Map<String,Long> asMap();

    public void reset();
}
