package com.bralatix.sdk.edit;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionId;

import java.util.Set;

/**
 * URLs and protocol the publisher client uses for adding, editing, commenting and email.
 */
public interface PublisherClientSettings {
    public String getProtocol();

    public String getCommentUrl();

    /**
     * Return a url for "Add Entry" on the publisher client.
     * @param cturl base protocol and host url
     * @param projectName specify project to add a new entry to
     * @param entryType entry type, or null for default
     * @return url for adding a new entry
     */
    public String getNewEntryUrl(CTractionUrl cturl, String projectName, String entryType);

    /**
     * Same as the CTractionUrl form but given a host string.
     */
    public String getNewEntryUrl(String host, String projectName, String entryType);
    
    public String getEditEntryBaseUrl();
    public String getEditEntryUrl(TractionId entryId);

    public String getConfigureUrl();
    public String getEmailUsingOutlookUrl(Set<? extends TractionId> entryIds);
}
