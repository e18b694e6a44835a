/*
 * Collects the entries related to a goal entry so they can be copied along with it. It gathers
 * four groups, in order: the goal's owned milestones, its owned tasks, entries tied to it by entry
 * tag, and entries reached through the configured relationship verbs. Each group gets its own copy
 * of one clean, sorted journal request, so settings on one query don't reach the others. The
 * `Options` instance decides whether the last two groups are included, and the result is one
 * concatenated iterator.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class DefaultCopyGoalRelatedEntriesFunction extends AbstractCopyRelatedEntriesFunction {
    
    private static final String DEFAULT_ENTRY_TAGGED_ENTRIES_SEARCH = "NOT x(task,milestone)";

    public static final String ENTRY_CLASS_PROP_NAME_COPY_GOAL_INCLUDE = "copy_goal_include";
    
    /**
     * An entry passes when its class configuration property `copy_goal_include` is true; when the
     * property is not set, the class's eligibility for the content index decides.
     */
    private static final Predicate<Entry> DEFAULT_ENTRY_TAGGED_ENTRIES_CUSTOM_FILTER = entry -> {
        EntryClass entryClass = entry.getEntryClass();
        return SimpleProperties.loadBoolean(entryClass.getConfiguration(), ENTRY_CLASS_PROP_NAME_COPY_GOAL_INCLUDE, entryClass.isEligibleForContentIndexEntryType());
    };

    
    public interface Options {
        
        boolean includeOtherEntryTagged();
        
        Set<String> getRelatedVerbNames();

    }
    
    /**
     * Must be initialized before `DEFAULT_INSTANCE` below, because static fields initialize in
     * order and the default instance would otherwise capture a null `Options`.
     */
    private static final Options OPTIONS_DEFAULT = new Options() {
        
        @Override
        public final boolean includeOtherEntryTagged() {
            return true;
        }
        
        @Override
        public final Set<String> getRelatedVerbNames() {
            return Collections.singleton("relates");
        }
    };
    
    /**
     * Passing the default options returns the shared default instance instead of a new one; any
     * other `Options` gets a fresh instance.
     */
    public static final DefaultCopyGoalRelatedEntriesFunction getInstance(Options options) {
        if (options == DefaultCopyGoalRelatedEntriesFunction.OPTIONS_DEFAULT) {
            return DefaultCopyGoalRelatedEntriesFunction.getDefaultInstance();
        } else {
            return new DefaultCopyGoalRelatedEntriesFunction(options);
        }
    }
    
    private static final DefaultCopyGoalRelatedEntriesFunction DEFAULT_INSTANCE = new DefaultCopyGoalRelatedEntriesFunction(OPTIONS_DEFAULT); 

    public static final DefaultCopyGoalRelatedEntriesFunction getDefaultInstance() {
        return DefaultCopyGoalRelatedEntriesFunction.DEFAULT_INSTANCE;
    }

    private final Options options;
    
    private DefaultCopyGoalRelatedEntriesFunction(Options options) {
        this.options = options;
    }
    
    @Override
    protected final EntryIterator getRelatedEntriesForGoal(Entry goalEntry) {
        // Sort order 1 is set once on the base request; every query below works on its own
        // `copy()`, so the tagged query's search and filter stay off the other queries.
        JournalRequest baseJrequest = goalEntry.getJournalRequest().getContext().createCleanJournalRequest();
        baseJrequest.setSortOrder(1);
        List<EntryIterator> all = new ArrayList<>();
        all.add(goalEntry.getOwnedMilestones(baseJrequest.copy()).getAllEntries());
        all.add(goalEntry.getOwnedTasks(baseJrequest.copy()).getAllEntries());
        if (options.includeOtherEntryTagged()) {
            // Entry-tagged entries are limited by the search and class filter built in
            // `getJournalRequestForEntryTaggedQuery`.
            all.add(getRelatedByEntryTag(goalEntry, getJournalRequestForEntryTaggedQuery(baseJrequest)));
        }
        // A null or empty verb set skips the relationship query entirely.
        if (!CollectionsUtil.isNullOrEmpty(options.getRelatedVerbNames())) {
            all.add(getRelatedEntries(baseJrequest.copy(), goalEntry, options.getRelatedVerbNames()));
        }
        return new ConcatenatedEntryIterator(all);
    }
    
    private final CJournalRequest getJournalRequestForEntryTaggedQuery(JournalRequest baseJrequest) {
        JournalRequest jreq = baseJrequest.copy();
        try {
            Context context = baseJrequest.getContext();
            // If building the infix expression throws, none of the three settings below are
            // applied, and the method returns a plain copy of the base request after logging a
            // warning.
            jreq.setSearch(context.getSdkFactory().createInfixExpression(DEFAULT_ENTRY_TAGGED_ENTRIES_SEARCH, 2, (Project) null, context));
            jreq.setCustomFilter(DEFAULT_ENTRY_TAGGED_ENTRIES_CUSTOM_FILTER);
            jreq.setSearchActive(true);
        } catch (InvalidSearchException e) {
            Debug.logWarning(Debug.edit, e, "Failed to create filter expression for tagged query");
        }
        return jreq;
    }
}
