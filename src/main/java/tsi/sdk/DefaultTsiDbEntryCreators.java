/*
 * Supplies the functions that turn query results into Entry_ objects, one creator per kind of
 * query: normal, exact, updated, labeled, labels added or removed, and active threads. Every
 * getter builds a fresh creator around a JournalRequest_, unwrapping it from a request object
 * where one is passed. A creator's apply takes the fqid from the result, loads the stored entry
 * with that creator's read flags, then hands result, fqid and loaded entry to createEntry.
 * createEntry picks the matching Entry_ factory and passes it the journal info this instance was
 * created with.
 */
package tsi.sdk;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.sdk.EntryResult;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;

import java.util.Objects;
import java.util.function.Function;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.entry;

public final class DefaultTsiDbEntryCreators extends TsiDbEntryCreators {

    // Each of these is pretty small, short-lived, and used inline, so no need to store these
    // singletons.
    private abstract class AbstractEntryCreator <R extends EntryResult>
        implements Function<R, Entry_> {

        /**
         * The request is used twice per entry: to load it in createTsiDbEntry and again by each
         * Entry_ factory in createEntry.
         */
        protected final JournalRequest_ jreq;

        protected AbstractEntryCreator(final JournalRequest_ jreq) {
            this.jreq = jreq;
        }

        /**
         * Only feeds toString; for example NormalEntryCreator yields "Entry_ creator for normal
         * request".
         */
        protected abstract String toStringRequestName();

        /**
         * Flags passed to Entry_.getEntry when loading; every creator here uses 7 except
         * ExactEntryCreator, which uses 4.
         */
        protected abstract int getReadFlags();

        // Builds the Entry_ from the loaded TsiDb entry.
        protected abstract Entry_ createEntry(
            final R result, final long fqid, final entry msg);

        @Override
        public final String toString() {
            return "Entry_ creator for " + toStringRequestName() + " request";
        }

        @Override
        public final Entry_ apply(final R result) {
            final long fqid = result.getFqid();
            final entry msg;
            // Function.apply cannot declare checked exceptions, so a failed load by fqid is
            // rethrown as the unchecked TractionRuntimeException carrying the fqid in its message.
            try {
                msg = createTsiDbEntry(result, fqid);
            }
            catch (EntryOutOfRangeException eoore) {
                throw new TractionRuntimeException(
                    "There was an unexpected problem loading the entry " +
                    fqid, eoore);
            }
            // Reached only when the load did not throw; the subclass decides which Entry_ factory
            // receives result, fqid and msg.
            final Entry_ entry = createEntry(result, fqid, msg);
            return entry;
        }

        private final entry createTsiDbEntry(final R result, final long fqid)
            throws EntryOutOfRangeException {
            // Loads by fqid alone; the result object matters only to createEntry.
            return Entry_.getEntry(fqid, getReadFlags(), jreq);
        }

    }

    // Creates normal entries; subclasses may adjust the created entry in modifyEntry.
    private abstract class AbstractNormalEntryCreator<R extends EntryResult>
        extends AbstractEntryCreator<R> {

        private AbstractNormalEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected int getReadFlags() {
            return 7;
        }

        /**
         * Default path for the normal family: build with Entry_.forNormal, then let modifyEntry
         * adjust the new entry before it is returned.
         */
        @Override
        protected Entry_ createEntry(
            final R result, final long fqid, final entry msg) {
            final Entry_ entry = Entry_.forNormal(journalInfo, fqid, msg, jreq);
            modifyEntry(result, fqid, msg, entry);
            return entry;
        }

        /**
         * No-op by default, and no creator in this file overrides it; creators that replace
         * createEntry, such as the updated and active-thread ones, never reach it.
         */
        protected void modifyEntry(
            final R result, final long fqid, final entry msg, final Entry_ entry) {}

    }

    private final class NormalEntryCreator extends AbstractNormalEntryCreator<SimplestEntryResult> {

        private NormalEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected final String toStringRequestName() {
            return "normal";
        }

    }

    /**
     * Shares the normal build path and differs only in loading with read flags 4 instead of 7.
     */
    private final class ExactEntryCreator extends AbstractNormalEntryCreator<SimplestEntryResult> {

        private ExactEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected final String toStringRequestName() {
            return "exact";
        }

        @Override
        protected final int getReadFlags() {
            return 4;
        }

    }

    /**
     * Keeps read flags 7 but builds from the whole TsiDbUpdatedEntryResult through
     * Entry_.forUpdated instead of forNormal.
     */
    private final class UpdatedEntryCreator
        extends AbstractNormalEntryCreator<TsiDbUpdatedEntryResult> {

        private UpdatedEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected final String toStringRequestName() {
            return "updated";
        }

        @Override
        protected final Entry_ createEntry(
            final TsiDbUpdatedEntryResult result, final long fqid, final entry msg) {
            return Entry_.forUpdated(journalInfo, result, msg, jreq);
        }

    }

