package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserEmailCollisionException;
import com.bralatix.sdk.admin.UserNameCollisionException;
import com.bralatix.sdk.admin.UserPrincipalCollisionException;
import com.bralatix.sdk.i18n;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.sdk.util.UserLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;

/**
 * 
 * Tracks in-progress user creates and updates for conflicts as record processing
 * takes place. As user changes are completed they are removed from in-progress data
 * sets. Do not use this to bootstrap updates; it assumes internal consistency. 
 *
 */
public final class UniqueUserPropertiesTracker {

    // a single instance. User properties only need be cross-referenced 
    // against each other.
    private static final UniqueUserPropertiesTracker instance = new UniqueUserPropertiesTracker();
    
    /**
     * Obtain an instance of a tracker for new users
     */
    public final static UniquePropertiesTracker<Void, NewUserRecord, UserCreationException> forNewUser() {
        return instance.forNewUser;
    }
    
    /**
     * Obtain an instance of a tracker for user settings
     */
    public final static UniquePropertiesTracker<User_, UserSettingsChangeRecord, SettingsChangeException> forUserSettingsChange() {
        return instance.forUserSettings;
    }
    
    // -- Names (lower case) reserved by records whose processing is in progress.
    private final Set<String> inProgressReservedNames = new HashSet<String>();

    // -- Email addresses (lower case) reserved by in-progress settings changes, and
    //    email addresses reserved by in-progress new users, mapped to the new user's name.
    private final Set<String> inProgressReservedEmailAddresses = new HashSet<String>();
    /**
     * Keys are lower-cased addresses; the value lets a settings change for that same new user pass
     * the check.
     */
    private final Map<String, String>inProgressReservedEmailAddresses2newUserName = new HashMap<String, String>();
    
    // Principal encodings (lower case) reserved by in-progress settings changes and new users
    private final Set<String> inProgressReservedPrincipalEncoding = new HashSet<String>();
    /**
     * Keys are lower-cased encodings; values are the new user's name, but checks only test whether
     * the key is present.
     */
    private final Map<String, String> inProgressReservedPrincipalEncoding2newUserName
        = new HashMap<String, String>();
    
    private final UniquePropertiesTracker<Void, NewUserRecord, UserCreationException> forNewUser
    		= new UniquePropertiesTracker<Void, NewUserRecord, UserCreationException>() {
    			
    	@Override
        public final void ensureAndReserveUniquePropertiesX(Void user, NewUserRecord userRecord)
                throws UserCreationException {
            // Every entry point locks the outer instance, so both trackers share one monitor and a
            // check together with its reservation is atomic against all other user records.
            synchronized(UniqueUserPropertiesTracker.this) {
                ensureAndReserveUniquePropertiesX_(userRecord);
            }
        }
        
        @Override
        public final void done(Void user, NewUserRecord userRecord) {
            synchronized(UniqueUserPropertiesTracker.this) {
                done_(userRecord);
            }
        }
        
        private final void ensureAndReserveUniquePropertiesX_(NewUserRecord newUserRecord)
                throws UserCreationException {
            checkUniqueUserNameX(newUserRecord.newUser.name);
            checkUniqueEmailAddressesX(newUserRecord.settings);
            checkUniquePrincipalX(newUserRecord.principalEncoding);
            
            // All three checks run before any reservation, so a collision exception leaves no
            // partial reservations behind; done must still be called after a successful reserve,
            // or the name, addresses and encoding stay blocked for the life of the singleton.
            reserveName(newUserRecord.newUser.name);
            reserveNewUserEmailAddresses(newUserRecord.settings, newUserRecord.newUser.name);
            // A blank encoding is never reserved, and done_ applies the same test, so reserve and
            // release always act on the same keys.
            if (StringUtils.isNotBlank(newUserRecord.principalEncoding)) {
                reserveNewUserPrincipalEncoding(newUserRecord.principalEncoding, newUserRecord.newUser.name);
            }
        }
        
        private final void done_(NewUserRecord newUserRecord) {
            unreserveName(newUserRecord.newUser.name);
            unreserveNewUserEmailAddresses(newUserRecord.settings);
            if (StringUtils.isNotBlank(newUserRecord.principalEncoding)) {
                unreserveNewUserPrincipalEncoding(newUserRecord.principalEncoding);
            }
        }
    };
    
