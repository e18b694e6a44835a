/*
 * Collects pending edits to one user account, split between ordinary settings kept in the
 * inherited changes store and special ones (name, password, principal, active state and two
 * password flags) kept in the inner SpecialUserChanges object. The hooks isSpecialPropertyName,
 * getSpecialProperty and putSpecialProperty route the eight names in SPECIAL_PROPERTY_NAMES to
 * setters on that inner object, and those setters validate before recording anything. save builds
 * a UserSettingsChangeRecord, lets the special changes fill it, copies the ordinary updates and
 * hands it to the engine's processor. Password permission checks share one lazily created
 * PasswordChangePermission per instance.
 */
package tsi.sdk.props;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.sdk.security.PasswordChangePermission;
import core.traction.sdk.util.PasswordUtil;

import java.util.HashSet;
import java.util.Set;

import tsi.admin.UserAdmin;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.Crypt;

/**
 * A set of changes to be made to a user account, along with methods to
 * apply the changes to an AdminRecord.
 */
public class UserPropChanges extends NamedAtomPropChanges<Integer, UserData, UserSettingsChangeRecord>
{

    /**
     * Special properties that are not apply directly to the User_ object
     */
    private final static Set<String> SPECIAL_PROPERTY_NAMES = new HashSet<String>();

    /**
     * Container for special changes
     */
    public final class SpecialUserChanges
    {
        // If null, there is no change
        private String newUsername; // may be ""
        private String newPassword; // may be ""
        private Principal newPrincipal; // may be an empty Principal
        private Boolean newActiveStatus; // may be null
        private Boolean newRequirePasswordChange; // may be null
        private Boolean newDisablePasswordChange; // may be null

        private SpecialUserChanges()
        {
        }

        /**
         * True as soon as any one of the six pending fields is non-null.
         */
        public final boolean hasChanges()
        {
            if ( newUsername == null
              && newPassword == null
              && newPrincipal == null
              && newActiveStatus == null
              && newRequirePasswordChange == null
              && newDisablePasswordChange == null )
            {
                return false;
            }
            return true;
        }

        /**
         * Ignores newRequirePasswordChange as well as newPassword, so a pending password together
         * with its require-change flag still yields false here.
         */
        private final boolean hasChangesOtherThanNewPassword()
        {
            if ( newUsername == null
              && newPrincipal == null
              && newActiveStatus == null
              && newDisablePasswordChange == null )
            {
                return false;
            }
            return true;
        }

        /**
         * Records a change only when it differs from the stored state. With data.isActive() true,
         * setActive(false) stores FALSE; a later setActive(true) sets it back to null, cancelling
         * the earlier toggle.
         */
        public final void setActive( boolean newActiveStatus )
        {
            if ( data.isActive() != newActiveStatus )
            {
                this.newActiveStatus = newActiveStatus;
            }
            else
            {
                this.newActiveStatus = null;
            }
        }

        public final void setUsername( String newUsername ) throws IllegalArgumentException
        {
            // A null name clears any pending rename instead of being validated.
            if ( newUsername == null )
            {
                this.newUsername = null;
                return;
            }
            
            // A null message from the returned error object means the name is accepted; any other
            // message becomes the text of the IllegalArgumentException, and the pending name is
            // left as it was.
            String error = UserAdmin.getUserNameError ( newUsername, data.getId().intValue() ).getMessage();
            if ( error == null )
            {
                this.newUsername = newUsername;
            }
            else
            {
                throw new IllegalArgumentException( error );
            }
        }

        /**
         * Set a new password. This will only work if passwords can be managed by Traction.
         * @param newPassword the new password to set, in plain text (unencrypted)
         * @throws IllegalPasswordException If the password is not a legal password
         * @throws UnsupportedOperationException If Traction is not permitted to set passwords.
         */
        public final void setPasswordNormal( String newPassword )
        throws IllegalPasswordException, UnsupportedOperationException
        {
            // The permission check runs first, so if it throws, no password is stored.
            passwordChangePermission().checkChangePasswordX();
            setPasswordCommon( newPassword );
        }
        
        /**
         * Reset the user's password. This will only work if passwords can be managed by Traction.
         * @param newPassword the new password to set, in plain text (unencrypted)
         * @throws IllegalPasswordException If the password is not a legal password
         * @throws UnsupportedOperationException If this user's password cannot be reset.
         */
        public final void setPasswordReset( String newPassword )
        throws IllegalPasswordException, UnsupportedOperationException
        {
            // Same path as setPasswordNormal, except for the reset check, which is given a null
            // argument.
            passwordChangePermission().checkPasswordResetX( null );
            setPasswordCommon( newPassword );
        }
        
