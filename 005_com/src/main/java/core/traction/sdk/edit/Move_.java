/*
 * Moves a set of journal entries into a destination project and reports the old-to-new entry ids.
 * createInstance validates the input, normalises and de-duplicates the ids, and checks move
 * permission once per distinct id before building the operation. performOperation turns the ids
 * into a MoveEntriesRecord and hands it to the engine's record processor, then copies the
 * processor's per-entry results into three maps. fireEvents reads those maps to fire one erase
 * event per erasure and one post event per moved entry. submit throws a move exception reported by
 * the processor; otherwise it returns a result that reads its id mapping from the processed
 * record.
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

import core.traction.Engine;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.journal.record.processor.MoveEntriesRecordProcessor;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.event.EntryNotifier_;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.util.shutdown.OperationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * Move entries
 */
@Beta
public final class Move_ extends AbstractJournalOperation<MoveResult,SubmitException> implements Move {

	/**
	 * Creates a {@link Move_}
	 *
	 * @param ctx
	 * @param entriesToMove
	 * @param destination
	 * @return
	 * @throws AuthenticationException
	 * @throws MessageException
	 * @throws LicenseException
	 */
	public final static Move_ createInstance( final Context_ ctx , final TractionId [] entriesToMove , final Project destination ) throws AuthenticationException , MessageException , LicenseException {
		// check/filter entries to move
		if ( entriesToMove == null || entriesToMove.length == 0 ) {
			// A null or empty array is rejected before any permission check, so a move never has
			// zero targets.
			throw SecurityExceptionUtil.noMoveTargetsException();
		}
		if ( destination == null ) {
			throw SecurityExceptionUtil.noMoveDestinationException();
		}
		// The LinkedHashSet keeps first-seen order and drops duplicates once removeItem has
		// normalised each id. For example, ids a, a and b give the set {a, b}, with two permission
		// checks.
		final Set<TractionId> ids = new LinkedHashSet<TractionId>();
		for( TractionId id : entriesToMove ) {
			id = id.removeItem();
			if ( !ids.contains( id ) ) {
				// A failed check throws out of the factory, so no instance is built for a partly
				// permitted move.
				ctx.getSecurityManager().checkMoveX( id , destination );
				ids.add( id );
			}
		}

		return new Move_( ctx , ids , destination );
	}

	/**
	 * All {@link TractionId}s to be set as the entries to move.
	 */
	private final Set<TractionId> entriesToMove;

	/**
	 * Destination of all Entries in the move.
	 */
	private final Project destination;

	/**
	 * Private instance -- use {@link #createInstance(Context_, TractionId[], Project)} to construct.
	 *
	 * @param ctx
	 * @param entriesToMove
	 * @param destination
	 */
	private Move_( final Context_ ctx , final Set<TractionId> entriesToMove , final Project destination) {
		super( ctx );
		// The set is kept as given; createInstance always passes a freshly built set that nothing
		// else holds.
		this.entriesToMove = entriesToMove;
		this.destination = destination;
	}

	// Move_

	/**
	 * Gets the destination {@link Project}.
	 *
	 * @return
	 */
	@Override
	public final Project getDestination() {
		return destination;
	}
	/**
	 * Gets all {@link TractionId}s to be set as the entries to move.
	 *
	 * @return
	 */
	@Override
	public final Set<TractionId> getEntriesToMove() {
		// Returns a copy so callers cannot change the ids the record is built from.
		return new LinkedHashSet<TractionId>( entriesToMove );
	}

	/**
	 * These three maps are filled only by processRecord and read only by fireEvents. entry2new and
	 * entry2record are keyed by the same entry ids, which fireEvents uses to find the record
	 * behind each moved entry.
	 */
	private final Map<TractionId,EntryRecordProcessor.Result> entry2erasures = new HashMap<TractionId,EntryRecordProcessor.Result>();
	private final Map<TractionId,EntryRecordProcessor.Result> entry2new = new HashMap<TractionId,EntryRecordProcessor.Result>();
	private final Map<TractionId,NewContentEntryRecord> entry2record = new HashMap<TractionId,NewContentEntryRecord>();