    private final UniquePropertiesTracker<User_, UserSettingsChangeRecord, SettingsChangeException> forUserSettings 
    		= new UniquePropertiesTracker<User_, UserSettingsChangeRecord, SettingsChangeException>() {
    			
        @Override
        public final void ensureAndReserveUniquePropertiesX(User_ target, UserSettingsChangeRecord userSettingsChangeRecord)
                throws SettingsChangeException {
            synchronized(UniqueUserPropertiesTracker.this) {
                ensureAndReserveUniquePropertiesX_(target, userSettingsChangeRecord);
            }
        }
        
        @Override
        public final void done(User_ target, UserSettingsChangeRecord userSettingsChangeRecord) {
            synchronized(UniqueUserPropertiesTracker.this) {
                done_(target, userSettingsChangeRecord);
            }
        }
        
        private final void ensureAndReserveUniquePropertiesX_(User_ target, UserSettingsChangeRecord userSettingsChangeRecord)
                throws SettingsChangeException {
            
            // Check for uniqueness here. If the intent is to change the user's name, it must be unique.
            if(!checkUniqueUserNameQ(target, userSettingsChangeRecord.target.name)) {
                throw userNameSettingsChangeException(userSettingsChangeRecord.target.name);
            }
            
            // -- if the intent is to add/change/remove email address, the email address must be unique.
            String takenEmailAddress = checkUniqueEmailAddressesQ(target, userSettingsChangeRecord.settingsChanges);
            if(takenEmailAddress != null) {
                throw userEmailCollisionSettingsChangeException(takenEmailAddress);
            }
            
            if(!StringUtils.isBlank(userSettingsChangeRecord.newPrincipalEncoding)) {
                String takenEncoding = checkUniquePrincipalQ(target, userSettingsChangeRecord.newPrincipalEncoding);
                if(takenEncoding != null) {
                    throw userPrincipalCollisionSettingsChangeException(takenEncoding);
                }
            }
            
            // -- no collisions: reserve the new name, email addresses and principal encoding.
            
            // -- the name only needs reserving if it changes.
            if(!target.getName().equalsIgnoreCase(userSettingsChangeRecord.target.name)) {
                reserveName(userSettingsChangeRecord.target.name);
            }
            
            reserveEmailAddresses(userSettingsChangeRecord.settingsChanges);
            
            if(!StringUtils.isBlank(userSettingsChangeRecord.newPrincipalEncoding)) {
                // Settings changes reserve encodings into the plain set, not the new-user map, so
                // a later settings change for the same user cannot tell its own reservation apart
                // and will be rejected until done runs.
                reservePrincipalEncoding(userSettingsChangeRecord.newPrincipalEncoding);
            }
        }
        
        private final void done_(User_ target, UserSettingsChangeRecord userSettingsChangeRecord) {

            // This condition must match the one used when reserving, otherwise done_ would drop a
            // name reserved by another record; a rename that differs only in case neither reserves
            // nor releases a name.
            if(!target.getName().equalsIgnoreCase(userSettingsChangeRecord.target.name)) {
                unreserveName(userSettingsChangeRecord.target.name);
            }
            
            if(!StringUtils.isBlank(userSettingsChangeRecord.newPrincipalEncoding)) {
                unreservePrincipalEncoding(userSettingsChangeRecord.newPrincipalEncoding);
            }
            // -- remove all the email addresses that the user was changing.
            unreserveEmailAddresses(userSettingsChangeRecord.settingsChanges);
        }
        
    };
    
    // -- For each in progress user: name, email address and principal
    //    encodings must be reserved against as record processing takes place.
    
    private final void reserveName(String name) {
        // Names are lower-cased so that reservations are case-insensitive; callers must pass the
        // same name to unreserve.
        inProgressReservedNames.add(name.toLowerCase());
    }
    
