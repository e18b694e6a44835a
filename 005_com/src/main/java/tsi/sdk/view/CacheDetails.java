/*
 * Fills an admin dialog's template scope with statistics from the server cache. It takes one
 * snapshot of cache details and reads the selected type from the cachetype URL parameter. It
 * exposes that type's details and size, along with a name, short name and object count for every
 * type the snapshot reports.
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.Stats;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheDetails extends AdminDialog
{
    @Override
    protected AdminType getAdminType()
    {
        return AdminType.SERVER;
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        // The same selected type drives both the details lookup and the byte-size lookup below, so
        // the page describes one type consistently.
        String curType = context.getUrl().getParameter("cachetype");
        com.bralatix.sdk.util.cache.CacheDetails stats = tsi.cache.CacheManager.getDetails(true);
        Map<String, String> details = stats.getDetails(curType);
        scope.setVariable("details", details);
        
        List<Map<String, Object>> cacheStatsByType = new ArrayList<>();
        String[] types = stats.getTypes();
        for (String type : types)
        {
            cacheStatsByType.add(ImmutableMap.of("name", type,
                    "shortName", Stats.getShortCacheType(type),
                    "count", String.valueOf(stats.getNumObjects(type))));
        }
        scope.setVariable("cacheStatsByType", cacheStatsByType);
        
        // The size is published twice: once as a human-readable file size and once as the exact
        // byte count formatted as a whole number.
        long bytes = stats.getNumBytes(curType);
        scope.setVariable("size", AbstractFile.getFormattedSize(bytes));
        scope.setVariable("sizeBytes", NumberFormats.getFormattedWholeNumber(bytes));
        
        scope.putBooleanProperty("devMode", Engine.startup.getArguments().dev);
    }
}
