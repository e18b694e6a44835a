/*
 * Turns the actions of the current view into scored unified-search results. The view comes from
 * the query's context: if it has a main entry, its entry actions are wrapped under "entry" with
 * that entry's id; otherwise its tool actions are wrapped under "view" with no id. find scores
 * each wrapper through the find context, keeps only hits with a positive score, and sorts them by
 * matched score unless the query skips sorting. Each result is a ViewActionSearchResult, which
 * reports a GWT action key and properties for GWT actions, and a window URL, name and features for
 * all other actions.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.UnifiedSearchUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;
import com.bralatix.sdk.view.tag.ViewActionsEntry;
import com.bralatix.sdk.view.tag.ViewActionsTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class ViewActionsSearchSource extends UnifiedSearchSource<ViewActionDisplayWrapper> {
    public ViewActionsSearchSource(Configuration config) {
		super(config);
	}

	@Override
    public final Class<ViewActionDisplayWrapper> getResultType() {
        return ViewActionDisplayWrapper.class;
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends ViewActionDisplayWrapper>> find(UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();

        // Iterators.transform builds the wrappers lazily, so each wrapper is created only when the
        // loop below calls next().
        Iterator<? extends ViewActionDisplayWrapper> actionWrappers = getViewActionDisplayWrappers(query.getContext());
        // A view with no actions returns at once, without allocating the result list.
        if (!actionWrappers.hasNext()) {
        	return Collections.emptyIterator();
        }

        final List<UnifiedSearchResult<? extends ViewActionDisplayWrapper>> results = new ArrayList<UnifiedSearchResult<? extends ViewActionDisplayWrapper>>();

    	while (actionWrappers.hasNext()) {
    		ViewActionDisplayWrapper wrapper = actionWrappers.next();
    		// A hit with a score of 0 or less is dropped, so an action that does not match the
    		// query never becomes a result.
    		final ScoredHit hit = findContext.createScoredHit(wrapper);
            if (hit.getScore() > 0) results.add(new ViewActionSearchResult(wrapper, hit));
    	}
        // Sorting runs only over the kept results. When skipSorting is set, results stay in the
        // order the view returned its actions.
        if (!query.skipSorting()) results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        return results.iterator();
    }

    @Override
    public final UnifiedSearchResult<ViewActionDisplayWrapper> createSyntheticResult(UnifiedSearchQuery query, ViewActionDisplayWrapper action) {
    	Objects.requireNonNull(query, "UnifiedSearchQuery");
    	Objects.requireNonNull(action, "ViewActionDisplayWrapper");
    	// Unlike find, this builds a result without filtering, so a synthetic result can carry a
    	// zero score. A null argument throws NullPointerException with the argument's type name as
    	// the message.
    	return new ViewActionSearchResult(action, ScoredHitProviders.getScoredHit(query, getSourceQueryProperties(query), action));
    }

    @Override
    protected Function<? super ViewActionDisplayWrapper, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext) {
        // The scorer is built from the query and the source query properties held by the find
        // context.
        return ScoredHitProviders.getDefaultViewActionHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    @Override
    protected final UnifiedSearchResult<? extends ViewActionDisplayWrapper> createResult(UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext,
            ViewActionDisplayWrapper wrapper, ScoredHit hit) {
        return new ViewActionSearchResult(wrapper, hit);
    }

    private final Iterator<? extends ViewActionDisplayWrapper> getViewActionDisplayWrappers(Context context) {
    	final TractionView view = context.getTractionView();
    	final Entry main = view.getMainEntry();
    	if (main == null) {
    		// With no main entry, tool actions are wrapped with the "view" label and a null id.
    		return Iterators.transform(view.getViewActionsForTools(), (ViewActionDisplay d) -> new ViewActionsTool.Wrapper("view", null, d, null));
    	}
    	// main is final, so the lambda captures it, and every entry action receives the same main
    	// entry id.
    	return Iterators.transform(view.getViewActionsForEntries(), (ViewActionDisplay d) -> new ViewActionsEntry.Wrapper("entry", main.getTractionId(), d, null));
    }

    /**
     * Adapts a wrapper to the named object the base result expects by forwarding its name and
     * display name.
     */
    private static final class ViewActionDisplayWrapperObject extends AbstractUnifiedSearchResult.SimpleNamedObject<ViewActionDisplayWrapper> {
        private ViewActionDisplayWrapperObject(ViewActionDisplayWrapper action) {
            super(action);
        }
        @Override
        public final String getName() {
            return getObject().getName();
        }
        @Override
        public final String getDisplayName() {
            return getObject().getDisplayName();
        }
    }

    /**
     * An inner class rather than a static one, so that getSource can return the enclosing source
     * instance.
     */
    private final class ViewActionSearchResult extends AbstractUnifiedSearchResult<ViewActionDisplayWrapper> implements UnifiedSearchResult<ViewActionDisplayWrapper> {
        private ViewActionSearchResult(ViewActionDisplayWrapper action, ScoredHit scoredHit) {
            super(new ViewActionDisplayWrapperObject(action), scoredHit);
        }
        @Override
        public final ViewActionsSearchSource getSource() {
            return ViewActionsSearchSource.this;
        }
        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
        	final ViewActionDisplayWrapper action = getObject();
        	// For a GWT action, the URL, window name and window features are all null, and the key
        	// and properties come from the wrapped display instead. For other actions, the reverse
        	// holds.
        	if (action.isGwt()) return null;
			return action.getWindowUrl();
        }
        @Override
    	public String getGwtActionKey() {
        	final ViewActionDisplayWrapper action = getObject();
        	if (action.isGwt()) return action.disp.getGwtActionKey();
			return null;
    	}
        @Override
    	public GetProperty getGwtActionProperties() {
        	final ViewActionDisplayWrapper action = getObject();
        	if (action.isGwt()) return action.disp.getGwtActionProperties();
			return null;
    	}
        @Override
        public final void modifyScope(Scope scope) {
            // Publishes the wrapped action as the current ViewActionDisplayWrapper in the scope.
            scope.setCurrent(ViewActionDisplayWrapper.class, getObject());
        }
        @Override
        public final String getWindowName(Context context) {
        	final ViewActionDisplayWrapper action = getObject();
        	if (action.isGwt()) return null;
            return getObject().getWindowName();
        }
        @Override
        public final String getWindowFeatures(Context context) {
        	final ViewActionDisplayWrapper action = getObject();
        	if (action.isGwt()) return null;
            return getObject().getWindowFeatures();
        }
    }
}
