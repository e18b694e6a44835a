/*
 * Serves every lookup and id-conversion operation of AbstractAtomFactory by passing the same
 * arguments to the object returned by delegate() and returning its result unchanged. A subclass
 * supplies delegate() and may override individual methods to change one operation while the rest
 * still reach the delegate. delegate() is called again on every forwarded call, and nothing is
 * cached here, so whatever it returns at that moment handles that call. The protected members are
 * forwarded too, which is allowed because AbstractAtomFactory is referenced without an import and
 * so sits in this same package.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.List;
import java.util.UUID;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.ReferenceType_;

/**
 * A is bounded to an AbstractAtomFactory with the same P, U, T, L, Y and N, so each delegate
 * result already has this factory's return type and passes through without a cast.
 */
public abstract class ForwardingAtomFactory<
  P extends Project_,
  U extends User_,
  T extends TractionId_,
  L extends LabelName_,
  Y extends ReferenceType_,
  N extends PageName_,
  A extends AbstractAtomFactory<P,U,T,L,Y,N>
> extends AbstractAtomFactory<P,U,T,L,Y,N> {

  /**
   * Calls delegate(), so it throws NullPointerException if delegate() returns null; when the
   * delegate is itself a forwarding factory the names nest, e.g. "Outer[Inner[Base@1f]]".
   */
  @Override public String toString() {
    return getClass().getName()+"["+delegate().toString()+"]";
  }

  /**
   * Called on every forwarded operation; a null return makes each of them throw
   * NullPointerException.
   */
  protected abstract A delegate();

  @Override
  public P getProject(int projectId) {
    return delegate().getProject(projectId);
  }

  @Override
  public P getProject(String name) {
    return delegate().getProject(name);
  }

  @Override
  public P getProject(UUID uuid) {
    return delegate().getProject(uuid);
  }

  @Override
  public List<P> getProjects(ActiveStatusFilter status) {
    return delegate().getProjects(status);
  }

  @Override
  public U getUser(int userId) {
    return delegate().getUser(userId);
  }

  @Override
  public U getUser(String userName) {
    return delegate().getUser(userName);
  }

  @Override
  public U getUser(UUID uuid) {
    return delegate().getUser(uuid);
  }

  @Override
  public List<U> getUsers(ActiveStatusFilter status) {
    return delegate().getUsers(status);
  }

  @Override
  public L getLabelName(P project, String labelName) {
    return delegate().getLabelName(project, labelName);
  }

  @Override
  public L getLabelName(P project, LabelType labelType, String labelName) {
    return delegate().getLabelName(project, labelType, labelName);
  }

  @Override
  public L getLabelName(long labelNameId) {
    return delegate().getLabelName(labelNameId);
  }

  @Override
  public L getLabelName(UUID uuid) {
    return delegate().getLabelName(uuid);
  }

  @Override
  public boolean isSystemLabelName(long labelNameId) {
    return delegate().isSystemLabelName(labelNameId);
  }

  @Override
  public L getLabelName(P project, RsProjectTypeValue ptv) {
    return delegate().getLabelName(project, ptv);
  }

  @Override
  public List<L> getLabelNames(int projectId) {
    return delegate().getLabelNames(projectId);
  }

  /**
   * Invalid placeholders come from the delegate, so comparisons against them see the delegate's
   * own instances.
   */
  @Override
  public L getInvalidLabelName() {
    return delegate().getInvalidLabelName();
  }

  @Override
  public Y getReferenceType(long uniqueId) {
    return delegate().getReferenceType(uniqueId);
  }

  @Override
  public Y getReferenceType(L labelName) {
    return delegate().getReferenceType(labelName);
  }

  @Override
  public Y getStandardReferenceType(String standardName) {
    return delegate().getStandardReferenceType(standardName);
  }

  @Override
  public Y getInvalidReferenceType() {
    return delegate().getInvalidReferenceType();
  }

  @Override
  public List<Y> getUniqueCustomReferenceTypes() {
    return delegate().getUniqueCustomReferenceTypes();
  }

  @Override
  public T getEntryId(long fqid) {
    return delegate().getEntryId(fqid);
  }

  @Override
  public T getEntryId(P project, int entryNumber) {
    return delegate().getEntryId(project, entryNumber);
  }

  @Override
  public T getItemId(P project, int entryNumber, int itemId) {
    return delegate().getItemId(project, entryNumber, itemId);
  }

  @Override
  public T getItemId(long fqid, int itemId) {
    return delegate().getItemId(fqid, itemId);
  }

  @Override
  public T getItemNumberId(P project, int entryNumber, int itemNumber) {
    return delegate().getItemNumberId(project, entryNumber, itemNumber);
  }

  @Override
  public T getAttachmentId(P project, int entryNumber, int attachmentId) {
    return delegate().getAttachmentId(project, entryNumber, attachmentId);
  }

  @Override
  public T getAttachmentId(long fqid, int attachmentId) {
    return delegate().getAttachmentId(fqid, attachmentId);
  }

  @Override
  public T getSectionId(P project, int entryNumber, String sectionId) {
    return delegate().getSectionId(project, entryNumber, sectionId);
  }

  @Override
  public T getId(long fqid, int subId, int idType) {
    return delegate().getId(fqid, subId, idType);
  }

  @Override
  public T getId(P project, int entryNumber, int subId, int idType) {
    return delegate().getId(project, entryNumber, subId, idType);
  }

  @Override
  public T getId(RsProjectEntryID pei) {
    return delegate().getId(pei);
  }

  @Override
  public T getPreviewEntryId(long fqid, PreviewInfo preview) {
    return delegate().getPreviewEntryId(fqid, preview);
  }

  @Override
  public T getPreviewId(long fqid, int subId, int idType, PreviewInfo preview) {
    return delegate().getPreviewId(fqid, subId, idType, preview);
  }

  @Override
  public T loadId(GetProperty store) {
    return delegate().loadId(store);
  }

  @Override
  public T getInvalidId() {
    return delegate().getInvalidId();
  }

  /**
   * fqid, projectId and entryId are forwarded separately; overriding only one of them makes it
   * bypass the delegate while the other two still use the delegate's encoding.
   */
  @Override
  public long fqid(int projectId, int entryId) {
    return delegate().fqid(projectId, entryId);
  }

  @Override
  public int projectId(long fqid) {
    return delegate().projectId(fqid);
  }

  @Override
  public int entryId(long fqid) {
    return delegate().entryId(fqid);
  }

  /**
   * The same applies to fqNameId, localNameId and projectIdFromNameId, which are forwarded
   * independently of one another.
   */
  @Override
  public long fqNameId(int projectId, int localNameId) {
    return delegate().fqNameId(projectId, localNameId);
  }

  @Override
  public int localNameId(long fqNameId) {
    return delegate().localNameId(fqNameId);
  }

  @Override
  public int projectIdFromNameId(long fqNameId) {
    return delegate().projectIdFromNameId(fqNameId);
  }

  @Override
  public int projectIdFromLabelNameId(long labelNameId) {
    return delegate().projectIdFromLabelNameId(labelNameId);
  }

  @Override
  public int projectIdFromLabelNameUuid(UUID labelNameUuid) {
    return delegate().projectIdFromLabelNameUuid(labelNameUuid);
  }

  @Override
  public N getHistoricName(int projid, String name, long fqmessid, ModerationMode mode) {
    return delegate().getHistoricName(projid, name, fqmessid, mode);
  }

  @Override
  public N getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean preview) {
    return delegate().getNameByNameLinkId(nameLinkId, mode, preview);
  }

  @Override
  public N getHistoricName(String name, long fqnameid, ModerationMode mode) {
    return delegate().getHistoricName(name, fqnameid, mode);
  }

  /**
   * getCurrentName is protected but reachable on the delegate because both types share this
   * package.
   */
  @Override
  protected N getCurrentName(int projid, String name, ModerationMode mode) {
    return delegate().getCurrentName(projid, name, mode);
  }

  @Override
  protected N getCurrentName(String name, long fqnameid, ModerationMode mode) {
    return delegate().getCurrentName(name, fqnameid, mode);
  }

  /**
   * The Class<T> object is taken from the delegate, so it matches the ids the delegate creates.
   */
  @Override
  protected Class<T> getTractionIdClass() {
    return delegate().getTractionIdClass();
  }

  @Override
  protected T getTractionId(N pageName) {
    return delegate().getTractionId(pageName);
  }

}
