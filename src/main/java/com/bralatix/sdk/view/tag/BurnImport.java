/*
 * Decides which stored burn-total deltas to discard and which to write for the scope's current
 * entry, then publishes both lists as scope variables and returns true. The entry type chooses
 * what is rebuilt: the entry itself, the entry an edit event reports as updated, each reclassified
 * entry, or, for an excise, only the erased ids. For each entry to rebuild, an ImportProcessor
 * adds that entry's fqid to the removal list. It then loads the original version and replays the
 * UPDATES and RECLASSIFIES references in iterator order, building one Details state per step. Each
 * state is compared with the one before it to give opened, closed, estimate and progress changes
 * for the project, entry class, milestone and goal contexts. All processors in one call append to
 * the same two lists.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.EraseEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Sets the "removes" variable to entry fqids whose stored deltas should be dropped and "adds" to
 * delta maps to insert in their place.
 */
public class BurnImport extends BooleanScopeTag
{
    public BurnImport(Configuration config)
    {
        super(config);
    }

    private enum Status
    {
        TODO,
        DONE,
        ZERO,
        REMOVED
    }

    /**
     * Returns false only when the scope has no current entry, and in that case neither variable is
     * set.
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }
        // Both lists are shared by every ImportProcessor made below. When several entries are
        // reclassified, their fqids and deltas therefore accumulate in this one pair of lists.
        List<String> fqidsToRemove = new ArrayList<>();
        List<Map<String,Object>> deltasToAdd = new ArrayList<>();
        int entryType = entry.getEntryType();
        // Unlisted entry types add nothing, but the tag is still true with empty lists.
        switch (entryType)
        {
            default:
                break;
            // OTHER and CONTENT entries rebuild the current entry's history directly.
            case Entry.Type.OTHER:
            case Entry.Type.CONTENT:
                new ImportProcessor(entry, scope).removeAndImport(fqidsToRemove, deltasToAdd);
                break;
            // An UPDATE rebuilds the history of the entry returned by the edit event.
            case Entry.Type.UPDATE:
            {
                // The edit event is built from the request's event context and the current entry's
                // traction id.
                EditEvent edit = new EditEvent(
                    scope.getContext(),
                    scope.getContext().getRequest().getEventContext(),
                    entry.getTractionId());
                // The updated entry is rebuilt here, not the update entry itself, so it is that
                // entry's fqid that goes into the removal list.
                Entry original = edit.getUpdatedEntry(scope.getCurrentJournalRequest());
                new ImportProcessor(original, scope).removeAndImport(fqidsToRemove, deltasToAdd);
                break;
            }
            // SINGLE_RECLASSIFICATION and MULTI_RECLASSIFICATION can reclassify several entries, and each one is rebuilt.
            case Entry.Type.SINGLE_RECLASSIFICATION:
            case Entry.Type.MULTI_RECLASSIFICATION:
            {
                ReclassifyEvent reclassify = new ReclassifyEvent(
                    scope.getContext(),
                    scope.getContext().getRequest().getEventContext(),
                    entry.getTractionId());
                EntryIterator entries = reclassify.getReclassifiedEntries(scope.getCurrentJournalRequest());
                while (entries.hasNext())
                {
                    new ImportProcessor(entries.next(), scope).removeAndImport(fqidsToRemove, deltasToAdd);
                }
                break;
            }
            // An EXCISE only removes; erased entries get no new deltas.
            case Entry.Type.EXCISE:
            {
                EraseEvent erase = new EraseEvent(
                    scope.getContext(),
                    scope.getContext().getRequest().getEventContext(),
                    entry.getTractionId());
                // getIdsErased fills the list passed to it.
                ArrayList<TractionId> ids = new ArrayList<>();
                erase.getIdsErased(ids);
                for (TractionId id : ids)
                {
                    // Fqids are stored as strings, the same form removeEntry uses, so both lists
                    // of removals look alike.
                    fqidsToRemove.add(String.valueOf(id.getFqid()));
                }
                break;
            }
        }
        // Both variables are set even when the lists are empty.
        scope.setVariable("removes", fqidsToRemove);
        scope.setVariable("adds", deltasToAdd);
        return true;
    }

    /**
     * Replays one entry's history, from its original version through each edit and
     * reclassification, and gives the changes each step makes to the burn totals.
     */
    static class ImportProcessor
    {
        /**
         * The entry whose history is replayed; its fqid goes into every delta map and into the
         * removal list.
         */
        private final Entry entry;
        /**
         * Taken from the entry's traction id; its id is the context id for both the project and
         * the entry-class deltas.
         */
        private final Project project;
        /**
         * Parsed in the constructor for this project. Status changes are recognised only by
         * equality with these labels.
         */
        private LabelName todoLabel, doneLabel;
        /**
         * Used to load entry versions, read the default estimate and set the "adds" variable.
         */
        private final Scope scope;