    private final void unreserveName(String name) {
        inProgressReservedNames.remove(name.toLowerCase());
    }
    
    private final void reserveEmailAddresses(Map<String, String>userSettings) {
        for(String emailAddress : getEmailAddressesFromUserSettings(userSettings)) {
            inProgressReservedEmailAddresses.add(emailAddress.toLowerCase());
        }
    }
    
    private final void unreserveEmailAddresses(Map<String, String>userSettings) {
        for(String emailAddress : getEmailAddressesFromUserSettings(userSettings)) {
            inProgressReservedEmailAddresses.remove(emailAddress.toLowerCase());
        }
    }
    
    private final void reserveNewUserEmailAddresses(Map<String, String>userSettings, String userName) {
        for(String emailAddress : getEmailAddressesFromUserSettings(userSettings)) {
            // Last writer wins: if two new users list the same address, the later name replaces
            // the earlier one and removal drops it for both.
            inProgressReservedEmailAddresses2newUserName.put(emailAddress.toLowerCase(), userName);
        }
    }

    private final void unreserveNewUserEmailAddresses(Map<String, String>userSettings) {
        for(String emailAddress : getEmailAddressesFromUserSettings(userSettings)) {
            inProgressReservedEmailAddresses2newUserName.remove(emailAddress.toLowerCase());
        }
    }
    
    private final void reserveNewUserPrincipalEncoding(String principal, String userName) {
        inProgressReservedPrincipalEncoding2newUserName.put(principal.toLowerCase(), userName);
    }
    
    private final void unreserveNewUserPrincipalEncoding(String principal) {
        inProgressReservedPrincipalEncoding2newUserName.remove(principal.toLowerCase());
    }
    
    private final void reservePrincipalEncoding(String userChangingUsername) {
        inProgressReservedPrincipalEncoding.add(userChangingUsername.toLowerCase());
    }
    
    private final void unreservePrincipalEncoding(String userChangingUsername) {
        inProgressReservedPrincipalEncoding.remove(userChangingUsername.toLowerCase());
    }

    /**
     * Returns true if the userName intended as a new user is available.
     *
     * @returns - false if the user name is in use by a valid user or reserved by an in progress record
     */
    private final boolean checkUniqueUserNameQ(String userName) {
        User_ testUser = Engine.atoms.getUser(userName);
        // A user atom that exists but is not valid does not hold its name.
        if(testUser != null && testUser.isValid()) {
            return false;
        }

        // or if there is an in progress record that reserves this name
        if(inProgressReservedNames.contains(userName.toLowerCase())) {
            return false;
        }
        
        return true;
    }
    
    private final void checkUniqueUserNameX(String userName)
            throws UserNameCollisionException {
        User_ testUser = Engine.atoms.getUser(userName);
        if(testUser != null && testUser.isValid()) {
            throw userNameCollisionException(userName);
        }

        // or if there is an in progress record that reserves this name
        if(inProgressReservedNames.contains(userName.toLowerCase())) {
            throw userNameCollisionException(userName);
        }
    }
    
    private final boolean checkUniqueUserNameQ(User_ target, String userName) {
        // the target keeps its current name
        if(target.getName().equalsIgnoreCase(userName)) {
            return true;
        }
        
        return checkUniqueUserNameQ(userName);
    }
    
    /**
     * Checks if the email addresses in the settings are available to the target user.
     * 
     * @param target the user whose settings change
     * @param userSettings the settings holding the email addresses
     * @return the first conflicting email address, or null if there is none
     */
    private final String checkUniqueEmailAddressesQ(User_ target, Map<String, String>userSettings) {
        String targetName = target.getName();
        
        for(String email : getEmailAddressesFromUserSettings(userSettings)) {
            // Ensure there is no other valid user with this email address and that this email address
            // is not in progress.
            Set<User_> fromDirectory = UserLookup.getUsersFromDirectoryEmailFind(email);
            if(!fromDirectory.isEmpty()) {
                // If some other user has this email address, it's invalid.
                if(!fromDirectory.contains(target)) {
                    return email;
                }
                // the target already owns this address; check the next one.
            } else {
                // The email isn't in the user Directory. If it's in progress in the commit channel
                // then it is not available to us.
                if(inProgressReservedEmailAddresses.contains(email.toLowerCase())) {
                    return email;
                // or if a different new user in progress reserves this email address.
                } else {
                    // Only the directory-empty branch consults the new-user map: an address
                    // reserved by an in-progress new user passes when that new user's name equals
                    // the target's name, compared case-sensitively here even though the keys are
                    // lower-cased.
                    String newUserName = inProgressReservedEmailAddresses2newUserName.get(email.toLowerCase());
                    if(newUserName != null && !targetName.equals(newUserName)) {
                        return email;
                    }
                }
            }
        }
        
        return null;
    }
    
