package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.ConsumersUtil;

import core.traction.sdk.edit.AbstractRelatedEntryCopyOperation;
import core.traction.sdk.edit.CopyEntryModifiers;
import core.traction.sdk.edit.DefaultCopyGoalRelatedEntriesFunction;
import core.traction.sdk.edit.GenericRelatedEntryCopyOperation;
import core.traction.sdk.edit.RelatedEntryCopyOperation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An entry source that creates new entry copies on template entries.
 * This form behaves slightly differently than the standard copy form, 
 * copying related entries and shifting their start/due dates.
 */
public class CopyGoalSource extends EntrySource {
	
	//##############################################################
	// static methods
	//##############################################################
	
	/**
	 * Returns a map from original assignees to replacement assignees, read from
	 * the numbered "assignee_original_N" / "assignee_replace_N" fields.
	 * 
	 * @param values values holding the assignee fields
	 */
	public static final Map<User, User> getAssigneeMap(AbstractEntrySource source, GetProperty values) {
		// Pairs are read from 1 upward and the scan stops at the first index where either field is
		// missing, so a gap ends it. For example, fields _1 and _2 present but _3 absent read two
		// pairs.
		Map<User, User> assigneeMap = new HashMap<User, User>(); 
		int i = 1;
		String originalKeyName = "assignee_original_" + i;
		String replacementKeyName = "assignee_replace_" + i;
		Collection<String> keys = source.getFieldNames();
		while (keys.contains(originalKeyName) && keys.contains(replacementKeyName)) {
			// look for the source and target users (the first non-empty, valid in each case)
			User originalAssignee = getFirstValidNamedUser(source.getContext(), values, originalKeyName);
			// Rows without a valid original user are skipped. The replacement may be null, which
			// maps that user to null.
			if (originalAssignee != null) {
				User replacementAssignee = getFirstValidNamedUser(source.getContext(), values, replacementKeyName);
				assigneeMap.put(originalAssignee, replacementAssignee);
			}
			// continue the scan
			i++;
			originalKeyName = "assignee_original_" + i;
			replacementKeyName = "assignee_replace_" + i;
		}
		return assigneeMap;
	}
	
	public static final Consumer<NewEntry> getDueAndStartDateModifier(Entry templateEntry, Entry newEntry) {
		// calculate the relative date using the old/new due dates
		UTCDisplayDate oldDueDate = templateEntry.getDueDate();
		UTCDisplayDate newDueDate = newEntry.getDueDate();
		
		// can't change the dates if one is null
		if (oldDueDate != null && newDueDate != null) {
			// difference is always long, and negative or positive
			long days = DateUtil.getDistanceInDays(oldDueDate.getAdjustedDate(), newDueDate.getAdjustedDate());
			// use the same modifier for both
			Function<GetProperty, GetProperty> datePropNsUpdateProvider = CopyEntryModifiers.getStandardDateTranslationEntryPropertyUpdateProvider(days); 
			Consumer<NewEntry> due = CopyEntryModifiers.getEntryPropertyModifier(
					ImmutableSet.of("milestone", "task"), "due", datePropNsUpdateProvider);
			Consumer<NewEntry> start = CopyEntryModifiers.getEntryPropertyModifier(
					ImmutableSet.of("task"), "start", datePropNsUpdateProvider);
			return due.andThen(start);
		} else {
			// Null means no date shift; the combine in getNewEntryModifier receives it as it is.
			return null;
		}
	}

	private static final User getFirstValidNamedUser(Context context, GetProperty values, String key) {
		// Takes the first id in the comma-style list that parses to a value of zero or more and
		// names a valid user; returns null when there is none.
		return StringUtil.getTrimmedNonEmptyListElements(SimpleProperties.loadString(values, key))
		.mapToInt(NativeTypeConversion.STRING2INT)
		.filter(id -> id >= 0)
		.mapToObj(id -> context.getSdkFactory().createUser(id))
		.filter(User::isValid)
		.findFirst()
		.orElse(null);
	}