        /**
         * The tracked state of the entry after one history step. The status starts as ZERO,
         * meaning the entry has not yet been counted.
         */
        class Details
        {
            protected Date date;
            protected TractionId goal, milestone;
            protected double estimate;
            private Status status;
            /**
             * Step label such as "<id> [Edit]", written to each delta map and to the debug dump.
             */
            private String name;
            /**
             * Traction id of the version or reclassification that produced this state.
             */
            private TractionId source;

            /**
             * The baseline state: no goal, milestone, date, name or source, and estimate 0.
             */
            public Details()
            {
                this.goal = null;
                this.milestone = null;
                this.estimate = 0.0;
                this.status = Status.ZERO;
            }

            /**
             * Copies only goal, milestone, estimate and status; date, name and source are set by
             * each from* method.
             */
            private Details(Details copy)
            {
                this.goal = copy.goal;
                this.milestone = copy.milestone;
                this.estimate = copy.estimate;
                this.status = copy.status;
            }

            /**
             * Goes through fromEdit, so date and estimate come from the original version. Status,
             * goal and milestone are copied from this state, so when called on the zero state the
             * result is still ZERO and gives no deltas until a reclassification adds a status
             * label.
             */
            public Details fromNew(Entry entry)
            {
                Details ret = fromEdit(entry);
                ret.source = entry.getTractionId();
                ret.name = entry.getTractionId() + " [New]";
                return ret;
            }

            public Details fromEdit(Entry edit)
            {
                Details next = new Details(this);
                next.source = edit.getTractionId();
                next.name = edit.getTractionId() + " [Edit]";
                next.date = edit.getDate();
                next.processEntryProperties(edit);
                return next;
            }

            public Details fromReclassification(Reclassification ref)
            {
                // The lambdas below write to next, while the expected goal and milestone are read
                // from this state.
                Details next = new Details(this);
                next.source = ref.getTractionId();
                next.name = ref.getTractionId() + " [Reclassification]";
                next.date = ref.getDate();
                List<? extends LabelName> removed = ref.getRemoved();
                // Removals are applied before additions, so a label moved in one reclassification
                // ends up set to the added value.
                onLabelType("goal", goal, removed, (LabelName ln) -> next.goal = null);
                onLabelType("milestone", milestone, removed, (LabelName ln) -> next.milestone = null);
                // Removing either status label marks the entry REMOVED, but a status label added
                // in the same step replaces that.
                onLabelMatch(todoLabel, removed, (LabelName ln) -> next.status = Status.REMOVED);
                onLabelMatch(doneLabel, removed, (LabelName ln) -> next.status = Status.REMOVED);
                List<? extends LabelName> added = ref.getAdded();
                // Additions pass no expected value, so they never trigger the mismatch report.
                onLabelType("goal", null, added, (LabelName ln) -> next.goal = ln.getTractionId());
                onLabelType("milestone", null, added, (LabelName ln) -> next.milestone = ln.getTractionId());
                onLabelMatch(doneLabel, added, (LabelName ln) -> next.status = Status.DONE);
                onLabelMatch(todoLabel, added, (LabelName ln) -> next.status = Status.TODO);
                return next;
            }

