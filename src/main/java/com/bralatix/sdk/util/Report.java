package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Generic interface for reports.
 * 
 */
public interface Report {

    /**
     * Result generator for reports.
     * 
     * @param <R>
     *            generated report class to return.
     * @param <S> return type from {@link #getStats(Entry)}
     */
    @Beta
    public interface Generator<R extends Report, S> {
        /**
         * Returns identifier for this generator.
         * 
         * @return unique identifier
         */
        String getName();
        
        /**
         * Name shown to users, as opposed to the identifier from getName().
         */
        String getDisplayName();
        
        /**
         * Obtain stats for the entry using its context's default journal request.
         * @param entry
         * @return the statistics
         */
        default S getStats(final Entry entry) {
        	// The default request comes from the entry's own context.
        	Objects.requireNonNull(entry, "Entry");
        	return getStats(entry, entry.getContext().getDefaultJournalRequest());
        }
        
        /**
         * Initialize the chart generator with data as requested by the given <tt>jrequest</tt>.
         */
        S getStats(Entry entry, CJournalRequest jrequest);
        
        /**
         * Return <code>true</code> if the {@link #getGeneratorFormFactory()
         * report generator form} requires {@link Entry}s.
         * 
         * @return
         */
        boolean requiresEntry();
        
        /**
         * Return whether this generator can be used for the given entry.
         */
        boolean isEligible(Entry entry);
        
        /**
         * Sets the properties for the GWT action object used to fill out the
         * report generator form prior to display.
         * 
         * @param gwtActionGeneratorProps
         *            property store (typically a facade for the GXT wrapper
         *            around the report generator form)
         */
        default void setGwtActionPropertiesForGeneratorForm(GetPutProperty gwtActionGeneratorProps, Entry entry) {
            // empty
        }
        
        /**
         * Return a new instance of the form handler for this report's
         * attributes.
         * 
         * @return a new, stateless form handler instance
         * @see FormFactory.Builder
         */
        FormFactory getGeneratorFormFactory();
    }
    
    /**
     * Caches computed stats keyed by the journal request (and entry).
     *
     * @param <S> type of the computed stats
     */
    @Beta
    abstract class CachedReports<S> {
        /**
         * The cache is a plain HashMap with no eviction and no synchronisation. It grows for each
         * distinct key and is not meant for concurrent use.
         */
        private final Map<String, S> cache = new HashMap<>();
        
        public final S get(CJournalRequest jrequest) {
            // If the loader returns null, nothing is cached, so the stats are computed again on
            // the next call.
            return cache.computeIfAbsent(getKey(jrequest), getLoader(jrequest));
        }
        
        public final S get(Entry entry, CJournalRequest jrequest) {
            return cache.computeIfAbsent(getKey(entry, jrequest), getLoader(entry, jrequest));
        }
        
        protected String getKey(CJournalRequest jrequest) {
            StringBuilder ret = new StringBuilder();
            // Example key: focus range, then "expr;" when a search is active, ";authors" when an
            // author filter is set, then ";" and the project list joined by commas.
            ret.append(jrequest.getFocusRange().toString());
            if (jrequest.getSearchActive()) {
                ret.append(jrequest.getSearch().getInfixExpression());
                ret.append(';');
            }
            if (jrequest.hasAuthorFilter()) {
                ret.append(';');
                ret.append(jrequest.getRequestedAuthors());
            }
            ret.append(';');
            ret.append(FormUtil.join(Arrays.asList(jrequest.getProjects()), ','));
            Predicate<? super Entry> filter = jrequest.getCustomFilter();
            if (filter != null) {
                ret.append(';');
                // The filter takes part in the key only through its toString(). Filters with equal
                // strings share a cache entry.
                ret.append(filter);
            }
            return ret.toString();
        }
        
        protected String getKey(Entry entry, CJournalRequest jrequest) {
            StringBuilder ret = new StringBuilder();
            // The original entry name is the prefix, so every version of an entry shares its
            // cached stats, e.g. "name:[requestKey]".
            ret.append(entry.getTractionId().getOriginal().getName());
            ret.append(":[");
            ret.append(getKey(jrequest));
            ret.append(']');
            return ret.toString();
        }
        
        private final Function<String, S> getLoader(CJournalRequest jrequest) {
            // The key is ignored. The loader closes over the request that produced the key.
            return keyIgnore -> computeStats(jrequest);
        }
        
        private final Function<String, S> getLoader(Entry entry, CJournalRequest jrequest) {
            return keyIgnore -> computeStats(entry, jrequest);
        }
        
        protected abstract S computeStats(CJournalRequest jrequest);
        
        protected abstract S computeStats(Entry entry, CJournalRequest jrequest);
    }
    
    /**
     * Return the title for display (for example, on a chart header).
     * 
     * @return HTML-sanitized text
     */
    String getTitle();
    
    /**
     * Return the error message, <i>e.g.</i> if no search matches this report in a drilldown.
     *
     * @return no error condition if <code>null</code>
     */
    String getErrorMessage();
    
    /**
     * Return whether this report is valid.
     * 
     * @return <code>true</code> if valid
     */
	default boolean isValid() {
		// A report is valid exactly when it has no error message.
		return getErrorMessage() == null;
	}
    
    /**
     * Return the facade for values and properties of this report, which can be passed around
     * without making special accessors.
     *
     * @return report as property store
     */
    public GetProperty asGetProperty();
    
    /**
     * Provide access to the original journal request if more report data is required (such as additional properties).
     *
     * @return non-<code>null</code> journal request
     */
    public CJournalRequest getJournalRequest();
}
