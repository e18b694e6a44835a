/*
 * Passes almost every factory lookup through to a delegate factory, so a subclass can wrap an
 * existing factory and override only the calls it wants to change. The final helpers inherited
 * from AbstractAtomFactory, such as getGlobalProject, getUserFromIdOrName and the
 * RequestModerationParameters overloads, still run in this wrapper. They reach the delegate
 * through the forwarded getProject, getUser and mode-taking name methods. delegate() is called
 * afresh on every forwarded call and nothing is cached, so each call uses whatever delegate()
 * returns at that moment.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.GetProperty;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.ReferenceType_;

public abstract
class
ForwardingAtomFactory<
        P extends Project_,
        U extends User_,
        T extends TractionId_,
        L extends LabelName_,
        Y extends ReferenceType_,
        N extends PageName_,
        A extends AbstractAtomFactory<P, U, T, L, Y, N>
        >
        extends AbstractAtomFactory<P, U, T, L, Y, N>
{


    @Override
    public String toString() {
        // When the delegate keeps AbstractAtomFactory.toString, this prints the wrapper's class
        // name followed by the delegate's class name in square brackets; wrappers around wrappers
        // nest the brackets.
        return getClass().getName() + "[" + delegate().toString() + "]";       
    }


    /**
     * The bound is AbstractAtomFactory rather than AtomFactory so that the protected methods
     * declared there, getCurrentName, getTractionIdClass and getTractionId, can be called on the
     * delegate.
     */
    protected abstract A delegate();

    /**
     * getGlobalProject, getInvalidProject and the project helpers that take id strings are final
     * in the base class and reach the delegate through these three lookups.
     */
    @Override
    public P getProject(final int projectId) {
        return delegate().getProject(projectId);
    }
    @Override
    public P getProject(final String name) {
        return delegate().getProject(name);
    }
    @Override
    public P getProject(final UUID uuid) {
        return delegate().getProject(uuid);
    }
    /**
     * The list form is forwarded as well, which replaces the interface default so the delegate's
     * own getProjects is used; the no-argument default still arrives here with
     * ActiveStatusFilter.EITHER.
     */
    @Override
    public List<P> getProjects(Predicate<? super P> filter) {
        return delegate().getProjects(filter);
    }
    @Override
    public Stream<P> projects(Predicate<? super P> filter) {
        return delegate().projects(filter);
    }
    /**
     * Like the project lookups, these back the inherited final user helpers such as getSuperUser
     * and getUserFromIdOrName.
     */
    @Override
    public U getUser(final int userId) {
        return delegate().getUser(userId);
    }
    @Override
    public U getUser(final String userName) {
        return delegate().getUser(userName);
    }
    @Override
    public U getUser(final UUID uuid) {
        return delegate().getUser(uuid);
    }
    @Override
    public List<U> getUsers(Predicate<? super U> filter) {
        return delegate().getUsers(filter);
    }
    @Override
    public Stream<U> users(Predicate<? super U> filter) {
        return delegate().users(filter);
    }
    @Override
    public L getLabelName(final P project, final String labelName) {
        return delegate().getLabelName(project, labelName);
    }
    @Override
    public L getLabelName(final P project, final LabelType labelType, final String labelName) {
        return delegate().getLabelName(project, labelType, labelName);
    }
    @Override
    public L getLabelName(final long labelNameId) {
        return delegate().getLabelName(labelNameId);
    }
    @Override
    public L getLabelName(final UUID uuid) {
        return delegate().getLabelName(uuid);
    }
    /**
     * Forwarded instead of using the inherited version that checks for null, so the delegate's own
     * rule decides.
     */
    @Override
    public boolean isSystemLabelName(final long labelNameId) {
        return delegate().isSystemLabelName(labelNameId);
    }
    @Override
    public L getLabelName(final P project, final RsProjectTypeValue ptv) {
        return delegate().getLabelName(project, ptv);
    }
    @Override
    public List<L> getLabelNames(final int projectId) {
        return delegate().getLabelNames(projectId);
    }
    @Override
    public L getInvalidLabelName() {
        return delegate().getInvalidLabelName();
    }
    @Override
    public Y getReferenceType(final long uniqueId) {
        return delegate().getReferenceType(uniqueId);
    }
    @Override
    public Y getReferenceType(final L labelName) {
        return delegate().getReferenceType(labelName);
    }
    @Override
    public Y getStandardReferenceType(final String standardName) {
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
    /**
     * Replaces the interface default that splits the fqid locally; the default getEntryId(int,
     * int) is not overridden and still goes through the forwarded getProject and getEntryId(P,
     * int).
     */
    @Override
    public T getEntryId(final long fqid) {
        return delegate().getEntryId(fqid);
    }
    @Override
    public T getEntryId(final P project, final int entryNumber) {
        return delegate().getEntryId(project, entryNumber);
    }
    @Override
    public T getItemId(final P project, final int entryNumber, final int itemId) {
        return delegate().getItemId(project, entryNumber, itemId);
    }
    @Override
    public T getItemId(final long fqid, final int itemId) {
        return delegate().getItemId(fqid, itemId);
    }
    @Override
    public T getItemNumberId(final P project, final int entryNumber, final int itemNumber) {
        return delegate().getItemNumberId(project, entryNumber, itemNumber);
    }
    @Override
    public T getAttachmentId(final P project, final int entryNumber, final int attachmentId) {
        return delegate().getAttachmentId(project, entryNumber, attachmentId);
    }
    @Override
    public T getAttachmentId(final long fqid, final int attachmentId) {
        return delegate().getAttachmentId(fqid, attachmentId);
    }
    @Override
    public T getSectionId(final P project, final int entryNumber, final String sectionId) {
        return delegate().getSectionId(project, entryNumber, sectionId);
    }
    @Override
    public T getId(final long fqid, final int subId, final int idType) {
        return delegate().getId(fqid, subId, idType);
    }
    @Override
    public T getId(final P project, final int entryNumber, final int subId, final int idType) {
        return delegate().getId(project, entryNumber, subId, idType);
    }
    @Override
    public T getId(final RsProjectEntryID pei) {
        return delegate().getId(pei);
    }
    @Override
    public T getPreviewEntryId(final long fqid, final PreviewInfo preview) {
        return delegate().getPreviewEntryId(fqid, preview);
    }
    @Override
    public T getPreviewId(final long fqid, final int subId, final int idType, final PreviewInfo preview) {
        return delegate().getPreviewId(fqid, subId, idType, preview);
    }
    /**
     * loadIdList is not forwarded: the inherited version runs here and gets the id class from the
     * forwarded getTractionIdClass.
     */
    @Override
    public T loadId(final GetProperty store) {
        return delegate().loadId(store);
    }
    @Override
    public T getInvalidId() {
        return delegate().getInvalidId();
    }
    /**
     * The arithmetic for fqids and name ids happens in the delegate; the inherited moderation
     * helpers call projectIdFromNameId through this forwarder.
     */
    @Override
    public long fqid(final int projectId, final int entryId) {
        return delegate().fqid(projectId, entryId);
    }
    @Override
    public int projectId(final long fqid) {
        return delegate().projectId(fqid);
    }
    @Override
    public int entryId(final long fqid) {
        return delegate().entryId(fqid);
    }
    @Override
    public long fqNameId(final int projectId, final int localNameId) {
        return delegate().fqNameId(projectId, localNameId);
    }
    @Override
    public int localNameId(final long fqNameId) {
        return delegate().localNameId(fqNameId);
    }
    @Override
    public int projectIdFromNameId(final long fqNameId) {
        return delegate().projectIdFromNameId(fqNameId);
    }
    @Override
    public int projectIdFromLabelNameId(final long labelNameId) {
        return delegate().projectIdFromLabelNameId(labelNameId);
    }
    @Override
    public int projectIdFromLabelNameUuid(final UUID labelNameUuid) {
        return delegate().projectIdFromLabelNameUuid(labelNameUuid);
    }
    /**
     * Both mode-taking getHistoricName forms are forwarded; the RequestModerationParameters forms
     * stay final in the base class and compute the mode in this wrapper before they arrive here.
     */
    @Override
    public N
    getHistoricName(
        final int projectId,
        final String name,
        final long fqmessid,
        final ModerationMode mode
    )
    {
        return delegate().getHistoricName(projectId, name, fqmessid, mode);
    }
    @Override
    public N getNameByNameLinkId(final String nameLinkId, final ModerationMode mode, final boolean preview) {
        return delegate().getNameByNameLinkId(nameLinkId, mode, preview);
    }
    @Override
    public N
    getHistoricName(
        final String name,
        final long fqnameid,
        final ModerationMode mode
    )
    {
        return delegate().getHistoricName(name, fqnameid, mode);
    }

    /**
     * These protected members are forwarded so the inherited final getCurrentName and
     * getTractionIdForDraftName or getTractionIdForPublishedName helpers resolve names and ids in
     * the delegate; the calls compile because the delegate's bound class declares the members and
     * shares this package.
     */
    @Override
    protected N getCurrentName(final int projid, final String name, final ModerationMode mode) {
        return delegate().getCurrentName(projid, name, mode);
    }
    @Override
    protected N getCurrentName(final String name, final long fqnameid, final ModerationMode mode) {
        return delegate().getCurrentName(name, fqnameid, mode);
    }
    @Override
    protected Class<T> getTractionIdClass() {
        return delegate().getTractionIdClass();
    }
    @Override
    protected T getTractionId(final N pageName) {
        return delegate().getTractionId(pageName);
    }

}
