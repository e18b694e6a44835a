package com.bralatix.sdk.mail;

import javax.mail.internet.MimeMessage;

/** 
 * Used to send messages.
 * 
 * After use, this object should be closed, since it represents an
 * open network connection.
 */
public interface ConnectedTransport extends AutoCloseable {
    public void send(MimeMessage mimeMessage) throws javax.mail.MessagingException;
    @Override
    public void close();
}
