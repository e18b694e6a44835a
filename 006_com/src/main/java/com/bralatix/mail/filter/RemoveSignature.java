/*
 * Strips signatures from incoming mail. On each message it reads a regular expression from the
 * server settings, compiled by PATTERN_LOADER, and deletes every match from the new entry's
 * content. If no usable pattern is set it does nothing, and any failure while filtering is logged
 * rather than thrown.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RemoveSignature extends MailFilter {

    private static final String SERVER_PROP_NAME_REGEX = "removesignature_rexexp";
    /**
     * Turns the raw setting text into a compiled Pattern. A blank value, or one that fails to
     * compile, gives null, which process treats as the filter being switched off.
     */
    private static final PropertyLoader<Pattern> PATTERN_LOADER = new AbstractPropertyLoader<Pattern>(Pattern.class) {
        @Override
        public final Pattern apply(String rawValue) {
            if (StringUtils.isBlank(rawValue)) {
                return null;
            }
            try {
                return Pattern.compile(rawValue);
            } catch (Exception e) {
                Debug.logWarning(Debug.mailfilter, e, "");
                return null;
            }
        }
    };

    @Override
    public void process(FilterContext context, IncomingMessage entry) {
        // The pattern is looked up again for every message, so a null here means the setting is
        // blank or not a valid regular expression.
        final Pattern pattern = context.getContext().getServer().getSettings()
            .getProperty(SERVER_PROP_NAME_REGEX, PATTERN_LOADER, true);
        if (pattern == null) {
            return;
        }

        // check the content and if there's a match remove the signature
        NewReceivedMailEntry newEntry = entry.getNewEntry();
        try {
            String content = newEntry.getContent();
            // Every match is removed, not only the first. For example, the pattern "(?s)\n-- \n.*"
            // applied to "Hi\n-- \nBob" leaves "Hi".
            String newContent = pattern.matcher(content).replaceAll("");
            newEntry.setContent(newContent);
            // Before and after text is logged only when mail filter debugging is on and the
            // content actually changed.
            if (Debug.mailfilter.enabled() && !Objects.equals(content, newContent)) {
                Debug.mailfilter.println(content, " -> ", newContent);
            }
        } catch (Exception e) {
            // make sure never to throw here, we just don't want to filter something in error
            Debug.logWarning(Debug.mailfilter, e, "Failed to apply signature removal MailFilter");
        }
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter pw) {
        return false;
    }

}
