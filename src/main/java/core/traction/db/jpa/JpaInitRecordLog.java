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
 * One journal record written while a new journal was initialised, kept in creation order (record_order)
 * so the initialisation can be read back.
 */
@Entity
@Table(name = "TSI_RECORD_LOG_INIT")
public class JpaInitRecordLog implements Serializable {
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

    @Column(name = "record_order")
    private int recordOrder;

    public JpaInitRecordLog() {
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

    public void setRecordContent(String recordContent) {
        this.recordContent = recordContent;
    }

    public void setRecordOrder(int recordOrder) {
        this.recordOrder = recordOrder;
    }
}