        /**
         * Shared by both password setters. The legality check comes first, so an illegal password
         * leaves any earlier pending password untouched.
         */
        private final void setPasswordCommon( String newPassword )
        throws IllegalPasswordException
        {
            PasswordUtil.checkNewPasswordLegalX( getUser(), newPassword );
            this.newPassword = newPassword;
            // This call goes through setRequirePasswordChange, so it can also throw
            // UnsupportedOperationException.
            if ( adminUserIsSelf() )
            {
                // can't set this if you're changing your own password
                setRequirePasswordChange( false );
            }
        }
        
        /**
         * Set whether the user is required to change their password upon
         * next logging in.
         * @param requirePasswordChange whether the user should be required to
         * change their password
         * @throws UnsupportedOperationException If passwords can't be managed by Traction.
         */
        public final void setRequirePasswordChange( boolean requirePasswordChange )
        throws UnsupportedOperationException
        {
            // The support check throws before the field is set.
            passwordChangePermission().checkPasswordChangeSupportedX();
            this.newRequirePasswordChange = requirePasswordChange;
        }
        
        /**
         * Set whether the user should be disabled from changing their own
         * password.
         * @param disablePasswordChange whether the user should be disabled
         * from changing their password
         * @throws UnsupportedOperationException If passwords can't be managed by Traction.
         */
        public final void setDisablePasswordChange( boolean disablePasswordChange )
        throws UnsupportedOperationException
        {
            passwordChangePermission().checkPasswordChangeSupportedX();
            this.newDisablePasswordChange = disablePasswordChange;
        }

        public final void setPrincipal( Principal newPrincipal ) throws IllegalPrincipalUserMappingException
        {
            if ( newPrincipal == null )
            {
                this.newPrincipal = null;
                return;
            }
            // A mapping failure throws and keeps the earlier pending principal. An encoding that
            // merely reports isValid() false is only logged and is still stored.
            newPrincipal.checkValidForUserX( getUser() );
            if ( ! newPrincipal.isValid() )
            {
                Debug.logWarning( "Setting apparently invalid security principal encoding "
                    + newPrincipal.getEncoding()
                    + " for user " + getUser() );
            }
            this.newPrincipal = newPrincipal;
        }

        /**
         * Null pending values pass straight into the record as no change, but target.name is
         * always filled, falling back to the current name. The two password flags go into the
         * ordinary changes store rather than the record, so this must run before save reads
         * changes.getUpdates().
         */
        private final void applyToRecord( UserSettingsChangeRecord record )
        {
            record.newPrincipalEncoding = getRecordNewPrincipalEncoding();
            record.target.name = getRecordTargetUserName();
            record.newActiveStatus = newActiveStatus;
            record.newPassword = getRecordHashedPassword();
            if ( newRequirePasswordChange != null )
            {
                SimpleProperties.saveBoolean( changes, "changepw", newRequirePasswordChange );
            }
            if ( newDisablePasswordChange != null )
            {
                SimpleProperties.saveBoolean( changes, "staticpw", newDisablePasswordChange );
            }
        }

        private final String getRecordTargetUserName()
        {
            if ( newUsername == null )
            {
                return data.getName();
            }
            return newUsername;
        }

        /**
         * The plain-text password is held until this point and hashed only when the record is
         * built.
         */
        private final PasswordField getRecordHashedPassword()
        {
            if ( newPassword == null )
            {
                return null;
            }
            return PasswordUtil.getPasswordField( newPassword );
        }

        private final String getRecordNewPrincipalEncoding()
        {
            if ( newPrincipal == null )
            {
                return null; // signals no change to the principal.
            }
            return newPrincipal.getEncoding();
        }
    }
    
    /**
     * The constructor is private, so this factory is the only way to create an instance.
     */
    public static final UserPropChanges createReadWrite(UserData userData, UserContext adminUserContext)
    {
        return new UserPropChanges(userData, adminUserContext);
    }

    /**
     * Created once per instance. The inner class reads the outer data and changes fields.
     */
    private final SpecialUserChanges specialChanges = new SpecialUserChanges();

    /**
     * Cached by passwordChangePermission(). It stays null until the first password-related call.
     */
    private PasswordChangePermission passwordChangePermission;
    
