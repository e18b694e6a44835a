/*
 * Holds one incoming e-mail message after parsing: its addresses, subject, dates, body parts,
 * attachments, labels, author and non-fatal errors. Attachment content arrives through
 * addAttachment, which copies and numbers the metadata, names the file and saves a temp file.
 * Every temp file made here, and every attachment handed in, is tracked in TempFiles until close()
 * deletes them all, so every instance must be closed. Headers and the bounce recipient are worked
 * out on first use and cached. setAuthor must run before getSecurityManager, which reads the user
 * context that setAuthor creates.
 */
package core.traction.sdk.mail.input;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.mail.MailMessageData;
import com.bralatix.sdk.mail.RenderableEmailHeaders;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.MatchResult;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.config.MimeTypeManager;
import tsi.sdk.TractionSecurityManager_;

/**
 * MailEntryData holds one e-mail message.
 * Beware: this not only stores data, but has also some helper functions.
 */
public class MailEntryData implements MailMessageData, HeaderLabelRule.MessageAddressData {
   // sender
   public List<javax.mail.Address> from;

   // all recipients
   public List<javax.mail.Address> to;

   /**
    * The getters return these lists as they are, so any of them may be null.
    */
   public List<javax.mail.Address> cc;
   public List<javax.mail.Address> bcc;

   // Reply-To addresses
   public List<javax.mail.Address> replyto;

   // contains subject
   public String subject;
   /**
    * Stays plain text unless addBody accepts an HTML body or setMimeType is called.
    */
   public String mainBodyContentType = MimeTypeManager.MIME_TYPE_PLAIN_TEXT;
   public boolean isHTML;
   public java.util.Date sentDate;
   public java.util.Date emaildate;

   // this is the JavaMail message
   public MimeMessage origMsg;

   // the parts of the message
   public MessageParts_ parts = new MessageParts_();
   /**
    * The next number handed out by getNextAttachmentNumber; the first attachment gets 1.
    */
   public int attachmentNumber = 1;

   // never access this directly: call getAuthor() or getSecurityManager() instead
   // if there's a sender, this will be set to the matching user from the sender's e-mail address
   private User_ authorUser = null;

   /**
    * Null until setAuthor runs; getSecurityManager reads it without checking.
    */
   private UserContext authorUserContext;

   public boolean imported = false;

   public NewReceivedMailEntry mess = null;

   // non-fatal errors collected for this message
   public String nonfatalerror = "";
   /**
    * Counts addNonFatalError calls and also numbers each entry in nonfatalerror.
    */
   public int errorCount = 0;
   
   /**
    * The {@link #close()} method must be called to delete these.
    */
   private final JavaUtil.CleanupTargetWrapper<TempFiles> tempFiles =
       JavaUtil.CleanupTargetWrapper.create(this, new TempFiles());
   
   /**
    * all holds every temp file saved by createTempFile, including ones that reported an error;
    * attachments holds only the files accepted as attachments, including ones passed in
    * ready-made, so a file can sit in both lists.
    */
   private static final class TempFiles implements AutoCloseable {
      private final List<TempFile> all = new ArrayList<>();
      private final List<TempFile> attachments = new ArrayList<>();
      @Override
      public final void close() {
         FileUtil.deleteTemporaryFiles(attachments);
         FileUtil.deleteTemporaryFiles(all);
      }
   }

   public MailEntryData() { }
   
   @Override
   public final String toString() {
      // Builds a one-line summary such as "{Message-ID: <id>; from: a@x -> Name (7); destination:
      // Project (3); subject: Hi}", with a bracketed placeholder for each part that is missing.
      StringBuilder ret = new StringBuilder();
      ret.append("{");
      ret.append("Message-ID: ");
      // use getEmailHeaders() instead of accessing directly in origMsg,
      // so that when origMsg is not present an empty headers object is
      // used for safety and ease of use
      String messageId = getEmailHeaders().getHeader("Message-ID");
      if (StringUtils.isBlank(messageId)) ret.append("(unknown)");
      else ret.append(messageId);
      ret.append("; ");
      ret.append("from: ");
      String senderAddr = getSenderAddress();
      ret.append(Objects.requireNonNullElse(senderAddr, "[not set]"));
      ret.append(" -> ");
      ret.append(getAuthorToString());
      ret.append("; ");
      ret.append("destination: ");
      ret.append(getPostProjectToString());
      ret.append("; ");
      ret.append("subject: ");
      ret.append(Objects.requireNonNullElse(subject, "[not set]"));
      ret.append("}");
      return ret.toString();
   }

