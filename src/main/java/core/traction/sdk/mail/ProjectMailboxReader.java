/*
 * Creates and configures a SimpleMailboxReader for one project's mailbox, using the project's
 * mailbox settings and a handler built by the caller's function. createInstance returns null when
 * the project should not read its mailbox or when setup throws a RuntimeException; in that case it
 * closes any handler already made. The reader names itself after the project and rechecks the
 * project's mailbox flag whenever isEnabled is called.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.function.Function;

/**
 * Mailbox reader that polls space-specific mailboxes.
 */
public final class ProjectMailboxReader extends SimpleMailboxReader {

    public static final ProjectMailboxReader createInstance( final Project_ project,
            final Function<? super MailboxReader, ? extends MessageHandler> handlerProvider ) {
        final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
        if( !projData.shouldTryToReadMailbox() ) return null;
        final MailStoreSessionSettings settings = project.getProjectDataInterpreter().getMailboxSettings();
        MessageHandler handler = null;
        try {
            /*
             * Wrap this with try block because createConnectionFactory can fail for nutty reasons:
             */
            final MailStoreConnectionFactory connectionFactory = createConnectionFactory( settings );
            final ProjectMailboxReader reader = new ProjectMailboxReader( connectionFactory, project );
            // The handler is made after the reader because the provider receives the reader. If
            // setMessageHandler then throws, the catch block closes this handler.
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

    private ProjectMailboxReader( final MailStoreConnectionFactory connectionFactory,
            final Project_ checkingProject ) {
        super( connectionFactory );
        this.checkingProject = checkingProject;
    }

    private final Project_ checkingProject;

    @Override
    protected final String getTargetName() {
        return checkingProject.getName();
    }

    @Override
    protected final boolean isEnabled() {
        // Evaluated on every call, so a reader created earlier stops being enabled once the
        // project's setting changes.
        if( checkingProject.getProjectDataInterpreter().shouldTryToReadMailbox() ) return true;
        return false;
    }

}
