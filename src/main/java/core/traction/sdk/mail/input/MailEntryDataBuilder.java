/*
 * Builds a MailEntryData from a JavaMail message. createInstance fills it in fixed steps: basic
 * fields, sender and author, recipients, then body and attachments. An exception from any step is
 * kept as fatalException instead of being thrown, so callers must check hadFatalException; the
 * partly filled data is still returned and the caller must close it. The order matters because
 * populateHeaders reads headers cached from the copy of the message that populateBasic stores.
 */
package core.traction.sdk.mail.input;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.mail.PartProcessor;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.mail.MailboxReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import tsi.config.MimeTypeManager;

public final class MailEntryDataBuilder {
   private final MimeMessage msg;
   private final MailEntryData ms;
   private final boolean imported;
   private Exception fatalException;

   public static final MailEntryDataBuilder createInstance(MimeMessage msg, boolean imported) {
      final MailEntryData ms = new MailEntryData();
      try {
         MailEntryDataBuilder builder = new MailEntryDataBuilder(msg, ms, imported);
         builder.populateMailEntryData();
         return builder;
      }
      catch (RuntimeException e) {
         // Closes the half-built data before rethrowing, so any temp files it made are deleted.
         IOUtil.close(ms);
         throw e;
      }
   }
   
   private MailEntryDataBuilder(MimeMessage msg, MailEntryData ms, boolean imported) {
      this.msg = msg;
      this.ms = ms;
      this.imported = imported;
   }

   public final boolean hadFatalException() {
      return (fatalException != null);
   }
   
   public final Exception getFatalException() {
      return fatalException;
   }
   
   public final MailEntryData getMailEntryData() {
      return ms;
   }
   
   private final void populateMailEntryData() {
      try {
         populateBasic();
         populateSender();
         populateHeaders();
         processBody();
      }
      catch (Exception e) {
         fatalException = e;
      }
   }

   private final void populateBasic() throws MessagingException {
      ms.imported = imported;
      // A copy: the mail thread's poster posts the messages after the mailbox is closed, which drops a POP3 message's
      // headers and content.
      ms.origMsg = new MimeMessage(msg);
      ms.subject = msg.getSubject();
      ms.sentDate = msg.getSentDate();
   }
   
   private final void populateSender() throws MessagingException {
      // Set when the From header could not be parsed, so the "no sender" warning is not logged a
      // second time.
      boolean error = false;
      try {
         Address from[] = msg.getFrom();
         if (from == null) ms.from = null;
         else ms.from = Arrays.asList(from);
      }
      catch (AddressException e) {
         error = true;
         Debug.logWarning(Debug.mail, e, "Unable to retrieve sender (from address) from this message");
      }
      
      if (CollectionsUtil.isNullOrEmpty(ms.from)) {
         if (!error) {
            Debug.logWarning("No sender could be determined for this message. Using Visitor as the author user.");
         }
         // A dummy address and the Visitor user stand in for the missing sender, so later code
         // always finds a sender address and an author.
         ms.from = ImmutableList.of(MailUtil.getDummyEmailAddress());
         ms.setAuthor(Engine.atoms.getVisitorUser());
      }
      else {
         ms.setAuthor(getSendingUser());
      }
   }
   
   private final void populateHeaders() {
      ms.to = MailUtil.getRecipients(msg, Message.RecipientType.TO);
      ms.cc = MailUtil.getRecipients(msg, Message.RecipientType.CC);
      ms.bcc = MailUtil.getRecipients(msg, Message.RecipientType.BCC);
      // With no Bcc header, bcc is filled from the other recipient headers, minus every address
      // already in To or Cc.
      if (ms.bcc == null) {
         // no bcc: use the other recipients found in the headers
         Set<Address> toAndCc = new LinkedHashSet<Address>();
         CollectionsUtil.copy(ms.to, toAndCc);
         CollectionsUtil.copy(ms.cc, toAndCc);
         ms.bcc = MailUtil.getOtherRecipients(ms.getEmailHeaders());
         if (ms.bcc != null) ms.bcc.removeAll(toAndCc);
      }      
   }
   
   private final void processBody() throws MessagingException, IOException {
      // Resets numbering so this message's attachments count from 1.
      ms.attachmentNumber = 1;
      PartProcessor.processBody(msg, ms, true);
      // With no recognisable body, an empty HTML body is added and the HTML flags are set, so
      // later code always has a body to use.
      if (ms.parts.getBody() == null) {
         try {
            Debug.logWarning("Found a message with no recognizable body from sender " + Arrays.toString(msg.getFrom()));
         }
         catch (MessagingException e) {
            Debug.logWarning("Found a message with no recognizable body (could not retrieve sender).");
         }
         // Use an empty, html body.
         ms.addBody(MimeTypeManager.MIME_TYPE_HTML, "");
         ms.setIsHTML(true);
         ms.setMimeType(MimeTypeManager.MIME_TYPE_HTML);
      }      
   }
   
   private final User_ getSendingUser() {
      // Looks up the user by the raw form of the first From address.
      String lookupAddress = ms.getSenderAddress();
      User_ sendingUser = MailboxReader.whoami(lookupAddress);
      Debug.mail.println("FROM: ", lookupAddress, " => ", sendingUser);
      return sendingUser;
   }
}
