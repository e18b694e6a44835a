package com.bralatix.sdk.mail;

import javax.mail.Folder;

/**
 * An opened mail folder, which may be an import folder.
 */
public interface OpenedMailbox extends AutoCloseable {

   /** @return the open folder */
   Folder getFolder();

   /** @return true if this is an import folder, false otherwise */
   boolean isForImport();

   /** @return true if getMessageCount() can be trusted, false otherwise */
   boolean canReturnMessageCount();

   /** @return the starting message number */
   int getStartMessageNumber();

   /**
    * Redeclared without a checked exception, so try-with-resources on a mailbox needs no catch.
    */
   @Override
   void close();
}
