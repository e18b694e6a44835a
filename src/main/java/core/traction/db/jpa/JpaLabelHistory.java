package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of the addition and removal of labels on entries and pages.
 */
@Entity
@Table(name="TSI_LABEL_HISTORY")
public class JpaLabelHistory implements Serializable {
    /**
     * These fields are not final, so any code can reassign the operation markers.
     */
    public static char ADD = '+';
    public static char DROP = '-';
    
    @Id
    @Column(name="history_ID")
    private String  historyId;
    /**
     * The labeled object and the label are required and fixed once the row is written.
     */
    @ManyToOne
    @JoinColumn(name="OBJECT_ID",nullable=false,updatable=false)
    private JpaBase labeled;
    @ManyToOne
    @JoinColumn(name="LABEL_ID",nullable=false,updatable=false)
    private JpaLabel label;
    @Column(name="label_op")
    private char labelOp;  // + or -, indicates whether the label was added or removed
    @Column(name="label_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date labelDate;
    

    /**
     * Creates a new persistent label history entry for tracking the addition and removal of labels.
     * @param label     The label to which the history applies.
     * @param labeled   The entity that was labeled
     * @param labelDate The date on which the labeling occurred
     * @param labelOp   The operation that took place - either <code>JpaLabelHistory.ADD</code> or <code>JpaLabelHistory.DROP</code>.
     */
    public JpaLabelHistory(JpaLabel label,JpaBase labeled,Date labelDate,char labelOp) {
        // Each history row receives a random UUID key, so two identical label operations still
        // produce two separate rows.
        this.historyId = UUID.randomUUID().toString();
        this.label = label;
        this.labeled = labeled;
        this.labelDate = labelDate;
        this.labelOp = labelOp;
    }

    /**
     * Provides read-only access to the entity that is the subject of the event
     * to label (or remove a label from) the entity.
     * @return The entity that has been labeled or had its label removed.
     */
    public JpaBase getLabeled() {
        return labeled;
    }

    /**
     * Assigns the base entity that is the subject of the labeling operation.
     * @param labeled The entity that was labeled or had a label removed.
     */
    public void setLabeled(JpaBase labeled) {
        this.labeled = labeled;
    }

    /**
     * Provides read-only access to the label that was added or removed for the label operation.
     * @return The label that was either added, or removed, from the subject.
     */
    public JpaLabel getLabel() {
        return label;
    }

    /**
     * Assigns the label that was added or removed.
     * @param label The label that was added or removed.
     */
    public void setLabel(JpaLabel label) {
        this.label = label;
    }

    /**
     * Constructs a new persistent label operation history entity.
     */
    public JpaLabelHistory() {
    }

    /**
     * Obtains the ID of this instance of the label history.
     * @return The unique ID of this history object.
     */
    public String getHistoryId() {
        return historyId;
    }

    /**
     * Assigns the ID of this instance of the label history.
     * @param historyId The unique ID of this history entry.
     */
    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }
    
    @Override
    public int hashCode() {
        // Equality and hashing use only the ID, so an instance made with the no-argument
        // constructor throws until an ID is assigned.
        return this.historyId.hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        // Only instances of this class with an equal history ID are equal; dates, labels and
        // operations are not compared.
        return (other instanceof JpaLabelHistory)
                && this.historyId.equals(((JpaLabelHistory)other).historyId);
    }

    /**
     * Obtains the type of labeling operation applied to the entity.
     * @return The type of operation that was performed.
     */
    public char getLabelOp() {
        return labelOp;
    }

    /**
     * Assigns the label operation that was performed.
     * @param op The type of operation that was performed.
     */
    public void setLabelOp(char op) {
        this.labelOp = op;
    }
    
    /**
     * Provides read-only access to the date on which the label was added or removed.
     * @return The date the label was added or removed.
     */
    public Date getLabelDate() {
        return labelDate;
    }

    /**
     * Provides modification access to the date on which the label was added or removed.
     * @param theDate The date on which the label was added or removed.
     */
    public void setLabelDate(Date theDate) {
        this.labelDate = theDate;
    }
}
