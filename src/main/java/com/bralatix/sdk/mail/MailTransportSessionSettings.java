/*
 * Transport settings that can name a mailbox to log into before sending.
 */
package com.bralatix.sdk.mail;

public interface MailTransportSessionSettings extends SessionSettings {
    MailStoreSessionSettings getPreAuthenticationMailboxSettings();
}
