/*
 * Base for search sources whose results come from evaluating an SDL template named by the required
 * "sdl" configuration property. find creates an evaluator and binds a callback tag under "*result"
 * together with a fresh result list. It then lets the subclass adjust the scope, evaluates the
 * template discarding its output, sorts and returns the list. Each time the template evaluates the
 * callback, the subclass supplies the current object and turns it into a result, which is appended
 * in call order. Evaluation and per-object failures are logged rather than thrown.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class SdlSearchSource<T> extends UnifiedSearchSource<T> {
    /**
     * Shares its result list with the find call that created it, so everything it adds is what
     * find returns.
     */
    private final class ResultCallback extends Tag {
        private final UnifiedSearchFindContext<T> findContext;
        private final List<UnifiedSearchResult<? extends T>> results;

        private ResultCallback(UnifiedSearchFindContext<T> findContext,
                List<UnifiedSearchResult<? extends T>> results) {
            // The configuration name joins the source name and the variable name, so a source
            // named "docs" gives "docs-*result".
            super(SimpleProperties.getEmptyConfiguration(SdlSearchSource.this.getName() + "-" + VAR_RESULT_CALLBACK));
            this.findContext = findContext;
            this.results = results;
        }

        @Override
        public final void eval(Scope scope, PrintWriter out) {
            T object = getCurrentResult(scope);
            if (object == null) {
                logMissingObjectWarning(scope, getResultType());
                return;
            }

            UnifiedSearchResult<? extends T> result;
            // A runtime failure for one object is logged and only that object is skipped; later
            // callback evaluations still add results.
            try {
                result = getSearchResult(findContext, object);
            } catch (RuntimeException e) {
                Debug.logError(e, "Failed to produce a search result for " + object, scope);
                return;
            }
            // A null result is silently dropped rather than added.
            CollectionsUtil.addIfNotNull(result, results);
        }
    }

    private static final String PROP_NAME_SDL_TEMPLATE = "sdl";
    private static final String VAR_RESULT_CALLBACK   = "*result";
    
    /**
     * Loaded once in the constructor and reused for every find.
     */
    private final String sdlTemplateSpec;

    public SdlSearchSource(Configuration config) {
        super(config);
        sdlTemplateSpec = SimpleProperties.loadString(getConfiguration(), PROP_NAME_SDL_TEMPLATE, null);
        // A missing or blank template fails construction, so find always has a spec.
        if (StringUtils.isBlank(sdlTemplateSpec)) {
            throw missingOrBlankRequiredPropertyException(config, PROP_NAME_SDL_TEMPLATE);
        }
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends T>> find(UnifiedSearchFindContext<T> findContext) {
        // A new list per call, handed to the callback before evaluation and returned afterwards.
        List<UnifiedSearchResult<? extends T>> results = new ArrayList<>();
        UnifiedSearchQuery query = findContext.getQuery();
        query.getContext();

        //@formatter:off
        SdlEvaluator sdlEval = query.getContext()
                                    .getSdlFactory()
                                    .createSdlEvaluator(query.getContext(),
                                                        sdlTemplateSpec);
        //@formatter:on
        if (!sdlEval.isValid()) {
            // An invalid evaluator is only logged; the steps below still run.
            Debug.logWarning("No eval for " + getName());
        }

        // The callback and subclass changes must be in the scope before evaluation, or the
        // template cannot report results.
        modifyScope(sdlEval.getScope(), findContext, results);

        try {
            // On an IOException, whatever results were collected before the failure are still
            // sorted and returned.
            sdlEval.evalIgoringOutput();
        } catch (IOException e) {
            Debug.logError(e, "Failed to evaluate " + sdlEval + " for " + this);
        }

        // Runs after evaluation, so subclasses can reorder or, as entries do, keep template order.
        sort(results);

        return results.iterator();
    }
    
    /**
     * Returning null makes the callback log a warning and add nothing.
     */
    protected abstract T getCurrentResult(Scope scope);

    private final void modifyScope(Scope scope, UnifiedSearchFindContext<T> findContext,
            List<UnifiedSearchResult<? extends T>> results) {
        // The callback is bound first, then the subclass hook runs on the same scope.
        scope.setVariable(VAR_RESULT_CALLBACK, new ResultCallback(findContext, results));
        modifyScope(scope, findContext);
    }

    /**
     * Does nothing by default; subclasses add their own scope variables here.
     */
    protected void modifyScope(Scope scope, UnifiedSearchFindContext<T> findContext) {    
    }
    
    protected void sort(List<UnifiedSearchResult<? extends T>> results) {
        // Default order comes from the inherited defaultSort.
        defaultSort(results);
    }
    
    protected abstract UnifiedSearchResult<? extends T> getSearchResult(UnifiedSearchFindContext<T> findContext,
            T object);

    /**
     * Logs a warning with a ConfigurationException describing the object, then builds a new result
     * through the find context.
     */
    protected final UnifiedSearchResult<? extends T> createResultOnExpectedGetFail(
            UnifiedSearchFindContext<T> findContext, T object) {
        Debug.logWarning(Debug.unifiedsearch,
                new ConfigurationException(object + " (" + object.getClass().getSimpleName()
                        + ") was created without the expected UnifiedSearchResult."),
                "Creating new result instead", findContext.getQuery().getContext().getCurrentScope());
        var result = findContext.createResult(object);
        return result;
    }
}
