/*
 * Rewrites incoming mail that looks like a voicemail: messages are recognized by a "Voicemail
 * from" subject prefix or Asterisk caller headers. For a match, process builds caller text with
 * getCallerInfo, which formats the number through formatNumber. It then retitles the new entry
 * with that text and replaces its content with fixed markup. Other messages pass through
 * unchanged.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VoiceMail extends MailFilter {

    /**
     * Matches exactly ten digits, optionally padded by whitespace, captured as groups of three,
     * three and four.
     */
    private static final Pattern NORMAL_UNFORMATTED_NA_NUMBER =
        Pattern.compile("\\s*([0-9]{3})([0-9]{3})([0-9]{4})\\s*");

    @Override
    public void process(FilterContext context, IncomingMessage incomingMessage) {
        // Non-voicemail messages return here, leaving the new entry exactly as received.
        if (!isVoicemail(context, incomingMessage)) {
            return;
        }
        Debug.mailfilter.println("Process voicemail message");
        NewReceivedMailEntry newEntry = incomingMessage.getNewEntry();
        String callerInfo = getCallerInfo(context, incomingMessage);
        // Caller text is HTML entity-encoded before going into the title.
        String newTitle = "Voicemail from " + FormUtil.getMinimallyEntityEncodedForHtml(callerInfo);
        String newContent = "[[01]][[ /quicktime @1 ]]";

        Debug.mailfilter.println(newEntry.getTitle(), " -> ", newTitle);
        Debug.mailfilter.println(newEntry.getContent(), " -> ", newContent);

        // just update the title and the content; without caller text the original title is kept
        if (!callerInfo.isEmpty()) {
            newEntry.setTitle(newTitle);
        }
        // The content is replaced in every voicemail case, even when the title is kept.
        newEntry.setContent(newContent);
    }

    /**
     * The subject check is case-sensitive, and a null subject does not match the prefix. Either
     * Asterisk header alone is enough to qualify.
     */
    protected boolean isVoicemail(FilterContext context, IncomingMessage incomingMessage) {
        // if the subject already starts with "Voicemail from" just let it through
        if (StringUtils.startsWith(incomingMessage.getSubject(), "Voicemail from")) {
            return true;
        }
        // look for telephone headers
        if (context.getHeaders().getHeader("X-Asterisk-CallerID") != null ||
                context.getHeaders().getHeader("X-Asterisk-CallerIDName") != null) {
            return true;
        }

        return false;
    }

    protected String getCallerInfo(FilterContext context, IncomingMessage incomingMessage) {
        // Both header lists must be non-empty; if either is null or empty, caller text is taken
        // from the body instead.
        List<String> callerNumbers = context.getHeaders().getHeaders("X-Asterisk-CallerID");
        List<String> callerIDs = context.getHeaders().getHeaders("X-Asterisk-CallerIDName");

        if (CollectionsUtil.isNullOrEmpty(callerNumbers) || CollectionsUtil.isNullOrEmpty(callerIDs)) {
            //not from asterisk
            String body = incomingMessage.getBody();
            int start = body.indexOf("\"");
            int end = body.indexOf(">");
            // Takes from the first double quote through the first '>'; if either is missing, or
            // '>' comes first, no caller text is taken.
            if (start < 0 || end < start) {
                return "";
            }
            // The result keeps both the quote and the '>': a body of Call "Ann" <555> gives "Ann"
            // <555>.
            return body.substring(start, end + 1);
        }

        // Only the first value of each header is used; any repeated headers are ignored.
        String callerID = callerIDs.get(0);
        String callerNumber = callerNumbers.get(0);

        String formattedNumber = formatNumber(callerNumber);
        // With a blank caller name, only the formatted number is returned, without angle brackets.
        if (StringUtils.isBlank(callerID)) {
            return formattedNumber;
        }

        StringBuilder ret = new StringBuilder();
        ret.append(callerID);
        ret.append(" <");
        ret.append(formattedNumber);
        ret.append(">");
        return ret.toString();
    }

    protected String formatNumber(String callerNumber) {
        // For example, " 6135551234 " becomes "(613) 555-1234"; "+16135551234" or an already
        // formatted number fails to match and is returned unchanged.
        Matcher matched = NORMAL_UNFORMATTED_NA_NUMBER.matcher(callerNumber);
        if (matched.matches()) {
            StringBuilder ret = new StringBuilder();
            ret.append("(");
            ret.append(matched.group(1));
            ret.append(") ");
            ret.append(matched.group(2));
            ret.append("-");
            ret.append(matched.group(3));
            return ret.toString();
        }
        return callerNumber;
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter pw) {
        return false;
    }
}
