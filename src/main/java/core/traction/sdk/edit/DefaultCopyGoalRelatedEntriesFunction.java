/*
 * Collects what to copy with a goal: its owned milestones, its owned tasks, optionally other
 * entries tagged with the goal's label, and optionally entries that reference the goal through
 * configured verbs. These are concatenated in that order. Only the goal hook is overridden, so
 * other entry types get the base class's empty result. Instances come from getInstance or
 * getDefaultInstance, which share one object for the default options.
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
	 * Reads copy_goal_include from the entry's class configuration and passes the class's
	 * content-index eligibility as the default argument.
	 */
	private static final Predicate<Entry> DEFAULT_ENTRY_TAGGED_ENTRIES_CUSTOM_FILTER = (entry) -> {
			EntryClass entryClass = entry.getEntryClass();
			if (SimpleProperties.loadBoolean(
					entryClass.getConfiguration(), 
					ENTRY_CLASS_PROP_NAME_COPY_GOAL_INCLUDE,
					entryClass.isEligibleForContentIndexEntryType()
			)) {
				return true;
			} else {
				return false;
			}
		};
	
	public static final DefaultCopyGoalRelatedEntriesFunction getInstance(Options options) {
		// Compares by identity, so only the OPTIONS_DEFAULT object itself gets the shared
		// instance. Any other Options, even one that behaves the same, gets a new object.
		if (options == OPTIONS_DEFAULT) {
			return getDefaultInstance();
		} else {
			return new DefaultCopyGoalRelatedEntriesFunction(options);
		}
	}
	 
	public static final DefaultCopyGoalRelatedEntriesFunction getDefaultInstance(){
		return DEFAULT_INSTANCE;
	}	
	
	private static final Options OPTIONS_DEFAULT = new Options() {
		public final boolean includeOtherEntryTagged() {return true;}
		public final Set<String> getRelatedVerbNames() {return Collections.singleton("relates");}
	};
	
	/**
	 * Must stay after OPTIONS_DEFAULT; static fields initialize in order, so moving it above would
	 * build the shared instance with null options.
	 */
	private static final DefaultCopyGoalRelatedEntriesFunction DEFAULT_INSTANCE = new DefaultCopyGoalRelatedEntriesFunction(OPTIONS_DEFAULT);

	private final Options options;
	
	private DefaultCopyGoalRelatedEntriesFunction(Options options) {
		this.options = options;
	}
	
	@Override
	protected final EntryIterator getRelatedEntriesForGoal(final Entry goalEntry) {
		// Starts from a clean request sorted oldest first. Each query below takes its own copy, so
		// the search and filter added for the tagged query do not carry over to the milestone,
		// task or reference queries.
		JournalRequest baseJrequest = goalEntry.getJournalRequest().getContext().createCleanJournalRequest();
		baseJrequest.setSortOrder(CJournalRequest.SORT_OLDEST_FIRST);
		List<EntryIterator> all = new ArrayList<EntryIterator>();
		all.add(goalEntry.getOwnedMilestones(baseJrequest.copy()).getAllEntries());
		all.add(goalEntry.getOwnedTasks(baseJrequest.copy()).getAllEntries());
		if (options.includeOtherEntryTagged()) {
			all.add(
					getRelatedByEntryTag(
							goalEntry, 
							getJournalRequestForEntryTaggedQuery(baseJrequest)
					)
			);
		}
		// A null or empty verb set skips the reference lookup entirely.
		if (!CollectionsUtil.isNullOrEmpty(options.getRelatedVerbNames())) {
			all.add(
					getRelatedEntries(
							baseJrequest.copy(), 
							goalEntry, 
							options.getRelatedVerbNames()
					)
			);
		}
		return new ConcatenatedEntryIterator(all);
	}
	
	/**
	 * Builds the request for the tagged-entries lookup from a fresh copy of the base request. It
	 * applies the search string and the include-property filter, then turns the search on.
	 */
	private final CJournalRequest getJournalRequestForEntryTaggedQuery(JournalRequest baseJrequest) {
		// Create query that will return entries tagged with the goal, not including 
		// milestones and tasks
		JournalRequest jreq = baseJrequest.copy();
		try {
			Context context = baseJrequest.getContext();
			jreq.setSearch(
					context.getSdkFactory().createInfixExpression(
							DEFAULT_ENTRY_TAGGED_ENTRIES_SEARCH,
							2, 
							(Project) null					
					)
			);
			jreq.setCustomFilter(
					DEFAULT_ENTRY_TAGGED_ENTRIES_CUSTOM_FILTER
			);
			jreq.setSearchActive(true);
		} catch (InvalidSearchException isex) {
			Debug.logWarning(Debug.edit, isex , "Failed to create filter expression for tagged query");
		}
		return jreq;
	}
	
	/**
	 * Supplies the two switches read by getRelatedEntriesForGoal: whether to add label-tagged
	 * entries, and which verbs to follow for incoming references.
	 */
	public interface Options {
		public boolean includeOtherEntryTagged();
		public Set<String> getRelatedVerbNames();
	}

}
