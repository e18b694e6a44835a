package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;

import javax.mail.MessagingException;

/**
 * Able to parse certain MailEntryData and return a DirectiveData object to turn into changes on the Context.
 *
 */
public interface DirectiveDriver
{
    /**
     * Builds the routing and labelling result for one message. MessagingException comes from
     * reading the message.
     */
    public DirectiveData applyDirectives(Context context, MailEntryData med) throws MessagingException;
}
