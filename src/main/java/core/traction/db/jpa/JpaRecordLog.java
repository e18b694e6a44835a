package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One journal record as stored in the record log: its XML form, with the user, project and entry it
 * concerns (entry id 0 when it concerns no entry).
 */
@Entity
@Table(name = "TSI_RECORD_LOG")
public class JpaRecordLog implements Serializable {
    @Id
    @Column(name = "record_id")
    private String id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "record_date")
    private Date recordDate;

    @Column(name = "record_type")
    private String recordType;

    @Column(name = "user_id")
    private int userId;

    @Column(name = "project_id")
    private long projectId;

    @Column(name = "entry_id")
    private int entryId;

    @Lob
    @Column(name = "record_content")
    private String recordContent;

    public JpaRecordLog() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public String getRecordContent() {
        return recordContent;
    }

    public void setRecordContent(String recordContent) {
        this.recordContent = recordContent;
    }
}
