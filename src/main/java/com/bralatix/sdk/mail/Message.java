/*
 * Defines the operations a mail message implementation must provide: reading addresses, subject,
 * body and headers; setting them; adding body parts and attachments; and sending, writing or
 * aborting. Only addAttachments is implemented here, built on addAttachment. Recipient kinds are
 * limited to To, Cc and Bcc through SupportedRecipientType, which also routes address strings to a
 * Message or a NewMailEntry. getReadyToSend returns a ReadyToSend whose close narrows
 * AutoCloseable.close so that it throws no checked exception, which lets it sit in
 * try-with-resources without catching Exception.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetAddress;

public abstract class Message {

   public static interface ReadyToSend extends AutoCloseable {
      void send() throws MessagingException;

      void close();
   }

   /**
    * Each constant wraps the matching javax.mail recipient type, which getBuiltInType returns.
    */
   public static enum SupportedRecipientType {
      TO(javax.mail.Message.RecipientType.TO),
      CC(javax.mail.Message.RecipientType.CC),
      BCC(javax.mail.Message.RecipientType.BCC);

      private final javax.mail.Message.RecipientType builtInType;

      private SupportedRecipientType(javax.mail.Message.RecipientType builtInType) {
         this.builtInType = builtInType;
      }

      /**
       * A null type maps to TO. Any other type is matched by its string form through
       * ObjectsUtil.enumFromString, with TO passed as the fallback.
       */
      public static final SupportedRecipientType forBuiltInType(javax.mail.Message.RecipientType type) {
         if (type == null) {
            return TO;
         } else {
            return ObjectsUtil.enumFromString(SupportedRecipientType.class, type.toString(), TO);
         }
      }

      public final javax.mail.Message.RecipientType getBuiltInType() {
         return builtInType;
      }

      /**
       * applySingle calls addRecipient and applyMultiple calls addRecipients on the target,
       * passing this constant as the type; the NewMailEntry overloads do the same on a mail entry.
       */
      public final void applySingle(Message message, String address) throws AddressException {
         message.addRecipient(address, this);
      }

      public final void applyMultiple(Message message, String addresses) throws AddressException {
         message.addRecipients(addresses, this);
      }

      public final void applySingle(NewMailEntry newMailEntry, String address) throws AddressException {
         newMailEntry.addRecipient(address, this);
      }

      public final void applyMultiple(NewMailEntry newMailEntry, String addresses) throws AddressException {
         newMailEntry.addRecipients(addresses, this);
      }

   }

   public abstract InternetAddress getFrom();

   public abstract List<InternetAddress> getRecipients(SupportedRecipientType type);

   public abstract InternetAddress getReplyTo();

   public abstract String getSubject();

   public abstract String getMessageID() throws MessagingException;

   public abstract String getBodyText();

   public abstract String getBodyHtml();

   public abstract EmailHeaders getHeaders();

   public abstract void setFrom(String addressOrAddresses) throws AddressException;

   public abstract void setReplyTo(String addressOrAddresses) throws AddressException;

   public abstract void addRecipient(String addressOrAddresses, SupportedRecipientType type) throws AddressException;

   public abstract void addRecipients(String addressOrAddresses, SupportedRecipientType type) throws AddressException;

   public abstract void setSubject(String subject);

   public abstract void setBodyText(String text);

   public abstract void setBodyText(FileInfo file);

   public abstract void setBodyHtml(String html);

   public abstract void setBodyHtml(FileInfo file);

   public abstract void addBodyPart(String contentType, String text, Map<String, String> headers);

   /** @return whether added */
   public abstract boolean addAttachment(FileInfo file, boolean embedded);

   /** @return number of added files */
   public final int addAttachments(IncludeManager.IncludedFiles includedFiles) {
      // Embedded files are offered first with embedded set to true, then the other files with
      // false. Only files for which addAttachment returns true are counted; for example, 2
      // embedded and 3 other files with one refusal give 4.
      int added = 0;
      for (FileInfo tractionFile : includedFiles.getEmbeddedFiles()) {
         if (addAttachment(tractionFile, true)) {
            added++;
         }
      }
      for (FileInfo tractionFile : includedFiles.getOtherFiles()) {
         if (addAttachment(tractionFile, false)) {
            added++;
         }
      }
      return added;
   }

   public abstract void send() throws MessagingException;

   public abstract void writeTo(OutputStream out) throws MessagingException, IOException;

   public abstract void addHeader(Header header) throws MessagingException;

   public abstract void setHeader(Header header) throws MessagingException;

   public abstract ReadyToSend getReadyToSend() throws MessagingException;

   public abstract void abort();
}
