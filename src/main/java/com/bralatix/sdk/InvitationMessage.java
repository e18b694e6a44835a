/*
 * Message text, with a URL and title that default to null.
 */
package com.bralatix.sdk;

public interface InvitationMessage {
    
    default String getUrl() {
        return null;
    }
    
    default String getTitle() {
        return null;
    }
    
    public String getMessage();
    
}
