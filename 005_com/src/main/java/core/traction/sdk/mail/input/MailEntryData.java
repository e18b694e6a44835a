/*
 * Collects what is parsed from one received message: addresses, subject, body parts, attachments,
 * headers, the resolved author and a running list of non-fatal errors. Headers arrive one line at
 * a time through addHeaderLine, which keeps the raw line and, when it splits, adds to an ordered
 * header list and a lower-cased name map. getEmailHeaders returns a new ReceivedMailHeaders view
 * over those two. Directive code edits the subject through getSubjectSearchTextProvider, which
 * cuts matched text out with cutOutMatched. setAuthor must come before getSecurityManager, and the
 * bounce recipient is worked out on first request.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.EmailHeader;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.EmailHeaderIterator;
import com.bralatix.sdk.mail.MailMessageData;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.UserContext_;
import tsi.util.MsgData;

public class MailEntryData implements   MailMessageData, HeaderLabelRule.MessageAddressData  {
	
	public final static String cutOutMatched(MatchResult match, String str) {
		StringBuilder subBuf = new StringBuilder();

		String before = str.substring(0, match.start()).trim();
		if (before.length() != 0) subBuf.append(before);
		
		String after = str.substring(match.end(), str.length());
		
		if (after.length() != 0) {
			if (before.length() != 0) subBuf.append(" ");
			subBuf.append(after);
		}
		
		return subBuf.toString();
	}
	
	/**
	 * A view over parsedHeaders and parsedHeaderMap that is also its own iterator, so iterator()
	 * hands back the same cursor and reset starts it over. Names are looked up lower-cased, so
	 * lookups ignore case.
	 */
	private final class ReceivedMailHeaders implements EmailHeaders, EmailHeaderIterator {

		private Iterator<EmailHeader> iter = parsedHeaders.iterator();
		
		@Override
		public String getHeader(String key) {
			ArrayList<String> hdrs = parsedHeaderMap.get(StringUtils.lowerCase(key));
			// Only the first value of a repeated header is returned; null when the header never
			// arrived.
			if (hdrs != null) return hdrs.get(0);
			return null;
		}

		@Override
		public final List<String> getHeaders(String header) {
			// Returns the stored list itself, not a copy, or null when the header is absent.
			return parsedHeaderMap.get(StringUtils.lowerCase(header));
		}
		
		@Override
		public final InternetAddress[] getAddresses(String headerName) {
			// Parses only the first value of the header. On a parse error the warning goes to the
			// mail-header debug stream with a stack trace when that stream is enabled, otherwise
			// as one line to the main log, and null is returned.
			String headerValue = getHeader(headerName);
			try {
				return MsgData.parseAddresses(headerValue);
			}
			catch (AddressException e) {
				if (Debug.mailheader.enabled()){
					Debug.mailheader.println("[WARNING] Unable to parse email addresses in the header '",headerName,": ", headerValue,"' :");
					e.printStackTrace(Debug.mailheader);
				}
				else Debug.log.println("[WARNING] Unable to parse email addresses in the header '" + headerName + ": " + headerValue + "' :" + e.getMessage());

				return null;
			}
		}

		@Override
		public final EmailHeaderIterator iterator() {
			return this;
		}

		@Override
		public final EmailHeader nextEmailHeader() {
			return iter.next();
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void reset() {
			iter = parsedHeaders.iterator();
		}

		@Override
		public final boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public final EmailHeader next() {
			return nextEmailHeader();
		}
		
		@Override
		public final int size() {
			return parsedHeaders.size();
		}
	}
	
	/**
	 * Maps each lower-cased header name to its values in arrival order; filled only by
	 * addHeaderLine.
	 */
	private final Map<String, ArrayList<String>> parsedHeaderMap = new ConcurrentHashMap<String, ArrayList<String>>();
	private final List<EmailHeader> parsedHeaders = new Vector<EmailHeader>();
	
	public Address[] from = null;
	public Address[] to = null;
	public Address[] cc = null;
	public Address[] bcc = null;
	public Address[] replyto = null;
	public String subject = null;

	public String mimeType = "text/plain";
	public boolean isHTML = false;
	public Date sentDate;
	public Date emaildate;

	public Message origMsg = null;
	
	public MessageParts_ parts = new MessageParts_();
	
	/**
	 * Next number handed out by getNextFileNumber; starts at 1.
	 */
	public int attachmentNumber = 1;
	private User_ authorUser = null;
	private UserContext authorUserContext;
	
	public boolean imported = false;
	public ArrayList<FileData> attachments = new ArrayList<FileData>();
	/**
	 * Raw header lines exactly as given, including any that could not be split.
	 */
	private final ArrayList<String> headers = new ArrayList<String>();
	public NewReceivedMailEntry mess = null;
	public String nonfatalerror = "";
	public int errorCount = 0;
	/**
	 * Cache for getBounceMessageRecipient; stays null while no candidate address is found.
	 */
	private String bounceMessageRecipient;
	
	/**
	 * Builds a one-line summary in the form "{Message-ID: ...; from: addr -> author (id);
	 * destination: project (id); subject: ...}", with placeholders for unset parts.
	 */
	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();

		ret.append("{");
		
		ret.append("Message-ID: ");
		String messageId = getEmailHeaders().getHeader("Message-ID");
		if (StringUtils.isBlank(messageId)) ret.append("(unknown)");
		else ret.append(messageId);		
		ret.append("; ");

		ret.append("from: ");
		String senderAddr = getSenderAddress();
		if (senderAddr == null) ret.append("[not set]");
		else ret.append(senderAddr);
		
		ret.append(" -> ").append(getAuthorToString()).append("; ");
		
		ret.append("destination: ").append(getPostProjectToString()).append("; ");
		
		ret.append("subject: ");
		if (subject == null) ret.append("[not set]");
		else ret.append(subject);
		
		ret.append("}");
		
		return ret.toString();
	}

	private final String getPostProjectToString() {
		// Treats a missing entry, a null project and an invalid project alike as unset.
		if (mess == null) return "[no project set]";
		Project project = mess.getProject();

		if (project == null || !project.isValid()) return "[no project set]";
		
		return mess.getProject().getName() + " (" + mess.getProject().getId() + ")";
	}

	private final String getAuthorToString() {
		if (authorUser == null) return "[unknown user]";
		
		return authorUser.getName() + " (" + authorUser.getId() + ")";
	}
	
	/**
	 * Returns the address (ONLY the address!) of the first sender in this
	 * message, or null if no sender is set.
	 * 
	 * This method takes care of dealing with any 'personal' or 'real' name that
	 * may have been specified on the from line.
	 * **/
	public final String getSenderAddress() {
		// Only from[0] counts, and its friendly-name encoding is stripped down to the bare
		// address.
		if (ArrayUtils.isEmpty(from)) return null;
		return MailUtil.getRawAddressFromFriendlyEncoding(from[0].toString());
	}
	
	@Override
	public boolean alreadySetBody() {
		return parts.getBody()!=null;
	}

	public int getErrorCount(){
		return errorCount;
	}
	
	public String getNonFatalErrors(){
		return nonfatalerror;
	}
	
	public boolean hasNonFatalErrors(){
		return errorCount!=0;
	}
	
	@Override
	public void addNonFatalError(String error){
		// Two calls with "a" then "b" leave the text as "1. a<br>2. b<br>" and errorCount at 2,
		// which is what hasNonFatalErrors tests.
		errorCount++;
		nonfatalerror += errorCount + ". " + error + "<br>";
	}
	
	public final void addAttachment(FileData fd){
		attachments.add(fd);
	}
	
	public final void addHeaderLine(final String headerLine){
		// The raw line is kept even when it cannot be split; only a split line reaches
		// parsedHeaders and the map.
		headers.add(headerLine);
		Header result = MailUtil.splitMailHeaderString(headerLine);
		if(result != null){
			String headerName = result.getName();
			String headerValue = result.getValue();
			parsedHeaders.add(new EmailHeader(headerName, headerValue));
			// The key is lower-cased so getHeader works case-insensitively, while parsedHeaders
			// keeps the original name.
			ArrayList<String> mapList = parsedHeaderMap.get(StringUtils.lowerCase(headerName));
			if(mapList == null){
				mapList = new ArrayList<String>();
				parsedHeaderMap.put(StringUtils.lowerCase(headerName), mapList);
			}
			mapList.add(headerValue);
		}
	}

	public final Iterable<String> getHeaderLines(){
		// Returns a copy, so callers cannot change the stored lines.
		return new ArrayList<String>(headers);
	}
	
	public final String dumpHeadersForBounceMessage(){
		return new MsgData(getEmailHeaders(), true, false, false).createItem();
	}

	// MailMessageData Interface Methods

	@Override
	public final Address[] getFrom() {
		return from;
	}
	@Override
	public final Address[] getTo() {
		return to;
	}
	@Override
	public final Address[] getCc() {
		return cc;
	}
	@Override
	public final Address[] getBcc() {
		return bcc;
	}

	@Override
	public final void addFile(FileData attachment) {
		addAttachment(attachment);
	}
	@Override
	public final boolean addBody(String mimeType, String body) {
		return getParts().addBody(mimeType, body);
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
		this.mimeType = mimeType;
	}

	@Override
	public final int getNextFileNumber() {
		// Post-increment: the first call returns 1, the next returns 2, and so on.
		return attachmentNumber++;
	}	

	public final EmailHeaders getEmailHeaders() {
		// Each call makes a new view whose iterator starts at the first header.
		return new ReceivedMailHeaders();
	}
	
	public final Directive.SearchTextProvider getSubjectSearchTextProvider() {
		return new Directive.SearchTextProvider() {

			@Override
			public final String getText() {
				// Reads the subject field on every call, so the text reflects earlier cuts.
				return subject;
			}

			@Override
			public final void updateSearchText(Directive.MatchSource removeSource) {
				// Replaces the subject with the matched text cut out. The match offsets must refer
				// to the current subject, and later getText calls see the shorter text.
				subject = cutOutMatched(removeSource.getMatchResult(), subject);
			}
		};
	}
	/**
	 * Lazily determined from the Return-Path header, then Reply-To, then
	 * the first From address.
	 **/
	public final String getBounceMessageRecipient() {
		// A found recipient is cached. When none is found, the field stays null, so every call
		// searches and logs again.
		if(bounceMessageRecipient == null) fillInBounceMessageRecipient();
		return bounceMessageRecipient;
	}
	
	private final void fillInBounceMessageRecipient(){
		final String returnPath = this.getEmailHeaders().getHeader("Return-Path");
		if(returnPath != null){
			// The return path can sometimes be inaccurate.  Ignore it if it's somehow misformated.
			final Address[] fromReturnPath = this.getEmailHeaders().getAddresses("Return-Path");
			if(fromReturnPath != null && fromReturnPath.length > 0){
				bounceMessageRecipient = fromReturnPath[0].toString();
				return;
			}
		}
		final Address[] fromReplyTo = this.getEmailHeaders().getAddresses("Reply-To");
		if(fromReplyTo != null && fromReplyTo.length > 0){
			bounceMessageRecipient = fromReplyTo[0].toString();
			return;
		}
		// All three sources store the address's toString form, unlike getSenderAddress, which
		// strips it to the bare address.
		if(!ArrayUtils.isEmpty(from)){
			bounceMessageRecipient = from[0].toString();
			return;
		}
		// When nothing usable is found and mail debugging is on, the three headers are dumped to
		// show why.
		if(Debug.mail.enabled()){
			Debug.mail.println("No bounce message recipient?");
			StringBuilder buffer = new StringBuilder();
			MailUtil.dumpNamedHeaders(buffer, this.getEmailHeaders(), "Return-Path");
			buffer.append("\n");
			MailUtil.dumpNamedHeaders(buffer, this.getEmailHeaders(), "Reply-To");
			buffer.append("\n");
			MailUtil.dumpNamedHeaders(buffer, this.getEmailHeaders(), "From");
			Debug.mail.println(buffer);
		}		
	}

	public final void setAuthor(User_ authorUser) {
		this.authorUser = authorUser;
		// Builds the user context at the same time; getSecurityManager depends on it and throws
		// NullPointerException if setAuthor was never called.
		authorUserContext = UserContext_.forUser( authorUser);
	}

	public final TractionSecurityManager_ getSecurityManager() {
		return (TractionSecurityManager_)authorUserContext.getSecurityManager();
	}

	public final boolean hasAuthor() {
		if (authorUser == null) return false;
		return true;
	}

	public final User_ getAuthor() {
		return authorUser;
	}
}
