/*
 * Carries what a new-account form needs across the RPC layer: the groups a new account may join,
 * default states for the digest, welcome-email and password-change options, whether email sending
 * is available, and a default group id.
 */
package com.bralatix.gwt.traction.client;

import java.util.ArrayList;

/**
 * Object exchanged via RPC layer.
 */
public final class NewAccountFormInfo implements ViewContent
{
    public ArrayList<Principal> groups; // eligible group list
    public boolean defaultEnableServerDigests;
    public boolean defaultSendWelcomeEmail;
    public boolean defaultRequirePasswordChange;
    public boolean emailSendEnabled; // whether email sending is even enabled/configured
    public String defaultAddToGroupId;

    // default constructor to make gwt happy
    public NewAccountFormInfo()
    {
    }
    
    /**
     * Each argument is stored as given with no checks, and the groups list is kept by reference.
     */
    public NewAccountFormInfo(ArrayList<Principal> groups,
                              boolean defaultEnableServerDigests,
                              boolean defaultSendWelcomeEmail,
                              boolean defaultRequirePasswordChange,
                              boolean emailSendEnabled,
                              String defaultAddToGroupId)
    {
        this.groups = groups;
        this.defaultEnableServerDigests = defaultEnableServerDigests; 
        this.defaultSendWelcomeEmail = defaultSendWelcomeEmail;
        this.defaultRequirePasswordChange = defaultRequirePasswordChange;
        this.emailSendEnabled = emailSendEnabled;
        this.defaultAddToGroupId = defaultAddToGroupId;
    }
}
