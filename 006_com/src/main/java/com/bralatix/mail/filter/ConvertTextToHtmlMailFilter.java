package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

/**
 * If the specified mail message is marked as text-only then this filter flips that flag using `Transformer`
 * to convert it to html markup.
 */
public final class ConvertTextToHtmlMailFilter extends MailFilter {

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

    @Override
    public final void process(FilterContext context, IncomingMessage incomingMessage) {
        final NewReceivedMailEntry newEntry = incomingMessage.getNewEntry();
        // Runs only for text-only entries; clearing the flag afterwards keeps a second pass from
        // converting the content twice.
        if (newEntry.getTextOnly() && shouldApply(newEntry)) {
            try {
                final String html = Transformer.getTransformer("text2html_blockquote")
                    .transform(newEntry.getContent());
                newEntry.setContent(html);
                // The flag is cleared only after the content was set, so a conversion failure
                // leaves the entry text-only and unchanged.
                newEntry.setTextOnly(false);
            } catch (RuntimeException e) {
                // Runtime failures are logged and swallowed so one bad message does not stop mail
                // processing.
                Debug.logError(e, "Unexpected failure of quoted content conversion in text-only message");
            }
        }
    }

    private final boolean shouldApply(NewReceivedMailEntry newEntry) {
        if (newEntry.getCommentTarget() == null) {
            // if it's a top-level entry we always apply
            return true;
        }
        // if it's a comment only apply if the server setting has not been set to false
        if (newEntry.getContext().getServer().getSettings().getBooleanProperty(
                "text2html_mailfilter_apply_to_comments", true)) {
            return true;
        }
        return false;
    }

}