            /**
             * Acts only on the first label of the given type. A removed label that differs from
             * the expected one is reported, but the handler still runs.
             */
            private void onLabelType(
                String type,
                TractionId expect,
                List<? extends LabelName> labelnames,
                Consumer<LabelName> handler)
            {
                for (LabelName ln : labelnames)
                {
                    // Labels are matched by their system type string, not by identity.
                    if (!type.equals(ln.getSystemType()))
                    {
                        continue;
                    }
                    // Only removals pass an expected id, because only they must agree with the
                    // tracked value.
                    if (expect != null && !expect.equals(ln.getTractionId()))
                    {
                        reportErrorDuringProcessing(
                            type +
                                " removed from " +
                                entry.getTractionId() +
                                " (" +
                                ln.getTractionId() +
                                ") does not match current (" +
                                expect +
                                ")");
                    }
                    handler.accept(ln);
                    break;
                }
            }

            /**
             * Runs the handler once, for the first label equal to match; later equal labels are
             * ignored.
             */
            private void onLabelMatch(
                LabelName match,
                List<? extends LabelName> labelnames,
                Consumer<LabelName> handler)
            {
                for (LabelName ln : labelnames)
                {
                    if (ln.equals(match))
                    {
                        handler.accept(ln);
                        break;
                    }
                }
            }

            /**
             * Reads the journal's "default_task_estimate_hours" property, once for each processed
             * version.
             */
            private double getDefaultEstimate(Context context)
            {
                return SimpleProperties.loadDouble(
                    context.getJournal().getJournalProperties(),
                    "default_task_estimate_hours");
            }

            /**
             * A missing or unparsable estimate property falls back to the journal default.
             */
            private void processEntryProperties(Entry exact)
            {
                GetProperty properties = exact.getProperties();
                // Overwrites the copied estimate, so each edit sets the estimate outright rather
                // than adding to it.
                estimate = NativeTypeConversion.string2double(
                    properties.getProperty("estimate"),
                    getDefaultEstimate(scope.getContext()));
            }

            /**
             * Contexts are emitted in a fixed order: project, entry class, milestone, goal. Each
             * context yields at most one map per step for project and class, and up to two for a
             * changed milestone or goal.
             */
            private List<Map<String,Object>> getDeltas(Details previous)
            {
                List<Map<String,Object>> adds = new ArrayList<>();
                // An entry still at ZERO has never been counted, so it produces no deltas.
                if (status != Status.ZERO)
                {
                    addProjectDelta(adds, previous);
                    addEntryClassDelta(adds, previous);
                    addMilestoneDelta(adds, previous);
                    addGoalDelta(adds, previous);
                }
                return adds;
            }

            private void addProjectDelta(List<Map<String,Object>> adds, Details previous)
            {
                // The project total gets only the change between the two states, never full
                // values.
                Delta delta = new Delta("project", String.valueOf(project.getId()));
                delta.applyDeltas(this, previous);
                addDelta(adds, delta);
            }

            private void addEntryClassDelta(List<Map<String,Object>> adds, Details previous)
            {
                // The context type joins "class-" with the entry class name, while the id is still
                // the project id, so totals are kept per class within each project.
                Delta delta = new Delta(
                    "class-" + entry.getEntryClass().getName(),
                    String.valueOf(project.getId()));
                delta.applyDeltas(this, previous);
                addDelta(adds, delta);
            }

            /**
             * A milestone change removes the full values from the old milestone and adds the full
             * values to the new one; an unchanged milestone gets only the difference.
             */
            private void addMilestoneDelta(List<Map<String,Object>> adds, Details previous)
            {
                // With both milestones null, none of the three flags is set and nothing is
                // emitted.
                boolean isAdd = milestone != null;
                boolean isRemove = previous.milestone != null;
                // Equality is tested on the current milestone, so a null current with a non-null
                // previous is a pure removal.
                boolean isSame = (milestone != null && milestone.equals(previous.milestone));
                if (isSame)
                {
                    isAdd = false;
                    isRemove = false;
                }
                if (isAdd)
                {
                    Delta delta = new Delta("milestone", String.valueOf(milestone.getFqid()));
                    delta.applyValues(this, false);
                    addDelta(adds, delta);
                }
                if (isRemove)
                {
                    Delta delta = new Delta("milestone", String.valueOf(previous.milestone.getFqid()));
                    // The previous state's full values are negated, so the old milestone loses
                    // exactly what it held under the old status and estimate.
                    delta.applyValues(previous, true);
                    addDelta(adds, delta);
                }
                if (isSame)
                {
                    Delta delta = new Delta("milestone", String.valueOf(milestone.getFqid()));
                    delta.applyDeltas(this, previous);
                    addDelta(adds, delta);
                }
            }

