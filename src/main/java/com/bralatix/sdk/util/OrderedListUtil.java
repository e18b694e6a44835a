package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperation;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;

import core.traction.list.OrderedEntryIterator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrderedListUtil {
	public static final String SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT = "_list_context";

	/**
	 * Lazily created weak locks: list keys share four stripes, so unrelated lists can contend, and
	 * the lock for a key may be recreated once it is no longer referenced.
	 */
	private static final Striped<Lock> orderLocks = Striped.lazyWeakLock(4);

	public static final Lock getOrderLock(String listKey) {
		return orderLocks.get(listKey);
	}

	public static final ListContext getListContextForEntry(final ListType listType, final Entry entry) {
		return getListContextForEntry(listType, entry.getContext(), entry.getTractionId());
	}

	public static final ListContext getListContextForEntry(final ListType listType, final Context context, final TractionId entryId) {

		/*
		 *  Note: No data is involved and therefore no connection should be necessary.
		 *  Nonetheless the Context accompanies us throughout the appliance.
		 */
		return context.getSdkFactory().createListContext(listType, String.valueOf(entryId.getOriginal().getFqid()));


	}

	public static final ListContext getListContextForProject(ListType listType, CJournalRequest jrequest) {
		if (jrequest.includesAllProjects()) {
			return getListContextForAllProjects(listType, jrequest.getContext());
		} else {
			Project project = jrequest.getOnlyProject();
			if (project == null) {
				return null;
			}
			return getListContextForProject(listType, jrequest.getContext(), project);
		}
	}

	public static final ListContext getListContextForAllProjects(ListType listType, Context context) {
		// "-1" is the list key used for the scope covering all projects.
		return context.getSdkFactory().createListContext(listType, "-1");
	}

	public static final ListContext getListContextForProject(final ListType listType,
												 			 final Context context, final Project project) {
		Objects.requireNonNull(listType, "ListType");

		if (project == null) {
			return null;
		}

		/*
		 *  Note: No data is involved and therefore no connection should be necessary.
		 *  Nonetheless the Context accompanies us throughout the appliance.
		 */
		return context.getSdkFactory().createListContext(listType, String.valueOf(project.getId()));
	}

	public static final ListContext getListContextForUser(ListType listType, Context context, User user) {
		// Built-in and invalid accounts get no user list, so callers must handle null.
		if ((user != null) && user.isValid() && !user.isBuiltInAccount()) {
			return context.getSdkFactory().createListContext(listType, String.valueOf(user.getId()));
		} else {
			return null;
		}
	}

	public static final void setListContextEntryProperty(NewContentEntry newEntry, String listContextId) {
		SimpleProperties.saveString(newEntry.getProperties(), SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT, listContextId);
	}

	/**
	 * <p>Given a CJournalRequest and an EntryIterator, uses a ListType and the persisted
	 * list orders to create a new EntryIterator where the Entry objects
	 * in the new iterator are placed in the proper order.</p>
	 *
	 * <p>Note that the order defined by <code>listContext</code> is used here, rather than
	 * any other order saved in the EntryIterator.</p>
	 */
	public static final EntryIterator order(CJournalRequest jrequest,
										   EntryIterator iter,
										   ListContext listContext) {
		Context context = jrequest.getContext();
		ListType listType = listContext.getType();

		// Both orders are read once, up front; the iterator built below uses these snapshots and
		// does not re-read them.
		List<Long> entryFqidOrder = listType.getOrder(context, listContext);
		List<Long> separatorOrder = listType.getSeparatorOrder(context, listContext);
		context.getJournal();
		context.getDefaultJournalRequest();

		// Separator fqids absent from the entry order are pushed to the head of a LinkedList, so
		// they end up in reverse of their separator order; for separators 7, 8, 9 with none in the
		// entry order the front becomes 9, 8, 7.
		LinkedList<Long> fakeEntryFqidOrder = new LinkedList<>();
		for (Long separatorFqid : separatorOrder) {
			if (!entryFqidOrder.contains(separatorFqid)
				&& !fakeEntryFqidOrder.contains(separatorFqid)) {
				fakeEntryFqidOrder.push(separatorFqid);
			}
		}
		if (!fakeEntryFqidOrder.isEmpty()) {
			// Inserting at index 0 puts these separators before every entry, and it mutates the
			// list returned by getOrder, so that list must be modifiable.
			entryFqidOrder.addAll(0, fakeEntryFqidOrder);
		}

		//convert list of separator fqids to valid traction ids
		List<TractionId> separatorTractionIdList = separatorOrder.stream().mapToLong(Long::longValue)
																  .mapToObj(context.getSdkFactory()::createTractionId)
																  .filter(TractionId::isValid)
																  .collect(Collectors.toList());
		List<Entry> separators;
		if (separatorTractionIdList.isEmpty()) {
			separators = ImmutableList.of();
		} else {
			JournalRequest separatorsJreq = context.createCleanJournalRequest();
			// The separators are fetched as a side lookup; the order that counts comes from
			// entryFqidOrder, not from this request's sort order.
			separatorsJreq.setSortOrder(100);
			SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(separatorsJreq, ImmutableSet.of("separator"));

			separators = ImmutableList.copyOf(context.getJournal().getEntries(separatorTractionIdList, separatorsJreq));
		}

		// The source iterator is drained fully into a list here, so it is consumed and cannot be
		// iterated again by the caller.
		return new OrderedEntryIterator(new CollectionEntryIterator(iter.stream().collect(Collectors.toList()), iter.getSortOrder()),
										entryFqidOrder, separators);
	}

	/**
	 * Returns the entries represented by the {@link ListContext} and {@link
	 * SdlEvaluator}, with no specific {@link CJournalRequest}. This method
	 * covers this common case and eliminates the need to pass
	 * {@code null} for the journal request (which is a
	 * non-obvious way of specifying this).
	 *
	 * @param listContext holds the context or scope with which to evaluate the
	 * SDL
	 * @param sdlEval an instance of {@code SdlEvaluator}; this method will get
	 * the entries from this object
	 * @return an {@code EntryIterator} representing the entries expressed by the evaluator
	 */
	public static final EntryIterator getEntries(ListContext listContext, SdlEvaluator sdlEval) {
		return getEntries(listContext, sdlEval, null);
	}

	public static final EntryIterator getEntries(ListContext listContext, SdlEvaluator sdlEval,
										  		 CJournalRequest jrequest) {
		if (!sdlEval.isValid()) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}

		sdlEval.getScope().setCurrent(ListContext.class, listContext);
		if (jrequest != null) {
			sdlEval.getScope().setCurrentJournalRequest(jrequest);
		}
		return SdkServiceUtil.getEntriesFromSdlEvaluation(sdlEval);

	}

	/*
	 *  Get an order out of the properties of the entry's project.
	 */
	public static final List<Long> getOrderFromEntry(final Context context, final String propName, final TractionId id) {
		return getOrderFromProject(context, propName, id.getProject());
	}

	/*
	 *  Set an order on the properties of the entry's project.
	 */
	public static final void setOrderInEntry(final Context context,
						 					 final String propName,
						 					 final TractionId eid,
						 					 final List<Long> order) throws AuthenticationException, AdminOperationException {

		setOrderInProject(context, propName, eid.getProject(), order);
	}

	/*
	 *  Get an order from the properties in the project.
	 */
	public static final List<Long> getOrderFromProject(final Context context,
													   final String propName,
													   final Project project) {
		return getFqidsFromGetProperty(project.getSettings(), propName);
	}


	/*
	 *  Set an order on the properties in the project.
	 */
	public static void setOrderInProject(final Context context, final String propName,
										 final Project project, final List<Long> order)
										throws AuthenticationException, AdminOperationException {

		ProjectSettingsChange modProj = context.getSdkFactory().createProjectSettingsChange(project);
		PutProperty newProjProps = modProj.getPropStore();
		submitFqidsInSettingsChange(modProj, newProjProps, propName, order);
	}

	/*
	 *  Get an order from the properties in the journal.
	 */
	public static final List<Long> getOrderFromJournal(final Context context, String propName) {
		GetProperty jourProp = context.getJournal().getJournalProperties();
		return getFqidsFromGetProperty(jourProp, propName);
	}

	/*
	 *  Set an order on the properties in the journal.
	 */
	public static void setOrderInJournal(final Context context,
										 final String propName, final List<Long> order)
									 						  throws AuthenticationException,
									 			 					     AdminOperationException {
		JournalSettingsChange jchange = context.getSdkFactory().createJournalSettingsChange();
		PutProperty fqidsInJournal = jchange.getPropStore();
		submitFqidsInSettingsChange(jchange, fqidsInJournal, propName, order);
	}

	public static List<Long> getOrderFromUser(Context context, String propName, User user) {
		// Users who are invalid or unnamed yield an empty, modifiable list rather than a stored
		// order.
		if (user.isValid() && user.isNamedAccount()) {
			return getFqidsFromGetProperty(user.getUserPreferences(context).getProperties(), propName);
		} else {
			return new ArrayList<Long>();
		}
	}

	public static void setOrderInUser(Context context, String propName, User user, List<Long> fqids)
											  throws AuthenticationException, AdminOperationException {
		// For accounts that are not named, this silently does nothing.
		if (user.isNamedAccount()) {
			UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(user);
			submitFqidsInSettingsChange(change, change.getPropStore(), propName, fqids);
		}
	}

	/*
	 *  Loads a list property and converts its values to fqids; unparsable
	 *  values become -1.
	 */
	private static final List<Long> getFqidsFromGetProperty(final GetProperty props, final String propName) {

		List<String> fqids = SimpleProperties.loadList(props, propName);

		// Values that cannot be parsed become -1 rather than being dropped, so positions are kept.
		return fqids.stream().map(e -> NativeTypeConversion.string2long(e, -1L)).collect(Collectors.toList());

	}

	private static final void submitFqidsInSettingsChange(AdminOperation<?, ? extends AdminOperationException> change,
												PutProperty put,
												String propName, List<Long> newFqids)
												                    throws AuthenticationException, AdminOperationException {
		// The order is written to the property store before submit, and submit persists it.
		SimpleProperties.saveList(put, propName, newFqids, 1);
		change.submit();
	}

	public static boolean worklistContainsEntry(User user, Entry entry) {
		if ((user != null) && (entry != null)) {

			Context context = entry.getContext();
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.tasks.worklist#contains");
			// The entry's original fqid is used, so a copy and its original map to the same
			// worklist.
			sdl.setVariable("fqid", String.valueOf(entry.getOriginalId().getFqid()));
			sdl.getScope().setCurrentUser(user);

			String newValue = sdl.eval();
			return NativeTypeConversion.stringToBoolean(newValue, false);

		} else {
			return false;
		}
	}

	public static Stream<ListContext> getWorklistsForEntry(Entry entry) {
		return getWorklistsForEntry(entry.getContext(), String.valueOf(entry.getOriginalId().getFqid()));
	}

	public static Stream<ListContext> getWorklistsForEntry(Context context, String fqidOfEntry) {
		SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.tasks.worklist#users");
		sdl.setVariable("fqid", fqidOfEntry);
		String commaSeparatedUserIds = sdl.eval();

		// The evaluation result is read as a list of user ids; entries that are not non-negative
		// integers yield null contexts and are filtered out.
		return NativeTypeConversion.string2list(commaSeparatedUserIds)
								   .stream()
								   .map(userIdSpec -> createListContextForWorklist(context, userIdSpec))
								   .filter(Objects::nonNull);
	}

	public static List<User> getWorklistUsersForEntry(Context context, String fqidOfEntry) {
		return getWorklistsForEntry(context, fqidOfEntry)
				.map(listContext -> listContext.getUser(context))
				.collect(Collectors.toList());
	}

	public static ListContext getListContextOfSeparator(Entry separator) {
		return separator.getContext().getSdkFactory().createListContext(
				SimpleProperties.loadString(separator.getProperties(),
				SEPARATOR_ENTRY_PROPERTY_LIST_CONTEXT));
	}

	/**
	 * Creates the worklist {@link ListContext} of the user with the given id.
	 */
	public static final ListContext createListContextForWorklist(final Context context, final int userId) {
		return context.getSdkFactory().createListContext(StandardListType.WORKLIST, String.valueOf(userId));
	}

	public static final ListContext createListContextForWorklist(final Context context, final String userSpec) {
		// MIN_VALUE marks a value that cannot be parsed; it and any negative id are rejected
		// together by the check below.
		int userId = NativeTypeConversion.string2int(userSpec, Integer.MIN_VALUE);
		if (userId >= 0) {
			return createListContextForWorklist(context, userId);
		} else {
			return null;
		}
	}

	/**
	 * Creates the goals {@link ListContext} of the given project, using -1 for an
	 * invalid or missing project.
	 */
	public static final ListContext createListContextForGoals(final Context context, final Project project) {
		int pid;
		if (HasBasicProperties.isInvalidOrNull(project)) {
			// -1 names the goals list used when there is no valid project.
			pid = -1;
		} else {
			pid = project.getId();
		}
		return context.getSdkFactory().createListContext(StandardListType.GOALS, String.valueOf(pid));
	}

	/**
	 * Computes a new list order from an original order, fqids to add and fqids to remove.
	 *
	 * @param originalOrder the current order of the list
	 * @param addFqids fqids to add; those not yet in the list are put at the front
	 * @param removeFqids fqids to remove
	 * @return the new order, or {@code null} if nothing changes
	 */
	public static final List<Long> getUpdatedOrder(Context context, ListContext list,
			List<Long> originalOrder, Set<Long> addFqids, Set<Long> removeFqids) {
		// Set views of the original order make the checks below set-based, so duplicates in
		// originalOrder count once.
		Set<Long> originalAsOtherCollection = ImmutableSet.copyOf(originalOrder);
		// Only fqids not already listed are added, and only fqids actually listed are removed; for
		// an original of 1, 2, adding 2, 3 and removing 5 gives add 3, remove nothing.
		Set<Long> addThese = ImmutableSet.copyOf(Sets.difference(addFqids, originalAsOtherCollection));
		Set<Long> removeThese = ImmutableSet.copyOf(Sets.intersection(removeFqids, originalAsOtherCollection));

		// A null result tells the caller that the list is unchanged, so no write is needed.
		if (addThese.isEmpty() && removeThese.isEmpty()) {
			return null;
		}

		// Capacity estimate: for an original of 1, 2, 3, adding 4 and removing 2 gives 1 + 3 - 1 =
		// 3.
		List<Long> newOrder = new ArrayList<>((addThese.size() + originalAsOtherCollection.size()) - removeThese.size());

		// New fqids go first, ahead of the existing order.
		newOrder.addAll(addThese);
		if (removeThese.isEmpty()) {
			// With nothing to remove, the original list is copied as is, duplicates included.
			newOrder.addAll(originalOrder);
		} else {
			// This walks the ImmutableSet, which keeps first-seen order, so the relative order
			// survives but duplicates are collapsed.
			for (Long fqid : originalAsOtherCollection) {
				if (!removeThese.contains(fqid)) {
					newOrder.add(fqid);
				}
			}
		}

		return newOrder;

	}

	/**
	 * Updates the member entries within a {@link ListContext} using the ordering mechanism behind the scenes.
	 */
	public static void updateListMembersInOrder(final Context context, final ListContext list,
	                                            final Set<? extends Entry> add, final Set<? extends Entry> remove)
												                  throws AuthenticationException, SubmitException, AdminOperationException {

		// Linked sets keep the caller's iteration order, and that order becomes the order in which
		// new fqids are placed at the front.
		Set<Long> addNormal = new LinkedHashSet<>();
		Set<Long> addSeparators = new LinkedHashSet<>();
		Set<Long> removeNormal = new LinkedHashSet<>();
		Set<Long> removeSeparators = new LinkedHashSet<>();

		if (add != null) {
			for (Entry e : add) {
				if (e.isSeparator()) {
					addSeparators.add(e.getOriginalId().getFqid());
				} else {
					addNormal.add(e.getOriginalId().getFqid());
				}
			}
		}

		if (remove != null) {
			for (Entry e : remove) {
				if (e.isSeparator()) {
					removeSeparators.add(e.getOriginalId().getFqid());
				} else {
					removeNormal.add(e.getOriginalId().getFqid());
				}
			}
		}

		ListType type = list.getType();

		// Normal entries and separators are kept in two separate orders, each updated through its
		// own callback.
		type.setOrder(context, list, currentOrder ->
			getUpdatedOrder(context, list, currentOrder, addNormal, removeNormal)
		);

		type.setSeparatorOrder(context, list, currentOrder ->
			getUpdatedOrder(context, list, currentOrder, addSeparators, removeSeparators)
		);
	}

	/**
	 * Creates a set of {@link ListContext}s from the entries of an {@link EntryIterator}
	 * based on the passed {@link ListType}.
	 */
	public static final Set<ListContext> createListsFromEntries(EntryIterator iter, ListType listType) {
		Objects.requireNonNull(listType, "ListType");

		return iter.stream()
					.map(listType::createListContext)
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());
	}


}