    private final void checkUniqueEmailAddressesX(Map<String, String>userSettings)
            throws UserEmailCollisionException {
        // Null or empty settings mean there are no addresses to check;
        // getEmailAddressesFromUserSettings also returns nothing in that case.
        if(CollectionsUtil.isNullOrEmpty(userSettings)) {
            return;
        }
        
        for(String email : getEmailAddressesFromUserSettings(userSettings)) {
            // Ensure there is no other valid user with this email address and that this email address
            // is not in progress.
            User_ user = UserLookup.getAnyUserFromDirectoryEmailFind(email);
            // Any directory match rejects a new user, and the owner is passed on in the exception.
            if(user != null) {
                throw userEmailCollisionException(email, user);
            // -- it is not in the user directory.
            } else {
                // If it's in progress in the commit channel, then it is not available to us.
                if(inProgressReservedEmailAddresses.contains(email.toLowerCase())) {
                    throw userEmailCollisionExceptionForNewUserInProgress(email);
                // -- otherwise check if a new user in progress reserves this email address.
                } else if(inProgressReservedEmailAddresses2newUserName.containsKey(email.toLowerCase())) {
                    throw userEmailCollisionExceptionForNewUserInProgress(email);
                }
            }
        }
    }
    
    // this will just tell us if anyone owns it or if it's locked
    private final String checkUniqueEmailAddressesQ(Map<String, String>userSettings) {
        if(CollectionsUtil.isNullOrEmpty(userSettings)) {
            return null;
        }
        
        for(String email : getEmailAddressesFromUserSettings(userSettings)) {
            // Ensure there is no other valid user with this email address and that this email address
            // is not in progress.
            if(!UserLookup.emailAddressIsAvailable(email)) {
                return email;
            // -- it is available in the user directory. Check if it has been locked
            } else {
                if(inProgressReservedEmailAddresses.contains(email.toLowerCase())) {
                    return email;
                // -- otherwise check if a new user in progress reserves this email address.
                } else if(inProgressReservedEmailAddresses2newUserName.containsKey(email.toLowerCase())) {
                    return email;
                }
            }
        }
        
        return null;
    }

    private final String checkUniquePrincipalQ(User_ target, String principalEncoding) {
        // first - decode the principal and get the user object.
        Principal p = Principal_.create(null, principalEncoding);
        // An undecodable encoding counts as free, which skips the in-progress checks below as
        // well.
        if(p == null) {
            return null;
        }
        User_ u = (User_) p.getTractionUser();
        // -- if there is a valid user associated with this entry and that user isn't
        //    the target of this update, it's invalid.
        if(u != null && u.isValid()) {
            // A valid owner that is the target itself is allowed, but the in-progress sets below
            // can still reject the encoding.
            if(!u.equals(target)) {
                return principalEncoding;
            }
        }
        
        // -- may still be reserved by another settings change in progress.
        if(inProgressReservedPrincipalEncoding.contains(principalEncoding.toLowerCase())) {
            return principalEncoding;
        }
        
        // -- or is reserved by a new user.
        if(inProgressReservedPrincipalEncoding2newUserName.containsKey(principalEncoding.toLowerCase())) {
            return principalEncoding;
        }
        
        return null;
    }
    
