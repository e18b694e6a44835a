/*
 * Identifies a database entry, or an item, item number, attachment or section inside one, as a
 * project paired with a fully qualified id (fqid) that IdManager packs from the project id and
 * entry number. Static factories either take a project and derive the fqid, or take an fqid and
 * recover the project through the current atom factory using IdManager.projectId. Each numeric
 * factory passes a fixed type code: entries 0, items 3, item numbers 1, attachments 2. Version
 * lookups ask the repository version manager and turn the returned entry back into an fqid with
 * DbMeta.entry2fqid.
 */
package core.traction.db.atom;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionId;

import core.traction.db.DbEngine;
import core.traction.db.DbMeta;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.manager.IdManager;
import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import java.util.Objects;

import tsi.rs.RsProjectEntryID;

public class DbTractionId extends TractionId_ {
  
  private static final DbAtomFactory atoms() { return DbEngine.getCurrentDbJournalInfo().atoms(); }
  
  public static final DbTractionId newInvalid() {
    // Invalid id: the invalid project, fqid -1, id -1, type 0 and no preview.
    return new DbTractionId(DbProject.invalid(), -1L, -1, 0, null);
  }
  
  public static final DbTractionId getPreviewId(final long fqid, final int id, final int type, final PreviewInfo preview) {
    // The project is recovered from the fqid, and the preview info is kept on the id.
    final DbProject project = atoms().getProject(IdManager.projectId(fqid));
    return new DbTractionId(project, fqid, id, type, preview);
        
  }
  
  public static final DbTractionId getEntryId(final DbProject project, final int entryNumber) {
    // Fails fast with the message Project, before project.getId() is reached.
    Objects.requireNonNull(project, "Project");
    // The fqid is built with IdManager.fqid, like the item, attachment and section factories.
    return new DbTractionId(project, IdManager.fqid(project.getId(), entryNumber), -1, 0, null);
  }
  
  public static final DbTractionId getItemId(final DbProject project, final int entryNumber, final int itemId) {
    Objects.requireNonNull(project, "Project");
    // The item id goes in the id slot with type 3, next to the entry's fqid.
    return new DbTractionId(project, IdManager.fqid(project.getId(), entryNumber), itemId, 3, null);
  }
    
  public static final DbTractionId getItemId(final long fqid, final int itemId) {
    // The fqid overloads take the project from the factory instead of the caller, so it always
    // matches the fqid's project part.
    final DbProject project = atoms().getProject(IdManager.projectId(fqid));
    return new DbTractionId(project, fqid, itemId, 3, null);
  }
  
  public static final DbTractionId getItemNumberId(final DbProject project, final int entryNumber, final int itemNumber) {
    // Same packing as getItemId, but with type 1 and the item's number in place of its id.
    return new DbTractionId(project, IdManager.fqid(project.getId(), entryNumber), itemNumber, 1, null);
  }
    
  public static final DbTractionId getAttachmentId(final DbProject project, final int entryNumber, final int attachmentId) {
    // Attachments use type 2, with the attachment id in the id slot.
    return new DbTractionId(project, IdManager.fqid(project.getId(), entryNumber), attachmentId, 2, null);
  }
  
  public static final DbTractionId getAttachmentId(final long fqid, final int attachmentId) {
    final DbProject project = atoms().getProject(IdManager.projectId(fqid));
    return new DbTractionId(project, fqid, attachmentId, 2, null);
  }
   
  public static final DbTractionId getSectionId(final DbProject project, final int entryNumber, final String sectionId) {
    Objects.requireNonNull(project, "Project");
    // Sections use the string constructor, which takes a section id instead of a numeric id and
    // type.
    return new DbTractionId(project, IdManager.fqid(project.getId(), entryNumber), sectionId, null);
  }
  
  public static final DbTractionId getId(final DbProject project, final long fqid, final int id, final int type) {
    Objects.requireNonNull(project, "Project");
    // The fqid is taken as given and is not checked against the project.
    return new DbTractionId(project, fqid, id, type, null);
  }
  
  public static final DbTractionId getId(final long fqid, final int id, final int type) {
    final DbProject project = atoms().getProject(IdManager.projectId(fqid));
    return new DbTractionId(project, fqid, id, type, null);
  }
  
  public static final DbTractionId forRapidSelectorId(final RsProjectEntryID pei) {
     return new DbTractionId(pei);
    
  }
  
  public DbTractionId() { super(); }
  
  private DbTractionId(final DbProject project, final long fqid, final int id, final int type, final PreviewInfo preview) {
    super(project, fqid, id, type, preview);
  }
  
  private DbTractionId(final DbProject project, final long fqid, final String sectionId, final PreviewInfo preview) {
    super(project, fqid, sectionId, preview);
  }
  
  /**
   * Wraps a rapid-selector project entry id, leaving the conversion to the superclass.
   */
  public DbTractionId(RsProjectEntryID pei) { super(pei); }
  
  public final boolean exists() {
    // Checks only the project and entry parts, so an item or attachment id reports true whenever
    // its entry exists.
    return DbEngine.getRepositoryQueryManager().getEntryManager().getExactEntry(this.project(), this.entry()) != null;
  }

  protected final long originalFqidForRealEntry() {
    // Looks up the first version of this entry and packs it back into an fqid.
    return DbMeta.entry2fqid(DbEngine.getRepositoryQueryManager().getVersionManager().getOriginalEntry(this.project(), this.entry()));   
  }
  
  protected final long fqid(int projectId, int entryNumber) {
    return IdManager.fqid(projectId, entryNumber);
  }
  
  // An fqid of -1 means there is no such version.
  protected final TractionId_ currentDraftForRealEntry() {
    // The draft's entry number is pulled from its fqid and re-based on this id's project, so the
    // result is always an entry-level id.
    final long draftFqid = DbMeta.entry2fqid(DbEngine.getRepositoryQueryManager().getVersionManager().getLatestDraft(this.fqid()));
    if(draftFqid==-1L) { return null; }
    return this.project().getEntryId(IdManager.entryId(draftFqid));
    
  }
  
  protected final TractionId_ currentPublishedForRealEntry() {
    // Mirrors currentDraftForRealEntry, but for the latest published version, and returns null
    // when there is none.
    final long pubFqid = DbMeta.entry2fqid(DbEngine.getRepositoryQueryManager().getVersionManager().getLatestPublished(this.fqid()));
    if(pubFqid==-1L) { return null; }
    return this.project().getEntryId(IdManager.entryId(pubFqid));
    
  }

  public TractionId getLatestFromHistory() {
    // Null when the version manager finds no entry; otherwise the latest entry's own stored id is
    // converted and returned.
    final JpaEntry latestEntry = DbEngine.getRepositoryQueryManager().getVersionManager().getLatestEntry(this.fqid());
    if(latestEntry==null) { return null; }
    return latestEntry.getTractionId().toTractionId();  
    
  }

  public LabelName getLabelName() {
    // Every call throws; database ids do not resolve to a label name.
    throw new NotQuiteImplementedException();
    
  }
  
}
