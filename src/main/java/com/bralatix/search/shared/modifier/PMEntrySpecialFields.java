/*
 * Adds project-management fields to an entry's search document, chosen by what kind of entry it
 * is: goals, milestones and tasks each get their own set of fields. Goals get a due date plus
 * owner and member ids. Milestones get a due date and their owning goal's id. Tasks get their
 * milestone and goal ids, assignees, due and start dates, and numeric estimate and duration.
 * Owning goals and milestones are looked up through the indexing context's default journal
 * request. Events are recognised but add no fields.
 */
package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;

public final class PMEntrySpecialFields extends AbstractIndexingModifier
{

  public PMEntrySpecialFields(Configuration config)
  {
    super(config);
  }

  @Override
  protected final void applyToEntry(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    // Only the first matching branch runs, so an entry that reports both goal and milestone is
    // indexed with the goal fields only.
    if (entry.isGoal())
    {
      applyToGoal(entry, indexingDocument);
    }
    else if (entry.isMilestone())
    {
      applyToMilestone(entry, indexingDocument);
    }
    else if (entry.isTask())
    {
      applyToTask(entry, indexingDocument);
    }
    else if (entry.isEvent())
    {
      applyToEvent(entry, indexingDocument);
    }
  }

  private final void applyToGoal(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    final UTCDisplayDate due = entry.getDueDate();
    if (due != null)
    {
      // The due date is written only when the entry has one, and the adjusted date is what gets
      // indexed.
      indexingDocument.setField("duedate", due.getAdjustedDate());
    }
    // Owners and members go into separate id fields through the inherited setUsersField helper.
    setUsersField(indexingDocument, "ownerid", entry.getOwners());
    setUsersField(indexingDocument, "memberid", entry.getMembers());
  }

  private final void applyToMilestone(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    final UTCDisplayDate due = entry.getDueDate();
    if (due != null)
    {
      indexingDocument.setField("duedate", due.getAdjustedDate());
    }

    // The owning goal is indexed under "projectid" as its fully qualified id; a milestone with no
    // owning goal gets no projectid field.
    final Entry project = entry.getOwningGoal(indexingDocument.getIndexingContext().getContext().getDefaultJournalRequest());
    if (project != null)
    {
      indexingDocument.setField("projectid", project.getTractionId().getFqid());
    }
  }

  private final void applyToTask(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    // The context is fetched once here and reused for both the milestone and the goal lookups
    // below.
    final Context context = indexingDocument.getIndexingContext().getContext();

    final UTCDisplayDate due = entry.getDueDate();
    final UTCDisplayDate start = entry.getStartDate();

    final Entry milestone = entry.getOwningMilestone(context.getDefaultJournalRequest());
    if (milestone != null)
    {
      // Like projectid, milestoneid holds the fully qualified id and is left unset when the task
      // has no owning milestone.
      indexingDocument.setField("milestoneid", milestone.getTractionId().getFqid());
    }

    // The owning project is resolved through the context's default journal request.
    final Entry project = entry.getOwningGoal(context.getDefaultJournalRequest());
    if (project != null)
    {
      indexingDocument.setField("projectid", project.getTractionId().getFqid());
    }

    // Assignees are written as user ids under "assigneeid", the task counterpart of a goal's owner
    // and member fields.
    setUsersField(indexingDocument, "assigneeid", entry.getAssignees());

    if (due != null)
    {
      indexingDocument.setField("duedate", due.getAdjustedDate());
    }
    if (start != null)
    {
      indexingDocument.setField("startdate", start.getAdjustedDate());
    }

    // Numeric task properties, indexed as doubles
    final String prop_short_estimate = entry.getProperties().getProperty("estimate");
    if (prop_short_estimate != null)
    {
      // A present property is always indexed as a double, with 0 passed as the conversion
      // fallback. For example, an estimate of "3.5" becomes 3.5.
      final double estimate = NativeTypeConversion.string2double(prop_short_estimate, 0);
      indexingDocument.setField("estimate", estimate);
    }
    final String prop_short_duration= entry.getProperties().getProperty("duration");
    if (prop_short_duration != null)
    {
      final double duration = NativeTypeConversion.string2double(prop_short_duration, 0);
      indexingDocument.setField("duration", duration);
    }
  }

  private final void applyToEvent(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    // Nothing currently implemented for events.
  }

}
