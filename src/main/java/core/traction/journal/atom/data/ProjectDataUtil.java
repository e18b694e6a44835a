/*
 * Static helpers that search and score projects for a ProjectDataQuery. Both search entry points
 * wrap each ProjectData with its Project_ atom, apply the query's active-status filter, score each
 * wrapper through a hit provider and keep only results with a positive score; the stream search
 * also caps the count at the query's maximum when that is non-negative. Without real query text
 * every project gets one fixed minimal hit. Otherwise a best-field-match provider combines
 * candidate hits, from an exact single-field provider or a suggestion provider, with a project
 * booster built from the query properties.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.search.unified.ScoringBoosts;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;
import java.util.stream.Stream;

public final class ProjectDataUtil
{
	private ProjectDataUtil()
	{
	}

	/**
	 * The stream stays lazy: candidates are filtered, scored, stripped of non-positive hits and
	 * only then limited, so the maximum counts only kept results, e.g. max 5 yields at most 5
	 * positive hits, and a negative max means no cap.
	 */
	public static final <D extends ProjectData> Stream<ScoredResult<DataWithAtom<D,Project_>>> findProjectsIteratively(final ProjectDataQuery query, final Stream<D> searchProjects)
	{
		final Stream<DataWithAtom<D,Project_>> candidatesStream = candidates(query, searchProjects);
		final Function<? super DataWithAtom<D,Project_>,ScoredResult<DataWithAtom<D,Project_>>> toResult = getResultProvider(query);

		Stream<ScoredResult<DataWithAtom<D,Project_>>> results = candidatesStream.map(toResult).filter(result -> {return result.getScoredHit().hasPositiveScore();});

		final int max = query.getProjectQuery().getMaxResults();
		if(max >= 0)
		{
			results = results.limit(max);
		}

		return results;
	}

	public static final ScoredResult<DataWithAtom<ProjectData,Project_>> findForSingleUser(final ProjectDataQuery query, final Project_ single)
	{
		final DataWithAtom<ProjectData,Project_> dataWithAtom;
		try
		{
			// A failure while loading is logged and reported as null, the same result as a project
			// that does not match.
			dataWithAtom = new ProjectDataWithAtom<>(single.getProjectData(), single);
		}
		catch(final Exception e)
		{
			Debug.logError(e, "Failed to load user data for "+single);
			return null;
		}

		// The status filter is applied directly here even for EITHER, unlike candidates(), which
		// skips that case.
		if(!query.getProjectQuery().getStatusFilter().test(dataWithAtom.getData()))
		{
			return null;
		}

		final ScoredResult<DataWithAtom<ProjectData,Project_>> result = getResultProvider(query).apply(dataWithAtom);
		if(result.getScoredHit().hasPositiveScore())
		{
			return result;
		}
		else
		{
			return null;
		}
	}

	public static Function<? super Project,ScoredHit> createProjectHitProvider(final ProjectDataQuery query, final GetProperty sourceQueryProps)
	{
		final Function<? super DataWithAtom<ProjectData,Project_>,ScoredHit> impl = getScoredHitProvider(query, sourceQueryProps);
		// The Project passed in is cast to Project_, so any other Project implementation causes a
		// ClassCastException.
		return (project) -> {return impl.apply(new ProjectDataWithAtom<>((Project_)project));};
	}

	public static final <D extends ProjectData> Function<? super DataWithAtom<D,Project_>,ScoredResult<DataWithAtom<D,Project_>>> getResultProvider(final ProjectDataQuery query)
	{
		// The query's own properties feed the booster here, whereas createProjectHitProvider lets
		// the caller supply them.
		final Function<? super DataWithAtom<D,Project_>,ScoredHit> hitProvider = getScoredHitProvider(query, query.getProjectQuery().getProperties());
		return (dataWithAtom) -> {return new ScoredResult<>(dataWithAtom, hitProvider.apply(dataWithAtom));};
	}

	private static final <D extends ProjectData> Stream<DataWithAtom<D,Project_>> candidates(final ProjectDataQuery query, Stream<D> searchProjects)
	{
		final ActiveStatusFilter activeFilter = query.getProjectQuery().getStatusFilter();
		// EITHER leaves the stream unfiltered; any other status filter is applied to the raw data
		// before it is wrapped.
		if(activeFilter != ActiveStatusFilter.EITHER)
		{
			searchProjects = searchProjects.filter(activeFilter);
		}

		return searchProjects.map(ProjectDataWithAtom::new);
	}

	private static final <D extends ProjectData> Function<? super DataWithAtom<D,Project_>,ScoredHit> getScoredHitProvider(final ProjectDataQuery query, final GetProperty otherQueryProps)
	{
		if(!query.getProjectQuery().hasRealText())
		{
			return (project) -> {return ScoredHitProviders.SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;};
		}

		return ScoredHitProviders.getBestFieldMatchHitProvider(getCandidateHitProvider(query), ScoredHitProviders.DEFAULT_MISS, getBooster(query, otherQueryProps));
	}

	private static final <D extends ProjectData> Function<DataWithAtom<D,Project_>,Collection<CandidateHit<DataWithAtom<D,Project_>>>> getCandidateHitProvider(final ProjectDataQuery query)
	{
		final ProjectQuery sdkQuery = query.getProjectQuery();
		final Context context = sdkQuery.getContext();
		final Set<ProjectQueryMatchField> fields = sdkQuery.getMatchFields();
		final String altQueryText = sdkQuery.getAltText();

		// Only a single match field combined with EXACT matching uses the exact provider, e.g. two
		// fields with EXACT still go to the suggestion provider.
		if(fields.size() == 1 && sdkQuery.getMatchType() == TextSearchMatchType.EXACT)
		{
			return new ProjectDataSingleExactCandidateHitProvider<>(context, sdkQuery.getText(), altQueryText, fields.iterator().next());
		}
		else
		{
			return ProjectDataSuggestionCandidateHitProvider.createInstance(query);
		}
	}

	private static final <D extends ProjectData> ToIntBiFunction<? super DataWithAtom<D,Project_>,Integer> getBooster(final ProjectDataQuery query, final GetProperty otherQueryProps)
	{
		final ProjectQuery sdkQuery = query.getProjectQuery();
		final ToIntBiFunction<? super Project,Integer> userBooster = ScoringBoosts.getProjectHitBooster(sdkQuery, otherQueryProps, sdkQuery.getStatusFilter());

		// Adapts the project booster to the wrapper by handing it the atom together with the
		// current score.
		return (dataWithAtom, score) -> {return userBooster.applyAsInt(dataWithAtom.getAtom(), score);};
	}

	public static final <D extends ProjectData> ProjectDataInterpreter dataInterpreter(final DataWithAtom<D,Project_> dataWithAtom)
	{
		return ProjectDataInterpreter.getInstance(dataWithAtom.getData());
	}
}