            /**
             * Same rule as for milestones. For example, goal A to B with estimate 4 gives estimate
             * -4 on A and +4 on B.
             */
            private void addGoalDelta(List<Map<String,Object>> adds, Details previous)
            {
                boolean isAdd = goal != null;
                boolean isRemove = previous.goal != null;
                boolean isSame = (goal != null && goal.equals(previous.goal));
                if (isSame)
                {
                    isAdd = false;
                    isRemove = false;
                }
                if (isAdd)
                {
                    Delta delta = new Delta("goal", String.valueOf(goal.getFqid()));
                    delta.applyValues(this, false);
                    addDelta(adds, delta);
                }
                if (isRemove)
                {
                    Delta delta = new Delta("goal", String.valueOf(previous.goal.getFqid()));
                    delta.applyValues(previous, true);
                    addDelta(adds, delta);
                }
                if (isSame)
                {
                    Delta delta = new Delta("goal", String.valueOf(goal.getFqid()));
                    delta.applyDeltas(this, previous);
                    addDelta(adds, delta);
                }
            }

            private void addDelta(List<Map<String,Object>> adds, Delta delta)
            {
                // Deltas where every value is zero are dropped, so an unchanged step writes
                // nothing.
                if (delta.openedDelta == 0 &&
                    delta.closedDelta == 0 &&
                    delta.estimateDelta == 0 &&
                    delta.progressDelta == 0)
                {
                    return;
                }
                // Numbers are stored as strings by String.valueOf (an opened change of 1 becomes
                // "1", an estimate of -4.0 becomes "-4.0"), while the date is stored as the Date
                // object. The fqid is always this processor's entry, not the source.
                Map<String,Object> d = new HashMap<>();
                d.put("date", date);
                d.put("fqid", String.valueOf(entry.getTractionId().getFqid()));
                d.put("name", name);
                d.put("source", String.valueOf(source));
                d.put("contextType", delta.contextType);
                d.put("contextId", delta.contextId);
                d.put("opened", String.valueOf(delta.openedDelta));
                d.put("closed", String.valueOf(delta.closedDelta));
                d.put("estimate", String.valueOf(delta.estimateDelta));
                d.put("progress", String.valueOf(delta.progressDelta));
                adds.add(d);
            }

            /**
             * Writes the state to the sqlimport debug stream; it has no effect on the results.
             */
            public void dump()
            {
                Debug.sqlimport.println("  " + name);
                Debug.sqlimport.println("    date: " + date);
                Debug.sqlimport.println("    goal: " + goal);
                Debug.sqlimport.println("    milestone: " + milestone);
                Debug.sqlimport.println("    estimate: " + estimate);
                Debug.sqlimport.println("    status: " + status);
            }
        }

        /**
         * A change to one total, named by contextType and contextId. The four counters start at
         * zero; the apply methods set them rather than add to them.
         */
        private static class Delta
        {
            final String contextType;
            final String contextId;
            int openedDelta, closedDelta;
            double estimateDelta, progressDelta;

            public Delta(String contextType, String contextId)
            {
                this.openedDelta = 0;
                this.closedDelta = 0;
                this.estimateDelta = 0.0;
                this.progressDelta = 0.0;
                this.contextType = contextType;
                this.contextId = contextId;
            }

            /**
             * Applies the full contribution of one state, ignoring any earlier state.
             */
            public void applyScopeValue(Details details)
            {
                if (details.status == Status.ZERO || details.status == Status.REMOVED)
                {
                    return;
                }
                this.openedDelta = 1;
            }

            /**
             * Example: DONE with estimate 5 sets estimate 5; ZERO or REMOVED leaves 0.
             */
            public void applyEstimateValue(Details details)
            {
                if (details.status == Status.ZERO || details.status == Status.REMOVED)
                {
                    return;
                }
                this.estimateDelta = details.estimate;
            }

            public void applyClosedValue(Details details)
            {
                if (details.status == Status.DONE)
                {
                    this.closedDelta = 1;
                }
            }

            public void applyProgressValue(Details details)
            {
                if (details.status == Status.DONE)
                {
                    this.progressDelta = details.estimate;
                }
            }

