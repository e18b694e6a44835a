/*
 * Moves a list of entries into a destination project by rendering each entry's current content,
 * creating a new entry from that text in the destination, moving its attachment directories, and
 * then erasing every unerased version of the original. preProcess sorts the requested entries so
 * that entries others reference or tag come first, and builds one Operation per entry.
 * processRecord then consumes those operations in that order. A shared id mapper records each
 * finished old-to-new pair, so when a later entry is rendered, its references to entries already
 * moved point at their new ids. saveCustomRecordProperties copies that mapping into the record's
 * result.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.MoveException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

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
import core.traction.sdk.edit.EditEntryLoader;
import core.traction.sdk.edit.ErasureOperationBuilder;
import core.traction.util.task.RequestTaskService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tsi.admin.ServerAdmin;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;
import tsi.sdk.token.IdMappingRSRenderer;

public abstract class MoveEntriesRecordProcessor<J extends JournalInfo<J>> extends RecordProcessor<MoveEntriesRecord, J> {

    /**
     * Key of an extra property on each erasure record; its value is the destination project's id
     * as a decimal string.
     */
    private static final String PROP_NAME_MOVE_DESTINATION = "__move_destination";

    /**
     * Filled by preProcess and read by processRecord, so processRecord finds nothing to do unless
     * preProcess has run first for the same record.
     */
    private final List<Operation> operations;

    /**
     * Holds what moving one entry needs: its normalized original id, the erasure plan for all its
     * unerased versions, the erasure record to process, and the new-entry record whose content is
     * filled in later.
     */
    private static class Operation {

        private final TractionId_ original;    
        private final ErasureOperationBuilder.Operation erasureOp;
        private final ErasureRecord erasure;
        private final NewContentEntryRecord moved;

        private Operation(TractionId_ original, 
                ErasureOperationBuilder.Operation erasureOp,
                ErasureRecord erasure,
                NewContentEntryRecord moved) {
            this.original = original;
            this.erasureOp = erasureOp;
            this.erasure = erasure;
            this.moved = moved;
        }

    }

    /**
     * Collects per-entry outcomes keyed by the original id; an entry is added only after both its
     * new entry and its erasure succeeded.
     */
    public static final class Result extends RecordProcessor.Result {

        /**
         * For each moved entry's original id: the result of its erasure, the result and the record
         * of its new entry.
         */
        public final Map<TractionId, EntryRecordProcessor.Result> erasures = new HashMap<>();
        public final Map<TractionId, EntryRecordProcessor.Result> moved = new HashMap<>();
        public final Map<TractionId, NewContentEntryRecord> records = new HashMap<>();

        /**
         * Converts any fatal exception into a MoveException.
         */
        @Override
        protected Exception getTypedFatalException(Exception e) {
            return MoveException.moveExceptionFromException(e);
        }

        public MoveException moveException() {
            return (MoveException) getFatalException();
        }

        @Override
        protected String getSuccessString() {
            return "move successful";
        }

    }
    
    /**
     * Maps ids inside a moved entry to the matching ids inside its new entry, and leaves any other
     * id unchanged.
     */
    private static final class MovedSoFarIdMapper implements TractionIdMapper {
        
        /**
         * A concurrent map, because the rendering tasks read it on other threads while
         * processRecord writes to it.
         */
        private final Map<TractionId_,TractionId_> old2new = new ConcurrentHashMap<TractionId_,TractionId_>();

        @Override
        public final TractionId_ get(TractionId_ id) {
            // The lookup key is always the entry-level original id, so an item, attachment or
            // section id of a moved entry finds its entry's new id.
            TractionId_ oldId = id.entryIdOnly().original();
            TractionId_ newId = old2new.get(oldId);
            if (newId == null) {
                return id;
            } else {
                // The sub-part is rebuilt on the new entry id through the getter matching the type
                // number, passing the old id's own id or section id. Any other type returns the
                // new entry id itself.
                TractionId_ itemNumber;
                switch (id.getType()) {
                    case 1: {
                        itemNumber = newId.getItemNumber(id.getId());
                        break;
                    }
                    case 2: {
                        itemNumber = newId.getAttachmentId(id.getId());
                        break;
                    }
                    case 3: {
                        itemNumber = newId.getItemId(id.getId());
                        break;
                    }
                    case 4: {
                        itemNumber = newId.getSectionId(id.getSectionId());
                        break;
                    }
                    default: {
                        itemNumber = newId;
                        break;
                    }
                }
                return itemNumber;
            }
        }

        private final void put(TractionId_ oldId, TractionId_ newId) {
            old2new.put(oldId, newId);
        }

    }

    /**
     * Sort the references based on direction.  
     * Entries we reference should come first in the list
     */
    private static final Comparator<TractionIdField> REFERENCES_ORDER = new Comparator<TractionIdField>() {

        // equals and hashCode are identity-based, so two instances of this comparator never
        // compare equal.
        @Override
        public final boolean equals(Object other) {
            return super.equals(other);
        }

        @Override
        public final int hashCode() {
            return System.identityHashCode(this);
        }

        // The ordering comes from looking up both entries' current metadata. If A carries a tag
        // whose label name has B's id, compare(A, B) returns 1, so B sorts before A.
        @Override
        public final int compare(TractionIdField f1, TractionIdField f2) {
            TractionId_ id1 = f1.getTractionId().original().entryIdOnly();
            TractionId_ id2 = f2.getTractionId().original().entryIdOnly();
            if (Objects.equals(f1, f2)) {
                return 0;
            } else {
                return getPrincipalReferenceDirection(id1, id2);
            }
        }

        // A tag in either direction takes precedence over item references. Returns 0 when both
        // entries point at each other, or when neither does.
        private final int getPrincipalReferenceDirection(TractionId_ id1, TractionId_ id2) {
            EntryInfo<?,?,?,?,?,?,?> e1 = getEntryInfo(id1);
            EntryInfo<?,?,?,?,?,?,?> e2 = getEntryInfo(id2);
            boolean e1HasE2Tag = hasEntryTagOf(e1, id2);
            boolean e2HasE1Tag = hasEntryTagOf(e2, id1);
            if (e1HasE2Tag) {
                if (e2HasE1Tag) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (e2HasE1Tag) {
                return -1;   
            } else {
                // Only checked when neither entry tags the other.
                boolean e1ReferencesE2 = hasOutgoingReferenceTo(e1, id2);
                boolean e2ReferencesE1 = hasOutgoingReferenceTo(e2, id1);
                if (e1ReferencesE2) {
                    if (e2ReferencesE1) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (e2ReferencesE1) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }

        // Entry lookups use the entry id's fqid. An id outside the known range is rethrown
        // unchecked, so it escapes the sort in preProcess as an IllegalArgumentException rather
        // than a MoveException.
        private final EntryInfo<?,?,?,?,?,?,?> getEntryInfo(TractionId_ id) {
            try {
                return Engine.meta.getEntryInfo(id.getFqid(), true);
            } catch (EntryOutOfRangeException e) {
                throw new IllegalArgumentException(e);
            }
        }

        // Checks the entry's current label names at level 0, resolving each through the atoms
        // table and comparing its id with the given entry id.
        private final boolean hasEntryTagOf(EntryInfo<?,?,?,?,?,?,?> e, TractionId id) {
            for (Long lnId : e.getCurrentLabelNameIDs(0)) {
                if (id.equals(Engine.atoms.getLabelName(lnId.longValue()).getTractionId())) {
                    return true;
                }
            }
            return false;
        }

        // Scans every item's outgoing references for one whose subject is this entry and whose
        // object is the given entry, comparing by fqid.
        private final boolean hasOutgoingReferenceTo(EntryInfo<?,?,?,?,?,?,?> e, TractionId id) {
            for (Integer itemId : e.getItemIds()) {
                for (ReferenceInfo ref : e.getOutgoingReferences(itemId.intValue())) {
                    if (ref.getSubjectEntryId() == e.getFqid() && ref.getObjectEntryId() == id.getFqid()) {
                        return true;
                    }
                }
            }
            return false;
        }

    };

    /**
     * Used to build the erasure plans, reach the journal for attachment files, and supply the
     * request passed to the article and erasure processors.
     */
    protected final Context_ ctx;

    /**
     * Created once per processor and never cleared, so it accumulates every entry moved by this
     * record.
     */
    private final MovedSoFarIdMapper idMapper;

    protected MoveEntriesRecordProcessor(MoveEntriesRecord record, J journalInfo, Context_ ctx) {
        super(record, journalInfo);
        this.ctx = ctx;
        this.operations = new ArrayList<Operation>();
        this.idMapper = new MovedSoFarIdMapper();
    }

    public final MoveEntriesRecordProcessor.Result process() {
        Debug.records.println("[MoveEntriesRecordProcessor] process");
        process_();
        return moveEntriesResult();
    }

    public final MoveEntriesRecordProcessor.Result getResult() {
        return moveEntriesResult();
    }

    protected final MoveEntriesRecordProcessor.Result moveEntriesResult() {
        return (MoveEntriesRecordProcessor.Result) result;
    }

    @Override
    protected final MoveEntriesRecordProcessor.Result getEmptyResult() {
        return new MoveEntriesRecordProcessor.Result();
    }

    /**
     * Clearing first means a second call rebuilds the operations instead of appending duplicates.
     * Sorting happens before setup, so the operations follow the sorted order.
     */
    @Override
    protected final void preProcess() throws Exception {
        operations.clear();
        record.entries.sort(REFERENCES_ORDER);
        for (TractionIdField field : record.entries) {
            try {
                setupRecordsForEntry(field.getTractionId());
            } catch (EntryOutOfRangeException e) {
                throw new MoveException(e);
            }
        }
    }

    /**
     * Prepares both records for one entry without writing anything. It fails when every version in
     * the entry's history is already erased.
     */
    private final void setupRecordsForEntry(TractionId_ id) throws EntryOutOfRangeException, MoveException, MessageException {
        // Normalizing to the entry-level original id means that an item id, or an id of a later
        // version, refers to the same entry.
        id = id.entryIdOnly().original();
        long originalFqid = id.getFqid();
        ErasureOperationBuilder builder = new ErasureOperationBuilder(ctx);
        EntryInfo<?,?,?,?,?,?,?> originalEntry = Engine.meta.getEntryInfo(originalFqid, false);
        List<? extends EntryInfo<?,?,?,?,?,?,?>> entryHistory = Engine.meta.getHistory(originalFqid);
        id = originalEntry.getTractionId();
        boolean any = false;
        // Erased versions are skipped, so the erasure only targets versions that still exist.
        for (EntryInfo<?,?,?,?,?,?,?> entryInfo : entryHistory) {
            if (entryInfo.isErased()) {
                continue;
            }
            builder.add(entryInfo);
            any = true;
        }
        if (!any) {
            throw new MoveException("No unerased versions of " + id);
        }
        builder.setErasureRecordProject(id.getProject());
        ErasureOperationBuilder.Operation erasureOp = builder.getOperation();
        ErasureRecord erasure = new ErasureRecord();
        // The erasure text is two fixed tokens followed by the references to the targets being
        // erased, separated by blank lines.
        erasure.content = "[[ /token excisetitle ]]\n\n"
                + "[[ /token excise_body_move ]]\n\n"
                + erasureOp.getEraseTargetReferences();
        erasure.tractionId = new TractionIdField();
        erasure.tractionId.project = ProjectField.fromProject(id.getProject());
        erasure.props = new HashMap<>();
        erasureOp.saveProperties(erasure.getPropsAsGetPutProperty());
        // The erasure is filed in the source project, while the destination id is kept only in
        // this property.
        erasure.props.put(PROP_NAME_MOVE_DESTINATION, String.valueOf(record.destination.id));
        erasure.target = erasureOp.getAllTargetsForErasureRecord();
        // The new entry gets only a destination project here; its content is rendered at process
        // time, so ids of entries moved earlier can be mapped.
        NewContentEntryRecord moved = new NewContentEntryRecord();
        moved.tractionId = new TractionIdField();
        moved.tractionId.project = record.destination.copy();
        moved.attachments = new ArrayList<AttachmentField>();
        operations.add(new Operation(id, erasureOp, erasure, moved));
    }

    /**
     * Renders on another thread as the super user, then reads the task's outcome after
     * runInSeparateThread returns. A captured error is rethrown as a MoveException.
     */
    private final String getContentRendering(TractionId id) throws MoveException {
        ContentRenderingTask task = new ContentRenderingTask(id.getFqid(), 
                record.destination.getProject(),
                idMapper);
        ThreadsUtil.runInSeparateThread(task);
        Exception e = task.getError();
        if (e != null) {
            throw MoveException.moveExceptionFromException(e);
        } else {
            return task.getRenderedContent();
        }
    }
    
    /**
     * Produces the move rendering of one entry. The result or error is stored in fields for the
     * calling thread to read.
     */
    private static final class ContentRenderingTask implements Runnable, RequestTask {
        
        private final long entryFqid;
        
        private final Project_ newProj;

        private final TractionIdMapper idMapper;

        /**
         * Volatile so that values written by the worker thread are visible to the thread that
         * started the task.
         */
        private volatile Exception error;

        private volatile String rendering;

        private ContentRenderingTask(long entryFqid, Project_ newProj, TractionIdMapper idMapper) {
            this.entryFqid = entryFqid;
            this.newProj = newProj;
            this.idMapper = idMapper;
        }

        /**
         * Delegates to the request task service, which calls execute with a super-user context or
         * reports failures through onError.
         */
        @Override
        public final void run() {
            RequestTaskService.runInSeparateThreadAsUser(this, Engine.atoms.getSuperUser());
        }

        public final String getRenderedContent() {
            return rendering;
        }

        public final Exception getError() {
            return error;
        }

        /**
         * Installs the id mapper on the context before loading, so references the renderer writes
         * to entries that were already moved come out as their new ids.
         */
        @Override
        public final void execute(Context context) {
            IdMappingRSRenderer.setMapper(context, idMapper);
            TractionId entryId = Engine.atoms.getEntryId(entryFqid);
            try {
                JournalRequest jrequest = EditEntryLoader.getJournalRequestForEdit(context, null, false);
                jrequest.setRenderer("move");
                render(context.getJournal().getEntry(entryId, jrequest));
            } catch (AuthenticationException | JournalException e) {
                onError(e);
            }
        }

        /**
         * Joins items with a blank CRLF line and adds no trailing separator. For example, items x
         * and y with one tag t on x give "[[x]][[t]]" plus x's content, then "\r\n\r\n[[y]]" plus
         * y's content.
         */
        private final void render(Entry e) {
            ItemIterator items = e.getItems();
            StringBuilder ret = new StringBuilder();
            while (items.hasNext()) {
                Item item = items.next();
                renderBeforeContent(item, ret);
                ret.append(item.getContent());
                if (items.hasNext()) {
                    ret.append("\r\n\r\n");
                }
            }
            rendering = ret.toString();
        }

        /**
         * Each item starts with its id in double brackets, then its normal labels and then its
         * system labels, each formatted as a rapid selector relative to the destination.
         */
        private final void renderBeforeContent(Item item, StringBuilder ret) {
            ret.append("[[");
            ret.append(item.getId());
            ret.append("]]");
            LabelSet labels = item.getLabels();
            // Render: [[item_id]][[tag1]][[tag2]]...
            LabelIterator iter = labels.getNormal();
            while (iter.hasNext()) {
                ret.append("[[");
                ret.append(getLabelNameRapidSelectorFormat(iter.next().getLabelName(), item.getTractionId().getProject(), item.getEntry().getContext()));
                ret.append("]]");
            }
            // Then the system labels, in the same [[...]] form
            iter = labels.getSystem();
            while (iter.hasNext()) {
                ret.append("[[");
                ret.append(getSystemLabelNameRapidSelectorFormat(iter.next().getLabelName(), item.getTractionId().getProject(), item.getEntry().getContext()));
                ret.append("]]");
            }
        }

        /**
         * A system label with a valid id is passed through the id mapper, so a label that points
         * at a moved entry resolves to the new entry's label name. Otherwise it is treated like a
         * normal label.
         */
        private final String getSystemLabelNameRapidSelectorFormat(LabelName systemLn, Project entryProj, Context context) {
            TractionId systemLnId = systemLn.getTractionId();
            if (systemLnId != null && systemLnId.isValid()) {
                return IdMappingRSRenderer.getMappedId(context, systemLnId).getLabelName().getRapidSelectorFormat(newProj);
            } else {
                return getLabelNameRapidSelectorFormat(systemLn, entryProj, context);
            }
        }

        /**
         * A label from the entry's own project is looked up by local name in the destination. If
         * none exists, "+:name" is emitted so that the new entry gets a local label. Labels from
         * other projects keep their own name, formatted relative to the destination.
         */
        private final String getLabelNameRapidSelectorFormat(LabelName ln, Project entryProj, Context context) {
            Project lnProj = ln.getProject();
            if (lnProj.equals(entryProj)) {
                String localName = ln.getLocalName();
                LabelName equivalentLn = newProj.getLabelName(localName);
                if (equivalentLn.isValid()) {
                    return equivalentLn.getRapidSelectorFormat(newProj);
                } else {
                    // No such label name - create a local one
                    return "+:" + localName;
                }
            } else {
                return ln.getRapidSelectorFormat(newProj);
            }
        }

        /**
         * Called by the request task service; getContentRendering rethrows the stored error.
         */
        @Override
        public final void onError(Exception error) {
            this.error = error;
        }

        @Override
        public final String getId() {
            return "MoveEntriesRecordProcessor-render-" + entryFqid;
        }

    }

    /**
     * The order of steps matters. Rendering must come after earlier entries were put in the
     * mapper. Attachments move only after the new entry exists. Erasure runs only after the
     * attachments moved, and directories are removed only after erasure. A failure at any step
     * throws and leaves later entries unprocessed, while entries already finished stay moved.
     */
    @Override
    protected void processRecord() throws Exception {
        for (Operation op : operations) {
            op.moved.content = getContentRendering(op.original);
            final EntryRecordProcessor.Result movedResult = Engine.processors.getArticleRecordProcessor(op.moved, ctx.jreq()).process();
            movedResult.throwFatalException();
            moveAttachments(op);
            final EntryRecordProcessor.Result erasureResult = Engine.processors.getErasureRecordProcessor(op.erasure, ctx.jreq()).process();
            erasureResult.throwFatalException();
            // Reached only if the new entry and the erasure both succeeded, so the leftover
            // attachment directories of the erased versions are no longer needed.
            op.erasureOp.nukeAttachmentsDirectories();
            // Registering the pair only after success means a failed entry is never mapped, and so
            // it never appears in the record's result.
            idMapper.put(op.original, op.moved.tractionId.getTractionId());
            moveEntriesResult().moved.put(op.original, movedResult);
            moveEntriesResult().erasures.put(op.original, erasureResult);
            moveEntriesResult().records.put(op.original, op.moved);
        }
    }
    
    /**
     * Does nothing when the new record lists no attachments. A failure to move one directory is
     * logged and stops the move before the original is erased.
     */
    private final void moveAttachments(Operation op) throws MoveException, UnsupportedOperationException {
        if (CollectionsUtil.isNullOrEmpty(op.moved.attachments)) {
            return;
        }
        TractionId_ newId = op.moved.tractionId.getTractionId();
        for (FileRef originalDir : getAttachmentSubdirectories(op.original)) {
            try {
                getNewAttachmentDirectory(originalDir, newId).moveFrom(originalDir);
            } catch (AuthenticationException | FileException | TractionRuntimeException e) {
                Debug.logError(e, "");
                throw MoveException.moveExceptionFromException(e);
            }
        }
        ServerAdmin.getJournalInfo().getFileRepository().save(ctx, newId, op.original, getAttachmentFileDatas(op.moved.attachments));
    }

    /**
     * Rebuilds the path under the new entry's attachment root, keeping the last path segment of
     * the old directory. For example, root "r" and existing ".../v2" give "r/v2/"; slashes are
     * added only where missing.
     */
    private final FileRef getNewAttachmentDirectory(FileRef existing, TractionId_ newId) throws AuthenticationException, TractionRuntimeException {
        String rootDirName = FileRepositoryUtil.getEntryAttachmentDirectorySubPathFromOriginalId(newId);
        String dirName = JavaFileUtil.stripPath(existing.getUri());
        StringBuilder newDirUri = new StringBuilder(rootDirName);
        if (!rootDirName.endsWith("/")) {
            newDirUri.append("/");
        }
        newDirUri.append(dirName);
        if (!dirName.endsWith("/")) {
            newDirUri.append("/");
        }
        return ctx.getJournal().getFileRef(newDirUri.toString());
    }

    /**
     * Each attachment is flagged as a reference to an already persisted file, because its
     * directory was moved just before the repository save.
     */
    private final List<FileData> getAttachmentFileDatas(List<AttachmentField> attachments) {
        List<FileData> fileDatas = new ArrayList<FileData>(attachments.size());
        for (AttachmentField field : attachments) {
            FileData file = field.getFileData();
            file.setReferenceToPersistedFile(true);
            fileDatas.add(file);
        }
        return fileDatas;
    }

    /**
     * Lists the children of the original entry's attachment directory, for example
     * "/db/attachments/P/42/" for safe project name P and entry 42. A missing directory is only
     * logged and gives an empty list, so an entry without attachments moves normally. Load or
     * authentication failures abort the move.
     */
    private final List<FileRef> getAttachmentSubdirectories(TractionId_ id) throws MoveException {
        List<FileRef> files = new ArrayList<FileRef>();
        String uri = "/db/attachments/" + id.project().toSafeFileName() + "/" + id.getEntry() + "/";
        try {
            File attachmentDirectory = ctx.getJournal().getFile(uri, ctx.getDefaultJournalRequest());
            FileIterator children = attachmentDirectory.getChildren();
            while (children.hasNext()) {
                files.add(ctx.getJournal().getFileRef(children.next().getPath()));
            }
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            throw new MoveException(e);
        } catch (FileNotFoundException e) {
            Debug.logWarning(Debug.records, e, "Failed to find " + id + " at " + uri);
        }
        return files;
    }

    @Override
    protected final void postProcess() {
        // NOOP
    }

    @Override
    protected final void validateCustomRecordProperties() throws Exception {
        validateDestinationProjectIdX();
        validateEntriesX();
    }

    @Override
    protected final void finishCustomResultProperties() {
        // NOOP
    }

    /**
     * Built from the mapper at the time of the call, so it holds only entries whose move and
     * erasure both completed.
     */
    @Override
    protected final void saveCustomRecordProperties() {
        record.result = new HashMap<TractionIdField, TractionIdField>();
        for (Map.Entry<TractionId_,TractionId_> old2new : idMapper.old2new.entrySet()) {
            record.result.put(TractionIdField.fromTractionId(old2new.getKey()), TractionIdField.fromTractionId(old2new.getValue()));
        }
    }

    /**
     * Rejects a missing destination or one that does not resolve to a valid project.
     */
    private final void validateDestinationProjectIdX() throws MoveException {
        if (record.destination == null) {
            throw new MoveException(i18n.core("error_message_move_no_valid_destination_specified"));
        } else {
            Project_ destinationSdkProj = record.destination.getProject();
            if (!destinationSdkProj.isValid()) {
                throw new MoveException(i18n.core("error_message_move_no_valid_destination_specified"));
            }
        }
    }

    /**
     * Relies on the destination check running first, since it reads record.destination.id. Rejects
     * invalid source ids and any source entry already in the destination project.
     */
    private final void validateEntriesX() throws MoveException {
        for (TractionIdField field : record.entries) {
            TractionId id = field.getTractionId();
            if (!id.isValid()) {
                throw new MoveException(i18n.core("error_message_move_invalid_source_entry"));
            } else if (id.getProject().getId() == record.destination.id) {
                throw new MoveException(i18n.core("TSM_moveentry_error_message_same_source_destination", new String[] { id.getName(), id.getProject().getDisplayName() }));
            }
        }
    }

}
