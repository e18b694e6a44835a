/*
 * Wraps a javax.mail MessagingException in the SDK exception type, keeping it as the cause.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.mail.MessagingException;

public class MessagingException_ extends MessagingException {

    private static final long serialVersionUID = -1844437156446353492L;

    public MessagingException_( final javax.mail.MessagingException cause ) {
        super( getDefaultMessage( cause ), cause );
    }

    public MessagingException_( final String message, final javax.mail.MessagingException cause ) {
        super( message, cause );
    }

    /**
     * Uses the cause's own message, or the cause's class name when that message is null, so the
     * wrapper never carries a null message.
     */
    private static final String getDefaultMessage( final javax.mail.MessagingException cause ) {
        final String causeMsg = cause.getMessage();
        if( causeMsg != null ) return causeMsg;
        return cause.getClass().getName();
    }

}
