package com.bralatix.sdk.mail;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.log.Debug;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The session properties fall back to the JVM system properties for any key not set here.
 */
public final class ImapStoreConnectionFactory extends AbstractMailStoreConnectionFactory {
    public static final ImapStoreConnectionFactory createInstance(MailStoreSessionSettings sessionSettings) {
        Properties rawSessionProps = new Properties(System.getProperties());
        setBaseConnectionProperties(rawSessionProps, sessionSettings);
        return new ImapStoreConnectionFactory(createSession(rawSessionProps), sessionSettings);
    }
    
    /**
     * Finds the folder that should be used if the user doesn't specify which
     * IMAP folder they would like to import.
     */
    public static final Folder findDefaultImapFolder(Store store)
    throws javax.mail.MessagingException, MessageException {
        Folder defaultFolder = store.getDefaultFolder();
        Debug.mail.println("Default folder name = ", defaultFolder.getFullName());
        Folder folder = null;
        // Use the default folder if it is the inbox itself, otherwise look
        // for an "inbox" subfolder.
        if (!defaultFolder.getFullName().equalsIgnoreCase("inbox")) {
            for (Folder subFolder : defaultFolder.list()) {
                String subFolderName = subFolder.getFullName();
                Debug.mail.println("inspecting subfolder ", subFolderName);
                if (subFolderName.equalsIgnoreCase("inbox")) {
                    folder = subFolder;
                    break;
                }
            }
        } else {
            folder = defaultFolder;
        }
        if (folder == null)
            throw new MessageException("No folder could be determined.");
        return folder;
    }

    private ImapStoreConnectionFactory(Session session, MailStoreSessionSettings sessionSettings) {
        super(session, sessionSettings);
    }

    @Override
    protected final Folder getFolder(Store store)
    throws javax.mail.MessagingException, MessageException {
        // IMAP uses the inbox folder rather than the configured mailbox name.
        return findDefaultImapFolder(store);
    }
}
