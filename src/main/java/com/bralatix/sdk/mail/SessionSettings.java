package com.bralatix.sdk.mail;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

public interface SessionSettings {
    
    /**
     * Defaults to the base name, so property keys built from it stay "mail.smtp.*" even when the
     * JavaMail protocol is "smtps".
     */
    default String getProtocolName() {
        return getJavaMailBaseProtocolName();
    }

    public String getJavaMailBaseProtocolName();

    default String getJavaMailProtocolName() {
        // JavaMail has 3 different methods for a given protocol:
        // - "smtp" for no security,
        // - "smtps" for SSL/TLS security,
        // - "smtp" + STARTTLS for opportunistic TLS security.
        
        SecurityMethod security = getSecurityMethod();
        
        // Only TLS_SSL appends 's', so "smtp" becomes "smtps"; STARTTLS keeps the base name and
        // relies on the STARTTLS setting instead.
        return ((security == SecurityMethod.TLS_SSL) ? (getJavaMailBaseProtocolName() + 's') : getJavaMailBaseProtocolName());
    }

    public String getHost();
    
    public int getPort();

    public SecurityMethod getSecurityMethod();
    
    boolean requiresAuthentication();
    String getUsername();
    
    /**
     * Get the password for this connection.
     */
    String getPassword();
    
    long getConnectionTimeoutMs();
    long getTimeoutMs();
    
    GetProperty getOtherProperties();
    
    /**
     * @return Whether the session is enabled
     */
    boolean checkEnabledQ();
    
    /**
     * A null context is passed where none is available.
     */
    default void checkEnabledX() { checkEnabledX(null); }
    void checkEnabledX(Context context);
    
    /**
     * @return Whether the basic settings are valid and complete
     * (excluding whether the session is enabled)
     */
    boolean checkValidAndCompleteQ();
    
    default void checkValidAndCompleteX() { checkValidAndCompleteX(null); }
    void checkValidAndCompleteX(Context context);
    
    /**
     * Available means enabled and valid; enabled is checked first, so a disabled session reports
     * false without validating.
     */
    default boolean checkAvailableQ() {
        if (!checkEnabledQ()) {
            return false;
        }
        if (!checkValidAndCompleteQ()) {
            return false;
        }
        return true;
    }
    
    default void checkAvailableX() { checkAvailableX(null); }
    /**
     * Throws from the enabled check before validity is looked at.
     */
    default void checkAvailableX(Context context) {
        checkEnabledX(context);
        checkValidAndCompleteX(context);
    }
}
