/*
 * Strips every match of a regex, read from a server setting, from the content of a received
 * message. Each process call looks up the setting through a loader that compiles it to a Pattern.
 * The call stops early when the loader yields null; otherwise every match is replaced with nothing
 * and the content is written back to the new entry.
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

/**
 * The class is responsible for:
 *      remove signature from mail. The signature regexp is read from the server settings.
 *      Settings:
 *              removesignature_rexexp - this setting holds the regexp of the mail signature to remove;
 *                                       if it is blank or invalid, the mail is left unchanged
 */



public class RemoveSignature extends MailFilter {
    public RemoveSignature(Configuration config) {
        super(config);
    }


    private static final String SERVER_PROP_NAME_REGEX = "removesignature_rexexp";

    /**
     * Blank values and values that fail to compile both become null, the second with a logged
     * warning, so process treats them alike as nothing to remove.
     */
    private static final PropertyLoader<Pattern> PATTERN_LOADER = new AbstractPropertyLoader<Pattern>(Pattern.class) {
        @Override
        public final Pattern apply(String name, String rawValue) {
            if (StringUtils.isBlank(rawValue))
                return null;
            try {
                return Pattern.compile(rawValue);
            } catch (Exception e) {
                Debug.logWarning(Debug.mailfilter, e, "Can't load a pattern from " + name + "=" + rawValue);
                return null;
            }
        }
    };

    @Override
    public void process(FilterContext context, IncomingMessage entry) {
        Pattern pattern =
                context.getContext().getServer().getSettings().getProperty(SERVER_PROP_NAME_REGEX, PATTERN_LOADER, true);
        if (pattern == null)
            return;
        NewReceivedMailEntry newEntry = entry.getNewEntry();
        try {
            String content = newEntry.getContent();
            // Every match is removed, not only the last one; without the DOTALL flag a pattern
            // such as "--\s.*" stops at the end of its line.
            String newContent = pattern.matcher(content).replaceAll("");
            newEntry.setContent(newContent);
            // Logging happens only when the text changed, so unmatched mail adds no noise.
            if (Debug.mailfilter.enabled() && !Objects.equals(content, newContent)) {
                Debug.mailfilter.println(content, " -> ", newContent);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the message passes on instead of aborting the
            // filter.
            Debug.logWarning(Debug.mailfilter, e, "Failed to apply signature removal MailFilter");
        }
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter printWriter) {
        return false;
    }
}
