/*
 * Adapts a javax.mail AddressException to the SDK type, keeping the offending address, the
 * original message and the original exception as cause.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.mail.AddressException;

public class AddressException_ extends AddressException {

    private static final long serialVersionUID = 8017307798100399726L;

    public AddressException_( final String addr, final javax.mail.internet.AddressException xcp ) {
        super( addr, xcp.getMessage(), xcp );
    }

}