            public void applyOpenedDelta(Details current, Details previous)
            {
                if (current.status != previous.status)
                {
                    if (previous.status == Status.ZERO)
                    {
                        this.openedDelta = 1;
                    } else if (current.status == Status.REMOVED)
                    {
                        this.openedDelta = -1;
                    } else if (previous.status == Status.REMOVED)
                    {
                        this.openedDelta = 1;
                    }
                }
            }

            public void applyEstimateDelta(Details current, Details previous)
            {
                if (current.status == Status.REMOVED)
                {
                    if (previous.status != Status.REMOVED)
                    {
                        // Uses the current estimate. In a reclassification step this equals the
                        // previous estimate, because fromReclassification copies it.
                        this.estimateDelta = -current.estimate;
                    }
                } else if (previous.status == Status.ZERO || previous.status == Status.REMOVED)
                {
                    this.estimateDelta = current.estimate;
                } else if (current.estimate != previous.estimate)
                {
                    this.estimateDelta = current.estimate - previous.estimate;
                }
            }

            /**
             * Only the DONE boundary counts: entering DONE gives +1 and leaving it gives -1.
             */
            public void applyCompletedDelta(Details current, Details previous)
            {
                switch (current.status)
                {
                    default:
                        break;
                    case TODO:
                    case REMOVED:
                        if (previous.status == Status.DONE)
                        {
                            this.closedDelta = -1;
                        }
                        break;
                    case DONE:
                        if (previous.status != Status.DONE)
                        {
                            this.closedDelta = 1;
                        }
                        break;
                }
            }

            /**
             * Progress equals the estimate while DONE, so an estimate change on a done task moves
             * progress by the difference.
             */
            public void applyProgressDelta(Details current, Details previous)
            {
                switch (current.status)
                {
                    default:
                        break;
                    case TODO:
                    case REMOVED:
                        if (previous.status == Status.DONE)
                        {
                            this.progressDelta = -current.estimate;
                        }
                        break;
                    case DONE:
                        if (previous.status != Status.DONE)
                        {
                            this.progressDelta = current.estimate;
                        } else
                        {
                            // Example: DONE 4 to DONE 6 gives progress +2.
                            this.progressDelta = current.estimate - previous.estimate;
                        }
                        break;
                }
            }

            public void applyValues(Details details, boolean isBeingRemoved)
            {
                applyScopeValue(details);
                applyEstimateValue(details);
                applyClosedValue(details);
                applyProgressValue(details);
                // For removal, every value is negated so the old context is reduced by what it
                // held.
                if (isBeingRemoved)
                {
                    this.openedDelta *= -1;
                    this.closedDelta *= -1;
                    this.estimateDelta *= -1;
                    this.progressDelta *= -1;
                }
            }

            /**
             * Applies only the change between two states of the same context.
             */
            public void applyDeltas(Details current, Details previous)
            {
                applyOpenedDelta(current, previous);
                applyEstimateDelta(current, previous);
                applyCompletedDelta(current, previous);
                applyProgressDelta(current, previous);
            }
        }

        public ImportProcessor(Entry entry, Scope scope)
        {
            this.entry = entry;
            this.scope = scope;
            Context context = scope.getContext();
            this.project = entry.getTractionId().getProject();
            RapidSelector rs = context.getRapidSelector();
            // If either label cannot be parsed, it stays null and never matches, so status changes
            // for it are not tracked.
            try
            {
                todoLabel = rs.parseLabelName(":todo", this.project);
                doneLabel = rs.parseLabelName(":done", this.project);
            } catch (UnrecognizedLabelException e)
            {
                // A parse failure is printed to the error stream and construction goes on.
                e.printStackTrace(Debug.err);
            }
        }

        /**
         * The removal is recorded first and always. If importEntry then returns early, the entry's
         * stored deltas are dropped and none are added back.
         */
        public void removeAndImport(List<String> fqidsToRemove, List<Map<String,Object>> deltasToAdd)
        {
            removeEntry(fqidsToRemove);
            importEntry(deltasToAdd);
        }

        private void removeEntry(List<String> fqidsToRemove)
        {
            fqidsToRemove.add(String.valueOf(entry.getTractionId().getFqid()));
        }

