package tsi.eval;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Base class for entry-level matches/no-matches eval functions. It provides only a pass/fail for the entry.
 * Customization is accomplished by overriding {@link #entryMatches(Operand)}. This base class always provides the same
 * entry-level matches result for any item.
 */
public abstract class PassFailEntryLevelEvalFunction extends EntryEvalFunction {

    /**
     * Create eval function instance with the given context.
     *
     * @param c the context in which to evaluate this function
     */
    protected PassFailEntryLevelEvalFunction(final EntryEvalContext c) {
        super(c);
    }

    @Override
    protected final <M extends Matches<M>> M eval(final Operand o, final Matches.Factory<M> matchFactory,
        final Supplier<Set<Integer>> getAlreadyFilteredItemIds)
    {
        // The single pass/fail result applies to the entry as a whole, so no item ids are examined
        // and the already-filtered set is never requested.
        return matchFactory.getEntryLevelInstance(entryMatches(o));
    }

    /**
     * Get whether or not the given entry has some higher-level matching characteristic such that this function should
     * be evaluated as true.
     *
     * @param o operand to check
     * @return true when the given operand has some higher-level matching characteristic such that this function should
     * be evaluated as true
     */
    protected abstract boolean entryMatches(final Operand o);

    @Override
    protected final boolean canProduceItemMatches() { return false; }
}
