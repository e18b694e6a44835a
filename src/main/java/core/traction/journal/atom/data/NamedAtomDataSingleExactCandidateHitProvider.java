/*
 * Decides whether a search candidate is an exact hit by comparing, ignoring case, the search text
 * and then the alternative text against a set of texts that each subclass extracts from the
 * candidate. On the first equal text it builds a hit with a fixed score, the field name and the
 * candidate's own spelling of that text; otherwise it reports no hit.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.search.QueryMatchField;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.SingleExactCandidateHitProvider;

import java.util.Set;

public abstract class NamedAtomDataSingleExactCandidateHitProvider<D extends NamedAtomData<?>, A extends HasBasicProperties, M extends QueryMatchField<? super A>> extends SingleExactCandidateHitProvider<DataWithAtom<D, A>>
{
	/**
	 * @return never null
	 */
	protected static final Set<String> set(String singleValue)
	{
		// A null value becomes an empty set, so the set subclasses return stays non-null and
		// simply matches nothing.
		if (singleValue == null)
		{
			return ImmutableSet.of();
		}
		return ImmutableSet.of(singleValue);
	}

	private static final String getExactMatchText(String searchText, Set<String> candidateText)
	{
		for (String t : candidateText)
		{
			// Returns the candidate's spelling, not the search text: searching "alpha" against
			// {"Alpha"} yields "Alpha".
			if (searchText.equalsIgnoreCase(t))
			{
				return t;
			}
		}
		return null;
	}

	protected final String altText;
	protected final M field;

	public NamedAtomDataSingleExactCandidateHitProvider(Context context, String text, String altText, M field)
	{
		super(context, text);
		this.altText = altText;
		this.field = field;
	}

	@Override
	protected final CandidateHit<DataWithAtom<D, A>> getExactMatch(DataWithAtom<D, A> candidate)
	{
		String exactMatchText = getExactMatchText(candidate);
		if (exactMatchText == null)
		{
			// Null from getExactMatch means this candidate is not a hit.
			return null;
		}
		return createExactMatch(exactMatchText);
	}

	private String getExactMatchText(DataWithAtom<D, A> candidate)
	{
		Set<String> candidateText = getMatchText(candidate);
		String exactMatchText = getExactMatchText(this.text, candidateText);
		if (exactMatchText != null)
		{
			return exactMatchText;
		}
		// The main text wins; altText is tried only when it fails and is set.
		if (this.altText != null)
		{
			exactMatchText = getExactMatchText(this.altText, candidateText);
			if (exactMatchText != null)
			{
				return exactMatchText;
			}
		}
		return null;
	}

	/**
	 * @return never null
	 */
	protected abstract Set<String> getMatchText(DataWithAtom<D, A> candidate);

	private final CandidateHit<DataWithAtom<D, A>> createExactMatch(String matchingText)
	{
		return new CandidateHit<DataWithAtom<D, A>>(100, this.field.getName(), matchingText);
	}
}
