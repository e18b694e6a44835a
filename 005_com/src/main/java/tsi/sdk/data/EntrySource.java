package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.list.ListMessageService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.stream.Collectors;

import tsi.sdk.data.entry.Target;

/**
 * Entry-backed data source that, after a successful submission, optionally adds the new record to
 * a user's worklist and publishes its id, url, start date and list memberships into the form
 * properties for the confirmation page.
 */
public class EntrySource
  extends AbstractEntrySource
{
  /**
   * Key in property storage used to store the target record FQID parameter for data source policies
   * (when given target FQID), or {@code null} if target fqids are not stored in the form properties.
   */
  protected final String fqidKey;

  /**
   * Creates a new base entry data source.
   * @param context
   *   The current Traction execution context.
   * @param sourceFactoryConfig
   *   The source factory configuration for the selected data source implementation,
   *   or {@code null} if only required keys are used.
   * @param definition
   *   The form definition associated with the data source implementation.
   * @param formSourceConfig
   *   The form source configuration for the selected data source implementation,
   *   or {@code null} if only required keys are to be used.
   * @param params
   *   The data source parameters.
   */
  public EntrySource(final Context context,
                     final Configuration sourceFactoryConfig,
                     final FormDefinition definition,
                     final GetProperty formSourceConfig,
                     final Parameters params)
  {
    super(context, sourceFactoryConfig, definition, formSourceConfig, params);
    // May be null; storeEntryDataInProperties then skips storing the target FQID.
    this.fqidKey = params.getFqidKey();
  }

  /**
   * Adds the new entry to the configured worklist, if any, and stores
   * the new entry's data in the form properties.
   */
  @Override
  protected void onSuccessfulSubmission(final GetProperty values,
                                        final NewContentEntry entry,
                                        final GetPutProperty errors)
  {
    // Separator entries still join the worklist, but without firing the worklist add event.
    final boolean fireWorklistAddEvent = !"separator".equals(entry.getEntryClass().getName());
    // A missing "worklist" property loads as -1, so no worklist is used; user id 0 is accepted as
    // valid.
    final int worklistUserId = SimpleProperties.loadInt(formProperties().toReadOnly(), "worklist", -1);
    if (worklistUserId >= 0)
    {
      final TractionId id = entry.getNewRecordId();
      final ListMessageService lms = ListMessageService.getInstance();
      lms.addToWorklist(context,
                        entry.getContext().getSdkFactory().createUser(worklistUserId),
                        id.getFqid(),
                        false,
                        fireWorklistAddEvent);
    }
    // Runs whether or not a worklist was configured.
    storeEntryDataInProperties(entry.getNewRecordId());
  }

  /**
   * Stores the new entry's id and/or url in the current form's local properties table.
   * If a {@link #fqidKey field} to store the "target"
   * is defined by the current data source, the FQID
   * of the newly submitted entry is stored using
   * that field.
   */
  protected void storeEntryDataInProperties(final TractionId id)
  {
    final GetPutProperty properties = formProperties();
    // TODO REFACTOR: Split this out as a "storePostedEntryId"
    if ((fqidKey != null) &&
        (properties.getProperty(fqidKey) == null))
    {
      // Only written when the key is still empty, so a target FQID already present in the
      // properties is never overwritten.
      properties.putProperty(fqidKey, String.valueOf(id.getFqid()));
    }
    // A poster who cannot read the new entry gets only a confirmation message; no id, url, start
    // date or list data is exposed.
    if (!context.getSecurityManager().checkReadQ(id))
    {
      SimpleProperties.saveString(properties,
                                  "unreadable_entry_confirmation_message",
                                  getUnreadableNewEntryConfirmation(id));
    }
    else
    {
      properties.putProperty("new_entry_id", id.getOriginal().toString());
      // TODO REFACTOR: Split this out as a "NewTargetUrl" property
      properties.putProperty("new_entry_url", context.getUrl().getUrlGenerator().singleEntry(id.getOriginal()));
      final TractionId editId = id.getOriginal();
      // The id differs from its original only when an existing entry was edited, so "was_edit" is
      // set only then and is otherwise left unset rather than false.
      if (!editId.equals(id))
      {
        SimpleProperties.saveBoolean(properties, "was_edit", true);
      }
      // FIXME: This code adding the start date
      // should instead be part of a new EntrySource
      // implementation for Events.
      if (addStartDateToEntryProperties())
      {
        addStartDate(id);
      }
      // Save the lists into which the newly created entry is a member.
      final String listsTarget = "new_entry_lists";
      final String onsave = SimpleProperties.loadString(properties, "onsave", null);
      // The value "-" is treated the same as an unset "onsave".
      if ((onsave == null) || onsave.equals("-"))
      {
        // Only done when no custom post action is configured.
      	try
      	{
      	  final Journal journal = context.getJournal();
      		final Entry entry = journal.getEntry(id, context.getDefaultJournalRequest());
      		// List names are joined with commas and no escaping, so a name containing a comma is
      		// ambiguous; no memberships give an empty string.
      		final java.util.List<ListContext> pseudoLists = entry.getMemberOfLists();
          final String listsString = pseudoLists.stream().
              map(ListContext::getName)
              .collect(Collectors.joining(","));
          properties.putProperty(listsTarget, listsString);
      	}
      	catch (AuthenticationException | JournalException ae)
      	{
      	  // A failed load only logs a warning; "new_entry_lists" is left unset and the submission
      	  // still succeeds.
      	  Debug.logWarning(ae, "Problem while trying to load the list contexts for " + id);
      	}
      }
    }
  }

  /**
   * Returns the confirmation message to use when an user who posted an entry cannot read that entry.
   * @param unreadableNewEntryId
   *   The id of the unreadable entry's fqid.
   */
  protected final String getUnreadableNewEntryConfirmation(final TractionId unreadableNewEntryId)
  {
    final Target target = operation.getTarget();
    if (target != null)
    {
      // Only email replies and comments with a target get target-specific messages; every other
      // operation type falls through to the generic message.
      switch (operation.getType())
      {
      case EMAIL_REPLY:
        return getUnreadableNewEmailReplyConfirmation(unreadableNewEntryId, target.getId());
      case COMMENT:
        return getUnreadableNewCommentConfirmationMessage(unreadableNewEntryId, target.getId());
      default:
        break;
      }
    } // otherwise assume we are dealing with a simple target, if any.
    final Project unreadableNewEntryProject = unreadableNewEntryId.getProject();
    final String fmtSpec = SimpleProperties.
        loadTrimmedOrEmpty(unreadableNewEntryProject.getSettings(),
                           "confirm_msg_unreadable_newarticle").
        replaceAll("'", "''"); // avoid munged apostrophes in the user-friendly form.
    // The project's display name fills placeholder {0}; a missing setting yields an empty message.
    return MessageFormat.format(fmtSpec, unreadableNewEntryProject.getDisplayName());
  }

  /**
   * Returns the confirmation message to use when a user posts a new email
   * reply to an entry from within a different project.
   * @param unreadableNewEmailReplyId
   *   The id of the unreadable email reply's fqid.
   * @param emailReplyTargetId
   *   The id of the target article replied to.
   * @return The confirmation message to use.
   */
  protected final String getUnreadableNewEmailReplyConfirmation(final TractionId unreadableNewEmailReplyId,
                                                                final TractionId emailReplyTargetId)
  {
    final Project unreadableNewEmailReplyProject = unreadableNewEmailReplyId.getProject();
    final String fmtSpec = SimpleProperties.
        loadTrimmedOrEmpty(unreadableNewEmailReplyProject.getSettings(),
                           "confirm_msg_unreadable_emailreply").
        replaceAll("'", "''"); // avoid munged apostrophes in the user-friendly form.
    // Placeholder {0} is the target's name and {1} is the project's display name.
    return MessageFormat.format(fmtSpec,
                                emailReplyTargetId.getName(),
                                unreadableNewEmailReplyProject.getDisplayName());
  }

  /**
   * Returns the confirmation message to use when a user posts a new comment
   * to an entry from within a different project.
   * @param unreadableNewCommentId
   *   The id of the unreadable comment's fqid.
   * @param commentTargetId
   *   The id of the target entry of the comment.
   * @return The confirmation message to use.
   */
  protected final String getUnreadableNewCommentConfirmationMessage(final TractionId unreadableNewCommentId,
                                                                    final TractionId  commentTargetId)
  {
    final Project unreadableNewCommentProject = unreadableNewCommentId.getProject();
    final String fmtSpec = SimpleProperties.
        loadTrimmedOrEmpty(unreadableNewCommentProject.getSettings(),
                           "confirm_msg_unreadable_comment").
        replaceAll("'", "''"); // avoid munged apostrophes in the user-friendly form.
    // Placeholder {0} is the commented entry's name and {1} is the project's display name.
    return MessageFormat.format(fmtSpec,
                                commentTargetId.getName(),
                                unreadableNewCommentProject.getDisplayName());
  }

  /**
   * @return {@code true} by default.
   */
  protected boolean addStartDateToEntryProperties()
  {
    // Subclasses return false to skip reloading the entry for its start date.
    return true;
  }

  /**
   * TODO: Move this logic to an alternate implementation
   * of EntrySource (ex: EventEntrySource extends EntrySource)
   *
   * Retrieves the new entry and adds the start date,
   * if any, to the form properties such that a confirmation
   * page can have easy access to that value.
   * @param id
   *   The fqid of the newly posted entry.
   */
  protected final void addStartDate(final TractionId id)
  {
    try
    {
      final Journal myJournal = context.getJournal();
      final Entry entry = myJournal.getEntry(id, context.getDefaultJournalRequest());
      final Date sdate = DateUtil.getLocalStartTime(entry.getEntryClass().getConfiguration(),
                                                    entry.getProperties(),
                                                    ThreadLocalData.getTimeZone());
      // Entries without a start time leave "new_entry_sdate" unset.
      if (sdate != null)
        formProperties().putProperty("new_entry_sdate", DateFormats.getUrlDateFormat().format(sdate));
    }
    catch (AuthenticationException | JournalException ae)
    {
      // Failure is logged only, so the form submission is not aborted.
      Debug.logWarning(Debug.forms, ae, "Unable to load newly posted entry to add start date to form properties.");
    }
  }


}
