/*
 * Supplies the protocol and the URLs a publishing client uses to comment, create, edit, configure
 * and email entries. getNewEntryUrl accepts its base URL either as a CTractionUrl or as a string.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionId;

public interface PublisherClientSettings {
    
    public String getProtocol();
    public String getCommentUrl();
    public String getNewEntryUrl(CTractionUrl baseUrl, String entryType, String subType);
    public String getNewEntryUrl(String baseUrl, String entryType, String subType);
    public String getEditEntryBaseUrl();
    public String getEditEntryUrl(TractionId id);
    public String getConfigureUrl();
    public String getEmailUsingOutlookUrl(TractionId[] entryIds);

}
