/*
 * Wraps another MailReply and forwards every method to the object returned by delegate(). Each
 * setter or add method first calls checkReadWriteX from ForwardingNewEntry, which gets the
 * readOnly flag passed to the constructor, while getters forward with no check.
 * createReadOnlyInstance builds such a wrapper with readOnly set to true around an existing reply.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.HeaderException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;

import java.util.List;
import java.util.SequencedSet;

import javax.mail.Header;

public abstract class ForwardingMailReply extends ForwardingNewEntry implements MailReply {

	/**
	 * The anonymous subclass keeps a reference to mailReply, so later changes made directly on
	 * that reply stay visible through the wrapper.
	 */
	public static MailReply createReadOnlyInstance(MailReply mailReply) {
		return new ForwardingMailReply(true) {
			@Override protected final MailReply delegate() { return mailReply; }
		};
	}

	public ForwardingMailReply(final boolean readOnly) { super(readOnly); }

	/**
	 * Redeclared with the narrower MailReply return type so the forwarders below can call
	 * MailReply methods without a cast.
	 */
	@Override protected abstract MailReply delegate();

	/**
	 * The check runs before the forward, so the delegate is only reached once checkReadWriteX has
	 * returned.
	 */
	@Override public void setMessageFormat(final EmailMessageFormat format) { checkReadWriteX(); delegate().setMessageFormat(format); }
	@Override public EmailMessageFormat getMessageFormat() { return delegate().getMessageFormat(); }
	@Override public boolean isMessageFormatLocked() { return delegate().isMessageFormatLocked(); }

	@Override public void setIncludeTractionLinks(final boolean includeLinks) { checkReadWriteX(); delegate().setIncludeTractionLinks(includeLinks); }
	@Override public boolean getIncludeTractionLinks() { return delegate().getIncludeTractionLinks(); }
	@Override public boolean isIncludeTractionLinksLocked() { return delegate().isIncludeTractionLinksLocked(); }

	@Override public void setFrom(final String from) throws AddressException { checkReadWriteX(); delegate().setFrom(from); }
	@Override public String getFrom() { return delegate().getFrom(); }

	@Override public String getRecipients(final Message.SupportedRecipientType type) { return delegate().getRecipients(type); }
	@Override public void addRecipient(final String sRecip, final Message.SupportedRecipientType type) throws AddressException { checkReadWriteX(); delegate().addRecipient(sRecip, type); }
	@Override public void addRecipients(final String sRecips, final Message.SupportedRecipientType type) throws AddressException { checkReadWriteX(); delegate().addRecipients(sRecips, type); }

	@Override public void setReplyTo(final String replyTo) throws AddressException { checkReadWriteX(); delegate().setReplyTo(replyTo); }
	@Override public String getReplyTo() { return delegate().getReplyTo(); }

	/**
	 * Getters such as this one never call checkReadWriteX, so they work on a read-only wrapper
	 * too.
	 */
	@Override public String getMessageID() throws MessagingException { return delegate().getMessageID(); }

	@Override public void addEmailHeader(final Header eHeader) throws HeaderException { checkReadWriteX(); delegate().addEmailHeader(eHeader); }
	@Override public EmailHeaders getEmailHeaders() { return delegate().getEmailHeaders(); }
	@Override public List<Header> getCustomHeaders() { return delegate().getCustomHeaders(); }
	@Override public void setEmailHeader(final Header eHeader) throws HeaderException { checkReadWriteX(); delegate().setEmailHeader(eHeader); }

	/**
	 * The returned set and EntrySet come straight from the delegate; the wrapper itself makes no
	 * copy, so its read-only check covers only the methods declared here.
	 */
	@Override public SequencedSet<? extends TractionId> getTargetIds() { return delegate().getTargetIds(); }
	@Override public EntrySet getTargets() { return delegate().getTargets(); }
}
