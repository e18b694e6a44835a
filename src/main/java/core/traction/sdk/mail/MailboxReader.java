package core.traction.sdk.mail;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.util.UserLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import tsi.admin.ServerAdmin;

public abstract class MailboxReader implements AutoCloseable {

    protected final MailStoreConnectionFactory connectionFactory;

    /**
     * This is the default open mode, so reads mark messages unless setReadOnly is called first.
     */
    protected int mode = Folder.READ_WRITE;

    /**
     * @param email
     * @return The username portion of the email address, or the entire string if it cannot be parsed as an email
     *         address.
     */
    public static final String parseUserFromAddress( String email ) {
        int ind;
        if( ( ind = email.lastIndexOf( '@' ) ) > 0 ) {
            email = email.substring( 0, ind );
            if( ( ind = email.lastIndexOf( ' ' ) ) > 0 ) {
                email = email.substring( ind + 1 );
            }
        }
        if( ( ind = email.lastIndexOf( '<' ) ) >= 0 ) {
            email = email.substring( ind + 1 );
            if( ( ind = email.lastIndexOf( '>' ) ) > 0 ) {
                email = email.substring( 0, ind );
            }
        }
        return email;
    }

    public static final User_ whoami( final String emailAddressOrUserName ) {
        try( Resource timer = whoamiTimer().start(); ) {
            return getUserFromEmailAddressOrUserName( emailAddressOrUserName );
        }
    }

    private static final User_ getUserFromEmailAddressOrUserName( final String emailOrUserName ) {
        /* try to find them in the user directory by email address */
        User_ user = UserLookup.getUniqueUserFromDirectoryEmailFind( emailOrUserName );
        if( user != null ) return user;
        /* look them up by name: */
        user = Engine.atoms.getUser( emailOrUserName );
        // A name that isn't a named account falls back to the visitor user, so this never returns
        // null from that lookup path.
        if( user.isNamedAccount() ) {
            return user;
        }
        return Engine.atoms.getVisitorUser();
    }

    private static final Timer whoamiTimer() {
        return MultiTimer.forMeterAndStatsCounter( Meter.searchWhoami, Stats.searchWhoami );
    }

    public static final Iterator<Message> getMessageIterator( final OpenedMailbox store ) throws MessagingException {
        final GetProperty serverProperties = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
        /* try to find how many messages to read: it could be unlimited */
        final int totalMessages;
        final int messagesToReadThisTime;
        if( store.canReturnMessageCount() ) {
            totalMessages = store.getFolder().getMessageCount();
            Debug.mail.println( "Found ", totalMessages, " messages in mailbox." );
        }
        else {
            // -1 marks an unknown count; only 0 means the mailbox is known to be empty.
            totalMessages = -1;
            Debug.mail.println( "Not counting messages during email import, since it seems to loop infinitely." );
        }
        if( totalMessages == 0 ) {
            Debug.mail.println( "No messages to read." );
            return Collections.emptyIterator();
        }
        /* then determine whether to read one by one or at once: */
        boolean readMessagesOneAtATime;
        /* by default: */
        readMessagesOneAtATime = !SimpleProperties.loadBoolean( serverProperties, "batchmail", false );
        // imports are always read one at a time
        readMessagesOneAtATime = readMessagesOneAtATime || store.isForImport();

        int maxMessagesPerSession = SimpleProperties.loadInt( serverProperties, "maxmsgspersession", 100 ); // hardcoded
                                                                                                            // default
        if( maxMessagesPerSession <= 0 ) maxMessagesPerSession = 1;
        else if( maxMessagesPerSession > 100 ) maxMessagesPerSession = 100;
        if( totalMessages > 0 ) {
            messagesToReadThisTime = Math.min( totalMessages, maxMessagesPerSession );
        }
        else {
            messagesToReadThisTime = maxMessagesPerSession;
        }
        final Folder folder = store.getFolder();
        final Iterator<Message> msgs;
        if( readMessagesOneAtATime ) {
            final int startMessageNumber = store.getStartMessageNumber();
            // The range is inclusive. For example, a start of 5 with 100 to read ends at message
            // 104.
            final int endMessageNumber = messagesToReadThisTime + startMessageNumber - 1;
            if( store.canReturnMessageCount() ) {
                Debug.mail.println( "Retrieving messages ",
                        startMessageNumber,
                        " - ",
                        endMessageNumber,
                        " one at a time." );
                final Iterator<Integer> msgNumbers =
                        CollectionsUtil.intRangeIterator( startMessageNumber, endMessageNumber );
                msgs = Iterators.transform( msgNumbers,
                        n -> getNumberedMessageImpl( folder, n.intValue(), true ) );
            }
            else {
                /*
                 * Stores that can't report their message count (common for POP stores): simply try to read up to
                 * the first N messages.
                 */
                Debug.mail.println( "Retrieving messages ",
                        startMessageNumber,
                        " - ",
                        endMessageNumber,
                        "(?) one at a time." );
                final Iterator<Integer> msgNumbers =
                        CollectionsUtil.intRangeIterator( startMessageNumber, endMessageNumber );
                msgs = Iterators.transform( msgNumbers,
                        n -> getNumberedMessageImpl( folder, n.intValue(), false ) );
            }
        }
        else {
            if( store.canReturnMessageCount() ) {
                final int startMessageNumber = store.getStartMessageNumber();
                final int endMessageNumber = Math.min( messagesToReadThisTime + startMessageNumber - 1, totalMessages );
                Debug.mail.println( "Retrieving messages ",
                        startMessageNumber,
                        " - ",
                        endMessageNumber,
                        " in batch" );
                final Message[] data =
                        store.getFolder().getMessages( store.getStartMessageNumber(), endMessageNumber );
                msgs = Arrays.asList( data ).iterator();
            }
            else {
                Debug.mail.println( "Retrieving all messages." );
                final Message[] data = store.getFolder().getMessages();
                Debug.mail.println( "Success." );
                // The whole folder is fetched, then capped at the session limit.
                msgs = Iterators.limit( Arrays.asList( data ).iterator(), maxMessagesPerSession );
            }
        }
        return msgs;
    }

