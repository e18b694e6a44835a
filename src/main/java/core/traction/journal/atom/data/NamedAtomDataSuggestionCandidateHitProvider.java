/*
 * Builds scored suggestion hits for one DataWithAtom candidate at a time. apply starts a fresh
 * list, adds a hit for the data's name when the name field is enabled, then lets the subclass
 * append hits for interpreted fields to the same list. Every hit's score comes from
 * getMatchOrAltMatch, which uses the advanced scorer alone or, when an alternate scorer was given,
 * the higher of the advanced score and a boosted alternate score. All flags and scorers are fixed
 * at construction and shared by every call.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.search.QueryMatchField;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.search.unified.SuggestionCandidateHitProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Provides {@link CandidateHit} instances related to DataWithAtom entities.
 */
abstract class NamedAtomDataSuggestionCandidateHitProvider<N extends NamedAtomData<?>, D extends N, A extends HasBasicProperties, M extends QueryMatchField<? super A>, I extends NamedAtomDataInterpreter<?,N>> 
		extends SuggestionCandidateHitProvider<DataWithAtom<D,A>> {
	
	protected final SearchResultScorer<? super DataWithAtom<D,A>> altScorer;
	protected final TextSearchMatchType matchType;
	/**
	 * The selected query fields; it must not be null, since the constructor calls size on it.
	 */
	protected final Set<M> fields;
	protected final boolean hasNameField;
	protected final boolean hasInterpretedFields;
	protected final boolean forWideSuggestions;
	protected final boolean hasSingleField;
	protected final ScoringScale standardScale;
	
	/**
	 * Lets subclasses plug in per-field logic that appends hits to the caller's list, using an
	 * interpreter of the candidate's data.
	 */
	protected abstract class InterpretedDataFieldCandidateHitProvider {
		public abstract void add( List<CandidateHit<DataWithAtom<D,A>>> candidates, DataWithAtom<D,A> candidate, I interpreter );
	}
	
	/**
	 * @param altScorer may be null if not provided (not relevant to all query types. see also extended
	 * classes for acceptable parameters)
	 */
	public NamedAtomDataSuggestionCandidateHitProvider( Context context, SearchResultScorer<? super DataWithAtom<D,A>> simpleScorer,
			SearchResultScorer<? super DataWithAtom<D,A>> advScorer, SearchResultScorer<? super DataWithAtom<D,A>> altScorer,
			TextSearchMatchType matchType, Set<M> fields, boolean hasNameField, boolean hasInterpretedFields,
			boolean forWideSuggestions, ScoringScale standardScale ) {
		super(context,simpleScorer, advScorer);
		
		this.altScorer = altScorer;
		this.fields = fields;
		this.matchType = matchType;
		this.hasNameField = hasNameField;
		this.hasInterpretedFields = hasInterpretedFields;
		this.forWideSuggestions = forWideSuggestions;
		// Derived once from the field set, e.g. a set holding only one field gives true and two or
		// more give false.
		this.hasSingleField = fields.size() == 1;
		this.standardScale = standardScale;
	}

	@Override
	public final Collection<CandidateHit<DataWithAtom<D,A>>> apply(DataWithAtom<D,A> candidate) {
		List<CandidateHit<DataWithAtom<D,A>>> candidates = new ArrayList<CandidateHit<DataWithAtom<D,A>>>();
		
		candidate.getData();
		String name = candidate.getData().getName();
		if ( hasNameField ) {
			// At most one name hit is added per candidate, always under the field label "name" and
			// scored by getMatchOrAltMatch.
			candidates.add( getMatchOrAltMatch( candidate, "name", name ) );
		}
		
		if ( hasInterpretedFields ) {
			// Runs after the name hit, so a name hit, when present, is always first in the
			// returned list.
			addCandidatesForInterpretedFields(candidates,candidate);
		}
		
		return candidates;
	}
	
	protected abstract void addCandidatesForInterpretedFields( List<CandidateHit<DataWithAtom<D,A>>> candidates,
			DataWithAtom<D,A> candidate );
	
	protected final CandidateHit<DataWithAtom<D, A>> getMatchOrAltMatch( DataWithAtom<D, A> data,
			String fieldName, String fieldValue) {
		// With no alternate scorer, the hit falls back to the standard construction that scores
		// with the advanced scorer only.
		if ( altScorer == null ) {
			return CandidateHit.createStandardScoredInstance( advScorer, data, fieldName, fieldValue );
		}
		int altScore = altScorer.getMatchScore(data, fieldValue, standardScale);
		// Only positive scores are boosted, so a zero (no match) from the alternate scorer stays
		// zero and cannot beat the advanced score by boosting.
		if ( altScore > 0 ) {
			altScore = CommonScoring.getBoostedScore(altScore, 10);
		}
		// Whichever scorer rates the value higher decides the hit, e.g. advanced 40 and a boosted
		// alternate 30 give 40.
		int maxScore = Math.max( advScorer.getMatchScore(data, fieldValue, standardScale), altScore );
		return new CandidateHit<DataWithAtom<D,A>>(maxScore,fieldName,fieldValue);
	}

}
