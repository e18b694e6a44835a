/*
 * Describes an outgoing mail entry being built before submission. It extends NewEntry with message
 * format and link options, each with a setter, a getter and a locked check, plus sender, reply-to,
 * recipients and headers. Setters for addresses and headers declare checked exceptions for bad
 * input.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.HeaderException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;

import java.util.List;

import javax.mail.Header;

public interface NewMailEntry extends NewEntry {
    public void setMessageFormat(EmailMessageFormat value);

    public EmailMessageFormat getMessageFormat();

    public boolean isMessageFormatLocked();

    public void setIncludeTractionLinks(boolean value);

    public boolean getIncludeTractionLinks();

    public boolean isIncludeTractionLinksLocked();

    public void setFrom(String from) throws AddressException;

    public String getFrom();

    /**
     * Recipients are read and added per recipient type, and addRecipients takes a single string.
     */
    public String getRecipients(Message.SupportedRecipientType type);

    public void addRecipient(String email, Message.SupportedRecipientType type) throws AddressException;

    public void addRecipients(String list, Message.SupportedRecipientType type) throws AddressException;

    public void setReplyTo(String to) throws AddressException;

    public String getReplyTo();

    public String getMessageID() throws MessagingException;

    /**
     * Headers can be added or set; getCustomHeaders returns them as a list of javax.mail Header
     * objects.
     */
    public void addEmailHeader(Header h) throws HeaderException;

    public void setEmailHeader(Header h) throws HeaderException;

    public EmailHeaders getEmailHeaders();

    public List<Header> getCustomHeaders();
}
