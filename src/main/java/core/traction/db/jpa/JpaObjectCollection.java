/*
 * Stores a numbered, titled collection owned by a user as a persisted entity, with its ordered
 * member rows held in a list that loads together with the collection. A collection is built
 * through the static factory, which stamps a new base with the current time. Members are then
 * added to that list. The relationship is owned on the member side, so each member must point back
 * at this collection to be stored against it.
 */
package core.traction.db.jpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity stored in its own table under discriminator "COLLECTION", with shared fields coming from
 * JpaTractionObject.
 */
@Entity
@Table(name = "TSI_COLLECTION")
@DiscriminatorValue("COLLECTION")
public class JpaObjectCollection extends JpaTractionObject implements
    Serializable {
  /**
   * The owner is fixed at insert, because its join column is not updatable. Persisting a
   * collection also persists a new, unsaved user.
   */
  @ManyToOne(optional = false, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "user_id", nullable = false, updatable = false)
  private JpaUser user;

  @Column(name = "collection_number")
  private int collectionNumber;

  @Column(name = "collection_title", nullable = false, updatable = true)
  private String collectionTitle;

  /**
   * mappedBy means the member's collection field writes the foreign key. Cascade ALL saves and
   * removes the members along with the collection.
   */
  @OneToMany(mappedBy = "collection", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private List<JpaObjectCollectionMember> members;

  @Column(name = "current_collection", updatable = true)
  private boolean current;

  /**
   * No-arg constructor for JPA: it sets only the type tag and an empty member list, with no base.
   */
  public JpaObjectCollection() {
    super("COLLECTION");
    this.members = new ArrayList<JpaObjectCollectionMember>();
  }

  private JpaObjectCollection(JpaUser user, int collectionNumber,
      String collectionTitle, boolean current) {
    super(JpaBase.newBase(new Date()), "COLLECTION");
    this.user = user;
    this.collectionNumber = collectionNumber;
    this.collectionTitle = collectionTitle;
    this.current = current;
    this.members = new ArrayList<JpaObjectCollectionMember>();
  }

  public static JpaObjectCollection newObjectCollection(JpaUser user,
      int collectionNumber, String collectionTitle, boolean current) {
    return new JpaObjectCollection(user, collectionNumber, collectionTitle,
        current);
  }

  public int getNumber() {
    return collectionNumber;
  }

  public void setNumber(int number) {
    this.collectionNumber = number;
  }

  public String getTitle() {
    return collectionTitle;
  }

  public void setTitle(String title) {
    this.collectionTitle = title;
  }

  public List<JpaObjectCollectionMember> getMembers() {
    return members;
  }

  /**
   * Changes only the in-memory list. The member's own collection field decides which collection it
   * belongs to in storage.
   */
  public void addMember(JpaObjectCollectionMember member) {
    members.add(member);
  }
  
  public void removeMember(JpaObjectCollectionMember member){
    // Removes the first element equal to member, as List.remove does. Nothing happens if it is
    // absent.
    members.remove(member);
  }

  public void setMembers(List<JpaObjectCollectionMember> members) {
    this.members = members;
  }

  public boolean isCurrent() {
    return current;
  }

  public void setCurrent(boolean current) {
    this.current = current;
  }

  /**
   * Alias of getNumber; both read the same field.
   */
  public int getCollectionNumber() {
    return collectionNumber;
  }

  public void setCollectionNumber(int collectionNumber) {
    this.collectionNumber = collectionNumber;
  }

  public String getCollectionTitle() {
    return collectionTitle;
  }

  public void setCollectionTitle(String collectionTitle) {
    this.collectionTitle = collectionTitle;
  }
}
