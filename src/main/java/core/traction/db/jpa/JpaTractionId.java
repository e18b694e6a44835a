/*
 * Maps one row of the TSI_ID table, which places an object at a project, entry, item and id type,
 * and optionally a section, with object_id as the primary key. Equality and hashing use only the
 * five position fields, so the key plays no part in comparing ids. `fromTractionId` builds a row
 * from a `DbTractionId`, taking its key from the owning `JpaTractionObject` so both rows share one
 * object id. `toTractionId` and `toItemTractionId` go the other way, resolving through the atoms
 * of the current journal.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbTractionId;
import core.traction.db.manager.IdManager;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_ID")
public class JpaTractionId implements Serializable {
    @Id
    @Column(name = "object_id")
    private String objectId;

    @Column(name = "project_id")
    private int projectId;

    @Column(name = "entry_id")
    private int entryId;

    @Column(name = "item_id")
    private int itemId;

    @Column(name = "id_type")
    private int idType;

    /**
     * This ties us to a section.
     * Unlike item and type, this can be null.
     */
    @Column(name = "section_id")
    private String sectionId;

    public JpaTractionId() {
    }

    /**
     * Generates a fresh key with `JdbcUtil.newIdString()` and then sets the fields through the
     * full constructor.
     */
    public JpaTractionId(int projectId, int entryId, int itemId, int idType, String sectionId) {
        this(JdbcUtil.newIdString(), projectId, entryId, itemId, idType, sectionId);
    }

    public JpaTractionId(final String objectId, int projectId, int entryId, int itemId, int idType, final String sectionId) {
        // The assert only runs when assertions are on; otherwise a null key is stored as given.
        assert (objectId != null);
        this.objectId = objectId;
        this.projectId = projectId;
        this.entryId = entryId;
        this.itemId = itemId;
        this.idType = idType;
        this.sectionId = sectionId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Combines only project and entry, so ids that differ only in item, type or section share one
     * fqid.
     */
    public long getFqid() {
        return IdManager.fqid(this.projectId, this.entryId);
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getIdType() {
        return idType;
    }

    public void setIdType(int IdType) {
        this.idType = IdType;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * Leaves out `objectId`, so two rows with different keys but the same project, entry, item,
     * type and section are equal; `final` stops subclasses from breaking this.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof JpaTractionId o))
            return false;
        if ((projectId == o.projectId) &&
                (entryId == o.entryId) &&
                (itemId == o.itemId) &&
                (idType == o.idType) &&
                (Objects.equals(sectionId, o.sectionId)))
            return true;
        else
            return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same five fields that `equals` compares, so equal ids always hash alike.
        return Objects.hash(projectId, entryId, itemId, idType, sectionId);
    }

    @Override
    public String toString() {
        // An item of -1 is left out: project 3, entry 7, item -1 gives "3_7", while item 2 gives
        // "3_7.2".
        return this.projectId + "_" + this.entryId + (this.itemId != -1 ? (
                "." + this.itemId) : "");
    }

    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    ///////////////////////////////////////////////
    //
    //  Atom to/from API
    //
    //////////////////////////////////////////////

    public DbTractionId toTractionId() {
        // TODO: Should we treat a null section like it was a root?
        return DbEngine.getCurrentDbJournalInfo().atoms().getId(IdManager.fqid(this.projectId, this.entryId), this.itemId, this.idType);
    }

    /**
     * Looks up the id of the given item and type within this id's entry.
     */
    public DbTractionId toItemTractionId(int itemId, int type) {
        // The `itemId` parameter shadows the field, so the stored item and type play no part here;
        // only project and entry come from this id.
        return DbEngine.getCurrentDbJournalInfo().atoms().getId(IdManager.fqid(this.projectId, this.entryId), itemId, type);
    }

    public final static JpaTractionId fromTractionId(DbTractionId id, JpaTractionObject forObject) {
        // The key comes from `forObject`, not from `id`, so `forObject` must already have its
        // object id set.
        return new JpaTractionId(forObject.getObjectId(), id.getProject().getId(), id.getEntry(), id.getId(), id.getType(), id.getSectionId());
    }
}
