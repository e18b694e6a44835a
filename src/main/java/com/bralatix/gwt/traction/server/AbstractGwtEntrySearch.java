/*
 * Provides the shared base for entry searches over unified search sources, built around a query
 * adapter and a function that turns each search result into a client-side details object. The
 * adapter is both the query handed to each source's find and the holder of the original
 * parameters. entryMatches2entryDetailsMatches runs one source with that query and converts
 * results lazily as they are iterated. The nested property view exposes the query parameters as
 * names prefixed by source: subclasses add their own names and may override the per-source lookup,
 * while unknown names fall back to the query's props map.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGwtEntrySearch<T extends EntryDetails, Q extends AbstractEntryQueryParameters<T, O>, O extends AbstractEntryQueryOptions<T>> 
implements GwtUnifiedSearch<Entry,T,Q,O> {

	/**
	 * Looks up the factory from the server configuration singleton on every call, so static
	 * helpers in subclasses can reach search sources without holding a factory.
	 */
	protected static final SearchFactory search() {
		return ServerConfiguration.getInstance().getSearchFactory();
	}

	/**
	 * Exposes entry query parameters as properties whose names are prefixed with the name of the source they
	 * belong to.
	 */
	abstract static class BaseEntryQueryParametersGetProperty<Q extends AbstractEntryQueryParameters<?,?>> implements GetProperty {

		protected final Context context;
		protected final Q params;
		/**
		 * Only these sources are matched by getProperty, and each one gets the default names in
		 * getPropertyNames.
		 */
		protected Set<String> sourceNames;
		
		/**
		 * Every source in sourceNames gets all seven names, each namespaced by
		 * addDefaultProperties.
		 */
		private static final ImmutableSet<String> defaultPropertyNames() {
			return ImmutableSet.of(
					"filter_proj",
					"filter_proj_include_inactive",
					"filter_index_types",
					"filter_author_type",
					"filter_author_ids",
					"filter_include_templates",
					"items");
		}

		/**
		 * Shared between sub-classes
		 */
		protected final static void addDefaultProperties( ImmutableSet.Builder<String> builder, String sourceName) {
			for(String propName : defaultPropertyNames()) {
				builder.add(SimplePropertyNameMapper.ns(sourceName, propName));
			}
		}

		BaseEntryQueryParametersGetProperty( Context context, Q params, Set<String> sourceNames) {
			this.context = context;
			this.params = params;
			this.sourceNames = sourceNames;
		}

		@Override
		public final String toString() {
			return getClass().getSimpleName() + "[sources=" + sourceNames + ", params=" + params + "]";
		}

		@Override
		public final Set<String> getPropertyNames() {
			// The builder drops duplicates, so a name that comes from both the defaults and the
			// query's props appears only once.
			final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
			for(String sourceName : sourceNames) {
				addDefaultProperties(builder, sourceName);
			}

			addCustomPropertyNames(builder);

			// Now support any additional properties specified in query 'props' map
			// Queries *always* qualify custom fields with the source name
			// e.g. links_filter_projects
			for(Map.Entry<String, HashMap<String,String>> e : this.params.props.source2props.entrySet()) {
				String sourceName = e.getKey();
				for(Map.Entry<String, String> prop : e.getValue().entrySet()) {
					if(null == prop.getValue()) {
						// properties without a value are not exposed
						continue;
					}
					builder.add(SimplePropertyNameMapper.ns(sourceName,prop.getKey()));
				}
			}

			return builder.build();
		}
		
		/**
		 * Implementing classes add the names of their custom properties
		 */
		protected abstract void addCustomPropertyNames(ImmutableSet.Builder<String> builder);

		@Override
		public final String getProperty(String name) {
			// Returns before any prefix test, because startsWith on a null name would throw.
			if(null==name) {
				return null;
			}

			for(String sourceName : sourceNames) {
				// Example: for source "links" and name "links_filter_proj", the prefix is "links_"
				// and the remainder "filter_proj" is resolved by the per-source getProperty.
				String sourceNs = sourceName+"_";
				if(!name.startsWith(sourceNs)) {
					continue;
				}

				// remove the source namespace and process the rest
				String customValue = getProperty(sourceName, name.substring(sourceNs.length()));
				// A null result ends the loop instead of trying later sources, so when one source
				// name is a prefix of another, the answer depends on the iteration order of
				// sourceNames.
				if(null != customValue) {
					return customValue;
				}
				// only the first source matching the prefix is consulted
				break;
			}
			
			return null;
		}

		/**
		 * Resolves a property of the given source; names not handled here fall back to the query's props
		 */
		protected String getProperty(String sourceName, String name) {
			// The case null label is needed because a switch on a null String would otherwise
			// throw NullPointerException. Names not listed here, such as
			// filter_proj_include_inactive and items, are read from this source's entry in the
			// query's props.
			switch (name) {
			case null:
				return null;
			case "filter_index_types":
				return getFilterIndexTypesSpec(sourceName);
			case "filter_proj":
				return getFilterProjSpec(sourceName);
			case "filter_author_type":
				return getFilterAuthorTypeSpec(sourceName);
			case "filter_author_ids":
				return getFilterAuthorIdsSpec(sourceName);
			case "scope":
				// Returns only the first field of the scope list, not the whole list.
				return getFirstRequestedField(sourceName);
			default:
				return params.props.get(sourceName, name);
			}
		}
		
		/**
		 * The base versions of these spec builders ignore sourceName and build each spec from the
		 * shared query parameters, so every source gets the same filter.
		 */
		protected String getFilterIndexTypesSpec(String sourceName) {
			return RpcFactory.getRequestedIndexEntryTypesSpec(params.entryTypes);
		}
		
		protected String getFilterAuthorTypeSpec(String sourceName) {
			return RpcFactory.getRequestedAuthorFilterType(params.authors).toString();
		}		

		protected String getFilterAuthorIdsSpec(String sourceName) {
			return RpcFactory.getRequestedAuthorIdsSpec(params.authors,ActiveStatusFilter.EITHER);
		}

		protected String getFilterProjSpec(String sourceName) {
			return RpcFactory.getRequestedProjectSpec(params.projects);
		}

		/**
		 * The scope parameter of a source is a comma separated list of field names; returns the first
		 * non-blank one, or null if there is none.
		 */
		protected String getFirstRequestedField(String sourceName) {
			// return the first non-empty parameter
			String fieldNames = params.props.get(sourceName,"scope");
			// Example: "  , title ,body" splits into "  ", " title " and "body", and the first
			// non-blank piece is trimmed to "title".
			if(StringUtils.isBlank(fieldNames)) {
				return null;
			}
			for(String fieldName : fieldNames.split(",")) {
				if(StringUtils.isNotBlank(fieldName)) {
					return fieldName.trim();
				}
			}
			return null;
		}
		
	}

	/**
	 * Passed as the query to each source's find and asked for the original parameters.
	 */
	protected final EntryQueryParametersToUnifiedSearchQueryAdapter<T, Q, O> query;
	/**
	 * Applied to every result in entryMatches2entryDetailsMatches and returned unchanged by
	 * getResultToGwtObject, whatever context is given.
	 */
	protected final Function<UnifiedSearchResult<? extends Entry>, T> entryResult2details;

	protected AbstractGwtEntrySearch(EntryQueryParametersToUnifiedSearchQueryAdapter<T, Q, O> query, Function<UnifiedSearchResult<? extends Entry>, T> entryResult2details) {
		this.query = query;
		this.entryResult2details = entryResult2details;
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName()+" using "+this.query;
	}

	@Override
	public final UnifiedSearchQuery getQuery() {
		return query;
	}


	@Override
	public final Function<? super UnifiedSearchResult<? extends Entry>, ? extends T> getResultToGwtObject(Context context) {
		return entryResult2details;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Q getOriginalParameters() {
		return this.query.getOriginalParameters();
	}
	
	protected final ScoredResultIterator<T> entryMatches2entryDetailsMatches(UnifiedSearchSource<? extends Entry> source) {
		// Iterating the returned object runs the conversion on each result of this source's search
		// for the query.
		return new UnifiedSearchResultConvertingIterator<>(source.find(query), entryResult2details, 0);
	}

}
