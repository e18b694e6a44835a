package tsi.sdk.view;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tsi.cache.CacheManager;

/**
 * A mostly-generic view that can be set into skins to show various cache stats
 *
 */
public class CacheDetails extends AdminDialog {

    public CacheDetails(ViewAssembly assembly) {
        super(assembly);
    }
    
    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }

    @Override
    protected void modifyScopeOther(Scope scope) {
        
        // This may be null meaning the aggregation of counts for all cache types
        final String curtype = context.getUrl().getParameter("cachetype");

        // The details are fetched once and used for all the values below, so they agree with each
        // other.
        final com.bralatix.sdk.util.cache.CacheDetails stats = CacheManager.getDetails(true);
        
        //      - map with details of individual cache or for the
        //        aggregate cache if no particular type is requested    
        Map<String, String> details = stats.getDetails(curtype);
        scope.setVariable("details", details);
        
        //      - A structured collection, of each cache type and, for each
        //        cache type, the count of objects, and the printable name
        //        of the type that will be used if it's provided
        List<Map<String, Object>> cacheStatsByType = new ArrayList<Map<String,Object>>();
        for (String type : stats.getTypes()) {
            cacheStatsByType.add(ImmutableMap.of(
                "name", type,
                "shortName", Stats.getShortCacheType(type),
                "count", String.valueOf(stats.getNumObjects(type))
            ));
        }
        scope.setVariable("cacheStatsByType", cacheStatsByType);
        
        //      - size: byte count formatted to kilobytes/megabytes/etc
        //      - sizeBytes: byte count formatted as a whole number
        
        long bytes = stats.getNumBytes(curtype);
        // The same byte count is exposed twice: once as a readable size and once as a whole
        // number.
        scope.setVariable("size", AbstractFile.getFormattedSize(bytes));
        scope.setVariable("sizeBytes", NumberFormats.getFormattedWholeNumber(bytes));

        scope.putBooleanProperty("devMode", Engine.startup.getArguments().dev);
    }




}
