/*
 * Builds and submits an erasure entry, a journal entry whose record removes earlier entries or
 * versions. A static factory checks the user's erase permission, then callers name targets through
 * eraseExactVersion or eraseAllVersions, each of which hands the id and the shared
 * ErasureOperationBuilder to a security-manager check. During submission setupOperations turns the
 * builder into an Operation, stamps a fixed title token, appends target references to the content
 * and saves the operation's properties. The record's targets, notification ids and cleanup all
 * read that Operation afterwards, and target lists can be read only once submission has completed.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.event.EntryNotifier_;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Creates a new Erasure to be stored in Traction.
 * <p>
 * An <em>Erasure</em> is a special kind of Entry that is used to erase
 * information from the Journal.
 * <p>
 * Instances of this class are not thread-safe; no synchronization is performed within this class.
 **/
public final class NewErasure_ extends AbstractNewContentEntry_<ErasureRecord> implements NewErasure {

    /**
     * Visitors face the general erase check while other users face the erase-own check; both calls
     * pass null rather than a target, so checks on specific targets happen later in the erase
     * methods.
     */
    public static final NewErasure_ createInstance(Context ctx, Project proj) throws AuthenticationException {
        if (ctx.getUser().isVisitor()) {
            ctx.getSecurityManager().checkEraseX(null);
        } else {
            ctx.getSecurityManager().checkEraseOwnX(null);
        }

        return new NewErasure_((Context_)ctx, (User_)ctx.getUser(), (Project_)proj);
    }


    // - - - - IMPLEMENTATION - - - -

    private final ErasureOperationBuilder builder;
    /**
     * Null until setupOperations builds it; the target getters and debugDescription handle the
     * null case, while cleanup, notification ids and record fields read it directly.
     */
    private ErasureOperationBuilder.Operation operation;

    private NewErasure_(Context_ ctx, User_ authingUser, Project_ proj) {
        super(ctx, authingUser, proj, 4, true);
        // One builder per instance, created with the same context, so every erase call below feeds
        // the same pending operation.
        builder = new ErasureOperationBuilder(ctx);
    }

    @Override
    public final void eraseExactVersion(TractionId id)
        throws AuthenticationException, LicenseException, MessageException {

            // The id is not stored in this class; it reaches the erasure only through the builder
            // passed along with the permission check.
            getSecurityManager().checkEraseExactX(id, builder);
        }

    @Override
    public final void eraseAllVersions(TractionId id)
        throws AuthenticationException, LicenseException, MessageException {

            getSecurityManager().checkEraseAllX(id, builder);
        }

    @Override
    public final List<TractionId> getTargetEntries() {
        // Throws unless submission has finished; if no operation was built, an empty list is
        // returned rather than null.
        checkSubmitCompletedX();

        if (operation==null) {
            return Collections.emptyList();
        }
        else {
            return operation.getRootIds();
        }
    }

    @Override
    public final List<TractionId> getTargetVersions(TractionId entryId) {
        checkSubmitCompletedX();

        if (operation==null) {
            return Collections.emptyList();
        }
        else {
            return operation.getVersions(entryId);
        }
    }

    @Override
    protected final void checkPermissions() throws AuthenticationException {
        // Only a non-blank explanatory content requires author or comment rights in the project,
        // and either permission suffices; an erasure with blank content skips this check.
        if (StringUtils.isNotBlank(getContent())) {
            getSecurityManager().checkAnyPermissionX(
                    getProject(),
                    EnumSet.of(Permission.AUTHOR, Permission.COMMENT));
        }
    }

    @Override
    protected void checkConditions() throws MessageException {
        ServerAdmin.conditions.checkEraseX();
    }

    @Override
    protected final void preProcess() throws SubmitException {
        checkProjectX();
    }

    @Override
    protected final void cleanup() {
        super.cleanup();
        // Runs the base cleanup first, then has the operation remove its attachment directories.
        operation.nukeAttachmentsDirectories();
    }

    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
        // Starts from the erasure entry's own document ids and adds those of each root target, so
        // notifications cover the erased entries as well as the new one.
        Set<String> ret = getDocumentIdsForEntry(justPosted);
        for (TractionId target : operation.getRootIds()) {
            ret.addAll(getDocumentIdsForEntry(getEntry(target)));
        }
        return ret;
    }

    @Override
    protected final Stats.Counter getStatsCounter() {
        return Stats.erase;
    }

    @Override
    protected final Meter getMeter() {
        return Meter.sdkRecordErase;
    }

    @Override
    protected final void setupOperations() throws SubmitException {
        super.setupOperations();

        // The record's project is set on the builder before the operation is taken from it.
        builder.setErasureRecordProject(proj);
        operation = builder.getOperation();

        setTitle("[[ /token excisetitle ]]");

        // Example: content "Spam" becomes "Spam", two newlines, then the operation's target
        // references, so the posted entry lists what it erases.
        super.setContent(getContent()+"\n\n"+operation.getEraseTargetReferences());

        operation.saveProperties(getProperties());
    }

    @Override
    protected final ErasureRecord createInitEntryRecord() {
        return new ErasureRecord();
    }

    @Override
    protected final EntryRecordProcessor.Result processRecord(ErasureRecord record) {
        return Engine.processors.processErasureRecord(record, (JournalRequest_)ctx.getDefaultJournalRequest().copy());
    }

    @Override
    protected final void setRecordFieldsOther(ErasureRecord record) throws SubmitException {
        super.setRecordFieldsOther(record);
        // The record's target field comes from the operation, so setupOperations must already have
        // run for this record.
        record.target = operation.getAllTargetsForErasureRecord();
    }

    @Override
    protected final List<FileData> getOriginalAttachments() {
        //no attachments to link
        return ImmutableList.of();
    }

    @Override
    protected final EntryNotifier_ getEntryNotifier() {
        return EntryNotifier_.erase;
    }

    @Override
    protected final boolean entrySelfPublishes() {
        return false;
    }

    @Override
    protected final boolean publishOnSubmit() {
        // erasure records are always published on submit:
        return true;
    }

    @Override
    protected final void setProxyEntry() {
        // never even try to proxy an erasure entry
    }



    @Override
    protected final String debugDescription() {
        StringBuilder ret = new StringBuilder();
        ret.append("erasure (");
        // Before setup the builder's own string form describes the pending erasure; afterwards the
        // root ids are joined with commas, as in "erasure (a,b)".
        if (operation==null) {
            ret.append(builder);
        }
        else {
            ret.append(StringUtil.join(getTargetEntries(), ','));
        }
        ret.append(")");
        return ret.toString();
    }
    
    @Override
    public final boolean isFromTemplate() {
        // template not supported
        return false;
    }

    @Override
    public final TractionId getTemplateId() {
        // template not supported
        return null;
    }

    @Override
    public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
        //Not supported:
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setNewAttachments(List<? extends TempFile> newAttachments) {
        attachments.setNewAttachments(newAttachments);
    }


    @Override
    public final boolean hasCommentTarget() {
        // not supported:
        return false;
    }
    @Override
    public final TractionId getCommentTargetId() {
        // not supported:
        return null;
    }

    @Override
    public final Item getCommentTarget() {
        // not supported:
        return null;
    }
    
}
