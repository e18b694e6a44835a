/*
 * Reports a parsed mail's MIME type and its body kinds, and builds its IncomingMessage.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.edit.NewReceivedMailEntry;

public interface MessageParts {
   String getMimetype();

   IncomingMessage getIncomingMessage(NewReceivedMailEntry entry);

   boolean hasHtmlBody();

   boolean hasTextOnlyBody();
}
