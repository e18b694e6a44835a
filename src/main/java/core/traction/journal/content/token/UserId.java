/*
 * Holds a user id as a plain int so it can be serialized by JAXB field access, and turns it into a
 * user object when needed. Lookups go through an AtomFactory, with Engine.atoms as the default.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.User;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class UserId
{
    //
    // Members
    //
    protected int id;
    

    //
    // Constructors
    //
    public UserId()
    {
        // The no-arg form leaves id at 0.
        super();
    }

    public UserId(int id)
    {
        super();
        this.id = id;
    }
    

    //
    // Instance Accessors
    //
    public User_ getUser()
    {
        return getUser(Engine.atoms);
    }

    public <U extends User_> U getUser(AtomFactory<?,U,?,?,?,?> fact)
    {
        // The type parameter lets a caller with a specific factory get its user subtype without a
        // cast.
        return fact.getUser(id);
    }


    // Static Accessors
    
    public final static UserId fromUser(User user)
    {
        return new UserId(user.getId());
    }
}
