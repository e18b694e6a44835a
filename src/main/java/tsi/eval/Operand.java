package tsi.eval;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;

import core.traction.sdk.AbstractEntry;

import tsi.sdk.JournalRequest_;

/**
 * Entry to be evaluated, together with the unified search find context to use while evaluating it.
 */
public final class Operand {

    /** Entry we're evaluating right now. */
    public final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry;

    /** Additional information to help evaluation for the entry being evaluated. */
    public final UnifiedSearchFindContext<Entry> findContext;

    /**
     * Create operand data for evaluating the given entry with the entry request's unified search context.
     * @param entry to be evaluated
     */
    public Operand(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) { this(entry, entry.jreq().getUnifiedSearchContext(Entry.class)); }

    /**
     * Create an operand for evaluation with the given data.
     *
     * @param entry to be evaluated
     * @param findContext for the given entry
     */
    public Operand(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry, final UnifiedSearchFindContext<Entry> findContext)
    {
        // The find context is stored as given; the one-argument constructor takes it from the
        // entry's request.
        this.entry = entry;
        this.findContext = findContext;
    }

    /**
     * A convenient way to get the SDK request for the entry of this operand.
     * @return the request info from this operand's entry
     */
    public final JournalRequest_ jreq() { return entry.jreq(); }

    @Override
    public String toString() { return "eval operand for entry " + entry; }
}
