package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites the title and content of incoming voicemail messages and leaves all other mail
 * untouched.
 */
public class VoiceMail extends MailFilter {
    public VoiceMail(Configuration config) {
        super(config);
    }


    // Regex to match normal text phone numbers with no formatting
    // check for xxxxxxxxxx format
    private static final Pattern NORMAL_UNFORMATTED_NA_NUMBER = 
            Pattern.compile("\\s*([0-9]{3})([0-9]{3})([0-9]{4})\\s*");

    
    @Override
    public void process(FilterContext context, IncomingMessage incomingMessage) {

        // if this isn't a voice mail, leave
        if (!isVoicemail(context, incomingMessage)) {
            return;
        }

        // now change this to look good
        Debug.mailfilter.println("Process voicemail message");

        NewReceivedMailEntry newEntry = incomingMessage.getNewEntry();

        // Change the message
        String callerInfo = getCallerInfo(context, incomingMessage);
        String newTitle = "Voicemail from " +
                HtmlUtil.getLiteralText(callerInfo);

        // The new content replaces the whole original body. It always has the same markup, whoever
        // the caller is.
        String newContent = "[[01]][[ /quicktime @1 ]]";
        Debug.mailfilter.println(newEntry.getTitle(), " -> ", newTitle);
        Debug.mailfilter.println(newEntry.getContent(), " -> ", newContent);

        // Without caller text the original title is kept.
        if (!callerInfo.isEmpty()) {
            newEntry.setTitle(newTitle);
        }
        newEntry.setContent(newContent);


    }

    
    
    // A message is a voicemail if its subject starts with "Voicemail from"
    // or it carries the X-Asterisk-CallerID or X-Asterisk-CallerIDName
    // headers.  Otherwise treat the message as normal
    protected boolean isVoicemail(FilterContext context, IncomingMessage incomingMessage) {

        // Either the subject prefix or one of the two Asterisk headers is enough to mark a message
        // as voicemail. The prefix check is case-sensitive, and a null subject does not match.
        if (StringUtils.startsWith(incomingMessage.getSubject(), "Voicemail from")) {
            return true;
        }

        if (context.getHeaders().getHeader("X-Asterisk-CallerID") != null ||
                context.getHeaders().getHeader("X-Asterisk-CallerIDName") != null) {
            return true;
        }

        return false;
    }

    // get the caller ID and name, which may not be present
    protected String getCallerInfo(FilterContext context, IncomingMessage incomingMessage) {

        // get the caller id and name
        List<String> callerNumbers = context.getHeaders().getHeaders("X-Asterisk-CallerID");
        List<String> callerIDs = context.getHeaders().getHeaders("X-Asterisk-CallerIDName");

        // The name and number headers are used only when both are present. If only one of them is
        // sent, the caller info is taken from the body.
        if (!CollectionsUtil.isNullOrEmpty(callerNumbers) &&
                !CollectionsUtil.isNullOrEmpty(callerIDs)) {

            String callerID = callerIDs.getFirst();
            String callerNumber = callerNumbers.getFirst();
            
            String formattedNumber = formatNumber(callerNumber);

            // If the name header exists but is blank, the result is just the number, without an
            // empty "<...>" wrapper.
            if (StringUtils.isBlank(callerID)) {
                return formattedNumber;
            }

            StringBuilder ret = new StringBuilder();
            ret.append(callerID);
            ret.append(" <");
            ret.append(formattedNumber);
            ret.append(">");
            return ret.toString();

        } else {
            // take the caller info from the body, from the first quote
            // up to and including the first ">"
            String body = incomingMessage.getBody();
            
            int start = body.indexOf("\"");
            int end = body.indexOf(">");
            
            // Spans from the first double quote through the first ">". If either is missing, or
            // the ">" comes before the quote, the caller info is empty.
            if (start < 0 || end < start) {
                return "";
            }
            return body.substring(start, end+1);
        }

    }
    
    
    protected String formatNumber(String callerNumber) {
        // matches() requires the whole string, surrounding whitespace included, to be exactly ten
        // digits. For example, " 6175551234 " becomes "(617) 555-1234", while "+16175551234" or
        // "617-555-1234" come back unchanged.
        Matcher matched = NORMAL_UNFORMATTED_NA_NUMBER.matcher(callerNumber);
        // normalize on (123) 456-7890 format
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
        // This always returns false, whatever configuration is given.
        return false;
    }


}
