/*
 * Holds the state of one query run against one source and installs it into a scope for the length
 * of a find. startFind builds the context, then start puts a copied journal request carrying the
 * query's result limit and this context into the scope, remembers the values it replaced and
 * starts the source's timer. close runs one task that stops the timer and restores those values.
 * Results and scored hits are built through the source, and a lazily created attribute map caches
 * values for the rest of the search.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.tag.UnifiedSearchTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@Beta
public final class UnifiedSearchFindContext<T> implements AutoCloseable {

    private final UnifiedSearchQuery query;
    private final UnifiedSearchSource<T> source;
    private final GetProperty sourceQueryProps;
    /**
     * Created by the source on the first createScoredHit call and reused for the rest of the
     * search.
     */
    private Function<? super T, ScoredHit> scoredHitProvider;
    /**
     * Restore task built by start; it is null before start and after close, so close runs it at
     * most once.
     */
    private Resource onClose;

    /**
     * Stays null until the first attribute is stored; the getters treat null as an empty map.
     */
    private Map<String, Object> attributes;

    @VisibleForTesting
    public static <T> UnifiedSearchFindContext<T> createForTesting(UnifiedSearchQuery query, UnifiedSearchSource<T> source) {
        return startFind(query, source);
    }

    /* package */ static final <T> UnifiedSearchFindContext<T> startFind(UnifiedSearchQuery query, UnifiedSearchSource<T> source) {
        // Both checks run before the source is asked for its properties, so a null argument fails
        // before any scope state changes.
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(source, "source");
        GetProperty sourceQueryProps = source.getSourceQueryProperties(query);
        Scope scope = query.getContext().getCurrentScope();
        // The returned context owns the scope changes made by start, and the caller must close it
        // to undo them.
        @SuppressWarnings("resource")
        UnifiedSearchFindContext<T> searchContext = new UnifiedSearchFindContext<>(query, source, sourceQueryProps);
        searchContext.start(scope);
        return searchContext;
    }

    public static final UnifiedSearchFindContext<?> getCurrent(Scope scope) {
        return scope.getCurrent(UnifiedSearchFindContext.class);
    }

    private UnifiedSearchFindContext(UnifiedSearchQuery query, UnifiedSearchSource<T> source, GetProperty sourceQueryProps) {
        this.query = query;
        this.source = source;
        this.sourceQueryProps = sourceQueryProps;
    }

    /**
     * Second-stage intialialization.
     */
    private final void start(Scope scope) {
        // Keeps the context that was current so close can put it back, which lets a nested find
        // restore the outer one.
        UnifiedSearchFindContext<?> lastScoped = scope.getAndSetCurrentLocal(UnifiedSearchFindContext.class, this);
        CJournalRequest lastCurrentJrequest = scope.getCurrentJournalRequest();
        CJournalRequest lastDefaultJournalRequest = scope.getContext().getDefaultJournalRequest();

        UnifiedSearchTag.setCurrentQueryText(scope, StringUtils.defaultString(query.getText()));
        int maxResults = query.getMaxResults();
        scope.putIntProperty("maxResults", maxResults);
        // The result limit and the link to this context are set on the copy, and the earlier
        // request is kept to be restored on close.
        JournalRequest jreq = lastCurrentJrequest.copy();
        jreq.setMaxResults(maxResults);
        jreq.setUnifiedSearchFindContext(this);
        scope.setCurrentJournalRequest(jreq);
        scope.getContext().setDefaultJournalRequest(jreq);

        // The timer is started after the scope is set up and is the first thing closed when the
        // context closes.
        Resource runningTimer = source.startTimerWithDurationCheck(query);

        // Restores state in roughly the reverse order of setup; maxResults goes back to the outer
        // context's query limit when one was current, otherwise the scope variable is cleared.
        this.onClose = ResourceUtil.createResourceWithTaskOnClose(() -> {
            runningTimer.close();
            scope.getContext().setDefaultJournalRequest(lastDefaultJournalRequest);
            scope.setCurrent(UnifiedSearchFindContext.class, lastScoped);
            if (lastScoped != null) {
                scope.putIntProperty("maxResults", lastScoped.getQuery().getMaxResults());
            } else {
                scope.clearLocalVariable("maxResults");
            }
            scope.setCurrentJournalRequest(lastCurrentJrequest);
        });
    }

    @Override
    public final void close() {
        // Setting onClose to null makes a second close do nothing.
        if (onClose != null) {
            IOUtil.close(onClose);
            onClose = null;
        }
    }

    public final UnifiedSearchQuery getQuery() {
        return query;
    }

    public final UnifiedSearchSource<T> getSource() {
        return source;
    }

    public final GetProperty getSourceQueryProperties() {
        return sourceQueryProps;
    }

    public final ScoredHit createScoredHit(T result) {
        return scoredHitProvider().apply(result);
    }

    /**
     * The provider is asked for once and receives this context, so the source can read the query
     * and its properties when building it.
     */
    private final Function<? super T, ScoredHit> scoredHitProvider() {
        if (scoredHitProvider == null) {
            scoredHitProvider = source.createScoredHitProvider(this);
        }
        return scoredHitProvider;
    }

    /**
     * Returns null, without computing a hit, when the result is not an instance of the source's
     * result type; the hit is built only after that check passes.
     */
    public final UnifiedSearchResult<? extends T> createResult(T result) {
        if (source.getResultType().isInstance(result)) {
            return source.createResult(this, result, createScoredHit(result));
        }
        return null;
    }

    /**
     * Same type check as above, but the caller's hit is used instead of computing one.
     */
    public final UnifiedSearchResult<? extends T> createResult(T result, ScoredHit hit) {
        if (source.getResultType().isInstance(result)) {
            return source.createResult(this, result, hit);
        }
        return null;
    }

    /**
     * True when type is the source's result type or a subtype of it.
     */
    public final boolean canProduceResults(Class<?> type) {
        return source.getResultType().isAssignableFrom(type);
    }

    public final void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    /**
     * Calls the supplier once, then stores and returns its value, which may be null.
     */
    public final <E> E setAttribute(String key, Supplier<? extends E> getValue) {
        E value = getValue.get();
        setAttribute(key, value);
        return value;
    }

    /**
     * Returns null while no attribute has been stored; otherwise the stored value is passed
     * through ObjectsUtil.castIfAssignmentCompatible against type.
     */
    public final <E> E getAttribute(String key, Class<E> type) {
        if (attributes == null) {
            return null;
        }
        return ObjectsUtil.castIfAssignmentCompatible(attributes.get(key), type);
    }

    /**
     * Loads through the supplier when the map is new or when the stored value casts to null, so a
     * supplier that returns null runs again on every call.
     */
    public final <E> E getOrLoadAttribute(String key, Class<E> type, Supplier<? extends E> getValue) {
        if (attributes == null) {
            attributes = new HashMap<>();
            return setAttribute(key, getValue);
        }
        E current = ObjectsUtil.castIfAssignmentCompatible(attributes.get(key), type);
        if (current == null) {
            return setAttribute(key, getValue);
        }
        return current;
    }
}