   private final String getPostProjectToString() {
      // A missing entry and a missing or invalid project give the same placeholder.
      if (mess == null) return "[no project set]";
      Project project = mess.getProject();
      if (project == null || !project.isValid()) return "[no project set]";
      else return mess.getProject().getName()+" ("+mess.getProject().getId()+")";
   }

   private final String getAuthorToString() {
      if (this.authorUser == null) return "[unknown user]";
      else return this.authorUser.getName()+" ("+this.authorUser.getId()+")";
   }

   /**
    * Get the actual e-mail address from the sender.
    */
   public final String getSenderAddress() {
      // Only the first From address is used, turned from its friendly form into the raw address;
      // null or empty from gives null.
      if (CollectionsUtil.isNullOrEmpty(this.from)) return null;
      else return MailUtil.getRawAddressFromFriendlyEncoding(this.from.getFirst().toString());
   }

   // this can be used to find out if addBody has been called
   @Override
   public boolean alreadySetBody() {
      return parts.getBody() != null;
   }

   public int getErrorCount() {
      return errorCount;
   }

   public String getNonFatalErrors() {
      return nonfatalerror;
   }

   public boolean hasNonFatalErrors() {

      // True exactly when at least one non-fatal error was added.
      if (errorCount>0) {
         return true;
      }

      return false;
   }

   @Override
   public void addNonFatalError(String error) {
      // Entries are numbered and joined with HTML line breaks, so two calls with "a" and "b" give
      // "1. a<br>2. b<br>".
      errorCount++;
      nonfatalerror = nonfatalerror+errorCount+". "+error+"<br>";
   }

   /**
    * Dump the headers as plain text.
    */
   public final String dumpHeadersAsText() {
      // Same headers as the bounce version, but rendered as plain text.
      return RenderableEmailHeaders.createInstance(getEmailHeaders())
            .asPseudoToken(TextFormat.TEXT_ONLY, true, true).get();
   }

   /**
    * Dump the headers as HTML, for use in bounce messages.
    */
   public final String dumpHeadersForBounceMessage() {
      return RenderableEmailHeaders.createInstance(getEmailHeaders())
            .asPseudoToken(TextFormat.HTML, true, false).get();
   }

   @Override
   public final Collection<Address> getFrom() {
       // Returned directly, not copied, so callers see and can change the live list.
       return from;
   }
    
   @Override
   public final Collection<Address> getTo() {
       return to;
   }
    
   @Override
   public final Collection<Address> getCc() {
       return cc;
   }
    
   @Override
   public final Collection<Address> getBcc() {
       return bcc;
   }


   @Override
   public final boolean addAttachment(InputStream partContent, FileData partMetadata) throws IOException {
      TempFile attachment = createTempFile(partContent, partMetadata);
      // A failed temp file is not added as an attachment, but it stays in the "all" list, so
      // close() still deletes it.
      if (attachment.hadError()) {
         addNonFatalError(attachment.getErrorMessage());
         return false;
      }
      addAttachmentImpl(attachment);
      return true;
   }

   @Override
   public final void addAttachment(TempFile attachment) {
      // A ready-made temp file is taken as it is: it is not numbered or renamed, only tracked for
      // deletion.
      addAttachmentImpl(attachment);
   }

   private final void addAttachmentImpl(TempFile attachment) {
      tempFiles.get().attachments.add(attachment);
   }

