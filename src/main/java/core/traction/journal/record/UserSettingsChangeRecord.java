/*
 * Journal record of changes to one user's settings: the target user, a new principal encoding, a
 * new password, a new active status and a map of setting changes kept by the superclass. toString
 * shows the target and only whether a new password and active status are present; it never prints
 * the password itself or the principal encoding.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
@XmlRootElement
public class UserSettingsChangeRecord extends SettingsChangeRecord
{
    public UserSettingsChangeRecord( ) { }
    public UserSettingsChangeRecord( final UserField target, final String newPrincipalEncoding,
                                     final PasswordField newPassword, final Boolean newActiveStatus,
                                     final HashMap<String, String> settingsChanges )
    {
        // The settings map goes to the superclass constructor, which must run before the fields
        // below are set.
        super( settingsChanges );
        
        this.target = target;
        this.newPrincipalEncoding = newPrincipalEncoding;
        this.newPassword = newPassword;
        this.newActiveStatus = newActiveStatus;
    }
    
    public UserField      target;
    public String         newPrincipalEncoding;
    public PasswordField  newPassword;
    public Boolean        newActiveStatus;
    
    @Override
    public String toString() { return this.recordTypeToString( ) + ": " + this.userInfoToString( ) + " " + this.basicRecordToString( ); }
    
    protected final String userInfoToString( )
    {
        final StringBuilder ret = new StringBuilder( );
        // The target prints through UserField.toString as UUID, ID and name; a null target prints
        // as "null".
        ret.append( this.target );
        ret.append( "[" );
        if ( this.newPassword != null ) {
            // Only the presence of a new password is recorded in the text, never its contents.
            ret.append( "{new password}; " );
        } 
        if ( this.newActiveStatus != null ) {
            ret.append( "{new active status: " );
            // With a new password and newActiveStatus false the bracket reads "[{new password};
            // {new active status: inactive}]"; with neither it is "[]".
            ret.append( this.newActiveStatus.booleanValue( ) ? "active" : "inactive" );
            ret.append( "}" );
        } 
        ret.append( "]" );
        return ret.toString( );
    }
    
    @Override
    public final JournalRecord.Type getType() { return JournalRecord.Type.USER_SETTINGS_CHANGE; }
}
