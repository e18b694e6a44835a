/*
 * Declares an abstract search source that runs a unified search query for one kind of result. The
 * constructor reads its setup from the configuration: a required JSON result template, an optional
 * HTML template, a timer supplier chosen by name, and a duration checker. The public find opens a
 * per-call find context through startFind, hands it to the subclass's protected find, and closes
 * the context when that returns. safeFind and singleSourceSimpleSafeFind wrap this call so that a
 * failure becomes an empty iterator. Subclasses supply the result type, the scored-hit provider
 * and result creation, and can start a timer whose callback checks the measured find duration.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DebugTimingTimer;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.UnifiedSearchUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public abstract class UnifiedSearchSource<T> extends ConfiguredElement {
    
    public static final String PSEUDO_SCOPE_SUGGESTION = "suggestion";
    public static final String PSEUDO_SCOPE_ALL = "all";
    public static final String PSEUDO_SCOPE_ANY = "any";
    
    public static final String PROP_NAME_RESULT_JSON_SDL = "result_json_sdl";
    public static final String PROP_NAME_RESULT_HTML_SDL = "result_html_sdl";
    
    /**
     * Configuration key that names which Meter timer this source uses. loadTimerProvider falls
     * back to the configuration name when the key yields nothing.
     */
    protected static final String PROP_NAME_TIMER = "timer";

    private static final String VAR_SOURCE_QUERY_PROPERTIES = "queryProperties";
    
    /**
     * Any exception thrown by find is logged with the source name and replaced by an empty
     * iterator. This covers exceptions from opening or closing the find context. Exceptions raised
     * later, while the caller iterates, are not caught here.
     */
    public static final <T> Iterator<UnifiedSearchResult<? extends T>> safeFind(UnifiedSearchSource<T> source, UnifiedSearchQuery query ) {
        try {
            return source.find(query);
        } catch (Exception e) {
            Debug.logError(e, "There was an unexpected error executing a unified search query with the source " + source.getName());
            return Collections.emptyIterator();
        }
    }
    
    public static final <T> Iterator<UnifiedSearchResult<? extends T>> singleSourceSimpleSafeFind(Context context, String query, UnifiedSearchSource<T> source) {
        // Builds a query whose source set holds only this one source. It passes -1, empty
        // properties, and null for the last three arguments, then runs it through safeFind.
        SimpleUnifiedSearchQuery searchQuery = new SimpleUnifiedSearchQuery(
                context, 
                query, 
                new LinkedHashSet<UnifiedSearchSource<?>>(Collections.<UnifiedSearchSource<?>>singleton(source)), 
                -1, 
                SimpleProperties.emptyGetProperty(), 
                null, 
                null, 
                null);
        
        Iterator<UnifiedSearchResult<? extends T>> searchResultsForSource = safeFind(source, searchQuery);
        return searchResultsForSource;
    }

    protected static final Supplier<? extends Timer> loadTimerProvider(Configuration config) {
        // Fall back to name if value is blank
        String timerName = StringUtils.defaultString(SimpleProperties.loadString(config, PROP_NAME_TIMER, config.getName()));
        
        // for each unique name, provide the corresponding timer from 'Meter'
        // operate as supplier to by-pass possible 'no timer' resolution at runtime
        Supplier timer;
        // Each known name maps to a method reference on a fixed Meter field, so the Meter lookup
        // happens on every get() and not now. For example, a configuration named "goals" with no
        // timer property resolves to Meter.unifiedSearchSourceGoals. Any unknown name, including
        // the empty string that defaultString makes from null, takes the default branch.
        switch (timerName) {
            case "users":
                timer = Meter.unifiedSearchSourceUsers::getTimer;
                break;
            case "projects":
                timer = Meter.unifiedSearchSourceProjects::getTimer;
                break;
            case "entries":
                timer = Meter.unifiedSearchSourceEntries::getTimer;
                break;
            case "entries_named":
                timer = Meter.unifiedSearchSourceNamedEntries::getTimer;
                break;
            case "goals":
                timer = Meter.unifiedSearchSourceGoals::getTimer;
                break;
            case "milestones":
                timer = Meter.unifiedSearchSourceMilestones::getTimer;
                break;
            case "events":
                timer = Meter.unifiedSearchSourceEvents::getTimer;
                break;
            case "settings_user":
                timer = Meter.unifiedSearchSourceSettingsUser::getTimer;
                break;
            case "settings_project":
                timer = Meter.unifiedSearchSourceSettingsProject::getTimer;
                break;
            case "settings_journal":
                timer = Meter.unifiedSearchSourceSettingsJournal::getTimer;
                break;
            case "settings_server":
                timer = Meter.unifiedSearchSourceSettingsServer::getTimer;
                break;
            case "settings_defaults_user":
                timer = Meter.unifiedSearchSourceSettingsDefaultsUser::getTimer;
                break;
            case "settings_defaults_project":
                timer = Meter.unifiedSearchSourceSettingsDefaultsProject::getTimer;
                break;
            case "settings_userdirectory":
                timer = Meter.unifiedSearchSourceSettingsUserDirectory::getTimer;
                break;
            case "setup_users":
                timer = Meter.unifiedSearchSourceSetupUsers::getTimer;
                break;
            case "setup_projects":
                timer = Meter.unifiedSearchSourceSetupProjects::getTimer;
                break;
            case "content_suggestions":
                timer = Meter.unifiedSearchSourceContentSuggestions::getTimer;
                break;
            default: // fall back on 'other', never return null
                timer = Meter.unifiedSearchSourceOther::getTimer;
                break;
        }
        return timer;
    }

    /**
     * The JSON template is guaranteed non-blank by the constructor check. The HTML template can be
     * null when the property is absent.
     */
    private final String sdlTemplateJson, sdlTemplateHtml;
    private final OperationDurationChecker findOperationDurationChecker;
    private final Supplier<? extends Timer> timerFromConfig;
    
    public UnifiedSearchSource(Configuration config) {
        super(config);
        
        this.sdlTemplateJson = SimpleProperties.loadString(config, PROP_NAME_RESULT_JSON_SDL);
        
        // A missing or blank JSON template fails construction with the exception built by
        // missingOrBlankRequiredPropertyException, so no source exists without one.
        if (StringUtils.isBlank(this.sdlTemplateJson))
            throw missingOrBlankRequiredPropertyException(config, PROP_NAME_RESULT_JSON_SDL);
        
        this.sdlTemplateHtml = SimpleProperties.loadString(config, PROP_NAME_RESULT_HTML_SDL); // may be null, optional

        // Only the supplier is chosen here. The Timer itself is fetched anew on each getTimer
        // call.
        this.timerFromConfig = loadTimerProvider(config);
        this.findOperationDurationChecker = OperationDurationChecker.getInstance(config);
    }
    
    public abstract Class<T> getResultType();

    public final Iterator<UnifiedSearchResult<? extends T>> find(final UnifiedSearchQuery query) {
        // try-with-resources closes the find context as soon as the subclass find returns. That
        // happens before the caller consumes the returned iterator, so an iterator that works
        // lazily runs after its context is closed.
        try (final UnifiedSearchFindContext<T> findContext = startFind(query)) {
            return find(findContext);
        }
    }

    /**
     * The timer's callback receives the measured duration and passes it, together with the query,
     * to checkFindDuration. The duration checker is therefore consulted only when that callback
     * runs.
     */
    protected final Resource startTimerWithDurationCheck(final UnifiedSearchQuery query) {
        return getTimer().start(findDuration -> checkFindDuration(query, findDuration));
    }

    /**
     * The Iterable runs a fresh find on every iterator() call, so iterating it twice queries the
     * source twice.
     */
    public final Iterable<UnifiedSearchResult<? extends T>> getFinder(final UnifiedSearchQuery query) {
        return () -> {return find(query);};
    }
    
    /**
     * Reads the query properties stored under a namespace equal to this source's name, and fills
     * any missing values from this source's configuration.
     */
    public final GetProperty getSourceQueryProperties(UnifiedSearchQuery query) {
        return query.getProperties().getNamespace(getName()).withDefaults(getConfiguration());
    }
    
    public abstract UnifiedSearchResult<? extends T> createSyntheticResult(UnifiedSearchQuery query, T hitValue);
    
    protected abstract Iterator<UnifiedSearchResult<? extends T>> find(UnifiedSearchFindContext<T> findContext);
    
    protected String getJSONTemplateSpec() {
        return this.sdlTemplateJson;
    }

    protected String getHTMLTemplateSpec() {
        return this.sdlTemplateHtml;
    }
    
    protected abstract Function<? super T  ,ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<T> findContext);
    protected abstract UnifiedSearchResult<? extends T> createResult(UnifiedSearchFindContext<T> findContext, T hitValue, ScoredHit scored);

    /**
     * If the Meter supplier yields null, a debug timing timer is used instead, and its message
     * format names this source.
     */
    protected Timer getTimer() {
        Timer timer = this.timerFromConfig.get();
        if (null == timer) {
            return DebugTimingTimer.getInstance(ignored -> debugTimingMessageFormatProvider().get());
        } else {
            return timer;
        }
    }
    
    protected Supplier<MessageFormat> debugTimingMessageFormatProvider() {
        // A new format is built on each get. For example, a source named "goals" gives "Source
        // goals took {0}.", where {0} is the placeholder for the format's first argument.
        return () -> new MessageFormat("Source " + getName() + " took {0}.");
    }
    
    protected final void defaultSort(List<? extends UnifiedSearchResult<? extends T>> results) {
        // Sorts the given list in place by the shared matched-score order, so the list must be
        // mutable.
        results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
    }

    private final UnifiedSearchFindContext<T> startFind(final UnifiedSearchQuery query) {
        return UnifiedSearchFindContext.startFind(query, this);
    }
    
    private final void checkFindDuration(UnifiedSearchQuery query, final Duration findDuration) {
        // The duration is checked with this source's configured checker and logged under
        // Debug.extsearch, along with the query context's current scope.
        checkDuration(Debug.extsearch, query, query.getContext().getCurrentScope(), findOperationDurationChecker, findDuration);
    }

}
