/*
 * Moves journal entries into a destination project. For each source entry it creates a new content
 * entry in the destination and replaces every unerased version of the original with an erasure
 * record that names the destination. preProcess sorts the requested entries by their tag and
 * reference relations and builds one Operation per entry. processRecord then works through those
 * operations in order: it renders the content as the super user in a separate thread, creates the
 * new entry, moves its attachment directories, processes the erasure and records the old-to-new id
 * in a shared mapper. Later renderings read that mapper, so links to entries already moved point
 * at their new ids, and saveCustomRecordProperties copies the mapper's pairs into the record's
 * result.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MoveException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReferenceInfo;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionIdMapper;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.TractionIdField;
import core.traction.sdk.edit.EditEntryUtil;
import core.traction.sdk.edit.ErasureOperationBuilder;
import core.traction.util.task.RequestTaskService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tsi.admin.ServerAdmin;
import tsi.file.FileManager;
import tsi.sdk.Context_;
import tsi.sdk.token.IdMappingRSRenderer;
import tsi.util.ThreadUtil;

/**
 * Subclasses fix the journal info type; the move-specific steps plug into the inherited
 * record-processing hooks overridden below.
 */
public abstract class MoveEntriesRecordProcessor<J extends JournalInfo<J>>
		extends RecordProcessor<MoveEntriesRecord, J> {

	/*
	 * Instance implementation.
	 */

	protected final Context_ ctx;

	/**
	 * Written by processRecord after each finished move, read by rendering tasks on another thread
	 * and copied out by saveCustomRecordProperties.
	 */
	private final MovedSoFarIdMapper idMapper;

	/**
	 * One Operation per requested entry, in sorted order; preProcess clears it first so a repeated
	 * preProcess does not queue an entry twice.
	 */
	private final List<Operation> operations;



	protected MoveEntriesRecordProcessor( MoveEntriesRecord record
			, J journalInfo
			, Context_ ctx ) {
		super( record, journalInfo );
		this.ctx = ctx;
		this.operations = new ArrayList<Operation>();
		this.idMapper = new MovedSoFarIdMapper();
	}



	/**
	 * Runs the inherited processing sequence through process_ and hands back the inherited result
	 * as the move Result.
	 */
	public final Result process() {
		Debug.records.println( "[MoveEntriesRecordProcessor] process" );
		process_();
		return moveEntriesResult();
	}



	public final Result getResult() {
		return moveEntriesResult();
	}



	/**
	 * Casts the inherited result field; getEmptyResult is overridden to create this Result type.
	 */
	protected final Result moveEntriesResult() {
		return (Result) result;
	}



	@Override
	protected final Result getEmptyResult() {
		return new Result();
	}



	public static final class Result
			extends RecordProcessor.Result {

		/**
		 * For each moved entry's original id: the result of its erasure, the result and the record
		 * of its new entry.
		 */
		public final Map<TractionId,EntryRecordProcessor.Result> erasures = new HashMap<TractionId,EntryRecordProcessor.Result>();
		public final Map<TractionId,EntryRecordProcessor.Result> moved = new HashMap<TractionId,EntryRecordProcessor.Result>();
		public final Map<TractionId,NewContentEntryRecord> records = new HashMap<TractionId,NewContentEntryRecord>();

		/**
		 * Converts a fatal exception through MoveException.moveExceptionFromException, which is
		 * the type moveException casts to.
		 */
		@Override
		protected Exception getTypedFatalException( Exception e ) {
			return MoveException.moveExceptionFromException( e );
		}



		public MoveException moveException() {
			return (MoveException)getFatalException();
		}



		@Override
		protected String getSuccessString() {
			return "move successful";
		}

	}



	/**
	 * Sorting must happen before the operations are built, because processRecord runs them in list
	 * order and relies on referenced entries moving first.
	 */
	@Override
	protected final void preProcess()
			throws Exception {
		this.operations.clear();
		// Sorts record.entries in place. If A references B, compare(A,B) returns 1, so B sorts
		// first; B's new id is then in the mapper when A's content is rendered.
		Collections.sort( record.entries, REFERENCES_ORDER );

		for ( TractionIdField field : record.entries ) {
			try {
				// Builds the erasure and new-entry records for one entry; an out-of-range entry
				// becomes a MoveException.
				setupRecordsForEntry( field.getTractionId() );
			}
			catch( EntryOutOfRangeException eoorx ) {
				throw new MoveException( eoorx );
			}
		}
	}



	/**
	 * Builds, without writing anything, the erasure operation, erasure record and destination
	 * record for one source entry.
	 */
	private final void setupRecordsForEntry( TractionId_ id )
			throws EntryOutOfRangeException, MoveException {
		// Reduced to the entry-level original id so that any version or sub-id of an entry gives
		// the same key for the mapper and the result maps.
		id = id.entryIdOnly().original();
		final long originalFqid = id.getFqid();

		final ErasureOperationBuilder eraseBuilder
			= new ErasureOperationBuilder( this.ctx );

		EntryInfo<?,?,?,?,?,?,?> originalEntry
			= Engine.meta.getEntryInfo( originalFqid, false );
		List<? extends EntryInfo<?,?,?,?,?,?,?>> entryHistory
			= Engine.meta.getHistory( originalFqid );
		// The id is re-derived from the fetched entry info's fqid, so it is the id the atoms layer
		// reports for that entry.
		id = Engine.atoms.getEntryId( originalEntry.getFqid() );

		boolean any = false;
		// Only unerased versions are added; if the whole history is already erased, the move of
		// this entry fails.
		for ( EntryInfo<?,?,?,?,?,?,?> eI : entryHistory ) if (! eI.isErased() ) {
			eraseBuilder.add( eI );
			any = true;
		}
		if (! any ) throw new MoveException( "No unerased versions of " + id );

		// The erasure record stays in the source project, where it takes the place of the
		// original.
		eraseBuilder.setErasureRecordProject( id.getProject() );
		final ErasureOperationBuilder.Operation erasureOp
			= eraseBuilder.getOperation();

		// Erasure record that replaces the original entry and records the
		// move destination.
		final ErasureRecord erasure
			= new ErasureRecord();
		// Content is two fixed tokens followed by the references of the erase targets.
		erasure.content = "[[ /token excisetitle ]]\n\n[[ /token excise_body_move ]]\n\n" + erasureOp.getEraseTargetReferences();
		erasure.tractionId = new TractionIdField();
		erasure.tractionId.project = ProjectField.fromProject( id.getProject() );
		erasure.props = new HashMap<String,String>();
		erasureOp.saveProperties(
			new MapPropertyStore( "erasure record props", erasure.props )
		);
		// Stores the destination project id under PROP_NAME_MOVE_DESTINATION alongside the erasure
		// operation's own properties.
		erasure.props.put( PROP_NAME_MOVE_DESTINATION, String.valueOf( record.destination.id ) );
		erasure.target = erasureOp.getAllTargetsForErasureRecord();

		// Only the destination project and an empty attachment list are set here; the content is
		// filled in by processRecord at render time.
		final NewContentEntryRecord moved = new NewContentEntryRecord();
		moved.tractionId = new TractionIdField();
		moved.tractionId.project = record.destination.copy();
		moved.attachments = new ArrayList<AttachmentField>();

		this.operations.add( new Operation( id, erasureOp, erasure, moved ) );
	}



	/**
	 * Reads the error and the rendering from the task as soon as runInSeparateThread returns; any
	 * task error is rethrown as a MoveException.
	 */
	private final String getContentRendering( TractionId targetId )
			throws MoveException {
		ContentRenderingTask task
			= new ContentRenderingTask( targetId.getFqid()
				, this.record.destination.getProject()
				, idMapper
			);
		ThreadUtil.runInSeparateThread( task );
		final Exception error = task.getError();
		if ( error != null ) {
			throw MoveException.moveExceptionFromException( error );
		}
		else return task.getRenderedContent();
	}



	@Override
	protected void processRecord()
			throws Exception {
		for ( Operation op : this.operations ) {
			// Order matters: the new entry must exist before attachments are moved under its id,
			// and the original is erased only after that.
			// Rendered here, after earlier entries are moved, so the mapper translates their links.
			op.moved.content = getContentRendering( op.original );
			// A fatal result from creating the new entry stops the loop before attachments are
			// moved or the original is erased.
			EntryRecordProcessor.Result movedResult = Engine.processors.getArticleRecordProcessor( op.moved, ctx.jreq() ).process();
			movedResult.throwFatalException();
			moveAttachments( op );
			EntryRecordProcessor.Result erasureResult = Engine.processors.getErasureRecordProcessor( op.erasure, ctx.jreq() ).process();
			erasureResult.throwFatalException();
			// Attachment directories of the erased versions are removed only after the erasure
			// record has been processed.
			op.erasureOp.nukeAttachmentsDirectories();
			// Reads the new id from the new record after its processor has run; it is registered
			// only after the erasure succeeds, so later renderings rewrite links to it.
			idMapper.put( op.original, op.moved.tractionId.getTractionId() );
			// All three result maps are keyed by the original entry-level id.
			moveEntriesResult().moved.put( op.original, movedResult );
			moveEntriesResult().erasures.put( op.original, erasureResult );
			moveEntriesResult().records.put( op.original, op.moved );
		}
	}



	/**
	 * Skips everything when the new record already lists attachments; the record built in
	 * setupRecordsForEntry starts with an empty list, so the directories are moved and the store
	 * save gets an array built from that list.
	 */
	private final void moveAttachments( Operation op )
			throws MoveException, UnsupportedOperationException {
		if ( op.moved.attachments != null && ! op.moved.attachments.isEmpty() ) return;

		final TractionId_ newId = op.moved.tractionId.getTractionId();
		for ( FileRef originalDir : getAttachmentSubdirectories( op.original ) ) {
			final FileRef newDir = getNewAttachmentDirectory( originalDir, newId );
			try {
				newDir.move( originalDir );
			}
			catch( AuthenticationException | FileException e ) {
				// A directory that fails to move stops the move before the original is erased.
				Debug.logError( e, "" );
				// The first directory that fails aborts the remaining moves and, through
				// processRecord, the erasure.
				throw MoveException.moveExceptionFromException( e );
			}
		}

		ServerAdmin.getJournalInfo()
			.getAttachmentStore()
			.save( newId, op.original
				, getAttachmentFileDatas( op.moved.attachments ), this.ctx );
	}



	/**
	 * Builds the target URI as the new entry's attachment root plus the stripped name of the
	 * existing directory. With root "att/p/7" and name "files", it gives "att/p/7/files/"; a root
	 * already ending in "/" gets no second slash.
	 */
	private final FileRef getNewAttachmentDirectory( FileRef existing
			, TractionId_ newId ) {
		String rootDirName = FileManager.getAttachmentDirName( newId.project(), newId.entry() );
		String dirName = FileUtil.stripPath( existing.getUri() );
		StringBuilder newDirUri = new StringBuilder( rootDirName );
		if ( ! rootDirName.endsWith( "/" ) ) newDirUri.append( "/" );
		newDirUri.append( dirName );
		if ( ! dirName.endsWith( "/" ) ) newDirUri.append( "/" );
		return FileManager.getFileRef_( newDirUri.toString(), ctx );
	}



	/**
	 * Each FileData is flagged with isref before saving; an empty list yields an empty array.
	 */
	private final FileData[] getAttachmentFileDatas(
			List<AttachmentField> fields ) {
		List<FileData> fileDatas = new ArrayList<FileData>( fields.size() );
		for ( AttachmentField field : fields ) {
			FileData file = field.getFileData();
			file.isref = true;
			fileDatas.add( file );
		}
		FileData[] asArray = new FileData[ fileDatas.size() ];
		fileDatas.toArray(asArray);
		return asArray;
	}



	/**
	 * Lists the children of the source entry's attachment directory, under the project's safe file
	 * name and the entry number; only AuthenticationException is converted to MoveException.
	 */
	private final List<FileRef> getAttachmentSubdirectories( TractionId_ id )
			throws MoveException {
		List<FileRef> files = new ArrayList<FileRef>();
		String uri = "/db/attachments/" + id.project().toSafeFileName()
				+ "/" + id.getEntry() + "/";
		try {
			File attachmentDirectory
				= ctx.getJournal().getFile( uri, ctx.getDefaultJournalRequest() );
			for ( File child : attachmentDirectory.getChildren() ) {
				final String fileUri = child.getRequestedURL();
				files.add( FileManager.getFileRef_( fileUri, ctx ) );
			}
		}
		catch( AuthenticationException fe ) {
			throw new MoveException( fe );
		}
		return files;
	}



	@Override
	protected final void postProcess() {}



	/**
	 * Bundles everything processRecord needs for one entry: its original id, the prepared erasure
	 * operation, the erasure record and the destination record.
	 */
	private static final class Operation {

		private final TractionId_ original; // entry-id original only
		private final ErasureOperationBuilder.Operation erasureOp;
		private final ErasureRecord erasure;
		private final NewContentEntryRecord moved;

		private Operation( TractionId_ original
				, ErasureOperationBuilder.Operation erasureOp
				, ErasureRecord erasure
				, NewContentEntryRecord moved ) {
			this.original = original;
			this.erasureOp = erasureOp;
			this.erasure = erasure;
			this.moved = moved;
		}

	}



	@Override
	protected final void validateCustomRecordProperties()
			throws Exception {
		// The destination is checked first because validateEntries compares each entry's project
		// with record.destination.id.
		validateDestinationProjectId();
		validateEntries();
	}



	private final void validateDestinationProjectId()
			throws MoveException {
		// A null destination and an invalid destination project give the same message.
		if ( record.destination == null ) {
			throw new MoveException( i18n.core("error_message_move_no_valid_destination_specified" ) );
		}

		final Project_ destinationSdkProj = record.destination.getProject();
		if (! destinationSdkProj.isValid() ) {
			throw new MoveException( i18n.core("error_message_move_no_valid_destination_specified" ) );
		}
	}



	/**
	 * Stops at the first entry that is invalid or already belongs to the destination project.
	 */
	private final void validateEntries() throws MoveException {
		for (TractionIdField field : record.entries ) {
			TractionId id = field.getTractionId();
			if (! id.isValid() ) {
				throw new MoveException( i18n.core("error_message_move_invalid_source_entry") );
			}
			if (id.getProject().getId() == this.record.destination.id) {
				throw new MoveException( i18n.core("TSM_moveentry_error_message_same_source_destination",
						new String[] { id.getName(), id.getProject().getDisplayName() } ) );
			}
		}
	}



	@Override
	protected final void finishCustomResultProperties() {} // No props need to come back.



	@Override
	protected final void saveCustomRecordProperties() {
		// Holds one pair per entry whose move finished, because the mapper is filled last in each
		// pass of processRecord.
		this.record.result = new HashMap<TractionIdField, TractionIdField>();
		for ( Map.Entry<TractionId_,TractionId_> old2new
				: idMapper.old2new.entrySet() ) {
			this.record.result.put(
					TractionIdField.fromTractionId( old2new.getKey() ),
					TractionIdField.fromTractionId( old2new.getValue() )
			);
		}
	}



	private final class MovedSoFarIdMapper implements TractionIdMapper {

		/**
		 * A concurrent map, because rendering threads read it while the processor thread adds
		 * finished moves.
		 */
		private final Map<TractionId_,TractionId_> old2new
			= new ConcurrentHashMap<TractionId_,TractionId_>();

		// Converts old to new for everything so far moved.
		@Override
		public final TractionId_ get( TractionId_ id ) {
			// Lookup uses the entry-level original id, while the type and sub-id come from the id
			// passed in. An id whose entry is not mapped is returned unchanged.
			final TractionId_ oldId = id.entryIdOnly().original();
			final TractionId_ newId = this.old2new.get(oldId);
			if ( newId == null ) return id;
			else switch( id.getType() ) {
			// For types 1 to 4 the same sub-id is rebuilt under the new entry with the matching
			// project factory; any other type maps to the new entry id itself.
			case 1:
				return newId.project().getItemNumberId( newId.getEntry(), id.getId() );
			case 2:
				return newId.project().getAttachmentId( newId.getEntry(), id.getId() );
			case 3:
				return newId.project().getItemId( newId.getEntry(), id.getId() );
			case 4:
				return newId.project().getSectionId(
						newId.getEntry(), id.getSectionId() );
			default:
				return newId;
			}
		}

		private final void put( TractionId_ oldId, TractionId_ newId ) {
			this.old2new.put( oldId, newId );
		}

	} // private inner final class MovedSoFarIdMapper



	/*
	 * Renders an entry's content through the SDK, as the super user, in a
	 * separate thread.
	 */

	private static final class ContentRenderingTask
			implements Runnable, RequestTask {

		/**
		 * Fields set at construction are read in the task thread; the results below are written
		 * there and read by the caller.
		 */
		private final long entryFqid;
		private final Project_ newProj;
		private final TractionIdMapper idMapper;

		private ContentRenderingTask( long entryFqid
											, Project_ newProj
											, TractionIdMapper mapper ) {
			this.entryFqid = entryFqid;
			this.newProj = newProj;
			this.idMapper = mapper;
		}

		/**
		 * Hands this task to RequestTaskService under the super user; execute, onError and
		 * onSuccessfulCompletion are its RequestTask callbacks.
		 */
		public final void run() {
			RequestTaskService.requestAsUser( this, Engine.atoms.getSuperUser() );
		}

		/**
		 * Volatile so the caller's thread sees what the task thread wrote.
		 */
		private volatile Exception error;
		private volatile String rendering;

		public final String getRenderedContent() {
			return this.rendering;
		}
		public final Exception getError() {
			return this.error;
		}



		public final void execute( Context context ) {
			JournalRequest jrequest
				= EditEntryUtil.getJournalRequestForEdit( context );
			// The "move" renderer and the mapper installed on the context make the fetched content
			// carry the translated ids.
			jrequest.setRenderer("move");
			IdMappingRSRenderer.setMapper( context, this.idMapper );

			try {
				render( context.getJournal().getEntry(
							Engine.atoms.getEntryId( this.entryFqid ), jrequest ), context );
			}
			catch( AuthenticationException | JournalException e ) {
				// On a fetch failure the rendering stays unset and the error is kept for
				// getContentRendering.
				onError(e);
			}
		}



		/**
		 * Concatenates the items, each with its id and labels in front, and separates them with a
		 * CRLF blank line. Two items give "[[id1]]…content1\r\n\r\n[[id2]]…content2", with nothing
		 * after the last.
		 */
		private final void render( Entry e, Context context ) {
			ItemIterator items = e.getItems();
			StringBuilder ret = new StringBuilder();
			final Project entryProj = e.getTractionId().getProject();

			while ( items.hasNext() ) {
				Item item = items.next();
				renderBeforeContent( item, entryProj, context, ret );
				ret.append( item.getContent() );
				if ( items.hasNext() ) {
					ret.append( "\r\n\r\n" );
				}
			}
			this.rendering = ret.toString();
		}



		/**
		 * Writes the item id, then user labels, then system labels, each wrapped in double
		 * brackets.
		 */
		private final void renderBeforeContent( Item item
				, Project entryProj
				, Context context
				, StringBuilder ret ) {
			ret.append( "[[" );
			ret.append( item.getItemId() );
			ret.append( "]]" );
			LabelIterator labels = item.getLabels();
			while ( labels.hasNext() ) {
				ret.append( "[[" );
				ret.append( getLabelNameRapidSelectorFormat( labels.next().getLabelName(), entryProj, context ) );
				ret.append( "]]" );
			}
			labels = item.getSystemLabels();
			while ( labels.hasNext() ) {
				ret.append( "[[" );
				ret.append(
							getSystemLabelNameRapidSelectorFormat(
									labels.next().getLabelName(), entryProj, context ) );
				ret.append( "]]" );
			}
		}



		private final String getSystemLabelNameRapidSelectorFormat(
				LabelName systemLn, Project entryProj, Context context ) {
			// A system label with a valid id is resolved through the context's mapper and
			// formatted for the new project; otherwise it is treated as an ordinary label.
			TractionId systemLnId = systemLn.getTractionId();
			if ( systemLnId != null && systemLnId.isValid() ) {
				return IdMappingRSRenderer // Use mapper to resolve system token name.
						.getMappedId( context, systemLnId )
						.getLabelName().getRapidSelectorFormat( this.newProj );
			}
			else { // LN with no locally registered system token.
				return getLabelNameRapidSelectorFormat( systemLn, entryProj, context );
			}
		}



		private final String getLabelNameRapidSelectorFormat(
				LabelName ln, Project entryProj, Context context ) {
			Project lnProj = ln.getProject();
			if ( lnProj.equals( entryProj ) ) {
				// In this case, we should most likely transform the label name
				// to the same name in the destination project, if one exists.
				// Otherwise we get '+:LabelName'.
				String localName = ln.getLocalName();
				LabelName equivalentLn = this.newProj.getLabelName( localName );
				if ( equivalentLn.isValid() ) {
					return equivalentLn.getRapidSelectorFormat( this.newProj );
				}
				else /* default behavior */
				return ("+:" + localName);
			}
			else {
				return ln.getRapidSelectorFormat( this.newProj );
			}
		}



		public final void onError( Exception e ) {
			this.error = e;
		}



		/**
		 * Clears any stored error so a completed task reports success.
		 */
		public final void onSuccessfulCompletion() {
			this.error = null;
		}



		public final String getId() {
			// The id includes the entry fqid, so tasks for different entries are distinguishable.
			return "MoveEntriesRecordProcessor-render-" + this.entryFqid;
		}

	} // private static final class ContentRenderingTask



	/**
	 * Orders entries so that one an entry depends on comes before it; unrelated or mutually
	 * related pairs compare as 0.
	 */
	private final static Comparator<TractionIdField> REFERENCES_ORDER
			= new Comparator<TractionIdField>() {

		@Override
		public final boolean equals( Object other ) {
			// Equality is identity only.
			if (other == this) return true;
			else return false;
		}



		public final int compare( TractionIdField f1, TractionIdField f2 ) {
			final TractionId_ id1 = f1.getTractionId().original().entryIdOnly();
			final TractionId_ id2 = f2.getTractionId().original().entryIdOnly();
			// Fields that are equal compare as 0; otherwise the entry-level originals decide.
			if ( Objects.equals(f1, f2 ) ) return 0;
			else return getPrincipalReferenceDirection( id1, id2 );
		}



		private final int getPrincipalReferenceDirection(
				TractionId_ id1, TractionId_ id2 ) {
			// A tag relation takes precedence over item references; references are consulted only
			// when neither entry is tagged with the other.
			final EntryInfo<?,?,?,?,?,?,?>
					e1 = getEntryInfo( id1 ), e2 = getEntryInfo( id2 );

			// If an entry is tagged with another entry, that decides the order
			// (bidirectionally tagged entries are equal).
			boolean e1HasE2Tag = hasEntryTagOf( e1, id2 );
			boolean e2HasE1Tag = hasEntryTagOf( e2, id1 );
			if ( e1HasE2Tag ) {
				if ( e2HasE1Tag ) return 0;
				else return 1; // e1 -> e2
			}
			else if ( e2HasE1Tag ) return -1; // e1 <- e2

			boolean e1ReferencesE2 = hasOutgoingReferenceTo( e1, id2 );
			boolean e2ReferencesE1 = hasOutgoingReferenceTo( e2, id1 );

			// In the case of no entry tag relationship, as above, entry qualifies
			// as principal referencer if has an outgoing reference.
			if ( e1ReferencesE2 ) {
				if ( e2ReferencesE1 ) return 0;
				else return 1; // e1 -> e2
			}
			else if ( e2ReferencesE1 ) return -1; // e1 <- e2
			else return 0; // no dependency.
		}



		// A missing entry becomes an IllegalArgumentException, which leaves Collections.sort
		// unchecked rather than as a MoveException.
		private final EntryInfo<?,?,?,?,?,?,?> getEntryInfo( TractionId_ id ) {
			try {
				return Engine.meta.getEntryInfo( id.getFqid(), true );
			}
			catch( EntryOutOfRangeException eoorx ) {
				throw new IllegalArgumentException( eoorx );
			}
		}



		private final boolean hasEntryTagOf( EntryInfo<?,?,?,?,?,?,?> e
				, TractionId id ) {
			// True when any label from getLabelIDs(0) resolves to a label name whose traction id
			// equals id.
			for( Long lnId : e.getLabelIDs( 0 ) ) {
				if ( id.equals( Engine.atoms.getLabelName(lnId).getTractionId() ) ) {
					return true;
				}
			}
			return false;
		}



		private final boolean hasOutgoingReferenceTo( EntryInfo<?,?,?,?,?,?,?> e
				, TractionId id ) {
			for ( Integer itemId : e.getItemIDs() ) {
				// Only references from getReferences(itemId, 2) whose subject is this entry and
				// whose object is id's entry count.
				for ( ReferenceInfo r : e.getReferences( itemId, 2 ) ) {
					if ( r.getSubjectEntryId() == e.getFqid()
							&& r.getObjectEntryId() == id.getFqid() ) return true;
				}
			}
			return false;
		}

	};



	/**
	 * Key under which the erasure record stores the destination project id.
	 */
	private final static String PROP_NAME_MOVE_DESTINATION = "__move_destination";

}
