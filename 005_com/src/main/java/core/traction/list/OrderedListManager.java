/*
 * Works out the display order of task-style lists (milestone tasks, goal tasks, goal milestones,
 * user worklists and goal lists) and stores that order as lists of fqids in settings properties. A
 * list context's type picks where the order lives: project settings for entry-based lists, user
 * preferences for worklists, and project or journal settings for goal lists. getOrder and setOrder
 * route reads and writes to those stores, while order combines the stored order with separator
 * entries to wrap an entry iterator. Other methods run SDL templates to find a list's current
 * members or the lists an entry belongs to.
 */
package core.traction.list;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperation;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrderedListManager {

	public static final String SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT = "_list_context";

	/**
	 * Template adapter that the SDL evaluator calls for each result entry; entries are taken from
	 * the scope, and a scope with no current entry is skipped.
	 */
	private static abstract class EntryCallback implements Template {
		@Override
		public void eval(Scope scope, PrintWriter out) throws IOException {
			Entry entry = scope.getCurrentEntry();
			if (entry != null) {
				onEntry(entry);
			}
		}
		public abstract void onEntry(Entry entry);
	}

	/**
	 * Records the fqids of entries in the order the template visits them; getFqids hands back the
	 * live list rather than a snapshot.
	 */
	private static class FqidCollector extends EntryCallback {
		private ArrayList<Long> fqids = new ArrayList<Long>();

		@Override
		public void onEntry(Entry entry) {
			fqids.add(entry.getTractionId().getFqid());
		}

		public ArrayList<Long> getFqids() {
			return fqids;
		}
	}

	/**
	 * Separator positions are kept under their own property name and merged into the list order
	 * before wrapping. For example, with order [5,7] and separators [9,11], 9 goes to the head and
	 * then 11 goes to the head, giving [11,9,5,7]. A separator that cannot be loaded is left out
	 * of the extras, but its fqid stays in the order.
	 */
	public static final EntryIterator order(Context context, EntryIterator iter, ListContext listContext) {
		List<Long> order = getOrder(context, listContext);
		List<Long> separators = getOrder(context, listContext, listContext.getPropertyNameOfSeparators());
		Journal journal = context.getJournal();
		CJournalRequest jreq = context.getDefaultJournalRequest();
		// The map step changes order as a side effect, so collect must finish before order is
		// passed to the iterator below.
		List<Entry> separatorEntries = separators.stream().map(fqid -> {
			if (!order.contains(fqid)) {
				order.add(0, fqid); // insert separator at head of list if not included
			}
			try {
				return journal.getEntry(Engine.atoms.getEntryId(fqid), jreq);
			} catch (Exception e) {
				return null;
			}
		}).filter(Objects::nonNull).collect(Collectors.toList());

		return new OrderedEntryIterator(iter, order, separatorEntries);
	}

	/**
	 * Runs the SDL template for the list's type with its id bound, and gathers the fqids of the
	 * entries it produces. A type with no case here yields an empty list without evaluating
	 * anything.
	 */
	public static final List<Long> getFqids(Context context, ListContext listContext) {
		SdlFactory sdl = context.getSdlFactory();
		SdlEvaluator evaluator = null;
		switch (listContext.getType()) {
			case MILESTONE: {
				evaluator = sdl.createSdlEvaluator(context, "com.bralatix.sdl.tasks.tasks#tasks-results");
				evaluator.setVariable("msid", listContext.getId());
				break;
			}
			case GOAL: {
				evaluator = sdl.createSdlEvaluator(context, "com.bralatix.sdl.tasks.tasks#tasks-results");
				evaluator.setVariable("goalid", listContext.getId());
				break;
			}
			case GOAL_MILESTONES: {
				evaluator = sdl.createSdlEvaluator(context, "com.bralatix.sdl.tasks.tasks#milestones-results");
				evaluator.setVariable("goalid", listContext.getId());
				break;
			}
			case WORKLIST: {
				evaluator = sdl.createSdlEvaluator(context, "com.bralatix.sdl.tasks.worklist#results");
				evaluator.setVariable("userid", listContext.getId());
				break;
			}
			case GOALS: {
				evaluator = sdl.createSdlEvaluator(context, "com.bralatix.sdl.tasks.tasks#goals-results");
				Scope scope = evaluator.getScope();
				// Goal lists are not keyed by an id; instead the scope's journal request is
				// narrowed to one project, or its project filter is cleared when all projects are
				// wanted.
				JournalRequest jreq = scope.getCurrentJournalRequest().copy();
				if (listContext.isAllProjects()) {
					jreq.setProjects(null);
				} else {
					jreq.setProject(listContext.getProject());
				}
				scope.setCurrentJournalRequest(jreq);
				break;
			}
			default: {
				break;
			}
		}
		if (evaluator != null) {
			FqidCollector fqids = new FqidCollector();
			// The collector is bound as the "*entry" variable, so the template calls it once per
			// result entry; the list context is also put in scope for the template to read.
			evaluator.getScope().setCurrent(ListContext.class, listContext);
			evaluator.setVariable("*entry", fqids);
			evaluator.eval();
			return fqids.getFqids();
		} else {
			return new ArrayList<Long>();
		}
	}

	/**
	 * Returns true only when a stored order exists and holds at least one fqid.
	 */
	public static final boolean hasOrder(Context context, ListContext listContext) {
		List<Long> order = getOrder(context, listContext);
		return order != null && !order.isEmpty();
	}

	public static final List<Long> getOrder(Context context, ListContext listContext) {
		return getOrder(context, listContext, listContext.getPropertyName());
	}
	
	/**
	 * Milestone, goal and goal-milestone lists read from the settings of the project that owns the
	 * context's entry. Worklists read from the user's preferences. Goal lists read from journal
	 * properties when they cover all projects, and from project settings otherwise. Any other type
	 * returns null.
	 */
	public static final List<Long> getOrder(Context context, ListContext listContext, String propertyName) {
		List<Long> ret = null;
		switch (listContext.getType()) {
			case MILESTONE:
			case GOAL:
			case GOAL_MILESTONES: {
				ret = getOrderFromEntry(context, propertyName, listContext.getTractionId());
				break;
			}
			case WORKLIST: {
				ret = getOrderFromUser(context, propertyName, listContext.getUser());
				break;
			}
			case GOALS: {
				if (listContext.isAllProjects()) {
					ret = getOrderFromJournal(context, propertyName);
				} else {
					ret = getOrderFromProject(context, propertyName, listContext.getProject());
				}
				break;
			}
		}
		return ret;	
	}
	
	public static final void setOrder(Context context, ListContext listContext, List<Long> newOrder) throws AuthenticationException, SettingsChangeException {
		setOrder(context, listContext, listContext.getPropertyName(), newOrder);
	}
	
	/**
	 * Uses the same routing as getOrder. A failed submit comes back as an IllegalStateException
	 * from submitFqidsInSettingsChange rather than as the declared checked exceptions.
	 */
	public static final void setOrder(Context context, ListContext listContext, String propertyName, List<Long> newOrder) throws AuthenticationException, SettingsChangeException {
		switch (listContext.getType()) {
			case MILESTONE:
			case GOAL:
			case GOAL_MILESTONES: {
				setOrderInEntry(context, propertyName, listContext.getTractionId(), newOrder);
				break;
			}
			case WORKLIST: {
				setOrderInUser(context, propertyName, listContext.getUser(), newOrder);
				break;
			}
			case GOALS: {
				if (listContext.isAllProjects()) {
					setOrderInJournal(context, propertyName, newOrder);
				} else {
					setOrderInProject(context, propertyName, listContext.getProject(), newOrder);
				}
				break;
			}
		}
	}

	// apis

	private static final List<Long> getOrderFromEntry(Context context, String listPropertyName, TractionId entryId) {
		return getOrderFromProject(context, listPropertyName, entryId.getProject());
	}
	
	private static final void setOrderInEntry(Context context, String listPropertyName, TractionId entryId, List<Long> newOrder)
			throws AuthenticationException, SettingsChangeException {
		setOrderInProject(context, listPropertyName, entryId.getProject(), newOrder);
	}
	
	private static final List<Long> getOrderFromProject(Context context, String listPropertyName, Project project) {
		return getFqidsFromGetProperty(project.getSettings(context), listPropertyName);
	}
	
	private static void setOrderInProject(Context context, String listPropertyName, Project project, List<Long> newOrder)
			throws AuthenticationException, SettingsChangeException {
		ProjectSettingsChange change = context.getSdkFactory().createProjectSettingsChange(context, project);
		submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
	}
	
	private static final List<Long> getOrderFromJournal(Context context, String listPropertyName) {
		return getFqidsFromGetProperty(context.getJournal().getJournalProperties(), listPropertyName);
	}
	
	private static void setOrderInJournal(Context context, String listPropertyName, List<Long> newOrder)
			throws AuthenticationException, SettingsChangeException {
		JournalSettingsChange change = context.getSdkFactory().createJournalSettingsChange(context);
		submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
	}
	
	/**
	 * Invalid and visitor users have no stored order and get an empty list.
	 */
	private static List<Long> getOrderFromUser(Context context, String listPropertyName, User user) {
		if (user.isValid() && !user.isVisitor()) {
			return getFqidsFromGetProperty(user.getUserPreferences().getProperties(context), listPropertyName);
		} else {
			return new ArrayList<Long>();
		}
	}
	
	/**
	 * For invalid or visitor users nothing is saved and no error is raised.
	 */
	private static void setOrderInUser(Context context, String listPropertyName, User user, List<Long> newOrder) {
		if (user.isValid() && !user.isVisitor()) {
			UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context, user);
			submitFqidsInSettingsChange(change, change.getPropStore(), listPropertyName, newOrder);
		}
	}

	// not implemented, always returns null
	public static Collection<Entry> getListSeparators(ListContext listContext) {
		return null;
	}
	
	// utils

	private static final List<Long> getFqidsFromGetProperty(GetProperty get, String listPropertyName) {
		List<String> order = SimpleProperties.loadList(get, listPropertyName);
		return order.stream().map(s -> NativeTypeConversion.string2long(s, -1L)).collect(Collectors.toList());
	}

	private static final void submitFqidsInSettingsChange(
	        AdminOperation<?, ? extends AdminOperationException> change,
			PutProperty put,
			String listPropertyName,
			List<Long> newFqids
	) {
			// The new list is written into the change's property store first, and is only applied
			// when submit succeeds.
			SimpleProperties.saveList(put, listPropertyName, newFqids, 1);
			// Submit failures are logged and rethrown unchecked, so callers of setOrder can tell the
			// save failed.
			try {
				change.submit();
			} catch (AuthenticationException e) {
				// Authentication failures are logged as warnings on the lists channel, and other
				// admin failures as errors.
				Debug.logWarning(Debug.lists, e, "Failed to apply settings change for list ordering operation");
				throw new IllegalStateException("Failed to apply settings change for list ordering operation", e);
			} catch (AdminOperationException e) {
				Debug.logError(e, "Failed to apply settings change for list ordering operation");
				throw new IllegalStateException("Failed to apply settings change for list ordering operation", e);
			}
	}

	/**
	 * Separators belong only to the single list named in their own property. Other entries gather
	 * lists from their system labels, where ListContext_ drops labels it does not recognise, and
	 * from every user worklist that holds the entry. Goals also belong to their project's goal
	 * list and to the all-projects goal list. The result is a lazy stream, so the worklist
	 * template runs when the caller consumes it.
	 */
	public static Stream<ListContext> getListContextsForEntry(Context context, Entry entry) {
		String entryType = entry.getCustomEntryType(); // goals, milestones or tasks, plus separators
		if ("separator".equals(entryType)) {
			return Stream.of(getListContextOfSeparator(entry)).filter(Objects::nonNull); // fast track with no labels
		}
		Item titleItem = entry.getTitleItem();
		Stream<ListContext> listsFromLabels = titleItem.getSystemLabels().stream().map(label -> label.getLabelName())
				.map(labelName -> ListContext_.fromLabelName(entryType, labelName)).filter(Objects::nonNull);
		Stream<ListContext> listsFromWorklists = getWorklistsForEntry(context, String.valueOf(entry.getTractionId().getFqid())); // worklists
		Stream<ListContext> ret = Stream.concat(listsFromLabels, listsFromWorklists);
		if ("goal".equals(entryType)) {
			// add two goal lists
			ListContext projectGoals = ListContext_.goals(entry.getTractionId().getProject());
			// A null project stands for the goal list that spans all projects.
			ListContext allGoals = ListContext_.goals(null);
			ret = Stream.concat(ret, Stream.of(projectGoals, allGoals));
		}
		return ret;
	}

	/**
	 * The template returns user ids joined by commas; for example "4,9" yields two worklist
	 * contexts, and ids that ListContext_ rejects are dropped.
	 */
	public static Stream<ListContext> getWorklistsForEntry(Context context, String fqid) {
		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.tasks.worklist#users");
		evaluator.setVariable("fqid", fqid);
		String commaSeparatedUserIds = evaluator.eval();
		return NativeTypeConversion.string2list(commaSeparatedUserIds).stream()
		                    .map(userId -> ListContext_.worklist(userId))
		                    .filter(Objects::nonNull);
	}

	public static ArrayList<User> getWorklistUsersForEntry(Context context, String fqid) {
		return getWorklistsForEntry(context, fqid)
		        .map(listContext -> listContext.getUser())
		        .collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Returns null when the separator has no stored list context.
	 */
	public static ListContext getListContextOfSeparator(Entry separator) {
		String listContextName = SimpleProperties.loadString(separator.getProperties(), SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT, null);
		return listContextName != null ? ListContext_.parse(listContextName) : null;
	}


}
