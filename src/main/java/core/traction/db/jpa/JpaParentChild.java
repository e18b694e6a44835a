/*
 * Links one parent traction object to one child as a persisted entity keyed by an id from
 * JpaUtils. A parent can appear in many such rows, while the child side is mapped one-to-one. Both
 * join columns are fixed at insert, and changes to either end cascade persist, merge and refresh
 * across the link.
 */
package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_PARENT")
public class JpaParentChild implements Serializable {
  @Id
  @Column(name = "parentchild_id")
  private String parentChildId;

  @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "PARENT_ID", nullable = false, updatable = false)
  private JpaTractionObject parent;

  @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "CHILD_ID", nullable = false, updatable = false)
  private JpaTractionObject child;

  @Column(name = "parent_type")
  private char parentType;

  public JpaParentChild() {
  }

  /**
   * Generates a new id each time, so adding the same pair twice creates two distinct rows.
   */
  public JpaParentChild(JpaTractionObject parent, JpaTractionObject child) {
    this.parentChildId = JpaUtils.newId();
    this.parent = parent;
    this.child = child;
  }

  public JpaTractionObject getParent() {
    return parent;
  }

  public JpaTractionObject getChild() {
    return child;
  }

  public void setParent(JpaTractionObject parent) {
    this.parent = parent;
  }

  public void setChild(JpaTractionObject child) {
    this.child = child;
  }

  public char getParentType() {
    return parentType;
  }

  public void setParentType(char parentType) {
    this.parentType = parentType;
  }

  public String getParentChildId() {
    return parentChildId;
  }

  public void setParentChildId(String parentChildId) {
    this.parentChildId = parentChildId;
  }
}
