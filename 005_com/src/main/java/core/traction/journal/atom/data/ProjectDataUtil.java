/*
 * Static entry points that score projects against a project query. Projects are paired with their
 * atoms, filtered by active status, and mapped to scored results. Results with no positive score
 * are dropped. Scoring uses the best-matching field hit plus boosts, and is skipped when the query
 * has no text. The same hit provider serves streams of candidates, a single project and raw SDK
 * projects.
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

public final class ProjectDataUtil {

private ProjectDataUtil() {
}

/**
 * The returned stream is lazy, so no project is loaded or scored until it is consumed; a negative
 * max means no limit and zero yields nothing.
 */
public static final <D extends ProjectData> Stream<ScoredResult<DataWithAtom<D, Project_>>> findProjectsIteratively(ProjectDataQuery query, Stream<D> searchProjects) {
final Stream<DataWithAtom<D, Project_>> projs= candidates(query, searchProjects);
final Function<? super DataWithAtom<D, Project_>, ScoredResult<DataWithAtom<D, Project_>>> provider= getResultProvider(query);
Stream<ScoredResult<DataWithAtom<D, Project_>>> results= projs.map(provider).filter(result -> result.getScoredHit().hasPositiveScore());
final int max= query.getProjectQuery().getMaxResults();
if(max>=0)
	results= results.limit(max);
return results;
}

/**
 * Returns null instead of throwing when the data cannot be loaded, the status filter rejects it,
 * or the score is not positive.
 */
public static final ScoredResult<DataWithAtom<ProjectData, Project_>> findForSingleUser(ProjectDataQuery query, Project_ single) {
final DataWithAtom<ProjectData, Project_> dataWithAtom;
try {
dataWithAtom= new ProjectDataWithAtom<ProjectData>(single.getProjectData(), single);
}
catch(Exception e) {
Debug.logError(e, "Failed to load user data for "+single);
return null;
}
// The status filter is applied here because this path does not go through candidates.
if(!query.getProjectQuery().getStatusFilter().test(dataWithAtom.getData()))
	return null;
final ScoredResult<DataWithAtom<ProjectData, Project_>> res= ProjectDataUtil.<ProjectData>getResultProvider(query).apply(dataWithAtom);
if(res.getScoredHit().hasPositiveScore())
	return res;
return null;
}

public static Function<? super Project, ScoredHit> createProjectHitProvider(ProjectDataQuery query, GetProperty otherProps) {
final Function<? super DataWithAtom<ProjectData, Project_>, ScoredHit> impl= getScoredHitProvider(query, otherProps);
// Each SDK project is cast to Project_, so any other Project implementation fails with
// ClassCastException when the function is applied.
return pt -> impl.apply(new ProjectDataWithAtom<ProjectData>(((Project_)pt)));
}

public static final <D extends ProjectData> Function<? super DataWithAtom<D, Project_>, ScoredResult<DataWithAtom<D, Project_>>> getResultProvider(ProjectDataQuery queryForProjs) {
// The hit provider is built once per query and reused for every project, with the query's own
// properties used for boosting.
final Function<? super DataWithAtom<D, Project_>, ScoredHit> provider= getScoredHitProvider(queryForProjs, queryForProjs.getProjectQuery().getProperties());
return dataWithAtom -> new ScoredResult<>(dataWithAtom, provider.apply(dataWithAtom));
}

private static final <D extends ProjectData> Stream<DataWithAtom<D, Project_>> candidates(ProjectDataQuery query, Stream<D> searchProjects) {
final ActiveStatusFilter filter= query.getProjectQuery().getStatusFilter();
// EITHER skips the filter, so no per-project status test is run when all statuses are wanted.
if(filter!=ActiveStatusFilter.EITHER)
	searchProjects= searchProjects.filter(filter);
// Resolves to the data-only constructor, so each atom is looked up from the project id.
return searchProjects.map(ProjectDataWithAtom::new);
}

private static final <D extends ProjectData> Function<? super DataWithAtom<D, Project_>, ScoredHit> getScoredHitProvider(ProjectDataQuery queryForProjs, GetProperty otherQueryProps) {
if(!queryForProjs.getProjectQuery().hasQueryText())
	return pt -> ScoredHitProviders.SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
final Function<DataWithAtom<D, Project_>, Collection<CandidateHit<DataWithAtom<D, Project_>>>> candProvider= getCandidateHitProvider(queryForProjs);
// Each project takes the score of its best field hit, DEFAULT_MISS when there is none, and the
// booster then adjusts it.
return ScoredHitProviders.getBestFieldMatchHitProvider(candProvider, ScoredHitProviders.DEFAULT_MISS, getBooster(queryForProjs, otherQueryProps));
}

private static final <D extends ProjectData> Function<DataWithAtom<D, Project_>, Collection<CandidateHit<DataWithAtom<D, Project_>>>> getCandidateHitProvider(ProjectDataQuery queryForProjs) {
final ProjectQuery sdkQuery= queryForProjs.getProjectQuery();
final Context ctx= sdkQuery.getContext();
final Set<ProjectQueryMatchField> fields= sdkQuery.getMatchFields();
final String altQueryText= sdkQuery.getAltText();

// Exactly one field with EXACT matching uses the single-field exact provider; fields {NAME} with
// EXACT go there, while {NAME, DESCRIPTION} with EXACT use the suggestion provider.
if(fields.size()==1&&sdkQuery.getMatchType()==TextSearchMatchType.EXACT)
	return new ProjectDataSingleExactCandidateHitProvider<>(ctx, sdkQuery.getText(), altQueryText, fields.iterator().next());
else
	return ProjectDataSuggestionCandidateHitProvider.createInstance(queryForProjs); // this one will have context checked
}

private static final <D extends ProjectData> ToIntBiFunction<? super DataWithAtom<D, Project_>, Integer> getBooster(ProjectDataQuery forUsers, GetProperty otherQueryProps) {
final ProjectQuery sdkQuery= forUsers.getProjectQuery();
final ToIntBiFunction<? super Project, Integer> boosts= ScoringBoosts.getProjectHitBooster(sdkQuery, otherQueryProps, sdkQuery.getStatusFilter());
// Adapts the SDK booster, which works on projects, by passing it the atom of each pair.
return (dataProj, score) -> boosts.applyAsInt(dataProj.getAtom(), score);
}

public static final <D extends ProjectData> ProjectDataInterpreter dataInterpreter(DataWithAtom<D, Project_> project) {
return ProjectDataInterpreter.getInstance(project.getData());
}

}
