/*
 * Stores a user or group principal within a project as a persisted entity. Group membership is
 * kept as JpaParentChild rows whose parent is this principal, and those rows cascade with it.
 * Members are read by casting each row's child back to a principal. They are written either by
 * replacing the whole list or by appending one row per added member.
 */
package core.traction.db.jpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_PRINCIPAL")
@DiscriminatorValue("PRINCIPAL")
public class JpaPrincipal extends JpaTractionObject implements Serializable {
  @Column(name = "name")
  private String name;

  @Column(name = "display_name")
  private String displayName;

  @Column(name = "principal_type")
  private char principalType;

  @Column(name = "tsi_encoding")
  private String encoding;

  @Column(name = "valid")
  private boolean valid;

  /**
   * Required project, fixed at insert.
   */
  @JoinColumn(name = "PROJECT_ID", nullable = false, updatable = false)
  @OneToOne
  private JpaProject project;

  /**
   * Cascade ALL saves and deletes the membership rows with this principal.
   */
  @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
  private List<JpaParentChild> children;

  public JpaPrincipal() {
    super();
  }

  /**
   * The type must be 'U' or 'G'. The assert checks this only when the JVM runs with assertions
   * enabled, and otherwise any char is stored.
   */
  public JpaPrincipal(String name, char type) {
    super(JpaBase.newBase(new Date()), "PRINCIPAL");
    this.name = name;
    assert (type == 'U' || type == 'G');
    this.principalType = type;
  }

  @Override
  public String getName() {
    return name;
  }

  public boolean isGroup() {
    return principalType == 'G';
  }

  public void setName(String name) {
    this.name = name;
  }

  public char getPrincipalType() {
    return principalType;
  }

  public void setPrincipalType(char type) {
    this.principalType = type;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String name) {
    this.displayName = name;
  }

  public List<JpaParentChild> getChildren() {
    return children;
  }

  public void setChildren(List<JpaParentChild> children) {
    this.children = children;
  }

  public boolean hasMembers() {
    return children != null && children.size() > 0;
  }

  /**
   * Gives an empty immutable list when no rows exist. Otherwise it gives one entry per row, in row
   * order, and duplicates are kept. Each child must be a JpaPrincipal or the cast throws
   * ClassCastException.
   */
  public List<JpaPrincipal> getMembers() {
    if (children == null) {
      return Collections.emptyList();
    }
    List<JpaPrincipal> members = new ArrayList<JpaPrincipal>(children.size());
    for (JpaParentChild pobj : children) {
      JpaPrincipal member = (JpaPrincipal) pobj.getChild();
      members.add(member);
    }
    return members;
  }

  /**
   * Replaces the list with new rows, one per member. Old rows are only dropped from the list,
   * since this mapping sets no orphan removal.
   */
  public void setMembers(List<JpaPrincipal> members) {
    children = new ArrayList<JpaParentChild>();
    for (JpaPrincipal member : members) {
      children.add(new JpaParentChild(this, member));
    }
  }

  /**
   * Returns false when there is no list or the row is not in it.
   */
  public boolean removeChild(JpaParentChild child) {
    if (children != null) {
      return children.remove(child);
    }
    return false;
  }

  /**
   * Creates the list on first use. Nothing stops the same member from being added twice.
   */
  public void addMember(JpaPrincipal member) {
    if (children == null) {
      children = new ArrayList<JpaParentChild>();
    }
    children.add(new JpaParentChild(this, member));
  }

  public JpaProject getProject() {
    return project;
  }

  public void setProject(JpaProject project) {
    this.project = project;
  }

  public boolean getValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Returns the encoding, which may be null.
   */
  @Override
  public String toString() {
    return encoding;
  }
}
