package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.util.UnifiedSearchUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import tsi.config.ConfigurationManager;

/**
 * Composite {@link UnifiedSearchSource} for {@link AdminObject}s.  
 * Searches all the {@link SettingTypeSearchSource}s named in the {@code sources}
 * configuration property and merges their results.
 */
public class MultiSettingTypeSearchSource extends UnifiedSearchSource<AdminObject> {

    /**
     * Look up a named UnifiedSearchSource and return it if it is a SettingTypeSearchSource
     */
    private static final Function<String,SettingTypeSearchSource> STRING_2_SETTING_TYPE_SOURCE =
            new Function<String,SettingTypeSearchSource>() {
        @Override public final String toString() { return "name-to-SettingTypeSearchSource"; }
        @Override public final SettingTypeSearchSource apply(String val) {
            UnifiedSearchSource<?> source = ConfigurationManager
                                                        .getSearchFactory()
                                                        .getUnifiedSearchSource(val);
            // Any name that resolves to a missing source or to a source of another kind maps to
            // null, so a misconfigured name contributes no SettingTypeSearchSource of its own.
            return (source instanceof SettingTypeSearchSource ? (SettingTypeSearchSource)source : null);
        }
    };
    
    public MultiSettingTypeSearchSource(Configuration config) {
        super(config);
    }
    
    @Override
    protected Iterator<UnifiedSearchResult<? extends AdminObject>> find(UnifiedSearchFindContext<AdminObject> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();

        // get all the results from all our sources, first
        List<UnifiedSearchResult<? extends AdminObject>> results = new ArrayList<>();
        // The sources are looked up again on every find, so a change to the named peers takes
        // effect without rebuilding this composite.
        for (SettingTypeSearchSource source : getSources()) {
            // safeFind is used so that a failing source is isolated from its peers, and the rest
            // still contribute results.
            CollectionsUtil.addFromIterator(safeFind(source, query), results);
        }
        
        // sort them again
        results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);

        // wrap each result so it reports this composite source and is typed as an AdminObject result
        List<UnifiedSearchResult<? extends AdminObject>> wrappedResults = new ArrayList<>(results.size());
        for (UnifiedSearchResult<? extends AdminObject> result : results) {
            // The wrapper makes getSource return this composite rather than the concrete source,
            // while every other call still goes to the wrapped result.
            wrappedResults.add(wrapResult(result));
        }
        // An empty or absent sources property leaves the list empty, so this returns an empty
        // iterator rather than null.
        return wrappedResults.iterator();
    }
    
    @Override
    public final Class<AdminObject> getResultType() { return AdminObject.class; }

    @Override
    public UnifiedSearchResult<AdminObject> createSyntheticResult(UnifiedSearchQuery query, AdminObject object) {
        // we only create these results when we have a specific source for the
        // specific type of AdminObject to create it
        throw new UnsupportedOperationException("composite SettingTypeSearchSource");
    }
    
    @Override
    protected final Function<? super AdminObject, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<AdminObject> findContext) {
        return ScoredHitProviders.getDefaultAdminObjectHitProvider(
                                            findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    /**
     * Results come from the composed sources, so this never creates one.
     * 
     * @return always NULL
     */
    @Override
    protected UnifiedSearchResult<? extends AdminObject> createResult(UnifiedSearchFindContext<AdminObject> findContext, 
            AdminObject object, ScoredHit hit) {
        // Results here only come from the composed sources' own find, so returning null here adds
        // no result.
        return null;
    }
    
    /**
     * Get a UnifiedSearchResult for the concrete admin object type but wrapped to
     * curate a result typed as an AdminObject (to make collections easier).
     * 
     * @param result the result to wrap
     * @return -- a UnifiedSearchResult that is typed as an AdminObject
     */
    private final UnifiedSearchResult<AdminObject> wrapResult(UnifiedSearchResult<? extends AdminObject> result) {
        return new UnifiedSearchResult<AdminObject>() {
            @Override public final String getName()                           { return result.getName(); }
            @Override public final String getDisplayName()                    { return result.getDisplayName(); }
            // This is the only member not passed through, so that results appear to come from this
            // source and consumers grouping by source see a single source.
            @Override public final UnifiedSearchSource<AdminObject> getSource() { return MultiSettingTypeSearchSource.this; }
            @Override public final ScoredHit getScoredHit()                   { return result.getScoredHit(); }
            @Override public final AdminObject getObject()                    { return result.getObject(); }
            @Override public final String getUrl(Context context, TractionUrlGenerator urlgen) {
                return result.getUrl(context, urlgen);
            }
            @Override public final String getWindowName(Context context) {
                return result.getWindowName(context);
            }
            @Override public final String getWindowFeatures(Context context) {
                return result.getWindowFeatures(context);
            }
            @Override public final int getWindowWidth(Context context) {
                return result.getWindowWidth(context);
            }
            @Override public final int getWindowHeight(Context context) {
                return result.getWindowHeight(context);
            }
            @Override public final String getGwtActionKey()                   { return result.getGwtActionKey(); }
            @Override public final GetProperty getGwtActionProperties()       { return result.getGwtActionProperties(); }
            @Override public final void modifyScope(Scope scope)              { result.modifyScope(scope); }
            @Override public final void evalJSONData(Scope scope, PrintWriter out) throws IOException { result.evalJSONData(scope, out); }
            @Override public final String getResultJSONData(Context context)  { return result.getResultJSONData(context); }
            @Override public final void evalHTML(Scope scope, PrintWriter out) throws IOException     { result.evalHTML(scope, out); }
            @Override public final String getResultHTML(Context context)      { return result.getResultHTML(context); }
        };
    }
    
    /**
     * @return the SettingTypeSearchSource objects this composes -- fetched from
     *  our peers, given the source names
     */
    private final Iterable<SettingTypeSearchSource> getSources() {
        List<SettingTypeSearchSource> ret = new ArrayList<>();
        // The sources property is a comma-separated list of source names, for example "a,b". With
        // no value, the default is null and no sources are returned.
        NativeTypeConversion.stringToList(SimpleProperties.loadString(getConfiguration(), "sources", null),
                                          ret, false, STRING_2_SETTING_TYPE_SOURCE, ",");
        return ret;
    }
}
