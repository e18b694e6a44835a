/*
 * Represents a project stored in the repository database and answers its reference-type, label and
 * identifier queries. An instance is built from a JPA project row, or stands as an invalid
 * placeholder when there is no row. Identifier and label lookups go to the atom factory of the
 * current journal info. Reference types and the last entry id come from the repository query
 * manager's label and entry managers, which are queried again on each call.
 */
package core.traction.db.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaProject;
import core.traction.db.sdk.DbLabelNameSet;
import core.traction.db.sdk.DbReferenceType;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.SimpleStaticUniqueProjectIdentifier;
import core.traction.journal.atom.UniqueProjectIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.SequencedSet;
import java.util.UUID;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.ReferenceType_;

public final class DbProject extends Project_ {
  
  /**
   * The factory is looked up on each call rather than stored, so every delegate below uses
   * whatever journal info DbEngine reports as current at that moment.
   */
  private static final DbAtomFactory atoms() { return DbEngine.getCurrentDbJournalInfo().atoms(); }
  
  public static final DbProject invalid() {
    return new DbProject(SimpleStaticUniqueProjectIdentifier.forInvalid());
  }
  
  public static final DbProject forJpaProject(JpaProject proj) {
    // A null row maps to the invalid placeholder rather than failing, so callers always get a
    // non-null project.
    if(proj == null) { return invalid(); }
    // UUID.fromString throws IllegalArgumentException when the stored object id is not a
    // well-formed UUID string, so a corrupt row fails here.
    return new DbProject(new SimpleStaticUniqueProjectIdentifier(proj.getProjectId(), 
                                                                 proj.getName(), 
                                                                 UUID.fromString(proj.getObjectId())));
  }
  
  
  
  public DbProject(UniqueProjectIdentifier id) {
    super(id);
  }
  
  public final boolean isReadOnly() {
    // Database projects are always reported as writable.
    return false;
  }
  
  
  public final SequencedSet<? extends LabelGroup> getLabelGroups(final Context context) {
    // The cast throws ClassCastException for any Context that is not a Context_, and only the
    // built-in label groups are returned.
    return builtInLabelGroups((Context_) context);
  }
  
  // Standard reference types followed by the project's active response labels.
  public final List<? extends ReferenceType> getReferenceTypes(Context context) {
    // The standard types are copied into a new list, so appending labels below does not touch the
    // collection that getStandardTypes returned.
    final ArrayList<DbReferenceType> types = new ArrayList<>(DbReferenceType.getStandardTypes(super.getId()));
    DbEngine.getRepositoryQueryManager()
            .getLabelManager()
            .getLabelNames(LabelType.RESPONSE, super.getId(), ActiveStatusFilter.ACTIVE)
            .stream()
            .map(DbReferenceType::fromJpaLabel)
            .forEachOrdered(types::add);
    return types;
  }
  
  // Editable standard types plus all response labels, active or not.
  public final List<? extends ReferenceType> getReferenceTypesForEdit(Context context) {
    // The 20 is only an initial capacity, and the list grows past it as labels are added.
    final ArrayList<DbReferenceType> typesForEdit = new ArrayList<>(20);
    // Unlike getReferenceTypes, non-editable standard types are dropped here.
    DbReferenceType.getStandardTypes(super.getId())
                   .stream()
                   .filter(ReferenceType_::isEditable)
                   .forEachOrdered(typesForEdit::add);
    // EITHER takes inactive response labels too, so this list can hold labels that
    // getReferenceTypes leaves out.
    DbEngine.getRepositoryQueryManager()
            .getLabelManager()
            .getLabelNames(LabelType.RESPONSE, super.getId(), ActiveStatusFilter.EITHER)
            .stream()
            .map(DbReferenceType::fromJpaLabel)
            .forEachOrdered(typesForEdit::add);
    return typesForEdit;
  }
  
  @Override
  public final DbTractionId getId(final int entry, final int id, int type) { 
    // Each id factory delegate passes this project, so the ids it returns are bound to it.
    return atoms().getId(this, entry, id, type);
  }
  
  @Override
  public final DbTractionId getEntryId(final int entryNumber) {
    return atoms().getEntryId(this, entryNumber);
  }
  
  
  @Override
  public final DbTractionId getItemId(final int entryNumber, final int itemId) {
    return atoms().getItemId(this, entryNumber, itemId);
  }
  
  @Override
  public final DbTractionId getItemNumberId(final int entryNumber, final int itemNumber) {
    return atoms().getItemNumberId(this, entryNumber, itemNumber);
  }
    
  @Override
  public final DbTractionId getAttachmentId(final int entryNumber, final int attachmentId) {
    return atoms().getAttachmentId(this, entryNumber, attachmentId);
  }
  
  @Override
  public final DbTractionId getSectionId(final int entry, final String sectionId) {
    return atoms().getSectionId(this, entry, sectionId);
  }
  
  @Override
  public final DbLabelName getLabelName(final String name) {
    return atoms().getLabelName(this, name);
  }
    
  @Override
  public final DbLabelName getLabelName(final RsProjectTypeValue value) {
    return atoms().getLabelName(this, value);
  }
  
  @Override
  public final DbLabelName getLabelName(final LabelType topic, final String name) {
    return atoms().getLabelName(this, topic, name);
  }
  
  public final long fqid(final int entryId) {
    // Builds the packed fqid from this project's raw numeric id and the given entry id.
    return atoms().fqid(super.id.getId(), entryId);
  }
  
  public final LabelNameSet getLabelNameSet(final Context_ ctx, final String groupName) {
    // A new label set is built on every call, with the group name mapped to a label type by
    // LabelType.fromString.
    return new DbLabelNameSet(ctx, this, LabelType.fromString(groupName));
        
  }
  
  public final int getLastEntryId() {
    // Read from the entry manager on each call, so it reflects entries added since the last call.
    return DbEngine.getRepositoryQueryManager().getEntryManager().getLastEntryId(getId());
  }  
  
}