	// AbstractJournalRequest_

	@Override
	protected final void check( final boolean requireSecurity ) throws AuthenticationException , LicenseException , MessageException {
		// re-check move permission for every entry
		for ( TractionId id : entriesToMove ) {
			// Permission is checked again here, so a right that no longer holds at submission time
			// fails here.
			ctx.getSecurityManager().checkMoveX( id , destination );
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
	public final MoveResult submit() throws SubmitException , AuthenticationException , IllegalStateException {
		submit_();
		// throw moveException if set
		if ( procResult.moveException() != null ) {
			throw procResult.moveException();
		}
		setSubmitResult( moveResult , procResult.hadFatalException() );
		return moveResult;
	}

	@Override
	protected final OperationTracker getOperationTracker() {
		return Engine.shutdown.getOperationsTracker().sdkEdit();
	}

	@Override
	protected final SubmitException newException( String msg , int flags ) {
		return new SubmitException( msg , flags );
	}

	@Override
	protected final void fireEvents() {
		for ( EntryRecordProcessor.Result result : entry2erasures.values() ) {
			NewRecord_.fireEntryEvent( ctx , ctx.user() , EntryNotifier_.erase , result );
		}
		for ( Map.Entry<TractionId,EntryRecordProcessor.Result> newEntry : entry2new.entrySet() ) {
			// Post events name the user stored in the new entry's record, while erase events above
			// use the current context user.
			NewRecord_.fireEntryEvent( ctx , entry2record.get( newEntry.getKey() ).user.getUser() , EntryNotifier_.post , newEntry.getValue() );
		}
	}


	private MoveEntriesRecord record;
	private MoveEntriesRecordProcessor.Result procResult;

	@Override
	protected final void preProcess() {
	}

	@Override
	protected final void performOperation() throws SubmitException {
		// The record must be built before processing, because processRecord passes it to the
		// engine.
		initRecord();
		processRecord();
	}

	@Override
	protected final void postProcess() {
	}

	@Override
	protected final MoveException fatalException( final Exception e ) {
		return new MoveException( e );
	}

	private final void initRecord() {
		record = new MoveEntriesRecord();
		// Destination and entries are converted to journal field types, with entries added in set
		// order.
		record.destination = ProjectField.fromProject( destination );
		record.entries = new ArrayList<TractionIdField>();
		for ( final TractionId id : entriesToMove ) {
			record.entries.add( TractionIdField.fromTractionId( id ) );
		}
	}

	private final void processRecord() throws MoveException {
		// A fatal exception is wrapped and thrown before the maps are filled, so fireEvents then
		// has nothing to fire.
		procResult = Engine.processors.processMoveEntriesRecord( record );
		if ( procResult.getFatalException() != null ) {
			throw fatalException( procResult.getFatalException() );
		}
		entry2new.putAll( procResult.moved );
		entry2erasures.putAll( procResult.erasures );
		entry2record.putAll( procResult.records );
	}

	/**
	 * The moveResult.
	 */
	private final MoveResult moveResult = new MoveResult() {
		@Override
		public final Map<TractionId,TractionId> oldEntryId2NewEntryId() {
			// A new map is built on each call from record.result, converting each field pair back
			// to TractionIds. It depends on record having been created and processed by
			// performOperation.
			final Map<TractionId,TractionId> ret = new HashMap<TractionId,TractionId>();
			for ( Iterator<Map.Entry<TractionIdField,TractionIdField>> i = record.result.entrySet().iterator() ; i.hasNext() ; ) {
				final Map.Entry<TractionIdField,TractionIdField> old2new = i.next();
				ret.put( old2new.getKey().getTractionId(), old2new.getValue().getTractionId() );
			}
			return ret;
		}
	};
}
