package com.bralatix.sdk.mail;

import com.bralatix.sdk.edit.NewReceivedMailEntry;

/** Represents the message as it is maintained internally by the program,
 * independently from the original MIME message.
 */
public interface IncomingMessage {
    String getMimetype();
    String getBody();
    String getSubject();

    /**
     * Returns the body stored under a part name, as added through MailMessageData.addBody.
     */
    String getBody(String partName);
    NewReceivedMailEntry getNewEntry();
}
