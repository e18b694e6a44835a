/*
 * Configured element that builds a mail transport connection factory from a user context and
 * transport settings.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

public abstract class MailTransportProtocol extends ConfiguredElement {
    public abstract MailTransportConnectionFactory createMailTransportConnectionFactory(Context context, MailTransportSessionSettings settings);
}
