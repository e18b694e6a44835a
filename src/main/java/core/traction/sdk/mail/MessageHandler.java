package core.traction.sdk.mail;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * A interface that knows how to handle a "Message" read from some other source.
 */
public interface MessageHandler extends AutoCloseable {
    /**
     * @return Whether this can handle messages at all.
     */
    public boolean canHandle();

    /**
     * Performed before handling a batch of messages.
     */
    public void preProcess();

    /**
     * Handle a Message.
     */
    public void handleMessage( final Message msg ) throws MessagingException, IOException;

    /**
     * Whether this isn't taking additional {@link Message}s at this time.
     */
    public boolean done();

    /**
     * Performed after handling a batch of messages.
     */
    public void postProcess();

    @Override
    public void close();
}
