/*
 * Journal record for a titled collection of Traction IDs owned by a user, with a flag marking
 * whether it is current.
 */
package core.traction.journal.record;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IdCollectionRecord extends JournalRecord {
    
    // constructors

    public IdCollectionRecord() {}

    public IdCollectionRecord(UserField owner, List<TractionIdField> members, String title, boolean current) {
        super();
        this.owner = owner;
        // Copies the caller's list so later changes to it don't reach the record; user stays null
        // here, unlike in the other constructor.
        this.members = new ArrayList<>(members);
        this.title = title;
        this.current = current;
    }
    
    public IdCollectionRecord(User ownerAndUser, Collection<? extends TractionId> members, String title, boolean current) {
        super();
        // Owner and user are set to one shared UserField instance.
        this.owner = this.user = UserField.fromUser(ownerAndUser);
        this.members = new ArrayList<>(members.size());
        // Each TractionId is converted in the collection's iteration order.
        for (TractionId id: members) this.members.add(TractionIdField.fromTractionId(id));
        this.title = title;
        this.current = current;
    }
    

    // other methods
    
    @Override
    public Type getType() {
        return Type.ID_COLLECTION;
    }
    
    
    // fields

    public UserField owner;
    public ArrayList<TractionIdField> members;
    public String title;
    public boolean current;
}
