package com.bralatix.sdk.mail;

import javax.mail.MessagingException;

public interface SessionConnectionFactory {

    /** 
     * Indicates whether this session connection factory 
     * can be used to create connections (or whether it is
     * disabled somehow)
     */
    boolean canUseToConnect();
    
    /**
     * Throws MessagingException when a connection with these settings cannot be made.
     */
    void testConnection() throws MessagingException;
}
