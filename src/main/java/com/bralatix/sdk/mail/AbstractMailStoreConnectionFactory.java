/*
 * Opens JavaMail stores and folders from mailbox settings and hands them out as an OpenedMailbox.
 * createOpenedMailbox first connects a store, and then the subclass's getFolder(Store) chooses a
 * folder, which is opened in the requested mode. The store is connected with host, username and
 * password when all three are set, and with no arguments as a local mailstore otherwise. The
 * returned OpenedMailboxImpl owns both the store and the folder and closes them together. When a
 * step fails, the store is closed before the exception propagates.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * A partial implementation of {@link MailStoreConnectionFactory} that uses
 * the JavaMail library.
 */
public abstract class AbstractMailStoreConnectionFactory extends AbstractSessionConnectionFactory<MailStoreSessionSettings> implements MailStoreConnectionFactory {
    /**
     * Sets the namespaced store.protocol property from the settings, then adds the base session
     * properties that other session factories also use.
     */
    public static final void setBaseConnectionProperties(Properties rawSessionProps, MailStoreSessionSettings settings) {
        rawSessionProps.put(javaMailPropertiesNs("store.protocol"), settings.getProtocolName());
        setBaseSessionProperties(rawSessionProps, settings);
    }
    
    /**
     * Finds or opens the given mailbox, and handles a NULL response with
     * an object of {@link MessageException}.
     */
    public static final Folder findFolder(Store store, String mailboxName)
    throws javax.mail.MessagingException, MessageException {
        // Resolves the name relative to the store's default folder. A null at either step becomes
        // a MessageException with a localized message, so callers never receive null.
        Folder folder = store.getDefaultFolder();
        if (folder == null)
            throw new MessageException(i18n.core("psetup_mailtest_exception_no_default_folder"));
        folder = folder.getFolder(mailboxName);
        if (folder == null)
            throw new MessageException(i18n.core("psetup_mailtest_exception_invalid_folder"));
        return folder;
    }
    
    /**
     * Holds the connected store and the opened folder for one mailbox session, and closing it
     * releases both, folder first.
     */
    private final class OpenedMailboxImpl implements OpenedMailbox {
        private final Store store;
        private final Folder folder;
        private final boolean mailImport;
        private final boolean providerCanReturnMessageCount;

        public OpenedMailboxImpl(Store store, Folder folder,
         boolean mailImport, boolean providerCanReturnMessageCount) {
            this.store = store;
            this.folder = folder;
            this.mailImport = mailImport;
            this.providerCanReturnMessageCount = providerCanReturnMessageCount;
        }

        @Override
        public final Folder getFolder() {
            return folder;
        }

        @Override
        public final boolean isForImport() {
            return mailImport;
        }

        @Override
        public final boolean canReturnMessageCount() {
            return providerCanReturnMessageCount;
        }

        /**
         * Every protocol numbers its first message 1 (the mbox provider, mstor, too).
         * Callers that walk messages must start from this value.
         */
        @Override
        public final int getStartMessageNumber() {
            Debug.mail.println("First message will be number 1.");
            return 1;
        }

        @Override
        public final void close() {
            MailUtil.closeFolder(folder, shouldExpungeOnCloseFolder());
            MailUtil.closeStore(store);
        }

        /**
         * Deleted messages are expunged on close only when the folder is not READ_ONLY. A
         * read-only folder is closed without expunging.
         */
        private final boolean shouldExpungeOnCloseFolder() {
            if (folder.getMode() == Folder.READ_ONLY)
                return false;
            else
                return true;
        }
    }
    
    protected AbstractMailStoreConnectionFactory(Session session, MailStoreSessionSettings mailboxSettings) {
        super(session, mailboxSettings);
    }

    @Override
    public final String getMailboxName() {
        return settings.getMailboxName();
    }

    @Override
    public final OpenedMailbox createOpenedMailbox(int mode)
    throws javax.mail.MessagingException {
        // The store is already connected here. If finding or opening the folder throws, folder
        // stays null and the finally block closes the store so the connection is not left open.
        Store store = getConnectedStore();
        Folder folder = null;
        boolean mailImport = false;
        boolean providerCanReturnMessageCount = true;
        try {
            if (canConnectToRealStore()) {
                // Live connection...
                folder = getFolder(store, mode);
            } else {
                // Local mailstore: imported as-is, without a message count.
                folder = getFolder(store, mode);
                // Without full credentials the store was connected as a local mailstore, so the
                // mailbox is flagged as an import that cannot return a message count.
                mailImport = true;
                providerCanReturnMessageCount = false;
            }
        } finally {
            if (folder == null)
                MailUtil.closeStore(store);
        }
        // From here the returned object owns the store and the folder, and the caller must close
        // it.
        return new OpenedMailboxImpl(store, folder, mailImport, providerCanReturnMessageCount);
    }
    
    private final Store getConnectedStore() throws javax.mail.MessagingException {
        // Any MessagingException or RuntimeException while connecting closes the store before it
        // is rethrown, so callers get either a connected store or an exception.
        Store store = getStore();
        try {
            if (canConnectToRealStore()) {
                // Live connection...
                Debug.mail.println("Connecting to live server ", this);
                store.connect(settings.getHost(),
                  settings.getUsername(), settings.getPassword());
            } else {
                // Local mailstore...
                Debug.mail.println("Importing from local mailstore ", this);
                store.connect();
                Debug.mail.println("Success.");
            }
            return store;
        } catch (javax.mail.MessagingException | RuntimeException e) {
            MailUtil.closeStore(store);
            throw e;
        }
    }

    @Override
    public final void testConnection() throws javax.mail.MessagingException {
        // Connects and then closes the store without opening any folder, so success only shows
        // that the connection was accepted.
        Store store = null;
        try {
            store = getConnectedStore();
            Debug.mail.println("Successfully connected to the mail store for ", this);
        } finally {
            if (store != null)
                MailUtil.closeStore(store);
        }
    }
    
    private final Store getStore() throws NoSuchProviderException {
        // A null JavaMail protocol name falls back to the session's default store, chosen from the
        // session properties.
        String protocol = settings.getJavaMailProtocolName();
        if (protocol == null)
            return session.getStore();
        return session.getStore(protocol);
    }
    
    /**
     * Host, username and password must all be non-null. If any one is missing, the source is
     * treated as a local mailstore.
     */
    private final boolean canConnectToRealStore() {
        if ((settings.getHost() != null) && settings.getUsername() != null
                && settings.getPassword() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    private final Folder getFolder(Store store, int mode)
    throws javax.mail.MessagingException, MessageException {
        Folder folder = null;
        try {
            folder = getOpenedFolder(store, mode);
        } finally {
            if (folder == null) {
                // Close the store on failure.
                MailUtil.closeFolder(folder, false);
                MailUtil.closeStore(store);
            }
        }
        return folder;
    }
    
    private final Folder getOpenedFolder(Store store, int mode)
    throws javax.mail.MessagingException, MessageException {
        // The subclass chooses the folder, and opening it in the caller's mode (READ_ONLY or
        // READ_WRITE) is what later decides whether close expunges.
        Folder folder = getFolder(store);
        Debug.mail.println("Opening mail folder...");
        folder.open(mode);
        Debug.mail.println("Success.");
        return folder;
    }
    
    /**
     * Subclasses return the folder without opening it. The mbox factory looks up the configured
     * mailbox name, and the IMAP factory looks for the inbox.
     */
    protected abstract Folder getFolder(Store store)
    throws javax.mail.MessagingException, MessageException;
}
