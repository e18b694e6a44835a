/*
 * Sends an acknowledgment email back to the sender when a new entry of the "hrquestion" entry
 * class arrives with email headers and a reply address. entryPosted loads the new entry through a
 * copied default journal request, shouldSendAcknowledgment filters it, and sendAcknowledgment
 * builds one SMTP message. The subject comes from a journal property, and the text and HTML bodies
 * are rendered from the acknowledgment SDL template with that entry in scope. Failures to create,
 * address or send the message are rethrown as runtime exceptions.
 */
package com.lantelin.hrquestion.view;


import com.bralatix.sdk.view.ViewAssembly;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * An event listener that, when an hr question comes in via email, sends an email message
 * acknowledging receipt to the sender.
 */
public final class HRQuestionAcknowledge
    extends SimpleEventListener
{

    public HRQuestionAcknowledge(ViewAssembly assembly) { super(assembly); }

    private static final String HRQUESTION_ENTRY_CLASS_NAME = "hrquestion";

    public final void entryPosted (final PostEvent e) {
        @SuppressWarnings("deprecation")
        final JournalRequest jrequest = this.context.getDefaultJournalRequest().copy();
        jrequest.setVolume('c');
        Entry entry = e.getNewEntry(jrequest);
        if (shouldSendAcknowledgment(entry)) {
            sendAcknowledgment(entry);
        }
    }

    private final boolean shouldSendAcknowledgment (final Entry entry) {
        if (entry == null) {
            return false;
        }
        // A reply address is required because sendAcknowledgment reads its friendly name and
        // address without a null check, so a null reply address would fail there.
        if (HRQUESTION_ENTRY_CLASS_NAME.equals(entry.getEntryClass().getName()) &&
            entry.getEmailHeaders() != null &&
            entry.getEmailReplyAddress() != null) {
            return true;
        }
        return false;
    }

    private final void sendAcknowledgment (final Entry entry) {
        final SmtpMessage message;
        try {
            message = this.context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        } catch (MailConfigurationException e) {
            throw new ConfigurationException("Unable to create an email message.", e);
        }

        final EmailAddress toAddr = entry.getEmailReplyAddress();
        // The property is trimmed, so a whitespace-only value counts as unset; for example, a
        // blank property with the entry title "Leave policy" gives the subject "re: Leave policy".
        String subject = SimpleProperties.loadString(this.context.getJournal().getJournalProperties(), "hrquestion_notification_subject", "").trim();
        if (subject.length() == 0) {
            subject = "re: " + entry.getTitleText();
        }

        ((Message) message).setSubject(subject);
        ((Message) message).setBodyText(getBodyText(entry));
        ((Message) message).setBodyHtml(getBodyHtml(entry));

        // The second argument is passed as null; the result's friendly-name part is encoded by
        // MailUtil before it is used as the sender.
        final String fromAddrSpec = getCleanAddress(HRQuestionUtil.getFromAddress(this.context, null));
        try {
            ((Message) message).setFrom(fromAddrSpec);
        } catch (AddressException e) {
            throw new ConfigurationException("Unable to use from address '"+fromAddrSpec+"'.", e);
        }

        final String toAddrSpec = getCleanAddress(toAddr);
        try {
            ((Message) message).addRecipient(toAddrSpec, Message.SupportedRecipientType.TO);
        } catch (AddressException e) {
            throw new ConfigurationException("Unable to use to address '"+toAddrSpec+"'.", e);
        }

        // Sending comes last, so a message only goes out once the subject, both bodies, the sender
        // and the single TO recipient are set.
        try {
            ((Message) message).send();
        } catch (MessagingException e) {
            throw new TractionRuntimeException("Failed to send acknowledgment message.", e);
        }
    }

    private static final String getCleanAddress (final String addrSpec) {
        return MailUtil.encodeFriendlyNameInAddress(addrSpec);
    }

    /**
     * The friendly name is MIME-encoded as UTF-8 so non-ASCII names fit in a mail header; if
     * encoding fails, a warning is logged and the unencoded name is used.
     */
    private static final String getCleanAddress (final EmailAddress addr) {
        String friendly = addr.getFriendlyName();
        if (friendly != null) {
            try {
                friendly = MimeUtility.encodeText(friendly, "utf-8", null);
            } catch (UnsupportedEncodingException e) {
                Debug.logWarning(Debug.event, e, "Failed to encode friendly name '"+friendly+"'.");
            }
        }
        return MailUtil.makeFriendlyNameAddress(addr.getAddress(), friendly);
    }

    private final String getBodyText (final Entry entry) {
        return getEvaluatedSdl(entry, "text");
    }

    private final String getBodyHtml (final Entry entry) {
        final String html = getEvaluatedSdl(entry, "html");
        // When event debugging is enabled, the rendered HTML is also printed to the context's
        // writer.
        if (Debug.event.enabled()) {
            this.context.getWriter().print(html);
        }
        return html;
    }

    /**
     * The version ("text" or "html") picks the section after '#' in the template spec; the entry
     * and its project are set as current scope so the template's tags can read them.
     */
    private final String getEvaluatedSdl (final Entry entry, final String version) {
        final String templateSpec = "com.lantelin.hrquestion.sdl.acknowledgment#"+version;
        final SdlEvaluator sdl = this.context.getSdlFactory().createSdlEvaluator(this.context, templateSpec);
        if (sdl.isValid()) {
            sdl.getScope().setCurrentEntry(entry);
            sdl.getScope().setCurrentProject(entry.getTractionId().getProject());
            return sdl.eval();
        } else {
            Debug.logWarning(
                "Unable to create "+version+" version of email notification for "+this.context.getUser()+" "+
                "to acknowledge creation of support request "+entry.getTractionId()+": "+
                "cannot resolve "+templateSpec);
        }
        // An unresolvable template yields an empty body rather than an exception, so the
        // acknowledgment is still sent.
        return "";
    }

}
