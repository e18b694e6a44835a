package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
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

public class CopyGoalSource extends EntrySource {

  /**
   * Pairs assignee_original_N with assignee_replace_N from 1 upward, stopping at the first N where
   * either field is missing.
   */
  public static final Map<User, User> getAssigneeMap(final AbstractEntrySource source,
      final GetProperty values) {
    Map<User, User> map = new HashMap<>();
    // setup beginning field names
    int i = 1;
    String originalKeyName = "assignee_original_" + i;
    String replacementKeyName = "assignee_replace_" + i;
    // continue while assignee_original_x and assignee_replace_x are present
    Collection<String> keys = source.getFieldNames();
    while (keys.contains(originalKeyName) && keys.contains(replacementKeyName)) {
      // first valid assignee found from assignee_original_x
      User originalAssignee = getFirstValidNamedUser(source.getContext(), values,
          originalKeyName);
      // Rows whose original names no valid user are skipped; a later row with the same original
      // overwrites an earlier one.
      if (originalAssignee != null) {
        User replacementAssignee = getFirstValidNamedUser(source.getContext(), values,
            replacementKeyName);
        // replacement value can be null
        map.put(originalAssignee, replacementAssignee);
      }
      i++;
      originalKeyName = "assignee_original_" + i;
      replacementKeyName = "assignee_replace_" + i;
    }
    return map;
  }

  /**
   * Returns a Consumer that shifts dates by the difference in days between the due dates of the
   * two entries given:
   * <ul>
   * <li>Tasks: "start" and "due" dates</li>
   * <li>Milestones: "due" dates</li>
   * </ul>
   *
   * @param templateEntry the source entry.
   * @param newEntry the destination entry.
   * @return a Consumer that takes a NewEntry argument, or null if either entry has no due date.
   */
  public static final Consumer<NewEntry> getDueAndStartDateModifier(final Entry templateEntry,
      final Entry newEntry) {
    UTCDisplayDate oldDueDate = templateEntry.getDueDate();
    UTCDisplayDate newDueDate = newEntry.getDueDate();
    if (oldDueDate == null || newDueDate == null) {
      return null;
    }
    // Example: old due the 1st, new due the 11th gives 10, so start and due dates move forward 10
    // days.
    long daysBetweenDueDates = DateUtil.getDistanceInDays(oldDueDate.getAdjustedDate(),
        newDueDate.getAdjustedDate());
    Function<GetProperty, GetProperty> translator = CopyEntryModifiers
        .getStandardDateTranslationEntryPropertyUpdateProvider(daysBetweenDueDates);

    Consumer<NewEntry> due = CopyEntryModifiers.getEntryPropertyModifier(
        ImmutableSet.of("milestone", "task"),
        "due", translator);

    Consumer<NewEntry> start = CopyEntryModifiers.getEntryPropertyModifier(
        ImmutableSet.of("task"),
        "start", translator);
    return due.andThen(start);
  }

  private static final User getFirstValidNamedUser(final Context ctx, final GetProperty values,
      final String fieldName) {
    // Takes the first non-negative id in the comma-separated list that names a valid user; null if
    // there is none.
    return StringUtil.getTrimmedNonEmptyListElements(SimpleProperties.loadString(values, fieldName)).stream()
        .mapToInt(NativeTypeConversion.STRING2INT)
        .filter(id -> id >= 0)
        .mapToObj(id -> ctx.getSdkFactory().createUser(id))
        .filter(User::isValid)
        .findFirst()
        .orElse(null);
  }

  public CopyGoalSource(final Context ctx, final Configuration factoryConfig,
      final FormDefinition formDefinition, final GetProperty formSourceConfig,
      final Parameters params) {
    super(ctx, factoryConfig, formDefinition,
        formSourceConfig, params);
  }

  @Override
  protected void onSuccessfulSubmission(final GetProperty data, final NewContentEntry entry,
      final GetPutProperty errors) {
    // Only new entries are given the to-do check; edits keep their status.
    if (!(entry instanceof NewEdit)) {
      applyTodoActionIfNecessary(entry);
    }
    super.onSuccessfulSubmission(data, entry, errors);
  }

  @Override
  protected final RelatedEntryCopyOperation getRelatedEntryCopySource(final NewContentEntry entry,
      final GetProperty values, final GetPutProperty errors) {
    // Related entries are copied only when the entry was created from a template.
    if (!entry.isFromTemplate()) {
      // No related entry copying without a template
      return null;
    }
    try {
      Entry templateEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx,
          entry.getTemplateId());
      Entry newEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getNewRecordId());
      return GenericRelatedEntryCopyOperation.createInstance(templateEntry, newEntry,
          getRelatedEntriesFunction(), getNewEntryModifier(templateEntry, newEntry, values));
    } catch (Exception e) {
      // A failure here does not undo the submitted entry; it is reported under "_entry".
      errors.putProperty("_entry",
          "There was an unexpected error that prevented related entries from "
          + "being copied: " + e.getMessage());
      Debug.logError(e,
          "Unexpected error creating GenericRelatedEntryCopyOperation");
    }
    return null;
  }

  private final void applyTodoActionIfNecessary(final NewContentEntry entry) {
    try {
      Entry newGoal = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getNewRecordId());
      // An entry that is neither open nor mixed is reclassified as to-do so the copy starts
      // unfinished.
      switch (CompletionStatus.getLabeledStatus(newGoal)) {
        case OPEN:
        case MIXED:
          // Nothing
          break;
        default:
          // Mark to do
          NewSingleReclassify reclassification = ctx.getJournal().getJournalProperties()
              .getCustomLabelActionSet(ctx).getTodoAction()
              .getReclassification(newGoal, newGoal.getTitleItem());
          reclassification.submit();
          break;
      }
    } catch (SubmitException | CustomLabelActionExecuteException e) {
      Debug.logWarning(Debug.forms, e, "Failed to mark the entry "+entry.getNewRecordId()+" :\"to do\"");
    }
  }

  /**
   * Returns a {@link Function} that takes an {@link Entry} and returns an {@link EntryIterator}
   * over the related entries to copy along with it.
   *
   * Override this method to choose which related entries are copied.
   *
   * @return the related entries function.
   */
  protected Function<Entry, EntryIterator> getRelatedEntriesFunction() {
    return DefaultCopyGoalRelatedEntriesFunction.getDefaultInstance();
  }

  /**
   * Returns the {@link Consumer} that accepts instances of {@link NewEntry} in order to modify
   * properties values of the submitting entry.
   *
   * @return a NewEntry modifier.
   */
  protected Consumer<NewEntry> getNewEntryModifier(final Entry templateEntry,
      final Entry newEntry, final GetProperty values) {
    Consumer<NewEntry> ret = getAssigneeUpdater(values);
    // Either part may be null, when there is no assignee map or no due date.
    ret = ConsumersUtil.combine(ret, getDueAndStartDateModifier(templateEntry, newEntry));
    return ret;
  }

  protected final Consumer<NewEntry> getAssigneeUpdater(final GetProperty values) {
    Map<User, User> assigneeMap = getAssigneeMap(this, values);
    // Returning null lets ConsumersUtil.combine skip the assignee step.
    if (assigneeMap.isEmpty()) { // Nothing to replace
      return null;
    }
    return CopyEntryModifiers.getStandardUsersEntryPropertyModifier(
        Collections.singleton("task"), "assigned", assigneeMap);
  }
}