    private static final Message
            getNumberedMessageImpl( final Folder folder, final int n, final boolean ignoreIndexOutOfBounds ) {
        try {
            final Message ret = folder.getMessage( n );
            Debug.mail.println( "Successfully retrieved message ", n, " => ", ObjectsUtil.safeToString( ret, "?" ) );
            return ret;
        }
        catch( final MessagingException e ) {
            // Unreadable messages come back as null, so iterators may yield nulls that consumers
            // must skip.
            Debug.logError( e,
                    "Unable to read message number " + n
                            + " (if this persists, someone may need to use another mail client to remove this message from this mailbox)" );

            /*
             * FIXME: Move message (or server-tag message) to some other folder to avoid thrashing.
             */

            return null;
        }
        catch( final IndexOutOfBoundsException e ) {
            if( ignoreIndexOutOfBounds ) {
                Debug.logError( e, "Unable to read message number " + n );
                return null;
            }
            else {
                // An unchecked exception thrown from inside the lazy iterator stops whoever is
                // consuming it.
                throw new NoMoreMessagesException( "Failed to read message number " + n
                        + " from this mailbox, or to tell how many messages are present. No more messages will be read." );
            }
        }
    }

    /**
     * Thrown when reading a numbered message overruns the end of the mailbox, so that no more messages will be read.
     */
    public static final class NoMoreMessagesException extends RuntimeException {
        private static final long serialVersionUID = -4107864607370299015L;

        public NoMoreMessagesException( final String string ) {
            super( string );
        }
    }

    /**
     * Wraps a failure to connect to the mailbox.
     */
    public static final class MailboxConnectionFailedException extends RuntimeException {
        private static final long serialVersionUID = -1955870378856985193L;

        public MailboxConnectionFailedException( final Throwable cause ) {
            super( cause );
        }
    }

    /**
     * Wraps a failure to retrieve a particular mail message.
     */
    public static final class MessageRetrievalFailedException extends RuntimeException {
        private static final long serialVersionUID = -2368657262295375732L;

        public MessageRetrievalFailedException( final Throwable cause ) {
                super( cause );
        }
    }


    public MailboxReader( final MailStoreConnectionFactory connectionFactory ) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Set the Folder READ_ONLY option, so as to not affect the read status of messages that are read.
     */
    public void
            setReadOnly() {
        this.mode = Folder.READ_ONLY;
    }

    /**
     * Set the Folder READ_WRITE option, so as to affect the read status of messages that are read.
     */
    public void
            setReadWrite() {
        this.mode = Folder.READ_WRITE;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Run a read operation on the mailbox.
     */
    public abstract void read();

    /**
     * Release all resources associated with this mailbox read operation.
     */
    @Override
    public abstract void close();
}