    private UserPropChanges(UserData userData, UserContext adminUserContext)
    {
        super(userData, adminUserContext);
    }

    /**
     * The currently logged-in Admin User
     */
    public final User_ getAdminUser()
    {
        // The cast assumes the admin context's user is a User_.
        return (User_)adminUserContext.getUser();
    }

    /**
     * The user that is being changed
     */
    public final User_ getUser()
    {
        // Looks the user up in Engine.atoms by id on every call; the result is not cached.
        return Engine.atoms.getUser( data.getId().intValue() );
    }

    private final boolean adminUserIsSelf()
    {
        // Compares the admin context's user id with the target account's id to detect
        // self-editing.
        if( adminUserContext.getUser().getId()==data.getId().intValue() )
        {
            return true;
        }
        return false;
    }

    private final PasswordChangePermission passwordChangePermission()
    {
        if ( passwordChangePermission == null )
        {
            passwordChangePermission =
                PasswordChangePermission.getInstance( adminUserContext,
                    getUser().getUserDataInterpreter() );
        }
        return passwordChangePermission;
    }
    
    // interface
    protected final boolean isSpecialPropertyName( String name )
    {
        return SPECIAL_PROPERTY_NAMES.contains( name );
    }

    // interface
    public final String getSpecialProperty( String name )
    {
        // Returns the pending value where one exists. For active, inactive and principal it falls
        // back to the stored account data, and for changepw and staticpw to the changes store. For
        // username and password it returns null when nothing is pending, not the current value. An
        // unknown name throws IllegalArgumentException.
        if ( "username".equals( name ) )
        {
            return specialChanges.newUsername; // may be null
        }
        if ( "active".equals( name ) )
        {
            if ( specialChanges.newActiveStatus != null )
            {
                return NativeTypeConversion.booleanToString( specialChanges.newActiveStatus );
            }
            return NativeTypeConversion.booleanToString( data.isActive() );
        }
        if ( "inactive".equals( name ) )
        {
            if ( specialChanges.newActiveStatus != null )
            {
                // inactive is reported as the negation of the active state; a pending
                // newActiveStatus of FALSE yields the boolean string for true.
                return NativeTypeConversion.booleanToString( ! specialChanges.newActiveStatus );
            }
            return NativeTypeConversion.booleanToString( ! data.isActive() );
        }
        if ( "password".equals( name ) )
        {
            return specialChanges.newPassword; // may be null
        }
        if ( "password_encrypted".equals( name ) )
        {
            if ( specialChanges.newPassword == null )
            {
                return null; // no pending password
            }
            // The encrypted form is computed from the pending plain password on each call; nothing
            // encrypted is stored.
            return Crypt.journal_encrypt( specialChanges.newPassword );
        }
        if ( "principal".equals( name ) )
        {
            if ( specialChanges.newPrincipal != null )
            {
                return specialChanges.newPrincipal.getEncoding();
            }
            return data.getPrincipalEncoding();
        }
        if ( "changepw".equals( name ) )
        {
            if ( specialChanges.newRequirePasswordChange != null )
            {
                return NativeTypeConversion.booleanToString( specialChanges.newRequirePasswordChange );
            }
            return changes.getProperty( "changepw" );
        }
        if ( "staticpw".equals( name ) )
        {
            if ( specialChanges.newDisablePasswordChange != null )
            {
                return NativeTypeConversion.booleanToString( specialChanges.newDisablePasswordChange );
            }
            return changes.getProperty( "staticpw" );
        }
        throw new IllegalArgumentException( name );
    }

