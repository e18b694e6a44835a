package com.bralatix.sdk.mail;

public interface MailStoreConnectionFactory extends SessionConnectionFactory {
    /** The name of the mailbox being used. */
    String getMailboxName();
    /**
     * Create the {@link javax.mail.Store} and the {@link javax.mail.Folder} and open the client to
     * the mailbox at the specified mode. Also, log debugging information.
     * 
     * @param mode the access mode for the {@link javax.mail.Folder}.  Must be READ_ONLY
     * or READ_WRITE.
     */
    OpenedMailbox createOpenedMailbox(int mode) throws javax.mail.MessagingException;
}
