package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DebugTimingTimer;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.UnifiedSearchUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * A UnifiedSearchSource represents a core model class that
 * can be searched using a unified full-text search API.
 *
 * The search function may (generally will) result in a generic
 * set of UnifiedSearchResult, each holding a complex object
 * that can be rendered in various ways.
 *
 */
public abstract class UnifiedSearchSource<T> extends ConfiguredElement {

    //----------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------

    public static final String PROP_NAME_RESULT_JSON_SDL = "result_json_sdl";
    public static final String PROP_NAME_RESULT_HTML_SDL = "result_html_sdl";
    protected static final String PROP_NAME_TIMER = "timer";

    private static final String VAR_SOURCE_QUERY_PROPERTIES = "queryProperties";

    //----------------------------------------------------------------------
    // Instance member data
    //----------------------------------------------------------------------

    private volatile String sdlTemplateJson;
    private volatile String sdlTemplateHtml;
    private volatile OperationDurationChecker findOperationDurationChecker;
    private volatile Supplier<? extends Timer> timerFromConfig;

    //----------------------------------------------------------------------
    // Configuration
    //----------------------------------------------------------------------

    protected static final Supplier<? extends Timer> loadTimerProvider(Configuration config) {
        // The timer name defaults to the configuration name when no timer property is set.
        String timerName = StringUtils.defaultString(SimpleProperties.loadString(config, PROP_NAME_TIMER, config.getName()));
        switch (timerName) {
            case "users":
                return Meter.unifiedSearchSourceUsers::getTimer;
            case "projects":
                return Meter.unifiedSearchSourceProjects::getTimer;
            case "entries":
                return Meter.unifiedSearchSourceEntries::getTimer;
            case "entries_named":
                return Meter.unifiedSearchSourceNamedEntries::getTimer;
            case "goals":
                return Meter.unifiedSearchSourceGoals::getTimer;
            case "milestones":
                return Meter.unifiedSearchSourceMilestones::getTimer;
            case "events":
                return Meter.unifiedSearchSourceEvents::getTimer;
            case "settings_user":
                return Meter.unifiedSearchSourceSettingsUser::getTimer;
            case "settings_project":
                return Meter.unifiedSearchSourceSettingsProject::getTimer;
            case "settings_journal":
                return Meter.unifiedSearchSourceSettingsJournal::getTimer;
            case "settings_server":
                return Meter.unifiedSearchSourceSettingsServer::getTimer;
            case "settings_defaults_user":
                return Meter.unifiedSearchSourceSettingsDefaultsUser::getTimer;
            case "settings_defaults_project":
                return Meter.unifiedSearchSourceSettingsDefaultsProject::getTimer;
            case "settings_userdirectory":
                return Meter.unifiedSearchSourceSettingsUserDirectory::getTimer;
            case "setup_users":
                return Meter.unifiedSearchSourceSetupUsers::getTimer;
            case "setup_projects":
                return Meter.unifiedSearchSourceSetupProjects::getTimer;
            case "content_suggestions":
                return Meter.unifiedSearchSourceContentSuggestions::getTimer;
            // Any unknown name falls back to the shared "other" meter rather than failing.
            default:
                return Meter.unifiedSearchSourceOther::getTimer;
        }
    }

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // check for properties we require...
        if (requireProperty(PROP_NAME_RESULT_JSON_SDL, config, errorStream)) {
            return true;
        }
        return false;
    }

    @Override
    public void setConfiguration(Configuration config) {
        // Fields are volatile because configuration can be replaced while finds run on other
        // threads.
        super.setConfiguration(config);
        this.sdlTemplateJson = SimpleProperties.loadString(config, PROP_NAME_RESULT_JSON_SDL);
        this.sdlTemplateHtml = SimpleProperties.loadString(config, PROP_NAME_RESULT_HTML_SDL);
        this.timerFromConfig = loadTimerProvider(config);
        this.findOperationDurationChecker = OperationDurationChecker.getInstance(config);
    }

    //----------------------------------------------------------------------
    // Abstract methods
    //----------------------------------------------------------------------

    public abstract Class<T> getResultType();

    //----------------------------------------------------------------------
    // Public API
    //----------------------------------------------------------------------

    /**
     * Executes a find().
     *
     * @param query The query
     * @return An Iterator that iterates over the hits of the search.
     */
    public final Iterator<UnifiedSearchResult<? extends T>> find(UnifiedSearchQuery query) {
        // The context is closed when find(findContext) returns, so the scope is restored before
        // the returned iterator is consumed; work the iterator does lazily runs outside the find
        // context and timer.
        try (UnifiedSearchFindContext<T> findContext = startFind(query)) {
            return find(findContext);
        }
    }

    protected final Resource startTimerWithDurationCheck(UnifiedSearchQuery query) {
        // The callback receives the measured duration when the timer resource closes, and checks
        // it against the configured limit.
        return getTimer().start((findDuration) -> checkFindDuration(query, findDuration));
    }

    public final Iterable<UnifiedSearchResult<? extends T>> getFinder(UnifiedSearchQuery query) {
        // Each iteration of the Iterable starts a fresh find, so iterating twice runs the search
        // twice.
        return (() -> find(query));
    }

    public final GetProperty getSourceQueryProperties(UnifiedSearchQuery query) {
        // Query properties under this source's name take precedence, with the source configuration
        // as defaults.
        return query.getProperties().getNamespace(getName()).withDefaults(getConfiguration());
    }

    //----------------------------------------------------------------------
    // Abstract public methods
    //----------------------------------------------------------------------

    /**
     * Creates a direct result from an object that may not have been the
     * target of a find() call.
     *
     * @param query The query.
     * @param object The object.
     * @return The synthetic result.
     */
    public abstract UnifiedSearchResult<? extends T> createSyntheticResult(UnifiedSearchQuery query, T object);

    //----------------------------------------------------------------------
    // Abstract protected methods
    //----------------------------------------------------------------------

    /**
     * Invokes the search and iterates over the search results.
     *
     * @param query The find context of the search.
     * @return An Iterator that iterates over the hits of the search.
     */
    protected abstract Iterator<UnifiedSearchResult<? extends T>> find(UnifiedSearchFindContext<T> query);

    //----------------------------------------------------------------------
    // Protected methods
    //----------------------------------------------------------------------

    protected String getJSONTemplateSpec() {
        return sdlTemplateJson;
    }

    protected String getHTMLTemplateSpec() {
        return sdlTemplateHtml;
    }

    /**
     * Creates a provider of ScoredHits that allows the found object to
     * be scored.
     *
     * @param findContext - The FindContext.
     *
     * @return The ScoredHit Function.
     */
    protected abstract Function<? super T, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<T> findContext);

    /**
     * Creates a UnifiedSearchResult for the given object.
     * @param findContext - The FindContext.
     * @param type The result to convert.
     * @param hit The ScoredHit for this result.
     *
     * @return The result.
     */
    protected abstract UnifiedSearchResult<? extends T> createResult(UnifiedSearchFindContext<T> findContext, T type, ScoredHit hit);

    protected Timer getTimer() {
        // setConfiguration must have run first, or timerFromConfig is null; a null timer from the
        // meter falls back to a debug timer.
        Timer timer = this.timerFromConfig.get();
        if (timer == null) {
            return DebugTimingTimer.getInstance(debugTimingMessageFormatProvider());
        }
        return timer;
    }

    protected Supplier<MessageFormat> debugTimingMessageFormatProvider() {
        // The pattern is built per call; {0} is filled with the elapsed time by the debug timer.
        return () -> new MessageFormat("Source " + getName() + " took {0}.");
    }

    /**
     * Perform the default sort based on ScoredHit order.
     *
     * @param results The results to sort.
     */
    protected final void defaultSort(List<? extends UnifiedSearchResult<? extends T>> results) {
        // Sorts in place, so the list must be mutable.
        results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
    }

    //----------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------

    private final UnifiedSearchFindContext<T> startFind(
        UnifiedSearchQuery query
    ) {
        return UnifiedSearchFindContext.startFind(query, this);
    }

    private final void checkFindDuration(
        UnifiedSearchQuery query,
        Duration findDuration
    ) {
        checkDuration(
            Debug.extsearch,
            query,
            query.getContext().getCurrentScope(),
            this.findOperationDurationChecker,
            findDuration
        );
    }

    //----------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------

    public static final <T> Iterator<UnifiedSearchResult<? extends T>> safeFind(
        UnifiedSearchSource<T> source,
        UnifiedSearchQuery query
    ) {
        // Any exception from the find, including from context setup, is logged and turned into an
        // empty result, so one failing source does not stop a search over several sources; errors
        // thrown later during iteration are not caught here.
        try {
            return source.find(query);
        } catch (Exception e) {
            Debug.logError(e, "There was an unexpected error executing a unified search query with the source " + source.getName());
            return Collections.emptyIterator();
        }
    }

}
