/*
 * Builds scored candidate hits for project search suggestions from an SDK project query.
 * createInstance reads the query's context, scorers, match type and match fields, and loads an
 * extra scorer when the query carries alternative text. The constructor passes these to the
 * superclass and then builds the interpreted-field providers once, reading fields the superclass
 * stored. For each source, addCandidatesForInterpretedFields makes one interpreter and hands it to
 * every provider, and each provider appends its hits to the shared list.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import core.traction.journal.atom.Project_;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Not part of the projects interface. Package-private use only.
 *
 * @param <D> the data`s type
 */
final class ProjectDataSuggestionCandidateHitProvider<D extends ProjectData> extends NamedAtomDataSuggestionCandidateHitProvider<ProjectData, D, Project_, ProjectQueryMatchField, ProjectDataInterpreter> {
/**
 * Built once in the constructor and reused for every source; empty when neither DISPLAY_NAME nor
 * DESCRIPTION is matched.
 */
final private List<InterpretedDataFieldCandidateHitProvider> providers;

static final <D extends ProjectData> ProjectDataSuggestionCandidateHitProvider<D> createInstance(ProjectDataQuery query) {
final ProjectQuery sdkQuery= query.getProjectQuery();
final Context ctx= sdkQuery.getContext();
// A query without a context is rejected before any scorer is loaded.
if(ctx==null)
	throw new MessageException("");
final String altQueryText= sdkQuery.getAltText();
final SearchResultScorer<? super DataWithAtom<D, Project_>> altMatchScorer;
// Without alternative text the superclass receives a null alternative scorer.
if(altQueryText!=null)
	altMatchScorer= CommonScoring.getOrLoadAdvancedFilteringScorer(ctx, altQueryText);
else
	altMatchScorer= null;
final TextSearchMatchType matchType= sdkQuery.getMatchType();
final Set<ProjectQueryMatchField> fields= sdkQuery.getMatchFields();
// True only when the match fields are exactly every ProjectQueryMatchField constant; a query
// matching NAME alone gives false.
final boolean useSuggestions= fields.equals(EnumSet.allOf(ProjectQueryMatchField.class));
// The interpreted-fields flag is set when DISPLAY_NAME or DESCRIPTION is requested, since only
// those two get providers.
return new ProjectDataSuggestionCandidateHitProvider<>(ctx, sdkQuery.getSimpleTextMatchingScorer(), sdkQuery.getAdvancedTextMatchingScorer(), altMatchScorer, matchType, fields, fields.contains(ProjectQueryMatchField.DISPLAY_NAME) || fields.contains(ProjectQueryMatchField.DESCRIPTION), useSuggestions);
}

private ProjectDataSuggestionCandidateHitProvider(Context ctx, SearchResultScorer<? super DataWithAtom<D, Project_>> simpleTextMatchingScorer, SearchResultScorer<? super DataWithAtom<D, Project_>> advancedTextMatchingScorer, SearchResultScorer<? super DataWithAtom<D, Project_>> altTextMatchingScorer, TextSearchMatchType matchType, Set<ProjectQueryMatchField> fields, boolean hasInterpretedFields, boolean useSuggestions) {
super(ctx, simpleTextMatchingScorer, advancedTextMatchingScorer, altTextMatchingScorer, matchType, fields, fields.contains(ProjectQueryMatchField.NAME), hasInterpretedFields, fields.containsAll(EnumSet.allOf(ProjectQueryMatchField.class)), CommonScoring.STANDARD_SCORING_SCALE);
// This must follow the super call because the list builder reads the inherited fields and
// hasInterpretedFields flag.
this.providers= getInterpretedDataFieldCandidateHitProviders();
}

@Override
protected final void addCandidatesForInterpretedFields(List<CandidateHit<DataWithAtom<D, Project_>>> list, DataWithAtom<D, Project_> source) {
// One interpreter per source is shared by all providers, so the data is interpreted once per
// source.
final ProjectDataInterpreter interp= ProjectDataInterpreter.getInstance(source.getData());
for(InterpretedDataFieldCandidateHitProvider provider: providers)
	provider.add(list, source, interp);
}

private final List<InterpretedDataFieldCandidateHitProvider> getInterpretedDataFieldCandidateHitProviders() {
if(!hasInterpretedFields)
	return ImmutableList.of();
// fields.size() is an upper bound on the capacity; trimToSize then shrinks the list to the zero to
// two providers actually added, with display name before description.
final ArrayList<InterpretedDataFieldCandidateHitProvider> extended= new ArrayList<>(fields.size());
if(fields.contains(ProjectQueryMatchField.DISPLAY_NAME))
	extended.add(new DisplayNameProvider());
if(fields.contains(ProjectQueryMatchField.DESCRIPTION))
	extended.add(new DescriptionProvider());
extended.trimToSize();
return extended;
}

private final class DisplayNameProvider extends NamedAtomDataSuggestionCandidateHitProvider<ProjectData, D, Project_, ProjectQueryMatchField, ProjectDataInterpreter>.InterpretedDataFieldCandidateHitProvider {

@Override
public final void add(List<CandidateHit<DataWithAtom<D, Project_>>> list, DataWithAtom<D, Project_> source, ProjectDataInterpreter interp) {
final String name= interp.getDisplayName();
// The display-name hit is skipped only when NAME is also matched and equals the display name
// ignoring case. For example, name "Alpha" and display name "ALPHA" give one hit, not two.
if(!hasNameField || !source.getData().getName().equalsIgnoreCase(name))
	list.add(CandidateHit.<DataWithAtom<D, Project_>>createStandardScoredInstance(advScorer, source, "displayname", name));
}
}

private final class DescriptionProvider extends NamedAtomDataSuggestionCandidateHitProvider<ProjectData, D, Project_, ProjectQueryMatchField, ProjectDataInterpreter>.InterpretedDataFieldCandidateHitProvider {
/**
 * Chosen once per provider: wide suggestions use the other-field scale, and narrower queries use
 * the description scale.
 */
private final ScoringScale descScale= forWideSuggestions? CommonScoring.SUGGESTION_OTHER_FIELD_SCORING_SCALE : CommonScoring.DESCRIPTION_SCORING_SCALE;

@Override
public final void add(List<CandidateHit<DataWithAtom<D, Project_>>> list, DataWithAtom<D, Project_> source, ProjectDataInterpreter interp) {
// A description hit is always added, scored by the simple scorer on its own scale, while
// display-name hits use the advanced scorer with standard scoring.
list.add(CandidateHit.<DataWithAtom<D, Project_>>createInstance(simpleScorer, source, "description", interp.getLongDescription(), descScale));
}
}
}
