/*
 * Creates a SimpleMailboxReader for the server-level mailbox, configured from the journal data's
 * mailbox settings, with a message handler supplied by the caller's function. createInstance
 * returns null if the journal says the mailbox should not be read. It also returns null if setup
 * throws a RuntimeException, closing the handler if one was already made.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.JournalDataInterpreter;

import java.util.function.Function;

import tsi.admin.ServerAdmin;

/**
 * MailboxReader that polls the server-level mailbox.
 */
public final class ServerMailboxReader extends SimpleMailboxReader {

    public static final ServerMailboxReader createInstance( final Function<? super MailboxReader, ? extends MessageHandler> handlerProvider ) {
        final JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
        if( !journalData.shouldTryToReadMailbox() ) return null;
        final MailStoreSessionSettings settings = journalData.getMailboxSettings();
        MessageHandler handler = null;
        try {
            /*
             * Wrap this with try block because createConnectionFactory can fail for nutty reasons:
             */
            final MailStoreConnectionFactory connectionFactory = createConnectionFactory( settings );
            final ServerMailboxReader reader = new ServerMailboxReader( connectionFactory );
            // The provider is given the finished reader. If the provider itself throws, handler
            // stays null, so the catch block closes only a handler that exists.
            handler = handlerProvider.apply( reader );
            reader.setMessageHandler( handler );
            return reader;
        }
        catch( final RuntimeException e ) {
            Debug.logError( e,
                    "Failed to create a MailStoreConnectionFactory from space mailbox settings " + settings );
            if( handler != null ) handler.close();
            return null;
        }
    }

    private ServerMailboxReader( final MailStoreConnectionFactory connectionFactory ) {
        super( connectionFactory );
    }

    @Override
    protected final String getTargetName() {
        return "[Server-Level]";
    }

    @Override
    protected final boolean isEnabled() {
        // Re-read from the journal on every call rather than captured at creation.
        return ServerAdmin.getJournalInfo().getJournalDataInterpreter().shouldTryToReadMailbox();
    }

}
