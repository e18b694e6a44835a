/*
 * Decides the import rows for the scope's current entry. It fills two lists, entry fqids to delete
 * and count-delta maps to insert, and stores them in the scope as "removes" and "adds". The entry
 * type chooses what gets processed: the entry itself, the updated entry of an edit event, each
 * entry of a reclassify event, or, for erases, only ids to remove. ImportProcessor replays one
 * entry's history from its original version through its edit and reclassification references. It
 * builds a Details snapshot per step and diffs it against the previous one with Delta, giving
 * opened, closed, estimate and progress changes for the project, entry class, milestone and goal
 * contexts. Rows whose four numbers are all zero are dropped.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.EraseEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BurnImport extends BooleanScopeTag
{
    public BurnImport(Configuration config)
    {
        super(config);
    }

  /**
   * Stream for the snapshot dumps and the per-reference trace lines written while a history is
   * replayed.
   */
  private static final PrintWriter debug = Debug.sqlimport;
      
  /**
   * Returns false only when there is no current entry; otherwise it returns true even if both
   * lists stay empty, as for a type no case matches. One pair of lists is shared by every
   * ImportProcessor run in this call, so the results for all reclassified entries accumulate
   * together.
   */
  public boolean isTrue(Scope scope)
  {
    Entry entry = scope.getCurrentEntry();
    
    if (entry != null)
    {
      List<String> fqidsToRemove = new ArrayList<String>();
      List<Map<String, Object>> deltasToAdd = new ArrayList<Map<String, Object>>();
      
      switch (entry.getEntryType())
      {
        // For these types the entry's own fqid is queued for removal and its full history is
        // imported again.
        case -3:
        case 0:
          new ImportProcessor(entry, scope).removeAndImport(fqidsToRemove, deltasToAdd);
          break;
          
        // Here the processor works on the entry returned by the edit event's getUpdatedEntry, not
        // on the scope's current entry.
        case 1:
          EditEvent edit = new EditEvent(scope.getContext(), scope.getContext().getRequest().getEventContext(), entry.getTractionId());
          Entry original = edit.getUpdatedEntry(scope.getCurrentJournalRequest());
          new ImportProcessor(original, scope).removeAndImport(fqidsToRemove, deltasToAdd);
          break;
          
        // Every entry the reclassify event returns is removed and re-imported into the same two
        // lists.
        case 2:
        case 3:
          ReclassifyEvent reclassify = new ReclassifyEvent(scope.getContext(), scope.getContext().getRequest().getEventContext(), entry.getTractionId());
          EntryIterator entries = reclassify.getReclassifiedEntries(scope.getCurrentJournalRequest());
          while (entries.hasNext())
          {
            new ImportProcessor(entries.next(), scope).removeAndImport(fqidsToRemove, deltasToAdd);
          }
          break;
          
        // Erasure only queues removals: each erased id's fqid is added, and no deltas are built.
        case 4:
          EraseEvent erase = new EraseEvent(scope.getContext(), scope.getContext().getRequest().getEventContext(), entry.getTractionId());
          ArrayList<TractionId> ids = new ArrayList<TractionId>();
          erase.getIdsErased(ids);
          for (TractionId id : ids)
          {
            fqidsToRemove.add(String.valueOf(id.getFqid()));
          }
          break;
      }
      
      // importEntry already stores this same list under "adds"; setting both keys here also covers
      // the erase and unmatched cases, where importEntry never runs.
      scope.setVariable("removes", fqidsToRemove);
      scope.setVariable("adds", deltasToAdd);
      return true;
    }
    
    return false;
  }
  
  private enum Status
  {
    TODO,
    DONE,
    ZERO,
    REMOVED
  }
  
  private enum DeltaCase
  {
    FIRST,
    EDIT,
    RECLASSIFY,
  };
  
  /**
   * Replays one entry's history; removeAndImport is its entry point, and the Details and Delta
   * classes below do the snapshotting and diffing.
   */
  static class ImportProcessor
  {
    private Entry entry;
    private Project project;
    private Scope scope;
    /**
     * Parsed once per processor; they stay null if parsing fails, and status labels then find no
     * match.
     */
    private LabelName todoLabel;
    private LabelName doneLabel;

    /**
     * An inner class, so it reads the processor's entry, project, scope and labels. The from*
     * methods never change the receiver: each returns a modified copy, so the previous snapshot
     * stays intact for diffing.
     */
    class Details
    {
      protected Date date;
      protected TractionId goal;      // do not include status labels in either of these fields
      protected TractionId milestone;
      protected double estimate;
      protected Status status;
      private String name;
      private TractionId source;
      
      public Details()
      {
        goal = null;
        milestone = null;
        estimate = 0;
        status = Status.ZERO;
      }
      
      /**
       * Copies only goal, milestone, estimate and status; each from* caller sets date, name and
       * source itself.
       */
      private Details(Details copy)
      {
        goal = copy.goal;
        milestone = copy.milestone;
        estimate = copy.estimate;
        status = copy.status;
      }
      
      /**
       * Status is inherited, so a snapshot built from the zero one stays ZERO and getDeltas yields
       * nothing until a reclassification adds a status label.
       */
      public Details fromNew(Entry entry)
      {
        Details ret = fromEdit(entry);
        ret.source = entry.getTractionId();
        ret.name = entry.getTractionId() + " [New]";
        return ret;
      }

      /**
       * Goal, milestone and status carry over unchanged; only the date and estimate come from the
       * edited version, so an edit alone never changes status.
       */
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
        Details next = new Details(this);
        next.source = ref.getTractionId();
        next.name = ref.getTractionId() + " [Reclassification]";
        next.date = ref.getDate();
        
        LabelName[] removed = ref.getRemoved();
        // Removed goal and milestone labels are checked against this snapshot's current value; a
        // mismatch is reported, but the field is cleared anyway.
        onLabelType("goal", goal, removed, ln -> next.goal = null);
        onLabelType("milestone", milestone, removed, ln -> next.milestone = null);
        onLabelMatch(todoLabel, removed, ln -> next.status = Status.REMOVED);
        onLabelMatch(doneLabel, removed, ln -> next.status = Status.REMOVED);
        
        LabelName[] added = ref.getAdded();
        // expect is null for additions, so any label of the type is accepted without a check.
        onLabelType("goal", null, added, ln -> next.goal = ln.getTractionId());
        onLabelType("milestone", null, added, ln -> next.milestone = ln.getTractionId());
        onLabelMatch(doneLabel, added, ln -> next.status = Status.DONE);
        onLabelMatch(todoLabel, added, ln -> next.status = Status.TODO);

        return next;
      }
      
      /**
       * Acts on the first label of the matching system type only; later labels of that type are
       * ignored.
       */
      private void onLabelType(String type, TractionId expect, LabelName[] labelnames, Consumer<LabelName> handler)
      {
        for ( LabelName ln : labelnames )
        {
          if (!type.equals(ln.getSystemType()))
          {
            continue;
          }
          else if (expect != null && !expect.equals(ln.getTractionId()))
          {
            reportErrorDuringProcessing(type + " removed from " + entry.getTractionId() + " (" + ln.getTractionId() + ") does not match current (" + expect + ")");
          }
          handler.accept(ln);
          break;
        }
      }
      
      /**
       * Runs the handler for the first label equal to match, if any.
       */
      private void onLabelMatch(LabelName match, LabelName[] labelnames, Consumer<LabelName> handler)
      {
        for ( LabelName ln : labelnames )
        {
          if (ln.equals(match))
          {
            handler.accept(ln);
            break;
          }
        }
      }
      
      /**
       * Read from the journal properties with defaults each time an entry's properties are
       * processed.
       */
      private double getDefaultEstimate(Context context)
      {
        double defaultEstimate = SimpleProperties.loadDouble(context.getJournal().getJournalProperties().getPropertiesWithDefaults(), 
            "default_task_estimate_hours");
        return defaultEstimate; 
      }
      
      /**
       * Replaces the carried estimate, passing the journal default to string2double as its second
       * argument.
       */
      private void processEntryProperties(Entry exact)
      {
        GetProperty2 properties = exact.getProperties();
        estimate  = NativeTypeConversion.string2double(properties.getProperty("estimate"), getDefaultEstimate(scope.getContext()));
      }
      
      /**
       * Diffs this snapshot against previous in a fixed order: project, entry class, milestone,
       * goal. A snapshot still in ZERO yields an empty list.
       */
      private List<Map<String, Object>> getDeltas(Details previous)
      {
        List<Map<String, Object>> adds = new ArrayList<Map<String, Object>>();
        if (status != Status.ZERO)
        {
          addProjectDelta(adds, previous);
          addEntryClassDelta(adds, previous);
          addMilestoneDelta(adds, previous);
          addGoalDelta(adds, previous);
        }
        return adds;
      }
      
      private void addProjectDelta(List<Map<String, Object>> adds, Details previous)
      {
        Delta delta = new Delta("project", String.valueOf(project.getId()));
        delta.applyDeltas(this, previous);
        addDelta(adds, delta);
      }
      
      private void addEntryClassDelta(List<Map<String, Object>> adds, Details previous)
      {
        // The type carries the entry's class name, but the id is the project id, so counts are
        // kept per class within a project.
        Delta delta = new Delta("class-" + entry.getEntryClass().getName(), String.valueOf(project.getId()));
        delta.applyDeltas(this, previous);
        addDelta(adds, delta);
      }
      
      private void addMilestoneDelta(List<Map<String, Object>> adds, Details previous)
      {
        boolean isAdd = (milestone != null);
        boolean isRemove = (previous.milestone != null);
        // A null milestone never counts as the same, so null before and after leaves all three
        // flags false and nothing is emitted.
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
       * Same add, remove and same-value rules as for milestones, keyed by the goal's fqid.
       */
      private void addGoalDelta(List<Map<String, Object>> adds, Details previous)
      {
        boolean isAdd = (goal != null);
        boolean isRemove = (previous.goal != null);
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
      
      /**
       * Skips a delta whose four numbers are all zero; otherwise it records them as strings with
       * this snapshot's date, name and source. The fqid comes from the processor's entry, so every
       * row of one import shares the value that removeEntry queues for deletion.
       */
      private void addDelta(List<Map<String, Object>> adds, Delta delta)
      {
        boolean notNil = (delta.openedDelta != 0 || delta.closedDelta != 0 || delta.estimateDelta != 0 || delta.progressDelta != 0);
        if (notNil)
        {
          Map<String, Object> d = new HashMap<String, Object>();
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
      }
      
      public void dump()
      {
        debug.println("  " + name);
        debug.println("    date: " + date);
        debug.println("    goal: " + goal);
        debug.println("    milestone: " + milestone);
        debug.println("    estimate: " + estimate);
        debug.println("    status: " + status);
      }
    }
    
    /**
     * One row of changes for a context type and id; the counters start at zero, and the apply
     * methods set them rather than add to them.
     */
    private static class Delta
    {
      final String contextType;
      final String contextId;
      int openedDelta;
      int closedDelta;
      double estimateDelta;
      double progressDelta;
      
      public Delta(String contextType, String contextId)
      {
        openedDelta = 0;
        closedDelta = 0;
        estimateDelta = 0;
        progressDelta = 0;
        this.contextType = contextType;
        this.contextId = contextId;
      }
      
      /**
       * A snapshot's absolute contribution: 1 opened and its estimate unless ZERO or REMOVED,
       * plus 1 closed and its estimate as progress when DONE.
       */
      public void applyScopeValue(Details details)
      {
        if (details.status == Status.ZERO || details.status == Status.REMOVED)
        {
          return; // nothing
        }
        openedDelta = 1;
      }

      public void applyEstimateValue(Details details)
      {
        if (details.status == Status.ZERO || details.status == Status.REMOVED)
        {
          return; // nothing
        }
        estimateDelta = details.estimate;
      }
      
      public void applyClosedValue(Details details)
      {
        if (details.status == Status.DONE)
        {
          closedDelta = 1;
        }
      }
      
      public void applyProgressValue(Details details)
      {
        if (details.status == Status.DONE)
        {
          progressDelta = details.estimate;
        }
      }
      
      public void applyOpenedDelta(Details current, Details previous)
      {
        if (current.status != previous.status)
        {
          if (previous.status == Status.ZERO)
          {
            openedDelta = 1; // first
          }
          else if (current.status == Status.REMOVED)
          {
            openedDelta = -1; // explicit removal
          }
          else if (previous.status == Status.REMOVED)
          {
            openedDelta = 1; // adding previously removed
          }
        }
      }
      
      public void applyEstimateDelta(Details current, Details previous)
      {
        if (current.status == Status.REMOVED)
        {
          if (previous.status != Status.REMOVED)
          {
            estimateDelta = -current.estimate;
          }
        }
        else if (previous.status == Status.ZERO || previous.status == Status.REMOVED)
        {
          estimateDelta = current.estimate; // first
        }
        else if (current.estimate != previous.estimate)
        {
          estimateDelta = current.estimate - previous.estimate;
        }
      }
      
      public void applyCompletedDelta(Details current, Details previous)
      {
        switch (current.status)
        {
        case DONE:
          if (previous.status != Status.DONE)
          {
            closedDelta = 1;
          }
          break;
        case REMOVED:
        case TODO:
          if (previous.status == Status.DONE)
          {
            closedDelta = -1;
          }
          break;
        }
      }
      
      public void applyProgressDelta(Details current, Details previous)
      {
        switch (current.status)
        {
        case DONE:
          if (previous.status != Status.DONE)
          {
            progressDelta = current.estimate;
          }
          else
          {
            progressDelta = current.estimate - previous.estimate;
          }
          break;
        case REMOVED:
        case TODO:
          if (previous.status == Status.DONE)
          {
            progressDelta = -current.estimate;
          }
          break;
        }
      }
      
      /**
       * One snapshot's absolute contribution; it is negated when the snapshot is leaving a
       * milestone or goal context.
       */
      public void applyValues(Details details, boolean isBeingRemoved)
      {
        applyScopeValue(details);
        applyEstimateValue(details);
        applyClosedValue(details);
        applyProgressValue(details);
        
        if (isBeingRemoved)
        {
          openedDelta *= -1;
          closedDelta *= -1;
          estimateDelta *= -1;
          progressDelta *= -1;
        }
      }

      /**
       * Used where a context is present in both snapshots, so only the change is recorded.
       */
      public void applyDeltas(Details current, Details previous)
      {
        applyOpenedDelta(current, previous);
        applyEstimateDelta(current, previous);
        applyCompletedDelta(current, previous);
        applyProgressDelta(current, previous);
      }
    }

    /**
     * A failed label parse is only logged; construction still completes, with null labels.
     */
    public ImportProcessor(Entry entry, Scope scope)
    {
      this.entry = entry;
      this.scope = scope;
      
      Context context = scope.getContext();
      this.project = entry.getTractionId().getProject();
      RapidSelector rs = context.getRapidSelector();
      try
      {
        todoLabel = rs.parseLabelName(":todo", project);
        doneLabel = rs.parseLabelName(":done", project);
      }
      catch (UnrecognizedLabelException e)
      {
        e.printStackTrace(Debug.err);
      }
    }

    /**
     * Removal comes first, then the whole history is replayed, so an entry's rows are rebuilt
     * rather than patched.
     */
    public void removeAndImport(List<String> fqidsToRemove, List<Map<String, Object>> deltasToAdd)
    {
      removeEntry(fqidsToRemove);
      importEntry(deltasToAdd);
    }
    
    private void removeEntry(List<String> fqidsToRemove)
    {
      fqidsToRemove.add(String.valueOf(entry.getTractionId().getFqid()));
    }
        
    /**
     * The replay starts from the version given by getOriginalId; if it can't be loaded, nothing is
     * added.
     */
    private void importEntry(List<Map<String, Object>> adds)
    {
      Entry base = getExactEntry(entry.getOriginalId());
      if (base == null)
      {
        reportErrorDuringProcessing("Original version could not be loaded");
        return;
      }
      Details zero = new Details();
      Details prev = zero.fromNew(base);
      adds.addAll(prev.getDeltas(zero));

      ReferenceSet references = entry.getReferences();
      // Only reference types 2 and 4 change the replay; others are skipped. Each step diffs its
      // new snapshot against prev and then becomes prev, so the deltas chain.
      ReferenceIterator all = references.getAllReferences(3);
      prev.dump();
      while (all.hasNext())
      {
        Reference ref = all.nextReference();
        switch (ref.getType().getType())
        {
          case 2:
          {
            debug.println("process edit: " + ref.getDescription() + " [" + ref.getTractionId() + "]");
            Entry exact = getExactEntry(ref.getTractionId());
            // A failed load skips only this edit; prev is kept, so the next step diffs against the
            // last snapshot that loaded.
            if (exact == null)
            {
              reportErrorDuringProcessing("Edited version could not be loaded");
              break;
            }
            Details next = prev.fromEdit(exact);
            adds.addAll(next.getDeltas(prev));
            prev = next;
            prev.dump();
            break;
          }
          case 4:
          {
            debug.println("process recat: " + ref.getDescription());
            Reclassification recat = references.getReclassification(ref);
            if (recat != null)
            {
              Details next = prev.fromReclassification(recat);
              adds.addAll(next.getDeltas(prev));
              prev = next;
            }
            else
            {
              reportErrorDuringProcessing("Unexpected null Reclassification");
            }
            prev.dump();
            break;
          }
        }
      }
      
      scope.setVariable("adds", adds);
    }
    
    /**
     * Errors are only logged to Debug.err, and the replay carries on.
     */
    private void reportErrorDuringProcessing(String msg)
    {
      Debug.err.println("Problem during burn.import for " + entry.getTractionId() + ": " + msg);
    }
    
    /**
     * Returns null when the journal call throws; callers check for that.
     */
    private Entry getExactEntry(TractionId id)
    {
      Context context = scope.getContext();
      CJournalRequest jreq = context.getDefaultJournalRequest();
      Journal journal = context.getJournal();
      Entry exact = null;
      
      try
      {
        exact = journal.getExactEntry(id, jreq);
      }
      catch (AuthenticationException | JournalException e)
      {
        e.printStackTrace(Debug.err);
      }
      
      return exact;
    }
    
    private Map<TractionId, Entry> getHistory(Entry entry, Scope scope)
    {
      Map<TractionId, Entry> history = new HashMap<TractionId, Entry>();

      Context context = scope.getContext();
      CJournalRequest jreq = context.getDefaultJournalRequest();
      Journal journal = context.getJournal();
      
      try
      {
        EntryIterator iter = journal.getHistory(entry.getTractionId(), jreq);
        while (iter.hasNext())
        {
          Entry e = iter.nextEntry();
          history.put(e.getTractionId(), e);
        }
      }
      catch (AuthenticationException | JournalException e)
      {
      }
      
      return history;
    }
  }
}
