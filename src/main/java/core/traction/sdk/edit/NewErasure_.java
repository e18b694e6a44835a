/*
 * Collects erasure targets and submits them as an erasure record. The factories check erase
 * permission and create the object. eraseExactVersion and eraseAllVersions pass each target,
 * together with the shared ErasureOperationBuilder, to the security manager's erase checks. During
 * setupOperations the builder yields the operation that supplies the title, the appended target
 * references, the properties and the record's targets. cleanup, the notification ids and the
 * target queries then read that operation, so they depend on setupOperations having run.
 * Publishing on submit is fixed to true, and there is no proxy, no preview and no template.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.event.EntryEventDispatcher;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public final class NewErasure_ extends AbstractNewContentEntry_<ErasureRecord> implements NewErasure {
	public static final NewErasure_ createInstance(Context_ ctx,  Project project) throws AuthenticationException {
		// Visitors are checked against the general erase permission, and all other users against
		// erase-own permission, before the object exists.
		if (ctx.getUser().isVisitor() == true) {
			ctx.getSecurityManager().checkEraseX(null);
		} else {
			ctx.getSecurityManager().checkEraseOwnX(null);
		}
		return new NewErasure_(ctx, (Project_) project);
	}
	
	public static final NewErasure_ createInstance(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) throws AuthenticationException {
		// An exact entry adds only its own version as a target; any other entry adds all of its
		// versions.
		NewErasure_ erasure = createInstance(entry.ctx(), entry.project());
		if (entry.isExact() == true) {
			erasure.eraseExactVersion(entry.getTractionId());
		} else {
			erasure.eraseAllVersions(entry.getTractionId());
		}
		return erasure;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	private final ErasureOperationBuilder builder;
	/**
	 * Null until setupOperations runs; while it is null, the target queries return empty lists and
	 * debugDescription prints the builder.
	 */
	private ErasureOperationBuilder.Operation operation;
	
	//---------------------------------------------------------------------------------------------------------------------------------
	private NewErasure_(Context_ context, Project_ proj) {
		super(context, proj, 0x04, true);
		builder = new ErasureOperationBuilder(context);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void eraseExactVersion(TractionId id) throws AuthenticationException, LicenseException, MessageException {
		// The id is handed to the security check together with the builder, which is the builder
		// later asked for the operation.
		getSecurityManager().checkEraseExactX(id, builder);
	}
	
	@Override
	public final void eraseAllVersions(TractionId id) throws AuthenticationException, LicenseException, MessageException {
		getSecurityManager().checkEraseAllX(id, builder);
	}
	
	@Override
	public final List<TractionId> getTargetEntries() {
		// The target queries first require that submission has completed.
		checkSubmitCompletedX();
		if (operation == null) {
			return Collections.emptyList();
		}
		return operation.getRootIds();
	}
	
	@Override
	public final List<TractionId> getTargetVersions(TractionId id) {
		checkSubmitCompletedX();
		if (operation == null) {
			return Collections.emptyList();
		}
		return operation.getVersions(id);
	}
	
	@Override
	public final boolean isFromTemplate() {
		return false;
	}
	
	@Override
	public final TractionId getTemplateId() {
		return null;
	}
	
	@Override
	public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected final void checkPermissions() throws AuthenticationException {
		// Blank content needs no extra permission; any non-blank text requires author or comment
		// permission on the project.
		if (StringUtils.isNotBlank(getContent()) == true) {
			getSecurityManager().checkAnyPermissionX(getProject(), EnumSet.of(Permission.AUTHOR, Permission.COMMENT));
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
		// Besides the superclass cleanup, the attachment directories are removed through the
		// operation built in setupOperations.
		operation.nukeAttachmentsDirectories();
	}
	
	@Override
	protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
		// Notification documents cover the erasure entry itself plus every root target entry.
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
	
	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void setupOperations() throws SubmitException {
		// The order matters: the superclass setup runs first, then the record project is set on
		// the builder before the operation is taken from it. The title, content and properties are
		// then filled from that operation.
		super.setupOperations();
		builder.setErasureRecordProject(proj);
		operation = builder.getOperation();
		setTitle("[[ /token excisetitle ]]");
		// The target references follow the user's text after a blank line. For example, the
		// content "Spam" becomes "Spam", an empty line, and then the references.
		setContent(getContent() + "\n\n" + operation.getEraseTargetReferences());
		operation.saveProperties(getProperties());
	}
	
	@Override
	protected final EntryEventDispatcher getEntryEventDispatcher() {
		return EntryEventDispatcher.ERASE;
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected final boolean entrySelfPublishes() {
		return false;
	}
	
	@Override
	protected final boolean publishOnSubmit() {
		return true;
	}
	
	@Override
	protected final void setProxyEntry() {		//No Proxy for erasure
		//noop
	}
	
	@Override
	protected final String debugDescription() {
		StringBuilder ret = new StringBuilder();
		ret.append("erasure (");
		if (operation == null) {
			ret.append(builder);
		} else {
			ret.append(StringUtil.join(getTargetEntries(), ','));
		}
		ret.append(")");
		return ret.toString();
	}
	
	@Override
	protected final List<FileData> getOriginalAttachments() {
		return ImmutableList.of();
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected final ErasureRecord createInitEntryRecord() {
		return new ErasureRecord();
	}
	
	@Override
	protected final EntryRecordProcessor.Result processRecord(ErasureRecord record) {
		// Erasure processing receives a copy of the context's default journal request.
		return Engine.processors.processErasureRecord(record, (JournalRequest_) ctx.getDefaultJournalRequest().copy());
	}
	
	@Override
	protected final void setRecordFieldsOther(ErasureRecord record) throws SubmitException {
		super.setRecordFieldsOther(record);
		// The record's target field is filled from the operation after the superclass has set the
		// other fields.
		record.target = operation.getAllTargetsForErasureRecord();
	}
	
	@Override
	public final boolean isComment() {
		return false;
	}
}
