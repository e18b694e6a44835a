/*
 * Builds a MIME email from addresses, a subject, body texts, extra body parts, typed parts and
 * file attachments, then writes it to a stream or sends it over SMTP using the server's settings.
 * A factory reads the server data once, checks the SMTP host, and creates a JavaMail Session and a
 * MimeMessage through a provider function. Most mutators only record values in this object's
 * fields and lists; setHeader and addHeader write straight to the MimeMessage. Content is
 * assembled only in prepareMessage, called by writeTo and tsi_send. That step copies recorded
 * headers in, gives each attachment a content ID, rewrites matching URLs in the HTML body to cid
 * references and builds the multipart tree, so every setter must run before writeTo or send.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import tsi.admin.ServerAdmin;
import tsi.util.MimeUtil;

public final class MailMessage extends  SmtpMessage  
{
	/**
	 * Typed parts from addPart; when this holds exactly one entry and there is no body text, HTML
	 * or other body part, that entry becomes the whole message content instead of a multipart.
	 */
	private final List<MimePart> mimeParts = new ArrayList<MimePart>();
	/**
	 * Parallel to recipientAddressTypes: entry i here pairs with entry i there. addAddr appends to
	 * both together and flushHeaders reads both by the same index, so the two lists must stay the
	 * same length.
	 */
	private final List<InternetAddress> 					recipientAddresses= new ArrayList<InternetAddress>();
	private final List<Message.RecipientType> 	recipientAddressTypes= new ArrayList<Message.RecipientType>();

	/**
	 * Host name trimmed by createWithSettings; tsi_send uses it for the explicit connect when SMTP
	 * authentication is on.
	 */
	private final String smtpServer;
	private final Session  session;
	private final MimeMessage mimeMessage;
	
	/**
	 * Snapshot of server data and of the forExchange55 flag, taken once when the factory runs.
	 */
	private final CurrentSettings currentSettings;
	private InternetAddress fromAddress=null;
	private InternetAddress replyToAddress=null;
	
	/**
	 * Each non-null body counts as one body part in getBodyPartsCount; an empty string still
	 * counts. bodyHtml is rewritten in place by replaceUrlsInHtmlBody.
	 */
	private String bodyText=null;
	private String bodyHtml=null;
	
	/**
	 * Null leaves the Subject header untouched in flushHeaders.
	 */
	private String subject=null;
	
	/**
	 * Extra bodies from addBodyPart, placed after the plain and HTML bodies.
	 */
	private List<BodyPartData> otherBodyParts=new ArrayList<BodyPartData>();
	
	/**
	 * Holder for one extra body; headers may be null, meaning no extra headers.
	 */
	private static final class BodyPartData
	{
		private final String mimeType;
		private final String body;
		private final Map<String,String> headers;
		
		private BodyPartData(final String mimeType, final String body, final Map<String,String> headers)
		{
			this.mimeType=mimeType;
			this.body=body;
			this.headers=headers;
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public String getBody()
		{
			return body;
		}

		public Map<String,String> getHeaders()
		{
			return headers;
		}
	}
	
	private MailMessage(final String smtpServer, final CurrentSettings currentSettings, final Session session, final MimeMessage mimeMessage)
	{
		this.smtpServer=smtpServer;
		this.session=session;
		this.mimeMessage=mimeMessage;
		this.currentSettings=currentSettings;
	}
	
	/**
	 * Read when the constructor runs; the boolean property defaults to false when absent.
	 */
	private final static class CurrentSettings
	{
		private final ServerDataInterpreter					serverData;
		private final boolean													forExchange55;

		public CurrentSettings()
		{
			this.serverData=ServerAdmin.getServerDataInterpreter();
			this.forExchange55=SimpleProperties.loadBoolean(serverData.getPropertiesWithDefaults(),"mail_for_exchange_55",false);
		}

		public final ServerDataInterpreter getServerData(){return serverData;}
		public final boolean isForExchange55(){return forExchange55;}
	}
	
	private static final class MailMessageProviderC implements Function<Session,MimeMessage>
	{
		@Override
		public final MimeMessage apply (final Session session)
		{
			return new MimeMessage(session);
		}
	}
	
	/**
	 * Used by the no-argument factory; callers can pass another function to supply the MimeMessage
	 * for the new session.
	 */
	public static final Function<Session,MimeMessage> DEFAULT_MIME_MESSAGE_PROVIDER=new MailMessageProviderC();
	
	/**
	 * Turns on session debug output, but tsi_send sets debug again from Debug.mailserver before
	 * sending, which can switch it back off.
	 */
	public static final MailMessage createForDebugging()
	{
		final MailMessage msg=createWithDefaultSmtpSettings();
		msg.session.setDebug(true);
		return msg;
	}
	
	public static final MailMessage createWithDefaultSmtpSettings()
	{ return createWithDefaultSmtpSettings(DEFAULT_MIME_MESSAGE_PROVIDER); }
	
	public static final MailMessage createWithDefaultSmtpSettings(final Function<Session,MimeMessage> provider)
	{ return createWithSettings(new CurrentSettings(), provider); }
	
	/**
	 * Maps 2 to CC, 3 to BCC and every other value, including 0, 1 and negatives, to TO;
	 * cvtTypeInverse maps back to 2, 3 or 1, so a round trip of 5 gives 1.
	 */
	public static final Message.RecipientType cvtType(final int addrtype)
	{
		switch(addrtype)
		{
			case(2):
				return Message.RecipientType.CC;
			case(3):
				return Message.RecipientType.BCC;
			default:
				return Message.RecipientType.TO;
		}
	}
	
	public static final int cvtTypeInverse(final Message.RecipientType addrtype)
	{
		if (addrtype.equals(Message.RecipientType.CC))
			return 2;
		else if (addrtype.equals(Message.RecipientType.BCC))
			return 3;
		else
			return 1;
	}
	
	/**
	 * The host is trimmed before the check, so a host of "  " becomes "" and requireSmtpServer
	 * throws MailConfigurationException. Session.getInstance gives a new session rather than the
	 * shared default one.
	 */
	private static final MailMessage createWithSettings(final CurrentSettings currentSettings, final Function<Session,MimeMessage> provider)
	{
		final ServerDataInterpreter serverData=currentSettings.getServerData();
		String              smtpServer=serverData.getSMTPserver();
		if (smtpServer != null)
			smtpServer=smtpServer.trim();
		final Properties  connectionProps=getConnectionProperties(smtpServer, serverData);
		
		final Session  session=Session.getInstance(connectionProps, null);
		session.setDebug(Debug.mailserver.enabled());
		return new MailMessage(smtpServer,currentSettings,session,provider.apply(session));
	}

	private static final Properties getConnectionProperties(final String smtpServer, final ServerDataInterpreter serverProps)
	{
		requireSmtpServer(smtpServer);
		final Properties  connectionProps=new Properties();
		ConnectionProperties.setSmtpConnectionProperties(smtpServer, serverProps, connectionProps);
		return connectionProps;
	}

	private static final void requireSmtpServer(final String smtpServer)
	{
		if (smtpServer == null || smtpServer.equals(""))
			throw new MailConfigurationException(i18n.core("To_send_email_from_Traction_you_need_to_specify_an_SMTP_server_This_can_be_done_in")+i18n.core("Server_Setup")+i18n.core("Please_contact_your_server_administrator"));
	}
	
	/**
	 * Null becomes "". Text containing '<' is wrapped in a body element and passed through the
	 * plain-text transformer to strip markup. Then CR and LF become spaces, runs of whitespace
	 * collapse to one space and the ends are trimmed: " Re:\r\n  Hello  " becomes " Re:    Hello
	 * ", then " Re: Hello ", then "Re: Hello".
	 */
	private static final String getCleanSubject(String subject)
	{
		if (subject == null)
			return "";
		else
		{
			if (subject.indexOf("<") != -1)
			{
				subject="<body space=\"true\">"+subject+"</body>";
				subject=ThreadLocalData.getPlainTextXformer().transform(subject);
			}
			subject=subject.replaceAll("\\r|\\n"," ");
			subject=subject.replaceAll("\\s+"," ");
			return subject.trim();
		}
	}
	
	/**
	 * Omits reply-to, recipient types and bodies.
	 */
	final public String toString()
	{
		return "From: "+fromAddress+"\n"+"To: "+recipientAddresses+"\n"+"Subject: "+subject+"\n"+"Parts: "+mimeParts+"\n"+"Smtpserver: "+smtpServer+"\n";
	}
	
	/**
	 * Shows only what is already on the MimeMessage; recorded addresses and the subject appear
	 * there after flushHeaders.
	 */
	public final Enumeration<String> getRawHeaderLines() throws javax.mail.MessagingException
	{
		return MailUtil.getRawHeaderLines(mimeMessage);
	}
		
	public final void addAttachment(final Attachment attachment, final boolean related)
	{	
		final FileInfo f = attachment; // auto-convert.
		// Both overloads share the same attachment sets.
		addAttachment(f,related);
	}
	
	/**
	 * The sets are LinkedHashSet, so an equal FileInfo added twice is stored once, and insertion
	 * order decides part order. Related files go beside the body in a multipart/related part
	 * unless the forExchange55 flag is set.
	 */
	public final void addAttachment(final FileInfo fd, final boolean related)
	{
		// It's legal to add more than once
		if (related)
			attachmentsRelated.add(fd);
		else
			attachmentsOther.add(fd);
	}

	public final void addPart(Object o, String type)
	{
		mimeParts.add(MimePart.createFromTypedPart(o, type));
	}

	public final void setBodyText(String bodyText)
	{
		this.bodyText=bodyText;
	}

	public final void setBodyHtml(String bodyHtml)
	{
		this.bodyHtml=bodyHtml;
	}
	
	/**
	 * Null body or type is rejected here rather than at send time; headers may be null.
	 */
	public final void addBodyPart(final String mimeType, final String body, final Map<String,String> headers)
	{
		if (body == null)
			throw new IllegalArgumentException("null body not allowed.");
		if (mimeType == null)
			throw new IllegalArgumentException("null mimeType not allowed.");
		otherBodyParts.add(new BodyPartData(mimeType,body,headers));
	}

	public final void addTo(final String to) throws javax.mail.internet.AddressException
	{
		addAddr(to, Message.RecipientType.TO);
	}

	/**
	 * The friendly name is encoded before parsing. The InternetAddress constructor throws before
	 * either list is touched, so a bad address leaves both lists aligned.
	 */
	public void addAddr(final String addr, final Message.RecipientType type) throws javax.mail.internet.AddressException
	{
		Debug.sendmail.println("Adding address \""+addr+"\" -> \""+MailUtil.encodeFriendlyNameInAddress(addr)+"\"");
		final InternetAddress a=new InternetAddress(MailUtil.encodeFriendlyNameInAddress(addr));
		recipientAddresses.add(a);
		recipientAddressTypes.add(type);
	}
	
	/**
	 * Converts the javax address error into the SDK's AddressException, keeping the offending
	 * address.
	 */
	public final void addRecipient(final String address, final int addrtype) throws com.bralatix.sdk.mail.AddressException
	{
		try
		{
			addAddr(address,cvtType(addrtype));
		}
		catch(javax.mail.internet.AddressException e)
		{
			throw new AddressException_(address,e);
		}
	}
	
	/**
	 * Returns false and adds nothing when the user has no address.
	 */
	public final boolean addRecipient(final User user, final int addrtype) throws com.bralatix.sdk.mail.AddressException
	{
		final String address=MailUtil.getUserAddressWithFriendlyName(user);
		if (address == null)
			return false;
		addRecipient(address,addrtype);
		return true;
	}
	
	/**
	 * Splits on commas, spaces and semicolons and adds each token in turn. A bad token throws
	 * after earlier tokens were already added, so the recipient list can be left partly filled.
	 */
	public final void addRecipients(final String addrlist, final int addrtype) throws com.bralatix.sdk.mail.AddressException
	{
		final List<String> addrs =new ArrayList<String>();
		FormUtil.parseCommaSpaceSemicolonSeperatedList(addrlist, addrs, true, true);
		final int sz = addrs.size();
		for(int i = 0; i < sz; i++)
		{
			addRecipient(addrs.get(i).toString(), addrtype);
		}
	}

	/**
	 * Replaces any earlier sender; only the last call counts.
	 */
	public final void setFrom(final String from) throws javax.mail.internet.AddressException
	{
		if (Debug.sendmail.enabled())
			Debug.sendmail.println("Adding address \"", from, "\" -> \"" ,MailUtil.encodeFriendlyNameInAddress(from),"\"");
		fromAddress=new javax.mail.internet.InternetAddress(MailUtil.encodeFriendlyNameInAddress(from));
	}
	
	public final void setReplyTo(final String replyTo) throws javax.mail.internet.AddressException
	{
		if (Debug.sendmail.enabled())
			Debug.sendmail.println("Adding address \""+replyTo+"\" -> \"" ,MailUtil.encodeFriendlyNameInAddress(replyTo));
		replyToAddress=new javax.mail.internet.InternetAddress(MailUtil.encodeFriendlyNameInAddress(replyTo));
	}
	
	public final InternetAddress getReplyTo()
	{
		return replyToAddress;
	}
	
	public final InternetAddress getFrom()
	{
		return fromAddress;
	}
	
	public final void addFrom(final String from) throws com.bralatix.sdk.mail.AddressException
	{
		try
		{
			setFrom(from);
		}
		catch (javax.mail.internet.AddressException e)
		{
			throw new AddressException_(from,e);
		}
	}
	
	public final boolean addFrom(final User user) throws com.bralatix.sdk.mail.AddressException
	{
		final String address=MailUtil.getUserAddressWithFriendlyName(user);
		if (address == null)
			return false;
		addFrom(address);
		return true;
	}
	
	public final void addReplyTo(final String replyTo) throws com.bralatix.sdk.mail.AddressException
	{
		try
		{
			setReplyTo(replyTo);
		}
		catch (javax.mail.internet.AddressException e)
		{
			throw new AddressException_(replyTo,e);
		}
	}
	
	public final boolean addReplyTo(final User user) throws com.bralatix.sdk.mail.AddressException
	{
		final String address=MailUtil.getUserAddressWithFriendlyName(user);
		if (address == null)
			return false;
		addReplyTo(address);
		return true;
	}
	
	/**
	 * Cleans the text through getCleanSubject; setSubjectText below stores it unchanged, and a
	 * null there suppresses the Subject header.
	 */
	public final void setSubject(final String subject)
	{
		this.subject=getCleanSubject(subject);
	}

	public final void setSubjectText(final String subject)
	{
		this.subject=subject;
	}

	/**
	 * Returns whatever Message-ID header the MimeMessage holds now; saveChanges in writeTo or
	 * tsi_send is what sets one.
	 */
	public final String getMessageID() throws com.bralatix.sdk.mail.MessagingException
	{
		try
		{
			return mimeMessage.getMessageID();
		}
		catch (javax.mail.MessagingException e)
		{
			throw new MessagingException_(e);
		}
	}
	
	public final void send() throws com.bralatix.sdk.mail.MessagingException
	{
		try
		{
			tsi_send();
		}
		catch (javax.mail.MessagingException e)
		{
			throw new MessagingException_(e);
		}
	}

	public final void setHeader(final String name, final String value) throws com.bralatix.sdk.mail.MessagingException
	{
		try
		{
			mimeMessage.setHeader(name, value);
		}				
		catch(javax.mail.MessagingException e)
		{
			throw new MessagingException_(e);
		}
	}

	/**
	 * First value of the header, or null when the header is absent.
	 */
	public final String getHeader(final String name) throws com.bralatix.sdk.mail.MessagingException
	{
		String[] all = getHeaders(name);
		return all == null || all.length==0 ? null : all[0];
	}

	public final String[] getHeaders(final String name) throws com.bralatix.sdk.mail.MessagingException
	{
		try
		{
			String[] all = mimeMessage.getHeader(name) ;
			return all;
		} 
		catch(javax.mail.MessagingException e)
		{
			throw new MessagingException_(e);
		}
	}

	public final void addHeader(final String name, final String value) throws com.bralatix.sdk.mail.MessagingException
	{
		try
		{
			mimeMessage.addHeader(name, value);
		}				
		catch(javax.mail.MessagingException e)
		{
			throw new MessagingException_(e);
		}
	}

	/**
	 * From and Reply-To are set only when recorded. recipientAddresses is never null, so To, Cc
	 * and Bcc are always cleared and rebuilt from the lists. Calling this twice does not duplicate
	 * recipients, and a To header set through setHeader is replaced.
	 */
	public final void flushHeaders() throws javax.mail.MessagingException
	{
		if (fromAddress != null)
			mimeMessage.setFrom(fromAddress);
		if (replyToAddress != null)
			mimeMessage.setReplyTo(new InternetAddress[]{replyToAddress});
		if (recipientAddresses != null)
		{
			mimeMessage.removeHeader("To");
			mimeMessage.removeHeader("Cc");
			mimeMessage.removeHeader("Bcc");
			
			int sz = recipientAddresses.size();
			// One reused single-element array, so each address is added under its own recipient
			// type.
			final InternetAddress[] hold=new InternetAddress[1];
			for(int i = 0; i < sz; i++)
			{
				hold[0] = recipientAddresses.get(i);
				mimeMessage.addRecipients(recipientAddressTypes.get(i),hold);
			}
		}	
		// The subject is first encoded with the internal encoding; if that throws, it is set again
		// with the library's default charset.
		if (subject != null)
			try
			{
				mimeMessage.setSubject(subject, Encoding.getInternalEncoding());
			}
			catch (javax.mail.MessagingException extraException)
			{
				mimeMessage.setSubject(subject);
			}
	}

	private final void prepareMessage() throws javax.mail.MessagingException
	{
		// Ignore exception: this header is just informational,
		// so if it fails, that's OK
		try
		{
			final ServerDataInterpreter serverData=currentSettings.getServerData();
			setHeader("X-Traction-Server",serverData.getServerBaseURL());
		}
		catch (com.bralatix.sdk.mail.MessagingException dontCare)
		{
			;
		}
		
		// Headers are copied before content is built.
		flushHeaders();
		// Shortcut: with exactly one typed part and no body of any kind, that part is the message
		// content directly, with its own type.
		if (mimeParts.size() == 1 && bodyText == null && bodyHtml == null && otherBodyParts.isEmpty())
		{
			final MimePart onlyPart = mimeParts.get(0);
			mimeMessage.setContent(onlyPart.getPart(), onlyPart.getType());
		}
		else
		{
			// CIDs must exist before the HTML rewrite reads them and before addFileInfo builds
			// data sources that look up each file's Content-ID.
			final Multipart mp = new MimeMultipart("mixed");

			generateCIDs();
			replaceUrlsInHtmlBody();
			
			// Normal case: the body and related files are nested in a multipart/related, wrapped
			// in one body part of the mixed message. Final order in mixed is the body or related
			// wrapper, then related files when the forExchange55 flag is set, then other
			// attachments, then typed parts.
			if (attachmentsRelated.size() > 0 && ! currentSettings.isForExchange55())
			{					
				final Multipart mpr = new MimeMultipart("related");
				final MimeBodyPart mbp = new MimeBodyPart();
				addBody(mpr);
				for(FileInfo relatedFileInfo: attachmentsRelated)
					addFileInfo(mpr,relatedFileInfo,true);
				mbp.setContent(mpr);
				mp.addBodyPart(mbp);
			}
			else // for old versions of exchange, can't have related stuff in multipart
			{
				addBody(mp);					
			}
			
			if (currentSettings.isForExchange55())
				for(FileInfo relatedFileInfo: attachmentsRelated)
					addFileInfo(mp,relatedFileInfo,true);
			
			for(FileInfo otherFileInfo: attachmentsOther)
				addFileInfo(mp,otherFileInfo,false);
			
			addAllParts(mp);		
			
			mimeMessage.setContent(mp);
		}
	}

	/**
	 * Only the exact type "text/plain" is set as string content; any other type, including
	 * "text/plain; charset=...", is turned into ISO-8859-1 bytes through ByteArrayDataSource, and
	 * an IOException there becomes a RuntimeException.
	 */
	private final void addAllParts(final Multipart mp) throws javax.mail.MessagingException
	{
		for(MimePart mimePart: mimeParts)
		{
			final MimeBodyPart mbp = new MimeBodyPart();
			final String type = mimePart.getType();
			final String part = mimePart.getPart();
		    if ("text/plain".equals(type))
			{
		        mbp.setContent(part, type);
			}
		    else
			{
				try
				{
					final ByteArrayDataSource bads=ByteArrayDataSource.fromString(part,"ISO-8859-1",type);
					final DataHandler dh = new DataHandler(bads);
					mbp.setDataHandler(dh);
				}
				catch(java.io.IOException exc)
				{
					throw new RuntimeException(exc);
				}
			}
			mp.addBodyPart(mbp);
		}
	}

	/**
	 * Prints every Message-ID value joined by newlines, or null when there is none.
	 */
	private final void printMessageID(final String desc)
	{
		Debug.sendmail.println(desc);
		try
		{
			Debug.sendmail.println(mimeMessage.getHeader("Message-ID","\n"));
		}
		catch (javax.mail.MessagingException m)
		{
			Debug.sendmail.println(m.toString());
		}
		Debug.sendmail.println("----------------------------");
	}

	/**
	 * The Message-ID present after prepareMessage is saved before saveChanges and put back
	 * afterwards, so an ID set earlier through setHeader survives. When none was set, messageID is
	 * null and the ID from saveChanges stays. A MessagingException is rethrown as the SDK type
	 * carrying only its text; an IOException passes through unchanged.
	 */
	public final void writeTo(final OutputStream os) throws com.bralatix.sdk.mail.MessagingException, java.io.IOException
	{
		try
		{
			if (Debug.sendmail.enabled())
				printMessageID("Before PrepareMessage()");
			prepareMessage();
			String messageID=mimeMessage.getHeader("Message-ID"," ");
			if (Debug.sendmail.enabled())
				printMessageID("Before saveChanges()");
			mimeMessage.saveChanges();
			if (Debug.sendmail.enabled())
				printMessageID("Before restoring Message-ID");
			if (messageID != null)
				mimeMessage.setHeader("Message-ID",messageID);
			if (Debug.sendmail.enabled())
				printMessageID("Before writeTo()");
			mimeMessage.writeTo(os);
		}
		catch (javax.mail.MessagingException m)
		{
			throw new com.bralatix.sdk.mail.MessagingException(m.toString());
		}
		catch (java.io.IOException  i)
		{
			throw i;
		}
	}

	/**
	 * Unlike writeTo, this path does not restore an earlier Message-ID after saveChanges.
	 */
	public final void tsi_send() throws javax.mail.MessagingException
	{
		try
		{
			prepareMessage();
			
			final ServerDataInterpreter serverData=currentSettings.getServerData();
			final boolean popPreAuthenticate      =serverData.getPOPPreAuthenticate();
			final String  popPreAuthenticateUsername =serverData.getPOPPreAuthenticateUsername();
			final String  popPreAuthenticatePassword =serverData.getPOPPreAuthenticatePassword();
			final String  popPreAuthenticateServer   =serverData.getPOPPreAuthenticateServer();
			
			final boolean smtpAuthenticate	        =serverData.getSMTPAuthenticate();
			final String  smtpAuthenticateUsername	=serverData.getSMTPAuthenticateUsername();
			final String  smtpAuthenticatePassword	=serverData.getSMTPAuthenticatePassword();
			
			// POP pre-authentication connects to the POP3 store with the configured credentials
			// and closes it before any SMTP work. A failure is logged and rethrown, so nothing is
			// sent.
			if (popPreAuthenticate)
			{
				try
				{
					// System.getProperties returns the JVM-wide properties object, so
					// setConnectionProperties writes into it directly.
					final Properties p=System.getProperties();
					ConnectionProperties.setConnectionProperties(p);
										
					final Session localSession=Session.getDefaultInstance(p, null);
					localSession.setDebug(Debug.mailserver.enabled());
					final Store store=localSession.getStore("pop3");
					store.connect(popPreAuthenticateServer,popPreAuthenticateUsername,popPreAuthenticatePassword);
		
					store.close();
				}
				catch (javax.mail.MessagingException e)
				{
					Debug.sendmail.println("Trouble pre-authenticating with server ", popPreAuthenticateServer);
					Debug.sendmail.printStackTrace(e);
					throw e;
				}
			}
			final Transport transport;
			// The transport protocol is smtps or smtp, chosen from the server data.
			if (serverData.getMailUseSMTPS())
				transport = session.getTransport("smtps");
			else
				transport = session.getTransport("smtp");
			session.setDebug(Debug.mailserver.enabled());
			
			mimeMessage.saveChanges();
			// With authentication, the transport connects explicitly to smtpServer and sends to
			// all recipients, and finally closes it even when sending fails. Without
			// authentication, the static Transport.send takes its transport from the message's
			// session.
			if (smtpAuthenticate)
			{
				transport.connect(smtpServer,smtpAuthenticateUsername,smtpAuthenticatePassword);
				try
				{
					transport.sendMessage(mimeMessage,mimeMessage.getAllRecipients());
				}
				finally
				{
					transport.close();
				}
			}
			else
			{
				Transport.send(mimeMessage);
			}
			
		}
		catch (javax.mail.MessagingException e)
		{
			e.printStackTrace(Debug.sendmail);
			throw e;
		}
	}
	
	/**
	 * The data source sets the part's file name, Content-ID and disposition while it is
	 * constructed; the file's bytes are read only when the message is written.
	 */
	private final void addFileInfo(final Multipart mp, final FileInfo fileInfo, final boolean related) throws javax.mail.MessagingException
	{
		final MimeBodyPart mbp = new MimeBodyPart();
		final FileInfoDataSource fids = new FileInfoDataSource(fileInfo, mbp, related);
		final DataHandler dh = new DataHandler(fids);
		mbp.setDataHandler(dh);
		mp.addBodyPart(mbp);
	}
	
    /**
     * An inner class, so it reads url2cid and getUrlForFile of the enclosing message.
     */
    private final class FileInfoDataSource extends ReadOnlyAdapterDataSource
   	{
		private final FileInfo fileInfo;

		private FileInfoDataSource(final FileInfo fileInfo, final MimeBodyPart mbp, final boolean related) throws javax.mail.MessagingException
		{
			this.fileInfo=fileInfo;
	       	String filename = fileInfo.getFilename();
   	    	try 
   	    	{
   	    		// Encodes a non-ASCII name as a UTF-8 encoded word; if that encoding is
   	    		// unsupported, the raw name is kept.
   	    		filename = MimeUtility.encodeText(filename, "UTF-8", null);
       	    }
   	    	catch (UnsupportedEncodingException e) 
   	    	{}
       	    	
  	    	mbp.setFileName(filename);
	       	
	       	// support for inline images
	       	final String url = getUrlForFile(fileInfo);
			// In the multipart path generateCIDs has already stored a CID for every attached file,
			// so the Content-ID header is set here. The disposition stays "attachment" even for
			// images the HTML refers to by cid.
			String cid = url2cid.get(url);
			if(cid != null)
				mbp.setHeader("Content-ID", "<"+cid+">");
	       	mbp.setDisposition("attachment");
   	    }

		public final InputStream getInputStream() throws IOException
		{
			return fileInfo.getInputStream();
		}		
	       	    
        public final String getContentType()
       	{
       		// The stored content type passes through MimeUtil.slowValidateMimeType before use.
       		return MimeUtil.slowValidateMimeType(fileInfo.getContentType());
       	}
       	
       	public final String getName()
       	{
       		return "InputStreamDataSource [" + fileInfo.getFilename() + "]";
       	}
	}
	
    // support for inline images
    
	private final void generateCIDs()
	{
		for(FileInfo relatedFileInfo: attachmentsRelated)
			storeCID(relatedFileInfo);
		for(FileInfo otherFileInfo: attachmentsOther)
			storeCID(otherFileInfo);
	}
	private final void storeCID(final FileInfo fileInfo)
	{
		// A file is keyed by its full URL, so two attachments with the same URL share one entry
		// and the first CID is kept.
		final String url = getUrlForFile(fileInfo);
		if (!url2cid.containsKey(url))
			url2cid.put(url, generateCID(fileInfo));
	}
	/**
	 * The current time in milliseconds plus the map's size, which grows with each put. At time T
	 * the first file gets "T-0" and the second "T-1", so files stored in the same millisecond
	 * still differ.
	 */
	private final String generateCID(final FileInfo fd)
	{
		return String.valueOf(System.currentTimeMillis() + "-" + url2cid.size());
	}
	
	/**
	 * Replaces only the exact double-quoted forms src="URL" and href="URL"; single-quoted or
	 * unquoted references stay. With URL "BASEfile" and CID "T-0", src="BASEfile" becomes
	 * src="cid:T-0". The result replaces bodyHtml, so getBodyHtml returns the rewritten text
	 * afterwards.
	 */
	private final void replaceUrlsInHtmlBody()
	{
		if(bodyHtml == null)
			return;
		Iterator<Map.Entry<String,String>> i = url2cid.entrySet().iterator();
		while(i.hasNext())
		{
			final Map.Entry<String,String> e = i.next();
			final String url = e.getKey();
			final String cid = e.getValue();
			String find = "src=\"" + url + "\"";
			String replace = "src=\"cid:" + cid + "\"";
			bodyHtml = FormUtil.findReplace(bodyHtml, find, replace);
			find = "href=\"" + url + "\"";
			replace = "href=\"cid:" + cid + "\"";
			bodyHtml = FormUtil.findReplace(bodyHtml, find, replace);
		}
	}
	
	/**
	 * The key is the server base URL joined to the file's direct URL, matching how links to the
	 * file appear in the HTML body.
	 */
	private final String getUrlForFile(FileInfo fd)
	{
		final ServerDataInterpreter serverData=currentSettings.getServerData();
		return serverData.getServerBaseURL() + fd.getDirectURL(null);
	}
	
	// Attachments
	private final Set<FileInfo> attachmentsRelated=new LinkedHashSet<FileInfo>();
	private final Set<FileInfo> attachmentsOther=new LinkedHashSet<FileInfo>();
	/**
	 * Filled by generateCIDs and read by the HTML rewrite and by FileInfoDataSource; it is never
	 * cleared, so a second prepareMessage reuses the first CIDs.
	 */
	private final Map<String,String> url2cid=new HashMap<String,String>();
	
	public final String getBodyText()
	{
		return bodyText;
	}
	
	public final String getBodyHtml()
	{
		return bodyHtml;
	}
	
	/**
	 * Decides between the single-body and alternative layouts in addBody.
	 */
	private final int getBodyPartsCount()
	{
		int count=0;
		if (bodyText != null)
			++count;
		if (bodyHtml != null)
			++count;
		count+=otherBodyParts.size();
		return count;
	}
	
	/**
	 * Precedence is plain, then HTML, then the first extra part; addBody calls this only when the
	 * count is 1, so exactly one branch applies.
	 */
	private final void addOneBodyPart(final Multipart part) throws javax.mail.MessagingException
	{
		if (bodyText != null)
		{ addPlain(part); return; }
		else if (bodyHtml != null)
		{ addHtml(part); return; }
		else if (!otherBodyParts.isEmpty())
		{ final BodyPartData bodyPart=otherBodyParts.get(0); addBodyPart(part,bodyPart.getBody(),bodyPart.getMimeType(),bodyPart.getHeaders()); }
	}
	
	/**
	 * Plain first, then HTML, then extra parts, all inside one multipart/alternative wrapped in a
	 * body part. Setting both text and HTML gives a count of 2 and an alternative of two parts.
	 */
	private final void addAllBodyParts(final Multipart part) throws javax.mail.MessagingException
	{
		final Multipart mpa = new MimeMultipart("alternative");
	    final MimeBodyPart mbp = new MimeBodyPart();
	    if ( bodyText != null )
	    	addPlain(mpa);
	    if ( bodyHtml != null )
	    	addHtml(mpa);
	    
	    for(final BodyPartData bodyPart: otherBodyParts)
	    {
		    addBodyPart(mpa,bodyPart.getBody(),bodyPart.getMimeType(),bodyPart.getHeaders());
	    }
	    
	    mbp.setContent(mpa);
	    part.addBodyPart(mbp);
	}
	
	private final void addBodyPart(final Multipart part, final String bodyPartValue, final String bodyPartMimeType) throws javax.mail.MessagingException
	{ addBodyPart(part,bodyPartValue,bodyPartMimeType,null); }
	
	/**
	 * Extra headers are added to the part before its content and type are set.
	 */
	private final void addBodyPart(final Multipart part, final String bodyPartValue, final String bodyPartMimeType, final Map<String,String> headers) throws javax.mail.MessagingException
	{
		final MimeBodyPart mbp = new MimeBodyPart();
		if (headers != null)
			for(final Map.Entry<String,String> header: headers.entrySet())
			{
				mimeMessage.saveChanges();
				mbp.addHeader(header.getKey(),header.getValue());
				mimeMessage.saveChanges();
			}
	    mbp.setContent(bodyPartValue,bodyPartMimeType);
	    part.addBodyPart(mbp);
	}
	
	/**
	 * The charset is the same internal encoding that flushHeaders uses for the subject.
	 */
	private final void addPlain(final Multipart mpa) throws javax.mail.MessagingException
	{
		addBodyPart(mpa,bodyText,"text/plain; charset="+Encoding.getInternalEncoding());
	}
	
	private final void addHtml(final Multipart mpa) throws javax.mail.MessagingException
	{
		addBodyPart(mpa,bodyHtml,"text/html; charset="+Encoding.getInternalEncoding());
	}
	
	/**
	 * A multipart message needs at least one of bodyText, bodyHtml or an addBodyPart entry;
	 * otherwise it throws before anything is sent.
	 */
	private final void addBody(final Multipart mp) throws javax.mail.MessagingException
	{
		switch (getBodyPartsCount())
		{
		case 0:
			throw new IllegalStateException("This email message has no body.");
		case 1:
			addOneBodyPart(mp); break;
		default:
			addAllBodyParts(mp); break;
		}
	}
}
