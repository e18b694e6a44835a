package core.traction.sdk.edit;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MimeMessage whose Message-ID header can be forced to a chosen value.
 */
final class LocalMimeMessage extends MimeMessage
{
    private String mid;

    protected LocalMimeMessage(Session session)
    {
        super(session);
    }

    /**
    * Sets a specific message-id. When changes are saved, the value
    * overwrites any Message-ID header.
    */
    public void setMessageId(String messageId){this.mid = messageId;}

    @Override
    public void saveChanges()throws MessagingException
    {
        // The header is set after super.saveChanges, so the generated Message-ID is overwritten
        // rather than kept.
        super.saveChanges();

        if (this.mid!=null)
        {
           setHeader("Message-ID", this.mid);
        }
    }
}
