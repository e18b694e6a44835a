/*
 * Collects the current view's action displays as wrappers, scores each against the unified search
 * query, and returns only those that score above zero, sorted by matched score unless the query
 * skips sorting. When the view has a main entry, its entry actions are wrapped with that entry's
 * id; otherwise tool actions are wrapped. Each result exposes the wrapper's name and display name.
 * GWT actions give a GWT action key and properties but no URL or window settings; all other
 * actions give the reverse.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.Iterators;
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

/**
 * Unified search source for view actions.
 */
public final class ViewActionsSearchSource extends UnifiedSearchSource<ViewActionDisplayWrapper> {
	
	@Override
	public final Class<ViewActionDisplayWrapper> getResultType() {
		return ViewActionDisplayWrapper.class;
	}

	/**
	 * Walks the wrappers once, scoring each through the find context, so a view with five actions
	 * where two score 3 and 0 and the rest score 1 gives four results.
	 */
	@Override
	protected final Iterator<UnifiedSearchResult<? extends ViewActionDisplayWrapper>> find(final UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext) {
		final UnifiedSearchQuery query = findContext.getQuery();
		final Context context = query.getContext();
		final Iterator<? extends ViewActionDisplayWrapper> actionWrappers = getViewActionDisplayWrappers(context);
		// Returns early so that no result list is allocated for a view without actions.
		if (!actionWrappers.hasNext()) {
			return Collections.emptyIterator();
		}
		final List<UnifiedSearchResult<? extends ViewActionDisplayWrapper>> results = new ArrayList<>();
		ScoredHit hit;
		while (actionWrappers.hasNext()) {
			final ViewActionDisplayWrapper wrapper = actionWrappers.next();
			hit = findContext.createScoredHit(wrapper);
			// A zero or negative score means no match, so such wrappers never become results.
			if (hit.getScore() > 0) {
				results.add(new ViewActionSearchResult(wrapper, hit));
			}
		}
		if (!query.skipSorting()) {
			// Sorting happens after all hits are collected, so the returned iterator reflects the
			// full ordering rather than arrival order.
			results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
		}
		return results.iterator();
	}

	// Entry actions apply when the view has a main entry, tool actions otherwise
	private final Iterator<? extends ViewActionDisplayWrapper> getViewActionDisplayWrappers(final Context context) {
		TractionView view = context.getTractionView();
		Entry main = view.getMainEntry();
		if (main == null) {
			// Tool actions belong to no entry, so the wrapper gets the "view" tag and a null id.
			return Iterators.transform(view.getViewActionsForTools(),
					(ViewActionDisplay disp) -> new ViewActionsTool.Wrapper("view", null, disp, null));
		}
		// The lambda captures the main entry, so each entry action wrapper carries that entry's id
		// under the "entry" tag.
		return Iterators.transform(view.getViewActionsForEntries(),
				(ViewActionDisplay disp) -> new ViewActionsEntry.Wrapper("entry", main.getTractionId(), disp, null));
	}

	@Override
	public final UnifiedSearchResult<ViewActionDisplayWrapper> createSyntheticResult(final UnifiedSearchQuery query, final ViewActionDisplayWrapper wrapper) {
		Objects.requireNonNull(query, "UnifiedSearchQuery");
		Objects.requireNonNull(wrapper, "ViewActionDisplayWrapper");
		// Unlike find, the synthetic result is kept whatever its score, so a caller can render an
		// action that doesn't match the query.
		return new ViewActionSearchResult(wrapper, ScoredHitProviders.getScoredHit(query, getSourceQueryProperties(query), wrapper));
	}
	
	@Override
	protected Function<? super ViewActionDisplayWrapper, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext) {
		// Supplies the scoring function that the find context is built with, using the query and
		// this source's query properties.
		return ScoredHitProviders.getDefaultViewActionHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
	}

	@Override
	protected final UnifiedSearchResult<? extends ViewActionDisplayWrapper> createResult(final UnifiedSearchFindContext<ViewActionDisplayWrapper> findContext, final ViewActionDisplayWrapper wrapper, final ScoredHit scoredHit) {
		return new ViewActionSearchResult(wrapper, scoredHit);
	}

	/**
	 * Adapts a wrapper to the named-object form the result base class expects, passing name and
	 * display name straight through.
	 */
	private final static class ViewActionDisplayWrapperObject extends AbstractUnifiedSearchResult.SimpleNamedObject<ViewActionDisplayWrapper> {
		private ViewActionDisplayWrapperObject(final ViewActionDisplayWrapper wrapper) {
			super(wrapper);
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
	 * Non-static so that getSource can return the enclosing search source instance.
	 */
	private final class ViewActionSearchResult extends AbstractUnifiedSearchResult<ViewActionDisplayWrapper> implements UnifiedSearchResult<ViewActionDisplayWrapper> {
		private ViewActionSearchResult(final ViewActionDisplayWrapper wrapper, final ScoredHit scoredHit) {
			super(new ViewActionDisplayWrapperObject(wrapper), scoredHit);
		}

		@Override
		public final ViewActionsSearchSource getSource() {
			return ViewActionsSearchSource.this;
		}

		@Override
		public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
			ViewActionDisplayWrapper wrapper = (ViewActionDisplayWrapper) getObject();
			// GWT actions run client-side through their action key, so they have no window URL.
			if (wrapper.isGwt()) {
				return null;
			}
			return wrapper.getWindowUrl();
		}

		@Override
		public String getGwtActionKey() {
			ViewActionDisplayWrapper wrapper = (ViewActionDisplayWrapper) getObject();
			if (wrapper.isGwt()) {
				// Key and properties come from the wrapped display, and only for GWT actions;
				// other actions return null here.
				return wrapper.disp.getGwtActionKey();
			}
			return null;
		}

		@Override
		public GetProperty getGwtActionProperties() {
			ViewActionDisplayWrapper wrapper = (ViewActionDisplayWrapper) getObject();
			if (wrapper.isGwt()) {
				return wrapper.disp.getGwtActionProperties();
			}
			return null;
		}

		@Override
		public final void modifyScope(final Scope scope) {
			// Makes the wrapper the current value for its class in the scope.
			scope.setCurrent(ViewActionDisplayWrapper.class, (ViewActionDisplayWrapper) getObject());
		}

		@Override
		public final String getWindowName(final Context context) {
			ViewActionDisplayWrapper wrapper = (ViewActionDisplayWrapper) getObject();
			// Window name and features apply only to non-GWT actions that open a window URL.
			if (wrapper.isGwt()) {
				return null;
			}
			return ((ViewActionDisplayWrapper) getObject()).getWindowName();
		}

		@Override
		public final String getWindowFeatures(final Context context) {
			ViewActionDisplayWrapper wrapper = (ViewActionDisplayWrapper) getObject();
			if (wrapper.isGwt()) {
				return null;
			}
			return ((ViewActionDisplayWrapper) getObject()).getWindowFeatures();
		}
	}
}
