/*
 * Declares the lookups that turn ids, names and UUIDs into projects, users, traction ids, label
 * names, reference types and page names, each typed by a generic parameter. It also declares how
 * fully qualified ids combine a project id with an entry id or a local name id, and how to split
 * them again. Default methods build list results from the stream methods and route convenience
 * overloads to the core lookups. AbstractAtomFactory supplies the fixed-id and moderation-mode
 * helpers, and implementations supply the rest.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.ReferenceType_;

public
interface
AtomFactory<
        P extends Project_,
        U extends User_,
        T extends TractionId_,
        L extends LabelName_,
        Y extends ReferenceType_,
        N extends PageName_>
{


    P getProject(final int projectId);
    P getProject(final String name);
    P getProject(final UUID uuid);
    P getProjectFromId(final String idString);
    P getProjectFromIdOrName(final String idOrNameString);
    P getInvalidProject();
    P getGlobalProject();
    default
    List<P>
    getProjects()
    {
        // ActiveStatusFilter.EITHER is used as the filter when none is given.
        return getProjects(ActiveStatusFilter.EITHER);
    }
    default
    List<P>
    getProjects(final Predicate<? super P> filter)
    {
        // Each call collects a new stream from projects into a new list; getUsers below follows
        // the same pattern.
        return projects(filter).
               collect(Collectors.toList());
    }
    /**
     * This stream is the source for getProjects, so implementations must apply the filter here,
     * because the defaults do no further filtering.
     */
    Stream<P> projects(final Predicate<? super P> filter);

    U getUser(final int userId);
    U getUser(final String userName);
    U getUser(final UUID uuid);
    U getUserFromId(final String userIdSpec);
    U getUserFromIdOrName(final String idOrNameString);
    U getInvalidUser();
    U getVisitorUser();
    U getOwnerUser();
    U getSuperUser();
    default
    List<U>
    getUsers()
    {
        return getUsers(ActiveStatusFilter.EITHER);
    }
    default
    List<U>
    getUsers(final Predicate<? super U> filter)
    {
        return users(filter).
               collect(Collectors.toList());
    }
    Stream<U> users(final Predicate<? super U> filter);


    L getLabelName(final P project, final String labelName);
    L getLabelName(final P project, final LabelType labelType, final String labelName);


    L getLabelName(final long labelNameId);
    L getLabelName(final UUID uuid);
    boolean isSystemLabelName(final long labelNameId);

    default
    L getLabelName(final RsProjectTypeValue ptv)
    {
        // No project is passed, so implementations of the two-argument overload must handle a null
        // project.
        return getLabelName(null, ptv);
    }
    L getLabelName(final P project, final RsProjectTypeValue ptv);
    L getInvalidLabelName();
    List<L> getLabelNames(final int projectId);


    default
    T getEntryId(final int projId, final int entryNumber)
    {
        // Looks the project up by number and hands it to the project-taking overload, so one
        // implementation of getEntryId(P, int) serves all three entry id forms.
        return getEntryId(getProject(projId), entryNumber);
    }
    default
    T getEntryId(final long fqid)
    {
        // Splits the fqid with projectId and entryId and goes through the int overload above,
        // which costs one project lookup; AbstractAtomFactory.getEntryId(P, long) avoids that
        // lookup when it already holds the matching project.
        return getEntryId(projectId(fqid), entryId(fqid));
    }
    T getEntryId(final P project, final int entryNumber);
    T getItemId(final P project, final int entryNumber, final int itemId);
    T getItemId(final long fqid, final int itemId);
    T getItemNumberId(final P project, final int entryNumber, final int itemNumber);
    T getAttachmentId(final P project, final int entryNumber, final int attachmentId);
    T getAttachmentId(final long fqid, final int attachmentId);
    T getSectionId(final P project, final int entryNumber, final String sectionId);
    T getId(final long fqid, final int subId, final int idType);
    T getId(final P project, final int entryNumber, final int subId, final int idType);
    T getId(final RsProjectEntryID pei);
    default
    T getPreviewEntryId(final long fqid, final T updateTarget, final String customEntryType)
    {
        // Wraps the update target and custom entry type in a PreviewInfo from
        // PreviewInfo.getInstance, then uses the PreviewInfo overload.
        return getPreviewEntryId(fqid, PreviewInfo.getInstance(updateTarget, customEntryType));
    }
    T getPreviewEntryId(final long fqid, final PreviewInfo preview);
    T getPreviewId(final long fqid, final int subId, final int idType, final PreviewInfo preview);
    T loadId(final GetProperty store);
    boolean loadIdList(final String name, final GetProperty store, final Collection<? super T> list,
                       final char delim);
    T getInvalidId();

    T getTractionIdForDraftName(final int projectId, final String name);
    T getTractionIdForPublishedName(final int projectId, final String name);


    /**
     * getEntryId(long) and AbstractAtomFactory treat projectId and entryId as the two parts that
     * fqid combines, and projectIdFromNameId as the project part of a fqNameId.
     */
    long fqid(final int projectId, final int entryId);
    int projectId(final long fqid);
    int entryId(final long fqid);
    long fqNameId(final int projectId, final int localNameId);
    int localNameId(final long fqNameId);
    int projectIdFromNameId(final long fqNameId);
    int projectIdFromLabelNameId(final long labelNameId);
    int projectIdFromLabelNameUuid(final UUID labelNameUuid);


    Y getReferenceType(final long uniqueId);
    Y getReferenceType(final L labelName);
    Y getStandardReferenceType(final String standardName);
    Y getInvalidReferenceType();
    List<Y> getUniqueCustomReferenceTypes();


    /**
     * The rctx forms are implemented once in AbstractAtomFactory, which turns the request into a
     * ModerationMode before it calls a mode-taking form.
     */
    N getCurrentName(final int projectId, final String name, final RequestModerationParameters rctx);
    N getCurrentName(final long fqNameId, final RequestModerationParameters rctx);
    N getCurrentName(final long fqNameId, final ModerationMode mode);
    N getCurrentName(final String name, final long fqNameId,
                     final RequestModerationParameters rctx);
    N getHistoricName(final String name, final long fqNameId,
                      final RequestModerationParameters rctx);
    N getHistoricName(final int projectId, final String name, final long fqid,
                      final RequestModerationParameters rctx);
    N getHistoricName(final int projectId, final String name, final long fqid, final ModerationMode mode);
    N getNameByNameLinkId(final String nameLinkId, final ModerationMode mode, final boolean preview);
    N
    getHistoricName(
        final String name,
        final long fqnameid,
        final ModerationMode mode
    );


}
