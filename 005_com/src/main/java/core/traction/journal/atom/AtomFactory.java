/*
 * Contract for resolving projects, users, label names, reference types, page names and entry-style
 * ids from numeric ids, names, UUIDs and fully qualified ids. A fully qualified id combines a
 * project id with a local id. fqid builds one, and projectId and entryId take it apart. fqNameId,
 * localNameId and projectIdFromNameId do the same for names. Page name lookups take either an
 * explicit moderation mode or request parameters from which an implementation picks one.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.RequestModerationParameters;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.ReferenceType_;

public interface AtomFactory<P extends Project_,U extends User_,T extends TractionId_,L extends LabelName_,Y extends ReferenceType_,N extends PageName_> {
	
	P getProject(int projectId);
	
	P getProject(String name);
	
	P getProject(UUID uuid);
	
	public P getProjectFromId(String idString);
	
	public P getProjectFromIdOrName(String idOrNameString);
	
	public P getInvalidProject( );
	
	public P getGlobalProject( );
	
	public List<P> getProjects( );
	
	public List<P> getProjects(ActiveStatusFilter filter);
	
	U getUser(int userId);
	
	U getUser(String userName);
	
	U getUser(UUID uuid);
	
	public U getUserFromId(String userIdSpec);
	
	public U getUserFromIdOrName(String idOrNameString);
	
	public U getInvalidUser( );
	
	public U getVisitorUser( );
	
	public U getOwnerUser( );
	
	public U getSuperUser( );
	
	public List<U> getUsers( );
	
	public List<U> getUsers(ActiveStatusFilter filter);
	
	public L getLabelName(P project,String labelName);
	
	public L getLabelName(P project,LabelType labelType,String labelName);
	
	L getLabelName(long labelNameId);
	
	L getLabelName(UUID uuid);
	
	boolean isSystemLabelName(long labelNameId);
	
	public L getLabelName(P project,RsProjectTypeValue labelName);
	
	public L getInvalidLabelName( );
	
	List<L> getLabelNames(int projectId);
	
	/**
	 * The project is resolved first, so an unknown project id reaches the project-based variant
	 * with whatever object getProject returns for it.
	 */
	default T getEntryId(int projId,int entryNumber) {
		return getEntryId(getProject(projId),entryNumber);
	}
	
	T getEntryId(P project,int entryNumber);
	
	/**
	 * Splits fqid into project and entry number and goes through the int-based default above,
	 * which costs one project lookup.
	 */
	default T getEntryId(long fqid) {
		return getEntryId(projectId(fqid),entryId(fqid));
	}
	
	T getItemId(P project,int entryNumber,int itemNumber);
	
	T getItemId(long fqid,int itemNumber);
	
	T getItemNumberId(P project,int entryNumber,int itemNumber);
	
	T getAttachmentId(P project,int entryNumber,int attachmentNumber);
	
	T getAttachmentId(long fqid,int attachmentNumber);
	
	T getSectionId(P project,int entryNumber,String name);
	
	T getId(long fqid,int entryNumber,int itemNumber);
	
	T getId(P project,int entryId,int itemId,int subItemId);
	
	T getId(RsProjectEntryID id);
	
	/**
	 * Bundles the update target and custom entry type into a PreviewInfo and delegates to the
	 * PreviewInfo-based variant.
	 */
	default T getPreviewEntryId(long fqid,T updateTarget,String customEntryType) {
		return getPreviewEntryId(fqid,PreviewInfo.getInstance(updateTarget,customEntryType));
	}
	
	T getPreviewEntryId(long fqid,PreviewInfo info);
	
	T getPreviewId(long fqid,int entryNumber,int itemNumber,PreviewInfo info);
	
	T loadId(GetProperty store);
	
	/**
	 * Adds the ids read from store under name to list. An implementation may add entries and still
	 * return false.
	 */
	boolean loadIdList(String name,GetProperty store,Collection<? super T> list,char separator);
	
	T getInvalidId( );
	
	public T getTractionIdForDraftName(int projid,String name);
	
	public T getTractionIdForPublishedName(int projid,String name);
	
	long fqid(int projectId,int localId);
	
	int projectId(long fqid);
	
	int entryId(long fqid);
	
	long fqNameId(int projectId,int localNameId);
	
	int localNameId(long fqNameId);
	
	int projectIdFromNameId(long fqNameId);
	
	int projectIdFromLabelNameId(long fqNameId);
	
	int projectIdFromLabelNameUuid(UUID uuid);
	
	Y getReferenceType(long referenceTypeId);
	
	Y getReferenceType(L labelName);
	
	Y getStandardReferenceType(String firstPartitionName);
	
	Y getInvalidReferenceType( );
	
	List<Y> getUniqueCustomReferenceTypes( );
	
	N getCurrentName(int projid,String name,RequestModerationParameters rctx);
	
	N getCurrentName(long fqNameId,RequestModerationParameters rctx);
	
	N getCurrentName(long fqNameId,ModerationMode mode);
	
	N getCurrentName(String name,long fqNameId,RequestModerationParameters rctx);
	
	N getHistoricName(String name,long fqNameId,RequestModerationParameters rctx);
	
	N getHistoricName(int projectId,String name,long fqMessageId,RequestModerationParameters rctx);
	
	N getHistoricName(int projectId,String name,long fqMessageId,ModerationMode mode);
	
	N getNameByNameLinkId(String nameId,ModerationMode mode,boolean preferCurrentVersion);
	
	N getHistoricName(String name,long fqNameId,ModerationMode mode);
	
}
