/*
 * Session settings for a mail store, adding the mailbox name to open.
 */
package com.bralatix.sdk.mail;

public interface MailStoreSessionSettings extends SessionSettings {
    String getMailboxName();
}
