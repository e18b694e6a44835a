package com.bralatix.sdk.mail;

import java.util.function.Function;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public interface MailTransportConnectionFactory {
    /**
     * Read from the server settings property mail_for_exchange_55, which defaults to false.
     */
    boolean isForExchange55();
    /** Creates a message using this factory's mail session. */
    MimeMessage createMimeMessage(Function<Session, ? extends MimeMessage> messageCreator);
}