    private final String checkUniquePrincipalQ(String principalEncoding) {
        // first - decode the principal and get the user object.
        Principal p = Principal_.create(null, principalEncoding);
        if(p == null) {
            return null;
        }
        User_ u = (User_) p.getTractionUser();
        // -- if there is a valid user associated with this entry, it's invalid.
        if(u != null && u.isValid()) {
            return principalEncoding;
        }
        
        // -- may still be reserved by a settings change in progress.
        if(inProgressReservedPrincipalEncoding.contains(principalEncoding.toLowerCase())) {
            return principalEncoding;
        }
        
        // -- or is reserved by a new user.
        if(inProgressReservedPrincipalEncoding2newUserName.containsKey(principalEncoding.toLowerCase())) {
            return principalEncoding;
        }
        
        return null;
    }
    
    private final void checkUniquePrincipalX(String principalEncoding)
            throws UserPrincipalCollisionException {
        if(StringUtils.isBlank(principalEncoding)) {
            return;
        }
        
        // first - decode the principal and get the user object.
        Principal p = Principal_.create(null, principalEncoding);
        // An encoding that does not decode is treated as free and raises no collision.
        if(p == null) {
            return;
        }
        
        // Encodings that decode to a non-user principal are not checked, although the caller still
        // reserves them.
        if(p.isUser()) {
            User_ u = (User_) p.getTractionUser();
            // -- if there is a valid user associated with this entry, it is invalid.
            if(u != null && u.isValid()) {
                throw userPrincipalCollisionException(principalEncoding);
            }
            
            // -- it may still be reserved by a settings change in progress.
            if(inProgressReservedPrincipalEncoding.contains(principalEncoding.toLowerCase())) {
                throw userPrincipalCollisionException(principalEncoding);
            }
            
            // -- or by a new user.
            if(inProgressReservedPrincipalEncoding2newUserName.containsKey(principalEncoding.toLowerCase())) {
                throw userPrincipalCollisionException(principalEncoding);
            }
        }
    }
    
    private static final UserNameCollisionException userNameCollisionException(String userName) {
        return new UserNameCollisionException(userName);
    }
    
    private static final SettingsChangeException userNameSettingsChangeException(String userName) {
        return new SettingsChangeException(i18n.core("ssetup_people_user_name_already_exists_message", new String[]{userName}));
    }
    
    private static final UserEmailCollisionException userEmailCollisionExceptionForNewUserInProgress(String email) {
        return new UserEmailCollisionException(i18n.core("user_setup_email_collision_setup_in_progress_message", new String[]{email}), email);
    }

    private static final UserEmailCollisionException userEmailCollisionException(String email, User_ owner) {
        return new UserEmailCollisionException(i18n.core("usetup_personalinfo_email_already_in_use_message", new String[]{email}), email, owner);
    }
    
    private static final SettingsChangeException userEmailCollisionSettingsChangeException(String email) {
        return new SettingsChangeException(i18n.core("usetup_personalinfo_email_already_in_use_message", new String[]{email}), 3);
    }
    
    private static final UserPrincipalCollisionException userPrincipalCollisionException(String email) {
        return new UserPrincipalCollisionException(i18n.core("principaldetails_already_in_use_message", new String[]{email}), 3);
    }
    
    private static final SettingsChangeException userPrincipalCollisionSettingsChangeException(String email) {
        return new SettingsChangeException(i18n.core("principaldetails_already_in_use_message", new String[]{email}), 3);
    }

    private static final Iterable<String> getEmailAddressesFromUserSettings(Map<String, String>userSettings) {
        // Both null and empty maps, as well as a blank "emails" value, yield no addresses, so
        // reserving or releasing them does nothing.
        if(CollectionsUtil.isNullOrEmpty(userSettings)) {
            return Collections.emptyList();
        }
        
        String emailAddresses = userSettings.get("emails");
        if(StringUtils.isBlank(emailAddresses)) {
            return Collections.emptyList();
        }

        // Entries are split on commas only; surrounding spaces and empty entries are kept as they
        // are, so for example "a@x, b@x" yields "a@x" and " b@x".
        return Arrays.asList(emailAddresses.split(","));
    }
}
