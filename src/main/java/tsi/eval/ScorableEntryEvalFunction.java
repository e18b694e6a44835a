package tsi.eval;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Base class for entry-level evaluation functions that provide scores for the entry as a whole.
 */
public abstract class ScorableEntryEvalFunction extends EntryEvalFunction {

    /**
     * Create eval function instance with the given context.
     *
     * @param c the context in which to evaluate this function
     */
    protected ScorableEntryEvalFunction(final EntryEvalContext c) {
        super(c);
    }

    @Override
    protected final <M extends Matches<M>> M eval(final Operand o, final Matches.Factory<M> matchFactory,
        final Supplier<Set<Integer>> getAlreadyFilteredItemIds)
    {
        // The entry's score stands for the whole entry; no per-item scores are produced and the
        // already-filtered item ids are never read.
        return matchFactory.getEntryLevelInstance(getEntryMatchScore(o));
    }

    /**
     * Get the score for the given entry.
     *
     * @param operand identifying the entry to score
     * @return 0 if the entry does not have the qualifying characteristic checked for by this eval function; a
     * non-zero score otherwise
     */
    protected abstract int getEntryMatchScore(final Operand operand);

    @Override
    protected final boolean canProduceItemMatches() { return false; }
}
