/*
 * Supplies an atom factory that works without any journal data behind it. Project, label-name,
 * reference-type and traction-id lookups return the invalid instance of their type or an empty
 * list, and the name-id conversions return -1. The three built-in users are resolved by fixed id
 * or by exact name. Fully qualified entry ids are still packed and unpacked through entry.
 * Page-name resolution throws UnsupportedOperationException, so callers must not send name lookups
 * to this factory.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.PreviewInfo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import tsi.admin.NoJournalInfo;
import tsi.entry;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;

/**
 * AtomFactory without any backing journal data.
 *
 * <br>
 *
 * Lookups return invalid atoms or empty lists; only the built-in users are
 * known. The following methods just throw UnsupportedOperationException:
 *
 * <pre>
 * getHistoricName(String name, long fqnameid, ModerationMode mode);
 * getHistoricName(int projid, String name, long fqmessid, ModerationMode mode);
 * getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean preview);
 * getCurrentName(...);
 * getTractionId(TsiDbPageName pageName);
 * </pre>
 *
 */
public final class NoAtomFactory
extends AbstractDirectAtomFactory<NoJournalInfo,TsiDbProject, TsiDbUser, TsiDbTractionId,TsiDbLabelName,TsiDbReferenceType,
TsiDbPageName>
{
  /**
   * The journal info goes straight to the base class; this class declares no fields of its own.
   */
  public NoAtomFactory(NoJournalInfo journalInfo)
  {
    super(journalInfo);
  }

  /**
   * The project id, name and uuid are ignored in every overload, because there is no journal to
   * search.
   */
  @Override
  public final TsiDbProject getProject(int projid)
  {
    return TsiDbProject.invalid();
  }

  @Override
  public final TsiDbProject getProject(String projectName)
  {
    return TsiDbProject.invalid();
  }

  @Override
  public final TsiDbProject getProject(UUID uuid)
  {
    return TsiDbProject.invalid();
  }
  
  @Override
  public final List<TsiDbProject> getProjects(ActiveStatusFilter statusFilter)
  {
    // The status filter is never read, so any filter, null included, yields an empty list.
    return Collections.emptyList();
  }
  
  //--------------------------------------------------------------------------------
  @Override
  public final TsiDbUser getUser(int userid)
  {
    // Three fixed ids map to the built-in users, and any other id falls to the invalid user; for
    // example getUser(-1) gives the visitor, while getUser(-2) or getUser(0) gives the invalid
    // user.
    switch (userid)
    {
      case -69:
        return TsiDbUser.owner();
      case -1:
        return TsiDbUser.visitor();
      case -126:
        return TsiDbUser.superuser();
      default:
        return TsiDbUser.invalid();
    }
  }
  
  @Override
  public final TsiDbUser getUser(String userName)
  {
    // Null is caught before the switch because switching on a null String throws
    // NullPointerException.
    if (userName == null)
      return TsiDbUser.invalid();
    // Matching is exact and case-sensitive, so "visitor" or "Owner " falls through to the invalid
    // user.
    switch(userName)
    {
      case "Visitor": return TsiDbUser.visitor();
      case "Owner": return TsiDbUser.owner();
      case "(super)": return TsiDbUser.superuser();
      default:
        return TsiDbUser.invalid();
    }
  }

  /**
   * UUIDs are not resolved, not even for the built-in users that the id and name overloads
   * recognise.
   */
  @Override
  public final TsiDbUser getUser(UUID uuid)
  {
    return TsiDbUser.invalid();
  }

  @Override
  public final List<TsiDbUser> getUsers(ActiveStatusFilter statusFilter)
  {
    // The built-in users are not listed here; they can be reached only through the id and name
    // lookups above.
    return Collections.emptyList();
  }

  //--------------------------------------------------------------------------------
  @Override
  public final TsiDbLabelName getLabelName(TsiDbProject project, String labelNameViewFormatted)
  {
    // Every label-name lookup goes through getInvalidLabelName, which builds a new instance with
    // id -1 on each call. Callers should therefore test isValid() rather than compare instances.
    return getInvalidLabelName();
  }

  @Override
  public final TsiDbLabelName getLabelName(TsiDbProject project, LabelType type, String labelName)
  {
    return getInvalidLabelName();
  }

  @Override
  public final TsiDbLabelName getLabelName(long labelNameId)
  {
    return getInvalidLabelName();
  }

  @Override
  public final TsiDbLabelName getLabelName(UUID uuid)
  {
    return getInvalidLabelName();
  }
  
  /**
   * No label-name id counts as a system label here, since no label names exist.
   */
  @Override
  public final boolean isSystemLabelName(long labelNameId) { return false; }

  @Override
  public final TsiDbLabelName getLabelName(TsiDbProject curproj, RsProjectTypeValue ptv)
  {
    return getInvalidLabelName();
  }

  @Override
  public final List<TsiDbLabelName> getLabelNames(int projectId)
  {
    return Collections.emptyList();
  }

  @Override
  public final TsiDbLabelName getInvalidLabelName()
  {
    return TsiDbLabelName.newInvalid();
  }

  @Override
  public final TsiDbReferenceType getReferenceType(long uniqueId)
  {
    // Each reference-type lookup, by id, label name or standard type string, goes through
    // getInvalidReferenceType.
    return getInvalidReferenceType();
  }

  @Override
  public final TsiDbReferenceType getReferenceType(TsiDbLabelName labelName)
  {
    return getInvalidReferenceType();
  }

  @Override
  public final TsiDbReferenceType getStandardReferenceType(String type)
  {
    return getInvalidReferenceType();
  }

  @Override
  public final TsiDbReferenceType getInvalidReferenceType()
  {
    return TsiDbReferenceType.newInvalid();
  }

  @Override
  public final List<TsiDbReferenceType> getUniqueCustomReferenceTypes()
  {
    // There are no custom reference types without a journal, so the list is empty.
    return Collections.emptyList();
  }

  @Override
  public final TsiDbTractionId getEntryId(long fqid)
  {
    // Every traction-id lookup resolves to getInvalidId, whatever project, entry number, sub-id,
    // type or key is given.
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getEntryId(TsiDbProject project, int entryNumber)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getItemId(TsiDbProject project, int entryNumber, int itemId)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getItemId(long fqid, int itemId)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getItemNumberId(TsiDbProject project, int entryNumber, int itemNumber)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getAttachmentId(TsiDbProject project, int entryNumber, int attachmentId)
  {
    return getInvalidId();
  }
  
  @Override
  public final TsiDbTractionId getAttachmentId(long fqid, int attachmentId)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getSectionId(TsiDbProject project, int entryNumber, String key)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getId(long fqid, int subId, int type)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getId(TsiDbProject project, int entryNumber, int subId, int type)
  {
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getId(RsProjectEntryID pei)
  {
    return getInvalidId();
  }

  
  /**
   * The preview variants answer the same way, whatever preview info is given.
   */
  @Override
  public TsiDbTractionId getPreviewEntryId(long previewFqid, PreviewInfo prevInfo)
  {
    return getInvalidId();
  }
  

  @Override
  public TsiDbTractionId getPreviewId(long previewFqid, int subId, int type, PreviewInfo prevInfo)
  {
    return getInvalidId();
  }
  
  
  @Override
  public final TsiDbTractionId loadId(GetProperty store)
  {
    // The property store is not read; loading an id gives the invalid id.
    return getInvalidId();
  }

  @Override
  public final TsiDbTractionId getInvalidId()
  {
    return TsiDbTractionId.newInvalid();
  }

  /**
   * Unlike the lookups, these three conversions do real work: they delegate to entry's fqid,
   * projid and recid helpers.
   */
  @Override
  public final long fqid(int projid, int recid)
  {
    return entry.fqid(projid, recid);
  }

  @Override
  public final int projectId(long fqid)
  {
    return entry.projid(fqid);
  }

  @Override
  public final int entryId(long fqid)
  {
    return entry.recid(fqid);
  }
  
  /**
   * The name-id and label-name-id conversions return -1 rather than computing anything, because
   * there are no names or labels to number.
   */
  @Override
  public final long fqNameId(int projid, int nameid) { return -1L; }

  @Override
  public final int localNameId(long fqNameId) { return -1; }

  @Override
  public final int projectIdFromNameId(long fqNameId) { return -1; }

  @Override
  public final int projectIdFromLabelNameId(long labelNameId) { return -1; }

  @Override
  public final int projectIdFromLabelNameUuid(UUID labelNameUuid) { return -1; }

  @Override
  public final TsiDbPageName getHistoricName(int projid, String name, long fqmessid, ModerationMode mode)
  {
    // Page-name resolution throws instead of returning an invalid name. Every page-name method in
    // this class behaves this way, including the protected base-class hooks below.
    throw new UnsupportedOperationException();
  }

  @Override
  public final TsiDbPageName getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean includeUncommitted)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final TsiDbPageName getHistoricName(String name, long fqnameid, ModerationMode mode)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected final TsiDbPageName getCurrentName(int projid, String name, ModerationMode mode)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected final TsiDbPageName getCurrentName(String localName, long fqid, ModerationMode mode)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The class token is returned normally here, so base-class code that needs only the id type
   * keeps working.
   */
  @Override
  protected final Class<TsiDbTractionId> getTractionIdClass()
  {
    return TsiDbTractionId.class;
  }

  @Override
  protected final TsiDbTractionId getTractionId(TsiDbPageName nameEntry)
  {
    throw new UnsupportedOperationException();
  }

}
