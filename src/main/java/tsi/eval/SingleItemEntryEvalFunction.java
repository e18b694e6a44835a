package tsi.eval;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Partial implementation of {@link EntryEvalFunction} for entry functions that can directly 
 * evaluate to either an empty {@link Matches} instance or a single-element {@link Matches}.<p>
 * 
 * As such, instances of this class must use an {@link EntryEvalContext}.
 */
public abstract class SingleItemEntryEvalFunction extends EntryEvalFunction {

	public SingleItemEntryEvalFunction(EntryEvalContext evalContext) {
		super(evalContext);
	}

	/**
	 * Yields at most one item: empty when getMatchingItemId gives -1, or when a prior filter set
	 * exists and does not contain that item.
	 */
	@Override
	protected final <M extends Matches<M>> M eval(
			Operand o, 
			Matches.Factory<M> matchFactory,
			Supplier<Set<Integer>> getAlreadyFilteredItemIds
	) {
		int matchingItemId = getMatchingItemId(o);
		if (matchingItemId == -1) {
			return matchFactory.getEmptyInstance();
		}
		Set<Integer> alreadyFiltered = getAlreadyFilteredItemIds.get();
		// A null set means no earlier filtering has been applied, so the matched item is always
		// kept.
		if (alreadyFiltered==null || alreadyFiltered.contains(matchingItemId)) {
			return matchFactory.getInstanceForSingleItem(MatchItem.getUnscored(matchingItemId));
		} else {
			return matchFactory.getEmptyInstance();
		}
	}

	/**
	 * Overridden to return true.
	 */
	@Override
	protected final boolean canProduceItemMatches() {
		return true;
	}
	
	

	/**
	 * Returns the item-id of the one item that must be included in the {@link Matches} for 
	 * {@link #eval(Operand, Matches.Factory, Supplier)}; if no item was found 
	 * that matches the criteria, or no match is possible with the given supplied {@link Operand} 
	 * instance, subclasses must return <tt>-1</tt>.<p>
	 * 
	 * @param o The not-null {@link Operand} instance.
	 * 
	 * @return The non-negative item-id that this eval function can match based on the supplied
	 * {@link Operand} instance; otherwise <tt>-1</tt> if no item matches this function from the
	 * {@link Operand};
	 */
	protected abstract int getMatchingItemId(Operand o);
	
}