   @Override
   public final boolean addBody(String contentTypeSpec, String body) {
      boolean added = getParts().addBody(contentTypeSpec, body);
      if (added) {
         // Only an HTML body changes the flags; a non-HTML body leaves isHTML and the MIME type as
         // they were.
         if (MimeTypeUtil.isTextHtmlContentType(contentTypeSpec)) {
            this.setIsHTML(true);
            this.setMimeType(contentTypeSpec);
         }
         return true;
      }

      return false;
   }

   public final MessageParts_ getParts() {
      return parts;
   }

   @Override
   public final void setIsHTML(boolean isHTML) {
      this.isHTML = isHTML;
   }

   @Override
   public final void setMimeType(String mimeType) {
      this.mainBodyContentType = mimeType;
   }

   private final int getNextAttachmentNumber() {
      // Post-increment: returns the current number, then moves the counter on by one.
      return attachmentNumber++;
   }

   private EmailHeaders headers = null;
   
   public final EmailHeaders getEmailHeaders() {
      // make sure we have a non-null email header instance,
      // as this is what is most commonly expected
      if (headers == null) {
         // Created once from origMsg and cached; setting origMsg later does not refresh it.
         headers = MailUtil.createEmailHeaders(origMsg);
      }
      return headers;
   }
   
   public final Directive.SearchTextProvider getSubjectSearchTextProvider() {
       // Lets directives match against the subject; updateSearchText rewrites the subject field
       // itself, so later directives see the shortened text.
       return new Directive.SearchTextProvider() {
           @Override
           public final String getText() {
               return subject;
           }
        
           @Override
           public final void updateSearchText(Directive.MatchSource removeSource) {
               subject = cutOutMatched(removeSource.getMatchResult(), subject);
           }
       };
   }

   public static final String getAttachmentFileName(FileData partMetadata) {
       // A null file name becomes empty; encoded words are decoded, and on a decoding failure the
       // raw name is kept and a warning is logged. A blank name then falls back to a default name
       // built from the part number.
       String fileName = StringUtils.defaultString(partMetadata.getFilename());
       if (!fileName.isBlank()) {
           try { 
               fileName = MimeUtility.decodeText(fileName);
           } catch (UnsupportedEncodingException e) {
               Debug.logWarning(Debug.mail, e, "Unable to decode mail attachment file name: " + fileName);
           }
       }
       return JavaFileUtil.getValidNormalizedFileName(fileName, () -> getDefaultAttachmentBaseName(partMetadata.getNumber()), partMetadata.getContentType(), true);
   }

   public final static String cutOutMatched(MatchResult match, String text) {
       // Only the text before the match is trimmed. For "Re: [ops] disk full" with the match
       // "[ops] " (start 4, end 10), before is "Re:" and after is "disk full", giving "Re: disk
       // full"; a match at the very start leaves just the text after it.
       StringBuilder subBuf = new StringBuilder();
       String before = text.substring(0, match.start()).trim();
       if(!before.isEmpty()) {
           subBuf.append(before);
       }
       String after = text.substring(match.end());
       if (!after.isEmpty()) {
           if (!before.isEmpty()) {
               subBuf.append(" ");
           }
           subBuf.append(after);
       }
       return subBuf.toString();
   }

   private static final String getDefaultAttachmentBaseName(int number) {
       // A negative number, such as a part with no number, gives plain "attachment".
       if (number >= 0) {
           return "attachment-" + number;
       }
       return "attachment";
   }
   
   // recipient for bounce messages, determined lazily
   private String bounceMessageRecipient = null;
   
   public final String getBounceMessageRecipient() {
       // If no recipient is found, the field stays null, so every later call repeats the lookup
       // and logs the warning again.
       if(bounceMessageRecipient == null) {
           fillInBounceMessageRecipient();
       }
       return bounceMessageRecipient;
   }
   
