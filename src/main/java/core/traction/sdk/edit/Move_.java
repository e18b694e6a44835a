/*
 * Moves a set of entries into a destination project by submitting a journal operation.
 * createInstance checks the input, normalizes and deduplicates the ids, and checks move permission
 * for each one before building the instance. performOperation builds a MoveEntriesRecord and hands
 * it to the engine's processor. It then copies the processor's moved, erased and record maps into
 * fields that fireEvents reads. submit rethrows any move exception from the processor, then
 * returns a result whose id mapping is read from the processed record.
 */
package core.traction.sdk.edit;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.Move;
import com.bralatix.sdk.edit.MoveException;
import com.bralatix.sdk.edit.MoveResult;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.journal.record.processor.MoveEntriesRecordProcessor;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.util.shutdown.OperationTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import tsi.sdk.Context_;

@Beta
public final class Move_ extends AbstractJournalOperation<MoveResult, SubmitException> implements Move {

  /**
   * Must provide at least one entry
   */
  public final static Move_ createInstance(final Context_ ctx, final Collection<? extends TractionId> entriesToMove, final Project destination)
      throws AuthenticationException, MessageException, LicenseException {

    // A null or empty collection fails here, before any permission check runs.
    if (CollectionsUtil.isNullOrEmpty(entriesToMove))
      throw SecurityExceptionUtil.noMoveTargetsException();

    if (destination == null)
      throw SecurityExceptionUtil.noMoveDestinationException();

    // LinkedHashSet keeps first-seen order, so the record lists entries in input order; for
    // example, input [A, B, A] becomes [A, B].
    final Set<TractionId> ids = new LinkedHashSet<>();
    for (TractionId id : entriesToMove) {
      // Ids are compared after removeItem, so two inputs that differ only in what removeItem
      // strips count as one entry and are checked once.
      id = id.removeItem();
      if (ids.contains(id))
        continue;
      // The permission check comes before the add, so one denied entry throws and no instance is
      // built.
      ctx.getSecurityManager().checkMoveX(id, destination);
      ids.add(id);
    }
    return new Move_(ctx, ids, destination);
  }

  private final Set<TractionId> entriesToMove;
  private final Project destination;

  /**
   * These three maps are keyed by entry id and filled only in processRecord; fireEvents is their
   * only reader.
   */
  private final Map<TractionId, EntryRecordProcessor.Result> entry2erasures = new HashMap<>();
  private final Map<TractionId, EntryRecordProcessor.Result> entry2new = new HashMap<>();
  private final Map<TractionId, NewContentEntryRecord> entry2record = new HashMap<>();

  private MoveEntriesRecord record;
  private MoveEntriesRecordProcessor.Result procResult;

  /**
   * The mapping is read from record.result each time it is called, so it only has content once
   * performOperation has set record.
   */
  private final MoveResult moveResult = new MoveResult() {
    @Override
    public final Map<TractionId, TractionId> oldEntryId2NewEntryId() {
      final Map<TractionId, TractionId> ret = new HashMap<>();
      for (final Map.Entry<TractionIdField, TractionIdField> old2new : record.result.entrySet()) {
        ret.put(old2new.getKey().getTractionId(), old2new.getValue().getTractionId());
      }
      return ret;
    }
  };

  private Move_(final Context_ ctx, final Set<TractionId> entriesToMove, final Project destination) {
    super(ctx);
    this.entriesToMove = entriesToMove;
    this.destination = destination;
  }

  @Override
  public final Project getDestination() {
    return destination;
  }

  @Override
  public final Set<TractionId> getEntriesToMove() {
    // Returns a copy, so callers cannot change the set that check and initRecord iterate.
    return new LinkedHashSet<>(entriesToMove);
  }

  @Override
  protected final void check(final boolean requireSecurity) throws AuthenticationException, LicenseException, MessageException {
    // check move permission again for every entry
    for (final TractionId id : entriesToMove) {
      // The set is already deduplicated and normalized, so each entry is checked once here.
      ctx.getSecurityManager().checkMoveX(id, destination);
    }
  }

  @Override
  protected final void cleanup() {
  }

  @Override
  protected final Stats.Counter getStatsCounter() {
    return Stats.move;
  }

  @Override
  protected final Meter getMeter() {
    return Meter.sdkRecordMove;
  }

  @Override
  public final MoveResult submit() throws SubmitException, AuthenticationException, IllegalStateException {
    submit_();
    // The processor's move exception is thrown before setSubmitResult, so a failed move records no
    // submit result.
    if (procResult.moveException() != null) {
      throw procResult.moveException();
    }
    setSubmitResult(moveResult, procResult.hadFatalException());
    return moveResult;
  }

  @Override
  protected final OperationTracker getOperationTracker() {
    return Engine.shutdown.getOperationsTracker().sdkEdit();
  }

  @Override
  protected final SubmitException newException(String msg, int flags) {
    return new SubmitException(msg, flags);
  }

  @Override
  protected final void fireEvents() {
    for (final EntryRecordProcessor.Result result : entry2erasures.values()) {
      // Erase events are attributed to the context user.
      NewRecord_.fireEntryEvent(ctx, ctx.user(), EntryEventDispatcher.ERASE, result);
    }
    for (final Map.Entry<TractionId, EntryRecordProcessor.Result> newEntry : entry2new.entrySet()) {
      // Post events use the user from each new entry's record, so entry2record must hold a key for
      // every entry in entry2new.
      NewRecord_.fireEntryEvent(ctx, entry2record.get(newEntry.getKey()).user.getUser(), EntryEventDispatcher.POST, newEntry.getValue());
    }
  }

  @Override
  protected final void preProcess() {
  }

  @Override
  protected final void performOperation() throws SubmitException {
    initRecord();
    processRecord();
  }

  @Override
  protected final void postProcess() {
  }

  @Override
  protected final MoveException fatalException(Exception e) {
    return new MoveException(e);
  }

  private final void initRecord() {
    // A new record is built on each call, with entries in the set's insertion order.
    record = new MoveEntriesRecord();
    record.destination = ProjectField.fromProject(destination);
    record.entries = new ArrayList<>();
    for (final TractionId id : entriesToMove) {
      record.entries.add(TractionIdField.fromTractionId(id));
    }
  }

  private final void processRecord() throws MoveException {
    procResult = Engine.processors.processMoveEntriesRecord(record);
    // A fatal error is wrapped and thrown before the maps are filled, so they stay empty and
    // fireEvents has nothing to send.
    if (procResult.getFatalException() != null) {
      throw fatalException(procResult.getFatalException());
    }
    entry2new.putAll(procResult.moved);
    entry2erasures.putAll(procResult.erasures);
    entry2record.putAll(procResult.records);
  }

}
