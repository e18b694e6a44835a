package tsi.atom;

import com.bralatix.sdk.LabelType;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 * Utilities for working with {@link TsiDbAtomFactory} instances and {@link
 * Atom}s.
 */
public final class TsiDbAtomUtil {
    /**
     * Get the tsiDb label name ID from the Atomic ID.
     *
     * @param labelNameId The Atomic ID
     * @return The int tsiDb label name ID
     */
    public static final int tsiDbLabelNameId(final long labelNameId) {
        // The cast keeps the low 32 bits. For example 0x1_0000_0005L gives 5.
        return (int) (labelNameId & 0xFFFFFFFF);
    }

    /**
     * Get the label ID part of the passed Traction LabelName ID (lower 16 bits).
     *
     * @param labelNameId The full ID
     * @return The label ID
     */
    public static final int labelIdPartFromLabelId(final long labelNameId) {
        // For example 0x0003_0007L gives the label ID 7.
        return (int) (labelNameId & 0xFFFF);
    }

    /**
     * Get the project ID part of the passed Traction LabelName ID (bits 16 to 31).
     *
     * @param labelNameId The full ID
     * @return The project ID
     */
    public static int projectIdPartFromLabelNameId(final long labelNameId) {
        // Bits above 31 are dropped. For example 0x0003_0007L gives the project ID 3.
        return (int) ((labelNameId >> 16) & 0xFFFF);
    }

    /**
     * Check if the tsiDb entry point is initialized.
     *
     * @throws IllegalStateException If the entry point is uninitialized
     */
    public static final void checkTsiDbMetaInitializedX() throws IllegalStateException {
        if (tsiDb.Meta == null) {
            throw new IllegalStateException("tsiDb not initialized");
        }
    }

    /**
     * Check if the tsiDb password manager is initialized.
     *
     * @throws IllegalStateException If the password manager is uninitialized
     */
    public static final void checkTsiDbPasswdInitializedX() throws IllegalStateException {
        if (tsiDb.Passwd == null) {
            throw new IllegalStateException("tsiDb not initialized");
        }
    }

    /**
     * Shortcut for getting the current {@link TsiDbAtomFactory}.
     *
     * @return The factory
     */
    public static final TsiDbAtomFactory atoms() {
        // This throws if there is no current journal info; the factory is looked up again on every
        // call and not kept.
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

    /**
     * Conditions the passed name for meta object lookup, since 'topic' needs to
     * be blank, but any other logical context needs to include a prefix.
     *
     * @param labelType The label type
     * @param labelName The search name
     * @return The meta lookup name
     */
    public static final String getLabelNameStringForMetaLookup(final LabelType labelType, final String labelName) {
        return switch (labelType) {
            // For example ENTRY with "x" gives the type's getName() followed by ":x". TOPIC keeps
            // the name unchanged.
            case ENTRY, RESPONSE -> labelType.getName() + ":" + labelName;
            case TOPIC -> labelName;
            // Any label type other than ENTRY, RESPONSE and TOPIC throws.
            default -> throw new MatchException(null, null);
        };
    }

    /**
     * Create a single new {@link TsiDbAtomFactory}.
     *
     * @param journalInfo The journal info
     * @return The factory
     */
    public static final DirectTsiDbAtomFactory createAtomFactory(final TsiDbJournalInfo journalInfo) {
        return new DirectTsiDbAtomFactory(journalInfo);
    }

    /**
     * Create a single new caching {@link TsiDbAtomFactory}.
     *
     * @param journalInfo The journal info
     * @return The factory
     */
    public static final TsiDbAtomFactory createCachingAtomFactory(final TsiDbJournalInfo journalInfo) {
        // The same direct factory is both wrapped and used to build the cache, so both read from
        // one source.
        final var tsiAtoms = createAtomFactory(journalInfo);

        return new CachingTsiDbAtomFactory(tsiAtoms, TsiDbAtomCache.createInstance(tsiAtoms));
    }

    /**
     * Function to convert a {@link TsiDbLabelName} to native tsiDb ID.
     */
    private static final Function<TsiDbLabelName, Integer> TSIDB_LN_2_INT_ID = ln -> (int) ln.getId();

    /**
     * Get native category IDs for the passed coll.
     *
     * @param labelNames The label names
     * @return A list of raw ints
     */
    public static final List<Integer> getNativeCategoryIds(final Collection<TsiDbLabelName> labelNames) {
        // Each long ID is narrowed to int, keeping only its low 32 bits. A null collection throws
        // NullPointerException.
        return labelNames.stream().map(TSIDB_LN_2_INT_ID).collect(Collectors.toList());
    }

    /**
     * Same as {@link #getNativeCategoryIds(Collection)}, but keeps the full-size
     * long IDs.
     *
     * @param labelNames The label names
     * @return A stream of raw longs
     */
    public static final Stream<Long> fullSizeNativeCategoryIds(final Collection<TsiDbLabelName> labelNames) {
        return labelNames.stream()
                .map(TsiDbLabelName::getId);
    }
}