   private final void fillInBounceMessageRecipient() {
       // First, see if there's a Return-Path
       List<? extends InternetAddress> fromReturnPath = getEmailHeaders().getAddresses("Return-Path");
       if (!CollectionsUtil.isNullOrEmpty(fromReturnPath)) {
           bounceMessageRecipient = fromReturnPath.getFirst().toString();
           return;
       }

       // Failing that, go with Reply-To
       List<? extends InternetAddress> fromReplyTo = getEmailHeaders().getAddresses("Reply-To");
       if (!CollectionsUtil.isNullOrEmpty(fromReplyTo)) {
           bounceMessageRecipient = fromReplyTo.getFirst().toString();
           return;
       }
      
       // Otherwise, from is the best we have
       if (CollectionsUtil.isNullOrEmpty(this.from)) {
           debugLogForMissingBounceMessageRecipient();
           return;
       }
            
       bounceMessageRecipient = this.from.getFirst().toString();
   }
   
   private final void debugLogForMissingBounceMessageRecipient() {
       Debug.logWarning("Failed to find a recipient for a bounce message in Return-Path, Reply-To or From (" 
                                + getEmailHeaders().getHeader("Message-ID") + ")");
       // The warning is always logged; the header dump is built only when the mail debug channel
       // is enabled.
       if (!Debug.mail.enabled()) return;
       else {
           StringBuilder buffer = new StringBuilder();
           MailUtil.dumpNamedHeaders(buffer, getEmailHeaders(), "Return-Path");                         
           buffer.append("\n");
           MailUtil.dumpNamedHeaders(buffer, getEmailHeaders(), "Reply-To");                         
           buffer.append("\n");
           MailUtil.dumpNamedHeaders(buffer, getEmailHeaders(), "From");
           Debug.mail.println(buffer);
       }
   }

   public final void setAuthor(User_ authorUser) {
      this.authorUser = authorUser;
      // Sets the user and the user context together, so the two always describe the same user.
      this.authorUserContext = OtherUserContext.forUser(authorUser);
   }

   public final TractionSecurityManager_ getSecurityManager() {
       return authorUserContext.getSecurityManager();
   }

   public final boolean hasAuthor() {
      if (this.authorUser==null) return false;
      else return true;
   }

   public final User_ getAuthor() {
      return this.authorUser;
   }

   private final TempFile createTempFile(InputStream content, FileData metadata) throws IOException {
      // Works on a copy so the caller's metadata is not changed; the number is set before the name
      // so a nameless third attachment gets the base name "attachment-3".
      metadata = metadata.getCopy();
      metadata.setNumber(getNextAttachmentNumber());
      // give all files a name even if it's just attachment-N
      metadata.setFilename(getAttachmentFileName(metadata));
      // Content-Base is only logged; it plays no part in storing the file.
      if (StringUtils.isNotBlank(metadata.getContentBase())) {
         Debug.mail.println(
             "Content-Base mentioned in part for attachment ", metadata.getFilename(), ": ", metadata.getContentBase());
      }
      // The file's extension comes from the part's content type, and the current author is passed
      // along with the content.
      TempFile tempFile = Engine.files.createNewTempFile(
          new FileFactory.SimpleTempFileParameters(
              content, metadata, false, getAuthor(),
              "mail-attachment", MimeTypeManager.getExtFromMimeType(metadata.getContentType())));
      tempFile.save();
      // Tracked as soon as it is saved, so close() deletes it even if the caller then rejects it.
      tempFiles.get().all.add(tempFile);
      return tempFile;
   }

   public final List<TempFile> getAttachments() {
      // A snapshot; later attachments do not show up in the returned list.
      return ImmutableList.copyOf(tempFiles.get().attachments);
   }
   
   @Override
   public final void close() {
      // Deletes all tracked temp files through the cleanup wrapper.
      tempFiles.close();
   }
   
   /**
    * Keeps labels in the order they were added and drops duplicates.
    */
   private final Set<String> labels = new LinkedHashSet<>();
   
   @Override
   public final void addLabel(String labelRsString) {
      labels.add(labelRsString);
   }
   
   public final Set<String> getLabels() {
      return ImmutableSet.copyOf(labels);
   }
}
