/*
 * Stores one numbered entry of a collection, pointing at another persisted object plus an item id,
 * as a persisted entity. The static factory sets the back-reference to the owning collection
 * together with a new base. That back-reference is what links the entry to its collection in
 * storage. AUTHORED_ORDER sorts entries by their number.
 */
package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_COLLECTION_MEMBER")
@DiscriminatorValue("COLLECTION_MEMBER")
public class JpaObjectCollectionMember extends JpaTractionObject implements
    Serializable {
  @ManyToOne(optional = false, cascade = CascadeType.PERSIST)
  @JoinColumn(name = "collection_id", nullable = false, updatable = false)
  private JpaObjectCollection collection;
  
  @Column(name = "member_number")
  private int number;
  
  /**
   * This mapping has no cascade, so under standard JPA the referenced object must already be
   * persisted when this entry is flushed.
   */
  @JoinColumn(name = "member_id", nullable = false, updatable = false)
  @ManyToOne
  private JpaTractionObject memberObject;
  
  @Column(name = "member_itemid")
  private int itemId;

  public JpaObjectCollectionMember() {
  }

  private JpaObjectCollectionMember(JpaObjectCollection collection, int number,
      JpaTractionObject member, int itemId) {
    super(JpaBase.newBase(new Date()), "COLLECTION_MEMBER");
    this.collection = collection;
    this.number = number;
    this.memberObject = member;
    this.itemId = itemId;
  }

  public static JpaObjectCollectionMember newCollectionMember(
      JpaObjectCollection collection, int number, JpaTractionObject member,
      int itemId) {
    return new JpaObjectCollectionMember(collection, number, member, itemId);
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public JpaTractionObject getMemberObject() {
    return memberObject;
  }

  public void setMemberObject(JpaTractionObject member) {
    this.memberObject = member;
  }

  /**
   * getItemID/setItemID and getItemId/setItemId read and write the same field.
   */
  public int getItemID() {
    return itemId;
  }

  public void setItemID(int itemId) {
    this.itemId = itemId;
  }

  public int getItemId() {
    return itemId;
  }

  public void setItemId(int itemId) {
    this.itemId = itemId;
  }
  
  /**
   * Sorts ascending by number. For numbers 2 and 5 it returns -1, and equal numbers return 0, so a
   * stable sort such as Collections.sort keeps ties in their list order. It compares the values
   * rather than subtracting them, so extreme ints cannot overflow.
   */
  public final static Comparator<JpaObjectCollectionMember> AUTHORED_ORDER = new Comparator<JpaObjectCollectionMember>() {
        public int compare(JpaObjectCollectionMember o1,
            JpaObjectCollectionMember o2) {
          if (o1.number < o2.number) {
            return -1;
          } else if (o1.number == o2.number) {
            return 0;
          } else {
            return 1;
          }
        }
      };
}