	//##############################################################
	// methods
	//##############################################################

	public CopyGoalSource(Context context, Configuration factoryConfig,
		FormDefinition definition, GetProperty formSourceConfig, Parameters params) {
		super(context, factoryConfig, definition, formSourceConfig, params);
	}
	
	@Override
	protected void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
		// apply the to do action for new (non-edit) entries when needed
		if (!(entry instanceof NewEdit)) {
			// Edits are skipped, so only newly created entries are moved into "to do". This
			// happens before the base handling.
			applyTodoActionIfNecessary(entry);
		}

		// then - action after
		super.onSuccessfulSubmission(values, entry, errors);
	}
	
	@Override
	protected final RelatedEntryCopyOperation getRelatedEntryCopySource(NewContentEntry entry, GetProperty values,
			GetPutProperty errors) {
		// Related entries are copied only when the new entry came from a template.
		if (!entry.isFromTemplate()) {
			return null;
		} else {
			try {
				Entry templateEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(context, entry.getTemplateId());
				Entry newEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(context, entry.getNewRecordId());
				return GenericRelatedEntryCopyOperation.createInstance(
						templateEntry, newEntry,
						getRelatedEntriesFunction(),
						// updates assigned + date relationship between template and new entry
						getNewEntryModifier(templateEntry, newEntry, values)
						);
			} catch (Exception e) {
				// A failure is reported in errors and returns null, so the entry is kept but its
				// related entries are not copied.
				errors.putProperty("_entry", "There was an unexpected error that prevented related entries from being copied: " + e.getMessage());
				Debug.logError(e, "Unexpected error creating GenericRelatedEntryCopyOperation");
				return null;
			}
		}
	}
	
	private final void applyTodoActionIfNecessary(NewContentEntry entry) {
		// we attempt to move it into a "to do" state unless its status is open or mixed
		try {

			Entry newGoal = AbstractRelatedEntryCopyOperation.tryToLoadEntry(context, entry.getNewRecordId());

			// check status
			switch (CompletionStatus.getLabeledStatus(newGoal)) {
			case OPEN:
			case MIXED:
				break;
			default:
				// otherwise, drop into "to do" by applying the todo action
				NewSingleReclassify reclassification = context.getJournal()
						.getJournalProperties().getCustomLabelActionSet(context).getTodoAction()
						.getReclassification(newGoal, newGoal.getTitleItem());
				reclassification.submit();
				break;
			}
		} catch(CustomLabelActionExecuteException | SubmitException e) {
			// A failed reclassification is only logged; the submission still counts as successful.
			Debug.logWarning(Debug.forms, e, "Failed to mark the entry "+entry.getNewRecordId()+" :\"to do\"");
		}
	}

	/**
	 * Returns the function used to find the related entries to copy.
	 */
	protected Function<Entry, EntryIterator> getRelatedEntriesFunction() {
		return DefaultCopyGoalRelatedEntriesFunction.getDefaultInstance();
	}

	/**
	 * Default is to update new entry based on selected ("assigned to") user list items,
	 * and the relative duration between the template and the new goal.
	 */
	protected Consumer<NewEntry> getNewEntryModifier(Entry templateEntry, Entry newEntry,
			GetProperty values) {
		Consumer<NewEntry> ret = getAssigneeUpdater(values);
		ret = ConsumersUtil.combine(ret, getDueAndStartDateModifier(templateEntry, newEntry));
		return ret;
	}

	protected final Consumer<NewEntry> getAssigneeUpdater(GetProperty values) {
		Map<User, User> assigneeMap = getAssigneeMap(this, values);
		// Null means no assignee update; the mapping is applied only to "assigned" on tasks.
		if (assigneeMap.isEmpty()) {
			return null;
		} else {
			return CopyEntryModifiers.getStandardUsersEntryPropertyModifier(Collections.singleton("task"),
					"assigned", assigneeMap);
		}
	}
}
