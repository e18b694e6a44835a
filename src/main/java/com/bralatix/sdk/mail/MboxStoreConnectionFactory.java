/*
 * Creates mail-store factories whose folder is the configured mailbox, found under the store's
 * default folder. createInstance builds session properties that fall back to the system
 * properties, adds the store protocol and the base settings, and creates the session from them.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.MessageException;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public final class MboxStoreConnectionFactory extends AbstractMailStoreConnectionFactory {
    public static final MboxStoreConnectionFactory createInstance(MailStoreSessionSettings mailboxSettings) {
        Properties rawConnectionProps = new Properties(System.getProperties());
        setBaseConnectionProperties(rawConnectionProps, mailboxSettings);
        return new MboxStoreConnectionFactory(createSession(rawConnectionProps), mailboxSettings);
    }

    private MboxStoreConnectionFactory(Session session, MailStoreSessionSettings mailboxSettings) {
        super(session, mailboxSettings);
    }

    @Override
    protected final Folder getFolder(Store store) throws javax.mail.MessagingException, MessageException {
        // Uses the settings' mailbox name, and findFolder throws MessageException instead of
        // returning null.
        return findFolder(store, getMailboxName());
    }
}