        /**
         * Starts from the original version against the zero state, so the first step opens the
         * entry and adds its estimate.
         */
        private void importEntry(List<Map<String,Object>> adds)
        {
            // The replay starts from the version named by the entry's original id, not from the
            // entry itself.
            Entry base = getExactEntry(entry.getOriginalId());
            if (base == null)
            {
                reportErrorDuringProcessing("Original version could not be loaded");
                return;
            }
            Details zero = new Details();
            Details prev = zero.fromNew(base);
            // The first state is compared with the zero state; it produces deltas only if its
            // status is no longer ZERO.
            adds.addAll(prev.getDeltas(zero));
            ReferenceSet references = entry.getReferences();
            // Only UPDATES and RECLASSIFIES references are replayed; the rest are skipped.
            ReferenceIterator all = references.getAllReferences(Reference.DIRECTION_BOTH);
            prev.dump();
            while (all.hasNext())
            {
                Reference ref = all.next();
                // References are handled in the order the iterator gives them, and each accepted
                // step becomes the baseline for the next.
                switch (ref.getType().getType())
                {
                    default:
                        break;
                    case ReferenceType.UPDATES:
                    {
                        Debug.sqlimport.println("process edit: " + ref.getDescription() + " [" + ref.getTractionId() + "]");
                        // Each edit is loaded as the exact version its reference names.
                        Entry exact = getExactEntry(ref.getTractionId());
                        // A version that cannot be loaded is skipped, and the next edit is
                        // compared to the last loaded state.
                        if (exact == null)
                        {
                            Debug.logWarning("");
                            break;
                        }
                        Details next = prev.fromEdit(exact);
                        adds.addAll(next.getDeltas(prev));
                        // prev advances only when a version loads, so a skipped edit leaves the
                        // baseline unchanged.
                        prev = next;
                        prev.dump();
                        break;
                    }
                    case ReferenceType.RECLASSIFIES:
                    {
                        Debug.sqlimport.println("process recat: " + ref.getDescription());
                        // When this returns null, the error is reported, prev stays the same and
                        // the state is still dumped.
                        Reclassification recat = references.getReclassification(ref);
                        if (recat != null)
                        {
                            Details next = prev.fromReclassification(recat);
                            adds.addAll(next.getDeltas(prev));
                            prev = next;
                        } else
                        {
                            reportErrorDuringProcessing("Unexpected null Reclassification");
                        }
                        prev.dump();
                        break;
                    }
                }
            }
            // Sets "adds" here too; isTrue later sets it again to the same list.
            scope.setVariable("adds", adds);
        }

        private void reportErrorDuringProcessing(String msg)
        {
            Debug.err.println(
                "Problem during burn.import for " +
                    entry.getTractionId() +
                    ": " +
                    msg);
        }

        /**
         * Loads through the context's default journal request, not the scope's current one.
         * Returns null after logging on an authentication or journal failure, and callers treat
         * null as a step to skip.
         */
        private Entry getExactEntry(TractionId id)
        {
            Context context = scope.getContext();
            CJournalRequest jreq = context.getDefaultJournalRequest();
            Journal journal = context.getJournal();
            try
            {
                return journal.getExactEntry(id, jreq);
            } catch (AuthenticationException | JournalException e)
            {
                Debug.logError(e, "Failed to load exact version of entry " + id);
                return null;
            }
        }

        /**
         * Collects the versions into a map keyed by traction id, so a later version with the same
         * id replaces an earlier one.
         */
        private Map<TractionId,Entry> getHistory(Entry entry, Scope scope)
        {
            Map<TractionId,Entry> history = new HashMap<TractionId, Entry>();
            Context context = scope.getContext();
            CJournalRequest jreq = context.getDefaultJournalRequest();
            Journal journal = context.getJournal();
            try {
                EntryIterator iter = journal.getHistory(entry.getTractionId(), jreq);
                while (iter.hasNext())
                {
                    Entry e = iter.next();
                    history.put(e.getTractionId(), e);
                }
            } catch (AuthenticationException | JournalException e)
            {
                // On failure, the versions read so far are kept and returned, which may be an
                // empty map.
                Debug.logWarning(Debug.sdl, e, "Failed to load history for " + entry);
            }
            return history;
        }

    }
}
