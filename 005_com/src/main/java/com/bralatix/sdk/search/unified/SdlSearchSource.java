package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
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

/**
 * <p>
 * Abstract class that abstracts FULL_SDL {@code UnifiedSearchSource}
 * implementation.
 * </p>
 * <p>
 * This class evaluates the SDL template specified by the configuration 
 * parameter named {@code sdl}.  The template is expected to evaluate the
 * {@code *result} scope variable for each object that should become a
 * result; the object is taken from the current scope via
 * {@link #getCurrentResult(Scope)} and wrapped by
 * {@link #getSearchResult(UnifiedSearchFindContext, Object)}.
 * The collected results are passed to {@link #sort(List)} before they are returned.
 * </p>
 */
public abstract class SdlSearchSource<T> extends UnifiedSearchSource<T> {

    /**
     * Parameter name that identifies the SDL template to load.
     * The parameter is required. 
     */
    private static final String PROP_NAME_SDL_TEMPLATE = "sdl";
    
    /**
     * Scope variable name of the tag the SDL template evaluates
     * to hand the current object to this source as a result.
     */
    private static final String VAR_RESULT_CALLBACK = "*result";
    
    /**
     * SDL tag that turns the current object of the scope into a
     * unified search result and buffers it.
     */
    private final class ResultCallback extends Tag {
        private final UnifiedSearchFindContext<T> findContext;
        private final List<UnifiedSearchResult<? extends T>> results;
        
        /**
         * Creates an instance that buffers results for the unified search 
         * implementation.
         */
        private ResultCallback(UnifiedSearchFindContext<T> findContext, List<UnifiedSearchResult<? extends T>> results) {
            this.findContext = findContext;
            this.results = results;
            // Names the empty configuration after the source, for example "people-*result" for a
            // source named "people".
            setConfiguration(SimpleProperties.getEmptyConfiguration(SdlSearchSource.this.getName() + '-' + VAR_RESULT_CALLBACK));
        }
        
        /*
         * Implementation Documentation Copied From Superclass
         */
        
        @Override
        public final void eval(Scope scope, PrintWriter out) {
            // The template must set the current object before evaluating the callback; otherwise
            // nothing is added and a warning is logged.
            T object = SdlSearchSource.this.getCurrentResult(scope);
            
            if (object == null) {
                logMissingObjectWarning(scope, SdlSearchSource.this.getResultType());
                return;
            }
            
            UnifiedSearchResult<? extends T> result;
            // A failure for one object is logged so that the rest of the template keeps producing
            // results.
            try {
                result = SdlSearchSource.this.getSearchResult(findContext, object);
            }
            catch(RuntimeException e) {
                //skip only the object that failed
                Debug.logError(e, "Failed to produce a search result for " + object, scope);
                return;
            }
            
            // A null result means the object should not be included, so it is dropped.
            CollectionsUtil.addIfNotNull(result, results);
        }
    }
        
    /*
     * SDL template spec loaded from the configuration
     */
    
    private volatile String sdlTemplateSpec;
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // The super validation runs only when requireProperty returns false.
        if(requireProperty(PROP_NAME_SDL_TEMPLATE, config, errorStream)) {
            return true;
        }
        
        return super.validateConfiguration(config, errorStream);
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // A missing template spec leaves the field null; find then gets an evaluator for null.
        this.sdlTemplateSpec = SimpleProperties.loadString(getConfiguration(), PROP_NAME_SDL_TEMPLATE, null);
    }
    
    /*
     * Implementation documentation copied from superclass
     * 
     * Evaluates the SDL template with the result callback in scope, logging
     * (rather than throwing) an IOException from the evaluation, and then
     * sorts the collected results.
     */
    @Override
    protected final Iterator<UnifiedSearchResult<? extends T>> find(UnifiedSearchFindContext<T> findContext) {
        // The callback fills this list while the template is evaluated, so it must exist before
        // the scope is modified.
        List<UnifiedSearchResult<? extends T>> results = new ArrayList<>();
        UnifiedSearchQuery query = findContext.getQuery();
        
        Context c = query.getContext();
        
        SdlEvaluator sdlEval = c.getSdlFactory().createSdlEvaluator(c, sdlTemplateSpec);
        // An invalid evaluator is only logged, not rejected, so evaluation still goes ahead and
        // may yield no results.
        if (!sdlEval.isValid()) {
            Debug.logWarning("No eval for " + getName());
        }
        
        // The callback and any subclass variables must be in the scope before evaluation, or the
        // template cannot hand over results.
        modifyScope(sdlEval.getScope(), findContext, results);
        
        try {
            //the output is not needed; results arrive through the callback
            sdlEval.evalIgoringOutput();
        }
        catch (IOException e) {
            // Results collected before the failure are still sorted and returned.
            Debug.logError(e, "Failed to evaluate " + sdlEval + " for " + this);
        }
        
        sort(results);
        return results.iterator();
    }
        
    private final void modifyScope(Scope scope, UnifiedSearchFindContext<T> findContext, 
            List<UnifiedSearchResult<? extends T>> results) {
        
        // The callback is set first, so a subclass's modifyScope can see it and could replace it.
        scope.setVariable(VAR_RESULT_CALLBACK, new ResultCallback(findContext, results));
        
        /*
         * Init any other scope variables and tags that are relevant for the particular 
         * heir 
         */
        modifyScope(scope, findContext);
    }
    
    /**
     * <p>
     * Inheriting classes may override this method to modify the specified {@code scope}
     * before the SDL template is evaluated.
     * </p>
     * <p>
     * Note that many sources may not need to modify the scope at all.
     * </p>
     * 
     * @param scope
     */
    protected void modifyScope(Scope scope, UnifiedSearchFindContext<T> findContext) {
        //nothing
    }
    
    /**
     * Returns the current object of the scope, or null if there is none.
     * 
     * @param scope current scope
     * @return current object, or null if no object is found
     */
    protected abstract T getCurrentResult(Scope scope);
    
    /**
     * Inheriting classes must implement this method to wrap the specified
     * {@code object} in {@code findContext} as a search result.  
     * Implementations may use {@link UnifiedSearchFindContext#createResult(Object)}.
     * 
     * @param findContext
     * @param object
     * @return unified search result or null if no result should be bufferred
     */
    protected abstract UnifiedSearchResult<? extends T> getSearchResult(UnifiedSearchFindContext<T> findContext, T object);
    
    /**
     * Sorts the collected results before they are returned.
     * Uses the default sort unless overridden.
     * 
     * @param results sort target
     */
    protected void sort(List<UnifiedSearchResult<? extends T>> results) {
        defaultSort(results);
    }
    
    /**
     * Uses the {@code UnifiedSearchFindContext} {@code findContext} 
     * to create a new search result for {@code object} using 
     * {@link UnifiedSearchFindContext#createResult(Object)}.  
     * Also logs a warning, since the object was expected to
     * carry its own result.
     * 
     * @param findContext desired {@code UnifiedSearchResult} creator
     * @param object 
     * @return the new result
     */
    protected final UnifiedSearchResult<? extends T> createResultOnExpectedGetFail(UnifiedSearchFindContext<T> findContext, T object) {
        // The exception is only created for the log entry to carry its stack trace; it is never
        // thrown.
        Debug.logWarning(Debug.unifiedsearch, new ConfigurationException(object + " (" + object.getClass().getSimpleName() + 
            ") was created without the expected UnifiedSearchResult."), "Creating new result instead", 
                findContext.getQuery().getContext().getCurrentScope());
        
        return findContext.createResult(object);
    }
}
