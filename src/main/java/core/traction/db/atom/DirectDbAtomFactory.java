/*
 * Resolves projects, users, label names, reference types, ids and page names for one journal by
 * querying the database repository and wrapping the returned JPA entities in the Db atom types.
 * Each repository lookup goes through queryManager(), which asks DbEngine for the repository
 * manager of the journal info given to the constructor. Several lookups return the matching
 * invalid atom instead of null when the key is null or nothing is found. Id arithmetic is handed
 * to IdManager and AtomUtil, and building ids and reference types is handed to static methods of
 * DbTractionId and DbReferenceType.
 */
package core.traction.db.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.IdManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.sdk.DbReferenceType;
import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.PreviewInfo;
import core.traction.sdk.util.AtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;

/**
 * Atom factory backed directly by the database repository.
 *
 */
public final class DirectDbAtomFactory 
  extends AbstractDirectAtomFactory<
    // info datatype
    DbJournalInfo, 
    
    // types
    DbProject,
    DbUser,
    DbTractionId,
    DbLabelName,
    DbReferenceType,
    DbPageName>

  implements DbAtomFactory {

  /**
   * Package-private, so instances can only be created from within this package; the journal info
   * picks the repository for every later query.
   */
  DirectDbAtomFactory(DbJournalInfo journalInfo) {
    super(journalInfo);
  }
  
  /**
   * Fetched from DbEngine on every call rather than kept in a field, so each query uses whatever
   * manager DbEngine returns for this journal at that moment.
   */
  private final RepositoryManager queryManager() {
    return DbEngine.getRepositoryQueryManager(journalInfo);
  }
  
  @Override
  public final DbProject getProject(int projectId) {
    return DbProject.forJpaProject(queryManager().getProjectManager().getProjectById(projectId));
  }

  @Override
  public final DbProject getProject(String name) {
    // A null name returns the invalid project at once instead of reaching the project manager's
    // name lookup.
    if (name == null) {
      return getInvalidProject();
    }
    return DbProject.forJpaProject(queryManager().getProjectManager().getProjectByName(name));
    
  }

  @Override
  public final DbProject getProject(UUID uuid) {
    if (uuid == null) {
      return getInvalidProject();
    }

    return DbProject.forJpaProject(queryManager().getObjectManager().getTractionObject(uuid.toString(), JpaProject.class));
  }

  /**
   * The predicate is never applied to each project; it is used only when it is an
   * ActiveStatusFilter, which is passed to the project manager so the query itself filters by
   * status. Any other predicate fetches all projects, and in both cases unnamed projects are
   * dropped before wrapping.
   */
  public Stream<DbProject> projects(Predicate<? super DbProject> filter) {
    Stream<JpaProject> jpaProjects;
    // Widening to Object lets the instanceof pattern compile whatever the declared type arguments
    // of the filter are.
    if ((Object) filter instanceof ActiveStatusFilter statusFilter) {
      jpaProjects = queryManager().getProjectManager().getProjects(statusFilter).stream();
    } else {
      jpaProjects = queryManager().getProjectManager().getAllProjects().stream();
    }
    return jpaProjects
        .filter(JpaProject::isNamed)
        .map(DbProject::forJpaProject);
  }
  
  @Override
  public final DbUser getUser(int userId) {
    JpaUser ju = queryManager().getUserManager().getUserById(userId);
    // The user manager's null result for an unknown id becomes the invalid user, so callers get an
    // atom they can test rather than null.
    if (ju == null) {
      return getInvalidUser();
    }
    
    return DbUser.forJpaUser(ju);
  }

  @Override
  public final DbUser getUser(String userName) {
    JpaUser ju = queryManager().getUserManager().getUserByName(userName);
    if (ju == null) {
      return getInvalidUser();
    }
    
    return DbUser.forJpaUser(ju);
  }

  @Override
  public final DbUser getUser(UUID uuid) {
    if (uuid == null) {
      return getInvalidUser();
    }
    
    return DbUser.forJpaUser(queryManager().getObjectManager().getTractionObject(uuid.toString(), JpaUser.class));
  }

  /**
   * Works like projects(): only an ActiveStatusFilter reaches the user query, and unnamed users
   * are removed before each JpaUser is wrapped.
   */
  public Stream<DbUser> users(Predicate<? super DbUser> filter) {
    Stream<JpaUser> jpaUsers;
    if ((Object) filter instanceof ActiveStatusFilter statusFilter) {
      jpaUsers = queryManager().getUserManager().getUsers(statusFilter).stream();
    } else {
      jpaUsers = queryManager().getUserManager().getAllUsers().stream();
    }
    
    return jpaUsers
        .filter(JpaUser::isNamed)
        .map(DbUser::forJpaUser);    
  }

  @Override
  public final DbLabelName getLabelName(long labelNameId) {
    // Label names are keyed by a long id here, unlike the int project and user ids.
    JpaLabel jpaLabelName = queryManager().getLabelManager().getLabel(labelNameId);

    if (jpaLabelName == null) {
      return getInvalidLabelName();
    }

    return new DbLabelName(jpaLabelName);
  }

  @Override
  public final DbLabelName getLabelName(UUID uuid) {
    if (uuid == null) {
      return getInvalidLabelName();
    }

    JpaLabel jpaLabelName = queryManager().getObjectManager().getTractionObject(uuid.toString(), JpaLabel.class);

    if (jpaLabelName == null) {
      return getInvalidLabelName();
    }

    return new DbLabelName(jpaLabelName);
  }

  @Override
  public final DbLabelName getLabelName(DbProject project, LabelType labelType, String labelName) {
    JpaLabel jpaLabelName = queryManager().getLabelManager().getLabelName(project, labelType,
        labelName);

    if (jpaLabelName == null) {
      return getInvalidLabelName();
    }

    return new DbLabelName(jpaLabelName);
  }
  
  /**
   * Splits a display-formatted label into its type and bare name, then resolves it through the
   * three-argument overload.
   */
  @Override
  public DbLabelName getLabelName(DbProject project, String labelNameViewFormatted) {
    final String labelNameWithoutType;
    final LabelType labelType;

    // RESPONSE is tested before ENTRY, so a name that matched both prefixes would resolve as a
    // response label; a name with neither prefix is passed through whole as a TOPIC label.
    if (LabelType.RESPONSE.hasTypePrefix(labelNameViewFormatted)) {
      labelNameWithoutType = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(labelNameViewFormatted);
      labelType = LabelType.RESPONSE;

    } else if (LabelType.ENTRY.hasTypePrefix(labelNameViewFormatted)) {
      labelNameWithoutType = LabelType.ENTRY.getLabelNameWithNoTypePrefix(labelNameViewFormatted);
      labelType = LabelType.ENTRY;

    } else {
      labelNameWithoutType = labelNameViewFormatted;
      labelType = LabelType.TOPIC;
    }

    return getLabelName(project, labelType, labelNameWithoutType);
  }

  /**
   * Command-line check of the int-to-long label id conversion: args[0] is the int id and args[1]
   * the expected long id, and it prints OK or Wrong followed by both values in decimal and binary.
   */
  public static void main(String[] args) {

    System.out.println("Transforming label ID:");
    int labelId = Integer.parseInt(args[0]);

    long expectedId = Long.parseLong(args[1]);
    long newId = AtomUtil.labelNameIdInt2LabelNameIdLong(labelId);

    System.out.println((expectedId == newId ? "OK" : "Wrong.") );
    System.out.println("  " + labelId + " (" + Long.toBinaryString(labelId) + ")");
    System.out.println("  " + newId + " (" + Long.toBinaryString(newId) + ")");
  }

  @Override
  public DbLabelName getLabelName(DbProject project, RsProjectTypeValue ptv) {

    // The project named in the value takes precedence; when it can't be resolved (null or not
    // valid), the label is looked up in the caller's project instead.
    DbProject scopeProj = getProject(ptv.projectName);
    if (scopeProj == null || ! scopeProj.isValid()) {
      scopeProj = project;
    }
    
    // action 101 asks for a new label to be created
    if (ptv.action == 101) {
      return DbLabelName.createNewLabel(scopeProj,ptv);
    } else {
      return getLabelName(scopeProj, ptv.getEffectiveType(), ptv.value);
    }
  }
  
  /**
   * Always returns a new mutable list, left empty when the project id is unknown or the label
   * manager returns null, so callers never receive null.
   */
  public final List<DbLabelName> getLabelNames(int projectId) {
    List<DbLabelName> ret = new ArrayList<DbLabelName>();

    JpaProject jpaProject = queryManager().getProjectManager().getProjectById(projectId);

    if (jpaProject == null) {
      return ret;
    }

    List<JpaLabel> jpaLabelNames = queryManager().getLabelManager().getAllProjectLabels(jpaProject);

    if (jpaLabelNames == null) {
      return ret;
    }
    
    // Each JpaLabel is converted with DbLabelName.JPALABEL2DBLABELNAME and appended to ret in the
    // order the manager returned them.
    CollectionsUtil.addConvertedFromIterable(jpaLabelNames, ret, DbLabelName.JPALABEL2DBLABELNAME);

    return ret;
  }

  @Override
  public DbLabelName getInvalidLabelName() {
    return DbLabelName.newInvalid();
  }

  @Override
  public DbReferenceType getReferenceType(long uniqueId) {
    return DbReferenceType.fromUniqueId(uniqueId);
  }

  @Override
  public DbReferenceType getReferenceType(DbLabelName label) {
    return DbReferenceType.fromLabelName(label);
  }

  @Override
  public DbReferenceType getStandardReferenceType(String standardName) {
    return DbReferenceType.fromStandardName(standardName);
  }

  @Override
  public DbReferenceType getInvalidReferenceType() {
    return DbReferenceType.newInvalid();
  }
  
  public List<DbReferenceType> getUniqueCustomReferenceTypes() {
    Debug.log.println("No DbAtomFactory implementation of getUniqueCustomReferenceTypes.");
    return new ArrayList<>(0);
  }

  @Override
  public DbTractionId getEntryId(DbProject project, int entryNumber) {
    return DbTractionId.getEntryId(project, entryNumber);
  }

  @Override
  public DbTractionId getItemId(DbProject project, int entryNumber, int itemId) {
    return DbTractionId.getItemId(project, entryNumber, itemId);
  }

  @Override
  public DbTractionId getItemId(long fqid, int itemId) {
    return DbTractionId.getItemId(fqid, itemId);
  }

  @Override
  public DbTractionId getItemNumberId(DbProject project, int entryNumber, int itemNumber) {
    return DbTractionId.getItemNumberId(project, entryNumber, itemNumber);
  }
  
  @Override
  public DbTractionId getAttachmentId(DbProject project, int entryNumber, int attachmentId) {
    return DbTractionId.getAttachmentId(project, entryNumber, attachmentId);
  }

  @Override
  public DbTractionId getAttachmentId(long fqid, int attachmentId) {
    return DbTractionId.getAttachmentId(fqid, attachmentId);
  }

  @Override
  public DbTractionId getSectionId(DbProject project, int entryNumber, String sectionId) {
    return DbTractionId.getSectionId(project, entryNumber, sectionId);
  }


  @Override
  public DbTractionId getId(long fqid, int subId, int idType) {
    return DbTractionId.getId(fqid, subId, idType);
  }

  @Override
  public DbTractionId getId(DbProject project, int entryNumber, int subId, int idType) {
    // Combines the project's id and the entry number into a fully qualified id with IdManager
    // before delegating, so the result matches ids built by the fqid-based getId overload.
    return DbTractionId.getId(project, IdManager.fqid(project.getId(), entryNumber), subId, idType);
  }

  @Override
  public DbTractionId getId(RsProjectEntryID pei) {
    return new DbTractionId(pei);
  }

  @Override
  public final DbTractionId getPreviewEntryId(long fqid, PreviewInfo previewInfo) {
    // Entry previews are built through the general preview overload with a fixed subId of -1 and
    // idType of 0.
    return DbTractionId.getPreviewId(fqid, -1, 0, previewInfo);
  }

  @Override
  public final DbTractionId getPreviewId(long fqid, int subId, int idType, PreviewInfo preview) {
    return DbTractionId.getPreviewId(fqid, subId, idType, preview);
  }
  
  /**
   * Starts from an empty id and lets loadInstance fill it from the property store, so every field
   * of the result comes from the stored properties.
   */
  @Override
  public DbTractionId loadId(GetProperty store) {
    DbTractionId ret = new DbTractionId();
    ret.loadInstance(store);
    return ret;
  }

  @Override
  public DbTractionId getInvalidId() {
    return DbTractionId.newInvalid();
  }

  protected final Class<DbTractionId> getTractionIdClass() {
    return DbTractionId.class;
  }

  /**
   * fqid packs a project id and entry id into one long; projectId and entryId below read those
   * parts back through IdManager.
   */
  @Override
  public long fqid(int projectId, int entryId) {
    return IdManager.fqid(projectId, entryId);
  }

  public int projectId(long fqid) {
    return IdManager.projectId(fqid);
  }

  public int entryId(long fqid) {
    return IdManager.entryId(fqid);
  }

  /**
   * Name ids follow the same scheme: fqNameId combines a project id with a local name id, and
   * localNameId and projectIdFromNameId split it again.
   */
  public long fqNameId(int projectId, int localNameId) {
    return IdManager.fqNameId(projectId, localNameId);
  }

  @Override
  public int localNameId(long fqNameId) {
    return IdManager.localNameId(fqNameId);
  }

  public int projectIdFromNameId(long fqNameId) {
    return IdManager.projectIdFromNameId(fqNameId);
  }

  /**
   * Label name ids are decoded with AtomUtil rather than IdManager.
   */
  public int projectIdFromLabelNameId(long labelId) {
    return AtomUtil.labelNameId2ProjectId(labelId);
  }

  /**
   * Returns -1 for a null UUID or when no label has that UUID; otherwise the project id is read
   * from the label's owning project.
   */
  public int projectIdFromLabelNameUuid(UUID labelNameUuid) {
    if (labelNameUuid == null) {
      return -1;
    }

    JpaLabel jpaLabelName = queryManager().getObjectManager().getTractionObject(labelNameUuid.toString(), JpaLabel.class);

    if (jpaLabelName == null) {
      return -1;
    }
    
    return jpaLabelName.getProject().getProjectId();
  }

  
  
  @Override
  public DbPageName getHistoricName(String name, long fqnameid, ModerationMode mode) {
    // A historic name is built with a null status, whereas getCurrentName passes Status.CURRENT.
    return new DbPageName(name,fqnameid, mode, null,null);

  }

  @Override
  @Deprecated
  public DbPageName getHistoricName(int projectId, String name, long fqmessid, ModerationMode mode) {
    throw new NotQuiteImplementedException();
  }

  @Override
  public DbPageName getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean preview) {
    // Resolves the latest name link for the id under the given moderation mode, then builds the
    // page name from it.
    JpaNameLink namelink = 
        queryManager().getNameManager()
        .getLatestNameLink(nameLinkId, mode);
    
    Debug.atoms.println ("namelink = ", namelink, " for ", nameLinkId, " in mode ", mode);
    
    return DbPageName.create(namelink,mode,null);
  }

  @Override
  protected final DbPageName getCurrentName(int projid, String name, ModerationMode mode) {
    // Builds the current name from a project id and name; the other overload builds it from a
    // fully qualified name id and marks it Status.CURRENT.
    return new DbPageName(projid, name, mode, null);    
  }

  @Override
  protected final DbPageName getCurrentName(String name, long fqnameid, ModerationMode mode) {
    return new DbPageName(name, fqnameid, mode, Status.CURRENT, null);

  }

  @Override
  protected final DbTractionId getTractionId(DbPageName pageName) {
    // Passes this factory so the page name can build its id through the same repository and id
    // scheme.
    return pageName.getTractionId(this);
  }


}
