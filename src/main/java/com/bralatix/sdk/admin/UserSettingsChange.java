package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.PropStore;

/**
 * An operation interface by which {@link User} settings may be changed, after their initial creation.
 * 
 */
public interface UserSettingsChange extends AdminOperation<Boolean, SettingsChangeException> {

    /**
     * Retrieve current {@link User} associated with change.
     * 
     * @return user affected by change
     */
    User getUser();
    
    /**
     * @param active -- value to change property to
     * @throws AuthenticationException if caller is not allowed to change this property
     */
    void setActive(boolean active) throws AuthenticationException;

    /**
     * @param newUserName -- name to change user name property to
     * @throws AuthenticationException if caller lacks permission to change the user name
     * @throws IllegalUserNameException if name is otherwise inappropriate for a user name.
     */
    void setUsername(String newUserName) throws AuthenticationException, IllegalUserNameException;

    /**
     * @param password -- new password
     * @throws AuthenticationException if caller is unable to change password at your discretion
     * @throws IllegalPasswordException if password is deemed otherwise unsatisfactory by implementation's password policy
     */
    void setPassword(String password) throws AuthenticationException, IllegalPasswordException;
    
    /**
     * @param requirePasswordChange -- value to change property to
     */
    void setRequirePasswordChange(boolean requirePasswordChange);

    /**
     * @param disablePasswordChange -- value to change property to
     * @throws UnsupportedOperationException -- if this implementation does not support this value (e.g., to
     * enable the property value)
     */
    void setDisablePasswordChange(boolean disablePasswordChange) throws UnsupportedOperationException;
    
    /**
     * @param newPrincipal -- unique principal that should replace any existing 
     * @throws IllegalPrincipalUserMappingException if principal can't be changed
     */
    void setPrincipal(Principal newPrincipal) throws IllegalPrincipalUserMappingException;

    /**
     * If changes being made are dependent on {@link PropStore} settings then changes to those settings should
     * be made to this property store.
     * 
     * @return settings store
     */
    PropStore getPropStore();
}
