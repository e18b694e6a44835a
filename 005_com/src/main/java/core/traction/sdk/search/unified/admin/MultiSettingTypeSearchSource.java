/*
 * Merges admin-object results from several setting-type search sources whose names are listed,
 * comma-separated, in the "sources" configuration property. find runs each of these sources on the
 * same query and gathers every result into one list. It sorts that whole list by matched score and
 * then wraps each result so that getSource reports this composite while every other call goes to
 * the underlying result. Results are never made by this class directly: createResult returns null
 * and createSyntheticResult throws.
 */
package core.traction.sdk.search.unified.admin;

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
 * Settings search combining the results of the configured SettingTypeSearchSources.
 *
 */
public class MultiSettingTypeSearchSource extends UnifiedSearchSource<AdminObject> {

	/**
	 * Resolves a configured name through the search factory; both unknown names and sources of
	 * another class give null. toString only supplies a readable label for the function.
	 */
	private final static Function<String, SettingTypeSearchSource> STRING_2_SETTING_TYPE_SOURCE = new Function<String, SettingTypeSearchSource>() {

		@Override
		public final String toString() {
			return "name-to-SettingTypeSearchSource";
		}

		@Override
		public final SettingTypeSearchSource apply(final String val) {
			final UnifiedSearchSource<?> source = ConfigurationManager.getSearchFactory().getUnifiedSearchSource(val);
			if (source instanceof SettingTypeSearchSource) {
				return (SettingTypeSearchSource) source;
			} else {
				return null;
			}
		}
	};

	@Override
	protected Iterator<UnifiedSearchResult<? extends AdminObject>> find(final UnifiedSearchFindContext<AdminObject> findContext) {
		final UnifiedSearchQuery query = findContext.getQuery();
		final List<UnifiedSearchResult<? extends AdminObject>> results = new ArrayList<>();
		// getSources parses the configuration again on every call to find, so the list of sources
		// is not cached.
		for (final SettingTypeSearchSource source : getSources()) {
			// Each source's iterator is drained into the shared list before any sorting happens.
			CollectionsUtil.addFromIterator(safeFind(source, query), results);
		}
		// Sorting the combined list interleaves the sources by score instead of keeping each
		// source's results grouped together.
		results.sort(UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);

		// Wrapping happens after the sort and in list order, so the iterator returned keeps the
		// score order.
		final List<UnifiedSearchResult<? extends AdminObject>> wrappedResults = new ArrayList<UnifiedSearchResult<? extends AdminObject>>(results.size());
		for (final UnifiedSearchResult<? extends AdminObject> result : results) {
			wrappedResults.add(wrapResult(result));
		}
		return wrappedResults.iterator();
	}

	@Override
	public final Class<AdminObject> getResultType() {
		return AdminObject.class;
	}

	@Override
	public UnifiedSearchResult<AdminObject> createSyntheticResult(final UnifiedSearchQuery query, final AdminObject object) {
		// There is no single source that could build a synthetic result for the composite, so the
		// call is refused.
		throw new UnsupportedOperationException("composite SettingTypeSearchSource");
	}

	@Override
	protected final Function<? super AdminObject, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<AdminObject> findContext) {
		// Hits are scored with the default admin-object provider, using the query and the source
		// query properties.
		return ScoredHitProviders.getDefaultAdminObjectHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
	}

	@Override
	protected UnifiedSearchResult<? extends AdminObject> createResult(final UnifiedSearchFindContext<AdminObject> findContext, final AdminObject object,
			final ScoredHit hit) {
		// Results come only from the sub-sources inside find, so no caller here depends on this
		// value.
		return null; // MultiSettings Source does not use this method
	}

	/**
	 * Wraps the supplied result with a new one delegating to the underlying result for all methods (except specifying
	 * this source).
	 *
	 * @param result underlying result
	 * @return a decorated result delegating everywhere
	 */
	private final UnifiedSearchResult<AdminObject> wrapResult(final UnifiedSearchResult<? extends AdminObject> result) {
		// Holds the underlying result and forwards every method to it except getSource.
		return new UnifiedSearchResult<AdminObject>() {

			@Override
			public final String getName() {
				return result.getName();
			}

			@Override
			public final String getDisplayName() {
				return result.getDisplayName();
			}

			@Override
			public final UnifiedSearchSource<AdminObject> getSource() {
				// The only changed behaviour: callers see the composite source as the origin of
				// each result, not the sub-source that found it.
				return MultiSettingTypeSearchSource.this;
			}

			@Override
			public final AdminObject getObject() {
				return result.getObject();
			}

			@Override
			public final ScoredHit getScoredHit() {
				return result.getScoredHit();
			}

			@Override
			public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
				return result.getUrl(context, urlgen);
			}

			@Override
			public final String getWindowName(final Context context) {
				return result.getWindowName(context);
			}

			@Override
			public final String getWindowFeatures(final Context context) {
				return result.getWindowFeatures(context);
			}

			@Override
			public final int getWindowWidth(final Context context) {
				return result.getWindowWidth(context);
			}

			@Override
			public final int getWindowHeight(final Context context) {
				return result.getWindowHeight(context);
			}

			@Override
			public final String getGwtActionKey() {
				return result.getGwtActionKey();
			}

			@Override
			public final GetProperty getGwtActionProperties() {
				return result.getGwtActionProperties();
			}

			@Override
			public final void modifyScope(final Scope scope) {
				result.modifyScope(scope);
			}

			@Override
			public final void evalJSONData(final Scope scope, final PrintWriter out) throws IOException {
				result.evalJSONData(scope, out);
			}

			@Override
			public final String getResultJSONData(final Context context) {
				return result.getResultJSONData(context);
			}

			@Override
			public final void evalHTML(final Scope scope, final PrintWriter out) throws IOException {
				result.evalHTML(scope, out);
			}

			@Override
			public final String getResultHTML(final Context context) {
				return result.getResultHTML(context);
			}
		};
	}

	private final Iterable<SettingTypeSearchSource> getSources() {
		final List<SettingTypeSearchSource> ret = new ArrayList<>();
		// The property value is split on commas and each name is mapped through
		// STRING_2_SETTING_TYPE_SOURCE; for example, "a,b" looks up a source named a, then one
		// named b, in that order.
		NativeTypeConversion.stringToList(SimpleProperties.loadString(getConfiguration(), "sources", null), ret, false,
				STRING_2_SETTING_TYPE_SOURCE, ","); // COMMA
		return ret;
	}
}
