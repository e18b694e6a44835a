/*
 * Identifies a user by UUID string, numeric ID and name, for storing in journal records. The
 * factories build it from a live User or UserData, or as a pseudo-user with a fixed negative ID
 * and name and a caller-given key stored as the UUID. Equality and hashing treat UUID and name
 * without regard to case. getUser resolves the field to a user atom by trying the UUID, then the
 * ID, then the name, and representsSameExistingOrToBeCreatedUser builds on that lookup.
 */
package core.traction.journal.record;

import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class UserField 
{
    public static final UserField fromUser( final User user )
    {
        Objects.requireNonNull( user, "User" );
        // A missing UUID becomes a null string, not the text "null", which toString later shows as
        // "[no UUID]".
        return new UserField( user.getId( ), user.getName( ), Objects.toString( user.getUuid( ), null ) );
    }
    
    public static final UserField fromUserData( final UserData userData )
    {
        Objects.requireNonNull( userData, "UserData" );
        return new UserField( userData.getId( ).intValue( ), userData.getName( ), Objects.toString( userData.getUuid( ), null ) );
    }
    
    public static final UserField visitor( final String visitorUUID ) 
    { 
        // This and the next two factories give fixed IDs and names, and store the given string in
        // the UUID field.
        return new UserField( -1, "Visitor", visitorUUID ); 
    }
    
    public static final UserField owner( final String ownerKey ) 
    { 
        return new UserField( -69, "Owner", ownerKey ); 
    }
    
    public static final UserField superuser( final String superKey ) 
    { 
        return new UserField( -126, "(super)", superKey ); 
    }
    
    public UserField( ) { }
    public UserField( final int id, final String name, final String uuid ) 
    {
        this.name = name;
        this.id = id;
        this.uuid = uuid;
    }
    
    public String name;
    /**
     * -101 marks a field with no ID; toString checks for exactly this value, so a
     * default-constructed field prints "[no UUID] / [no ID] / [no name]".
     */
    public int    id = -101;
    public String uuid;
    
    @Override
    public final String toString() 
    { 
        final StringBuilder ret = new StringBuilder( );
        ret.append( ObjectUtils.defaultIfNull( this.uuid, "[no UUID]" ) );
        ret.append ( " / " );
        if ( this.id == -101 ) {
            ret.append( "[no ID]" );
        } else {
            ret.append( this.id );
        }
        ret.append( " / " );
        ret.append( ObjectUtils.defaultIfNull( this.name, "[no name]" ) );
        
        return ret.toString( ); 
    }
    @Override
    public final boolean equals( final Object other )
    {
        if ( !( other instanceof UserField ) ) {
            return false;
        }
        final UserField otherField = ( UserField ) other;
        // StringUtils.equalsIgnoreCase treats two nulls as equal, so two fields with no UUID and
        // no name match when their IDs match.
        if ( StringUtils.equalsIgnoreCase( this.uuid, otherField.uuid ) && 
             this.id == otherField.id &&
             StringUtils.equalsIgnoreCase( this.name, otherField.name ) ) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final int hashCode()
    {
        // UUID and name are lowercased here, as both compare ignoring case in equals.
        return Objects.hash( StringUtils.lowerCase( this.uuid ), this.id, StringUtils.lowerCase( this.name ) );
    }
    
    /**
     * Tells whether both fields stand for the same user. If this field resolves
     * to an existing user, the other must resolve to the same existing user;
     * otherwise the names are compared, ignoring case.
     */
    public final boolean representsSameExistingOrToBeCreatedUser( final UserField other )
    {
    	if ( other == null ) return false;
    	
    	// Both sides are resolved through the global Engine.atoms factory, so the answer depends
    	// on which users exist there at call time.
    	final User_ thisOrMatchingUser = this.getUser( );
    	final User_ otherOrMatchingUser = other.getUser( );
    	
    	if ( thisOrMatchingUser.isValid( ) ) {
    		if ( otherOrMatchingUser.isValid( ) ) {
    			if ( thisOrMatchingUser.equals( otherOrMatchingUser ) ) {
    				return true; // same
    			} else {
    				return false; // different
    			}
    		} else {
    			return false; // other doesn't resolve to an existing user
    		}
    	} else {
    		// no existing user: only the names can be compared
    		return StringUtils.equalsIgnoreCase( this.name, other.name );
    	}
    }
    
    public final User_ getUser( )
    {
    	return this.getUser( Engine.atoms );
    }
    
    /**
     * Looks the user up by UUID first, then by ID, and finally by name.
     */
    public final <U extends User_> U getUser( final AtomFactory<?, U, ?, ?, ?, ?> atoms )
    {
		// The UUID lookup result is checked for null as well as validity before it is used;
		// otherwise the ID is tried next.
		final U uuidUser = atoms.getUser( JdbcUtil.uuidFromString( this.uuid ) );
		if ( uuidUser != null && uuidUser.isValid( ) ) {
    		return uuidUser;
    	}
		
		final U idUser = atoms.getUser( this.id );
		if ( idUser.isValid( ) ) {
    		return idUser;
    	}
		
		// The name lookup's result is returned without a validity check, so callers must test
		// isValid themselves.
		return atoms.getUser( this.name );
    }
    
    public final UserField copy( )
    {
        // The new field carries the same ID, name and UUID; the strings are immutable, so the copy
        // shares nothing that can change.
        return new UserField( this.id, this.name, this.uuid );
    }
}