    // interface
    protected final boolean putSpecialProperty( String name, String value )
    {
        // active and inactive both end in setActive. Their second argument to stringToBoolean
        // differs (true for active, false for inactive, then negated), so when that argument is
        // what comes back, both pass true.
        if ( "active".equals( name ) )
        {
            specialChanges.setActive( NativeTypeConversion.stringToBoolean( value, true ) );
            return true;
        }
        if ( "inactive".equals( name ) )
        {
            specialChanges.setActive( ! NativeTypeConversion.stringToBoolean( value, false ) );
            return true;
        }
        if ( "username".equals( name ) )
        {
            // An IllegalArgumentException from validation propagates unwrapped, unlike the
            // password and principal branches, which wrap their checked failures in
            // TractionRuntimeException.
            specialChanges.setUsername( value );
            return true;
        }
        if ( "password".equals( name ) )
        {
            // A null password is ignored but still reported as handled, so it is not treated as an
            // ordinary property.
            if ( value == null ) {
                return true;
            }
            try
            {
                specialChanges.setPasswordNormal( value );
                return true;
            }
            catch ( Exception e )
            {
                // Exceptions not allowed in this interface
                throw new TractionRuntimeException( e );
            }
        }
        if ( "password_encrypted".equals( name ) )
        {
            try
            {
                // The decrypted value goes through the same permission and legality checks as a
                // plain password. Unlike the password branch, there is no null check before
                // decrypting.
                specialChanges.setPasswordNormal( Crypt.journal_decrypt( value ) );
                return true;
            }
            catch ( IllegalPasswordException e )
            {
                // Exceptions not allowed in this interface
                throw new TractionRuntimeException( e );
            }
            catch ( UnsupportedOperationException e )
            {
                throw new TractionRuntimeException( e );
            }
        }
        if ( "principal".equals( name ) )
        {
            try
            {
                // The principal is rebuilt from its encoded string before validation.
                specialChanges.setPrincipal( Principal_.create( null, value ) );
                return true;
            }
            catch ( IllegalPrincipalUserMappingException e )
            {
                throw new TractionRuntimeException( e );
            }
        }
        if ( "changepw".equals( name ) )
        {
            specialChanges.setRequirePasswordChange( NativeTypeConversion.stringToBoolean( value, false ) );
            return true;
        }
        if ( "staticpw".equals( name ) )
        {
            specialChanges.setDisablePasswordChange( NativeTypeConversion.stringToBoolean( value, false ) );
            return true;
        }

        // Reached only for names outside the eight handled above, telling the caller this name is
        // not special.
        return false;
    }

    // interface
    protected final boolean valueChanged( String name, String value )
    {
        // Compares against the changes store. When nothing is stored, null and "" both count as
        // unchanged; cur null with value "" gives false. A stored "" with a new null gives true,
        // because "".equals(null) is false.
        String cur = changes.getProperty( name ); // cur may be null
        if ( cur == null )
        {
            if ( value == null || "".equals(value) )
            {
                return false;
            }
            return true;
        }

        if ( cur.equals( value ) )
        {
            return false;
        }

        return true;
    }

    /**
     * The pending changes to the special properties.
     */
    public final SpecialUserChanges getSpecialChanges()
    {
        return specialChanges;
    }
    
    public final boolean hasChangesOtherThanNewPassword()
    {
        // Counts any ordinary setting change, plus special changes other than a new password or
        // require-change flag.
        return changes.hasChanges() || specialChanges.hasChangesOtherThanNewPassword();
    }

    protected final boolean hasSpecialChanges()
    {
        return specialChanges.hasChanges();
    }

    /**
     * The target id comes from the account data, while the target name is chosen by applyToRecord.
     */
    protected final void save ( AdminRecord adminRec ) throws SettingsChangeException
    {
        UserSettingsChangeRecord record = new UserSettingsChangeRecord();
        applyAdminUser( record );
        record.target = new UserField();
        record.target.id = data.getId().intValue();
        // Must come before getUpdates on the next line, because it writes changepw and staticpw
        // into changes.
        specialChanges.applyToRecord( record );
        record.settingsChanges = changes.getUpdates();
        SettingsChangeRecordProcessor.Result result = Engine.processors.processUserSettingsChangeRecord( record );
        // The processor reports failure through its result instead of throwing, so the exception
        // is logged and rethrown here.
        if ( result.settingsChangeException() != null )
        {
            Debug.user.println( "Attempt to save changes for user account ", getName(), " failed." );
            throw result.settingsChangeException();
        }
        Debug.user.println( "Finished saving changes to user account ", getName(), "." );
    }
    
    /**
     * Must list every name that putSpecialProperty and getSpecialProperty handle; a name missing
     * here would be treated as an ordinary property.
     */
    static
    {
        SPECIAL_PROPERTY_NAMES.add( "password" );
        SPECIAL_PROPERTY_NAMES.add( "password_encrypted" );
        SPECIAL_PROPERTY_NAMES.add( "username" );
        SPECIAL_PROPERTY_NAMES.add( "principal" );
        SPECIAL_PROPERTY_NAMES.add( "changepw" );
        SPECIAL_PROPERTY_NAMES.add( "staticpw" );
        SPECIAL_PROPERTY_NAMES.add( "inactive" );
        SPECIAL_PROPERTY_NAMES.add( "active" );
    }

}
