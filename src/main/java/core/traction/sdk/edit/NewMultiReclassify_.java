/*
 * Collects one label edit over many entries and turns it into a single multi-reclassify journal
 * record. Callers add targets and label additions, removals and changes; each label call runs a
 * reclassify permission check, stores the label in a per-kind list and appends a matching
 * operation to one ordered operations list. When the record is built, getFinalOperations expands
 * every operation against every target, setRecordFieldsOther copies the per-kind lists and targets
 * into the record details, and processRecord hands the record to the engine's multi-reclassify
 * processor. This class only appends to its lists and never clears them.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.SimplestStaticReplacement;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.edit.MultiReclassifyAddLabel;
import tsi.sdk.edit.MultiReclassifyChangeLabel;
import tsi.sdk.edit.MultiReclassifyOperation;
import tsi.sdk.edit.MultiReclassifyRemoveLabel;
import tsi.sdk.edit.ReclassifyOperation;

public final class NewMultiReclassify_ 
		extends NewReclassify_<MultiReclassifyRecord> 
			implements NewMultiReclassify {
	
	/////////////////////
	// Static members //
	///////////////////
	
	public static final NewMultiReclassify_ 
			createInstance ( Context_ ctx, Project_ proj ) throws AuthenticationException {
		// A null context fails with a NullPointerException, while a null project fails with the
		// generic no-target security exception instead.
		Objects.requireNonNull ( ctx, "context" );
		if ( proj == null ) throw SecurityExceptionUtil.genericNoTargetException (  );
		// The cast picks the Project overload of checkReclassifyX, and the check runs before any
		// instance is constructed.
		ctx.security (  ).checkReclassifyX ( ( Project ) null );
		return new NewMultiReclassify_ ( ctx, proj );
	}
	
	
	
	/**
	 * These two tokens are the whole record content, which getFinalContent joins with a blank
	 * line.
	 */
	public static final String MRECAT_TITLE_TOKEN = "[[/token mreclasstitle]]", 
				MRECAT_BODY_TOKEN = "[[/token mreclassbody]]";
	
	private final List<TractionId> targets = new ArrayList<>();
	/**
	 * Holds every label edit in call order; it drives both getFinalOperations and
	 * hasChangesToPerform.
	 */
	private final List<MultiReclassifyOperation> operations = new ArrayList<>();
	
	/**
	 * The additions, removals and replacements lists mirror the operations by kind, only for
	 * filling the record details.
	 */
	private final List<LabelName> additions = new ArrayList<>();
	
	private final List<LabelName> removals = new ArrayList<>();
	
	private final List<Replacement<LabelName>> replacements = new ArrayList<>();
	
	private NewMultiReclassify_ ( Context_ ctx, Project_ proj ) {
		super ( ctx, proj );
	}

	@Override
	public final void addTarget ( final TractionId targetId ) throws AuthenticationException {
		// The cast means only TractionId_ instances are accepted here.
		this.targets.add ( this.getValidatedOriginalTargetId ( this.ctx, ( TractionId_ ) targetId ) );
	}
	

	@Override
	public final void addTargets ( final Collection<? extends TractionId> targetIds ) throws AuthenticationException {
		// A null or empty collection is ignored rather than rejected.
		if ( CollectionsUtil.isNullOrEmpty ( targetIds ) ) { return; }
		
		this.targets.addAll ( this.getValidatedTargetIds ( this.ctx, targetIds ) );
	}
	
	@Override
	public final void addLabel ( final LabelName labelName ) throws AuthenticationException {
		this.getSecurityManager (  ).checkReclassifyX ( labelName );
		this.additions.add ( labelName );
		this.operations.add ( new MultiReclassifyAddLabel ( labelName.getRapidSelectorFormat (  ) ) );
	}
	
	@Override
	public final void addLabels ( final Collection<? extends LabelName> labelNames ) throws AuthenticationException {
		if ( CollectionsUtil.isNullOrEmpty ( labelNames ) ) { return; }
		// Every label is checked before either list changes, so if a check throws, neither
		// additions nor operations has been touched.
		for ( final LabelName labelName : labelNames )
			this.getSecurityManager (  ).checkReclassifyX ( labelName );
		this.additions.addAll ( labelNames );
		labelNames.stream (  )
				.map ( MultiReclassifyAddLabel::createInstance )
					.forEachOrdered ( this.operations::add );
	}
	
	@Override
	public final void removeLabel ( final LabelName labelToRemove ) throws AuthenticationException {
		Objects.requireNonNull ( labelToRemove, "label name" );
		this.getSecurityManager (  ).checkReclassifyX ( labelToRemove );
		this.removals.add ( labelToRemove );
		this.operations.add ( new MultiReclassifyRemoveLabel ( labelToRemove.getRapidSelectorFormat (  ) ) );
	}
	
	@Override
	public final void removeLabels ( final Collection<? extends LabelName> labelNames ) throws AuthenticationException {
		if ( CollectionsUtil.isNullOrEmpty ( labelNames ) ) { return; }
		for ( final LabelName labelName : labelNames ) {
			// The null check runs inside the same loop as the permission check, so a null anywhere
			// stops the call before any list changes.
			Objects.requireNonNull ( labelName, "label name" );
			this.getSecurityManager (  ).checkReclassifyX ( labelName );
		}
		this.removals.addAll ( labelNames );
		labelNames.stream (  )
				.map ( MultiReclassifyRemoveLabel::createInstance )
					.forEachOrdered ( this.operations::add );
	}
	
	
	@Override
	public final void changeLabel ( final LabelName fromLn, 
			final Collection<? extends LabelName> to ) throws AuthenticationException {
		Objects.requireNonNull ( fromLn, "from label name" );
		//
		// Ignore no-ops:
		//
		if ( CollectionsUtil.isNullOrEmpty ( to ) ) { return; }
		this.getSecurityManager (  ).checkReclassifyX ( fromLn );
		for ( final LabelName toLn : to ) {
			Objects.requireNonNull ( toLn, "label name" );
			this.getSecurityManager (  ).checkReclassifyX ( toLn );
		}
		// One replacement is stored per destination label, while a single change operation covers
		// them all: A to {B, C} gives replacements A→B and A→C but one operation.
		to.stream (  ).map ( toLn -> SimplestStaticReplacement.createInstance ( fromLn, toLn ) )
				.forEachOrdered ( this.replacements::add );
		this.operations.add ( MultiReclassifyChangeLabel.createInstance ( fromLn, to ) );
	}
		
	@Override
	public final void changeLabel ( final LabelName from, 
			final LabelName to ) throws AuthenticationException {
		Objects.requireNonNull ( from, "from label name" );
		Objects.requireNonNull ( to, "to label name" );
		// The single destination is wrapped as a one-element set, so both overloads share the same
		// checks and bookkeeping.
		this.changeLabel ( from, ImmutableSet.of ( to ) );
	}
	
	@Override
	public final boolean hasChangesToPerform (  ) {
		// Depends only on operations, so this is true even when no targets have been added.
		return !this.operations.isEmpty (  );
	}
	
	@Override
	protected final Stats.Counter getStatsCounter (  ) {
		return Stats.reclassify_single;
	}

	@Override
	protected final Meter getMeter (  ) {
		return Meter.sdkRecordMultiReclassify;
	}
	
	@Override
	protected final String getFinalOperations (  ) {
		final StringBuilder opTokens = new StringBuilder (  );
		// Targets form the outer loop: with targets T1 and T2 and three operations, the string
		// holds T1's three tokens, then T2's three.
		for ( final TractionId id : this.targets ) {
			for ( final MultiReclassifyOperation op : this.operations )
				opTokens.append ( op.getRs ( id ) );
		}

		Debug.edit.println ( "Multi reclassify record operations:\n", opTokens );

		return opTokens.toString (  );
	}
	
	@Override
	protected final String getFinalContent (  ) {
		//
		// The content in multi reclassification records is only placeholder tokens:
		//
		return MRECAT_TITLE_TOKEN + "\n" + "\n" + MRECAT_BODY_TOKEN;
	}
	
	@Override
	protected final void removeNoOps (  ) {
	}
	
	@Override
	protected final void setRecordFieldsOther ( final MultiReclassifyRecord record ) {
		// Details are rebuilt from the lists on each call, in order: additions, removals,
		// replacements, then targets.
		final MultiReclassifyDetails details = new MultiReclassifyDetails (  );
		for ( final LabelName addition : this.additions ) details.addAdd ( addition );
		for ( final LabelName removal : this.removals ) details.addRemove ( removal );
		for ( final Replacement<LabelName> replacement : this.replacements )
			details.addReplace ( replacement );
		for ( final TractionId id : this.targets ) details.addEntry ( id );
		record.details = details;
	}
		
	@Override
	protected final MultiReclassifyRecord createInitEntryRecord (  ) {
		return new MultiReclassifyRecord (  );
	}
	
	@Override
	protected final EntryRecordProcessor.Result processRecord ( final MultiReclassifyRecord record ) {
		// The processor gets a copy of the context's default journal request, not the request
		// object itself.
		return Engine.processors
				.processMultiReclassifyRecord ( record, ( JournalRequest_ ) this.ctx.getDefaultJournalRequest (  ).copy(  ) );
	}
	
	//////////////////////////
	// Protected Interface //
	////////////////////////
	
	@Override
	protected final List<? extends ReclassifyOperation> getReclassifyOperations (  ) {
		// Returns the live operations list, so later label calls show up in it.
		return this.operations;
	}
	
	@Override
	protected final String debugDescription (  ) {
		// Yields, for example, "multi reclassify (tag change) on T1,T2: op1,op2", with null
		// entries skipped by the joiner.
		final StringBuilder desc = new StringBuilder (  );
		
		desc.append ( "multi reclassify (tag change)" );
		
		if ( !this.targets.isEmpty (  ) ) {
			desc.append ( " on " );
			StringUtil.getNullSkippingJoiner ( ',' ).appendTo ( desc, this.targets );
		}
		
		if ( !this.operations.isEmpty (  ) ) {
			desc.append ( ": " );
			StringUtil.getNullSkippingJoiner ( ',' ).appendTo ( desc, this.operations );
		}
		
		return desc.toString (  );
	}

}
