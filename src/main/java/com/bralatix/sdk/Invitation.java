/*
 * A read-only view of an invitation: the users and addresses invited, plus warnings.
 */
package com.bralatix.sdk;

import java.util.List;
import java.util.Set;

public interface Invitation {
    
    public Set<? extends User> getInvitedUsers();
    
    public Set<String> getInvitedEmailAddresses();
    
    /**
     * @return warning messages for this invitation.
     */
    public List<String> getWarningMessages();
    
}
