/*
 * Creates a POP store connection factory whose session properties are layered over the JVM system
 * properties and whose folder lookup always asks for INBOX.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.MessageException;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public final class PopStoreConnectionFactory extends AbstractMailStoreConnectionFactory {
   public final static PopStoreConnectionFactory createInstance(MailStoreSessionSettings sessionSettings) {
      // Because the system properties are passed as defaults, lookups fall back to them without
      // copying them, and the settings applied next take precedence.
      Properties rawSessionProps = new Properties(System.getProperties());
      setBaseSessionProperties(rawSessionProps, sessionSettings);
      return new PopStoreConnectionFactory(createSession(rawSessionProps), sessionSettings);
   }

   private PopStoreConnectionFactory(Session session, MailStoreSessionSettings mailboxSettings) {
      super(session, mailboxSettings);
   }

   @Override
   protected final Folder getFolder(Store store)
         throws javax.mail.MessagingException, MessageException {
      return findFolder(store, "INBOX");
   }

}