    /**
     * Extends the base creator directly, so it must state its own read flags and has no
     * modifyEntry hook.
     */
    private final class LabeledEntryCreator extends AbstractEntryCreator<SimplestEntryResult> {

        /**
         * The same label-name query is passed to Entry_.forLabels for every result this creator
         * converts.
         */
        private final LabelsQueryImpl<TsiDbLabelName> labelNames;

        private LabeledEntryCreator(
            final JournalRequest_ jreq,
            final LabelsQueryImpl<TsiDbLabelName> labelNames) {
            super(jreq);
            this.labelNames = labelNames;
        }

        @Override
        protected final String toStringRequestName() {
            return "labeled";
        }

        @Override
        protected final int getReadFlags() {
            return 7;
        }

        @Override
        protected final Entry_ createEntry(
            final SimplestEntryResult result, final long fqid, final entry msg) {
            return Entry_.forLabels(journalInfo, fqid, msg, jreq, labelNames);
        }

    }

    private final class LabelsChangedEntryCreator
        extends AbstractEntryCreator<TsiDbLabelsChangedEntryResult> {

        private LabelsChangedEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected final String toStringRequestName() {
            return "labels added/removed";
        }

        @Override
        protected final int getReadFlags() {
            return 7;
        }

        @Override
        protected final Entry_ createEntry(
            final TsiDbLabelsChangedEntryResult result, final long fqid, final entry msg) {
            // result.getFqid() is the same value apply already passed in as fqid.
            return Entry_.forLabelsChanged(journalInfo, result.getFqid(), msg, jreq, result);
        }

    }

    private final class ActiveThreadsEntryCreator
        extends AbstractNormalEntryCreator<TsiDbActiveThreadsEntryResult> {

        private ActiveThreadsEntryCreator(final JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        protected final String toStringRequestName() {
            return "active threads";
        }

        @Override
        protected final Entry_ createEntry(
            final TsiDbActiveThreadsEntryResult result, final long fqid, final entry msg) {
            // Like the updated creator, passes the full result to its factory, so the inherited
            // forNormal path and modifyEntry are bypassed.
            return Entry_.forActiveThread(journalInfo, result, msg, jreq);
        }

    }

    /**
     * The only way to build an instance, since the constructor is private; a null journalInfo
     * fails here with NullPointerException instead of later inside a creator.
     */
    public static final DefaultTsiDbEntryCreators createInstance(
        final TsiDbJournalInfo journalInfo) {
        Objects.requireNonNull(journalInfo);
        return new DefaultTsiDbEntryCreators(journalInfo);
    }

    private DefaultTsiDbEntryCreators(final TsiDbJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getNormalEntryCreator(
        final TsiDbEntriesRequest<?> req) {
        // The request-object overloads all unwrap getOriginalJournalRequest and delegate, so both
        // forms yield the same creator type for the same journal request.
        return getNormalEntryCreator(req.getOriginalJournalRequest());
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getNormalEntryCreator(
        final JournalRequest_ jreq) {
        return new NormalEntryCreator(jreq);
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getExactEntryCreator(
        final TsiDbEntriesRequest<?> req) {
        return getExactEntryCreator(req.getOriginalJournalRequest());
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getExactEntryCreator(
        final JournalRequest_ jreq) {
        return new ExactEntryCreator(jreq);
    }

    @Override
    public final Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(
        final TsiDbEntriesRequest<?> req) {
        return getUpdatedEntryCreator(req.getOriginalJournalRequest());
    }

    @Override
    public final Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(
        final JournalRequest_ jreq) {
        return new UpdatedEntryCreator(jreq);
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(
        final TsiDbLabeledRequest req, final LabelsQueryImpl<TsiDbLabelName> labelNames) {
        return getLabeledEntryCreator(req.getOriginalJournalRequest(), labelNames);
    }

    @Override
    public final Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(
        final JournalRequest_ jreq, final LabelsQueryImpl<TsiDbLabelName> labelNames) {
        return new LabeledEntryCreator(jreq, labelNames);
    }

    /**
     * Unlike the other kinds, labels added or removed can only be requested with a
     * JournalRequest_.
     */
    @Override
    public final Function<TsiDbLabelsChangedEntryResult, Entry_> getAddedRemovedEntryCreator(
        final JournalRequest_ jreq) {
        return new LabelsChangedEntryCreator(jreq);
    }

    @Override
    public final Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(
        final TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> req) {
        return getActiveThreadEntryCreator(req.getOriginalJournalRequest());
    }

    @Override
    public final Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(
        final JournalRequest_ jreq) {
        return new ActiveThreadsEntryCreator(jreq);
    }

}
