/*
 * Keeps a business issue's "erp_businessissue_dueclosed_date" property in step with its to-do/done
 * state when entries are reclassified. For each outgoing reclassification of the event's entry, it
 * loads the target's original entry with the item removed and acts once per distinct target, only
 * on business issues. getTransitionType compares the to-do and done labels added and removed in
 * the target's project. A clean to-do to done swap sets the date to the event day's midnight,
 * converted to GMT. A clean done to to-do swap clears it, and skipUpdate blocks writes that would
 * change nothing or replace an existing date.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class BusinessIssueSetDueClosed extends SimpleEventListener
{
    // ======================================================================
    // declarations

    private enum TransitionType
    {
        None,
        Opened,
        Closed,
        Mixed;
    }

    // ======================================================================
    // constructors

    public BusinessIssueSetDueClosed(final ViewAssembly assembly)
    {
        super(assembly);
    }

    // ======================================================================
    // event handling

    public final void entriesReclassified(ReclassifyEvent e)
    {
        // The event entry is loaded with the default request, and a null result ends handling with
        // no updates.
        Entry recatEntry = e.getTarget(context.getDefaultJournalRequest());
        if (recatEntry == null)
        {
            return;
        }

        // Computed once before the loop, so every issue closed by this one event gets the same
        // date.
        final Date dueClosedDateForNewlyClosedIssues = getEventDateGmtMidnight(recatEntry);

        ReclassificationIterator recats = recatEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
        Set<TractionId> alreadyHandled = new HashSet<>();
        while (recats.hasNext())
        {
            Reclassification recat = recats.nextReclassification();

            TractionId targetId = recat.getTractionId();
            // A reclassification is skipped only when its id is both not an entry type and
            // nonzero; an entry-type id or a zero id goes on.
            if (targetId.getType() != TractionId.ENTRY
                && targetId.getId() != 0)
            {
                continue;
            }

            // Going to the original id without its item makes reclassifications of several items
            // of one entry share one key, so the set below handles that entry once.
            TractionId originalNoItem = targetId.getOriginal().removeItem();
            if (alreadyHandled.contains(originalNoItem))
            {
                continue;
            }

            Entry target = getEntry(originalNoItem);
            if (target != null
                && "businessissue".equals(target.getEntryClass().getName()))
            {
                handle(recat, target, dueClosedDateForNewlyClosedIssues);
                // Only handled business issues are recorded, so a later reclassification with the
                // same key but an unloadable or non-issue target is loaded again.
                alreadyHandled.add(originalNoItem);
            }
        }
    }

    private final Date getEventDateGmtMidnight(Entry recatEntry)
    {
        Date changeDate = recatEntry.getDate();

        // Example: a change at 15:30 local time becomes 00:00 local on that day, which is then
        // converted to the GMT instant for that midnight using the thread's time zone.
        Calendar cal = DateFormats.getGregorianCalendar();
        cal.setTime(changeDate);
        DateFormats.setToMidnight(cal);

        return DateUtil.cvtMidnightLocalToGmt(
            cal.getTime(), ThreadLocalData.getTimeZone());
    }

    private final Entry getEntry(TractionId id)
    {
        try
        {
            // A load failure is logged and turned into null, so one bad target does not stop the
            // loop over the remaining reclassifications.
            return context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        }
        catch (TractionException e)
        {
            Debug.logWarning(Debug.event, e,
                "Unable to load entry " + id);
            return null;
        }
    }

    private final void handle(Reclassification recat, Entry target, Date dueClosedDateForNewlyClosedIssues)
    {
        switch (getTransitionType(recat))
        {
            case Opened:
                // reset our meta property to clear out its contents, in
                // case it has been manually set to something sane that we
                // now need to clear
                setDueClosedDate(target, null);
                break;

            case Closed:
                setDueClosedDate(target, dueClosedDateForNewlyClosedIssues);
                break;

            case Mixed:
            case None:
                // ignore mixed to be safe, and ditto for none
            default:
                break;
        }
    }

    // ======================================================================
    // recat analysis

    private final TransitionType getTransitionType(Reclassification recat)
    {
        // we're trying to find a swap between to-do and done labels
        // that affects the target space

        Project targetProject = recat.getTargetId().getProject();

        // The flags record only labels whose project equals the target's project, so label changes
        // in other projects cannot open or close the issue.
        boolean addedTodo = false;
        boolean addedDone = false;
        boolean removedTodo = false;
        boolean removedDone = false;

        for (LabelName ln : recat.getAdded())
        {
            if (targetProject.equals(ln.getProject()))
            {
                // A label that counts as to-do is not also tested for done, so each label sets at
                // most one flag.
                if (ln.isToDo())
                {
                    addedTodo = true;
                }
                else if (ln.isDone())
                {
                    addedDone = true;
                }
            }
        }

        for (LabelName ln : recat.getRemoved())
        {
            if (targetProject.equals(ln.getProject()))
            {
                if (ln.isToDo())
                {
                    removedTodo = true;
                }
                else if (ln.isDone())
                {
                    removedDone = true;
                }
            }
        }

        // Example: removing a to-do label and adding a done label gives Closed, and doing the same
        // while also adding a to-do label gives Mixed. Adding to-do and removing done gives
        // Opened. Any other mix, such as only adding a done label, gives None.
        if (removedTodo && addedDone)
        {
            if (!addedTodo && !removedDone)
            {
                return TransitionType.Closed;
            }
            else
            {
                return TransitionType.Mixed;
            }
        }
        else if (addedTodo && removedDone)
        {
            if (!removedTodo && !addedDone)
            {
                return TransitionType.Opened;
            }
            else
            {
                return TransitionType.Mixed;
            }
        }
        else
        {
            return TransitionType.None;
        }
    }


    // ======================================================================
    // entry meta property updates

    private final void setDueClosedDate(Entry target, Date dueClosed)
    {
        // The check runs before an edit is created, so skipped cases cost no edit and leave no log
        // line.
        if (skipUpdate(target, dueClosed))
        {
            return;
        }

        NewEdit edit = null;
        try
        {
            // A new edit is opened on the target's own id, and the property is saved as a date,
            // with null passed when the issue is reopened.
            edit = context
                .getSdkFactory()
                    .createNewEntryEdit(
                        target.getTractionId());

            SimpleProperties
                .saveDate(
                    edit.getProperties(),
                    "erp_businessissue_dueclosed_date",
                    dueClosed);

            // If submitting fails, the TractionException is logged below and the property stays as
            // it was; nothing retries.
            edit.submit();

            Debug.log.println(
                "Successfully added update to entry " + target.getTractionId() + " (" + edit.getNewRecordId() + ") "
                + "automatically via " + getClass().getSimpleName() + " event listener as "
                + context.getUser().getName()
                + ".");
        }
        catch (TractionException e)
        {
            Debug.logWarning(Debug.event, e,
                "Unable to set up an edit for " + target.getTractionId());
        }
    }

    private final boolean skipUpdate(Entry entry, Date dueClosed)
    {
        // Decision table: no date and null gives skip; no date and a date gives write; a date and
        // null gives write, which clears it; a date and a date gives skip. So closing an issue
        // that still holds a date keeps the earlier date.
        Date existingDueClosed = SimpleProperties.loadDate(entry.getProperties(),
            "erp_businessissue_dueclosed_date", null);
        if (existingDueClosed == null)
        {
            if (dueClosed == null)
            {
                return true;
            }
            // nothing currently set, so we might as well set it
        }
        else if (dueClosed == null)
        {
            // ugh, bad state, but better to clear
        }
        else
        {
            // already set, so keep the existing date
            return true;
        }

        return false;
    }

}
