/*
 * Converts quoting in messages whose mimetype is missing or starts with text/plain by passing the
 * body through the default QuoteConverter and storing the result as the new entry's content. Other
 * messages are left alone, and any failure is only logged.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.log.Debug;

import tsi.text.QuoteConverter;

/**
 * MailFilter which converts > and >> quoting in plain text messages into
 * blockquote tags.
 */

public class InsertBlockquotes extends MailFilter
{
    public InsertBlockquotes(Configuration config)
    {
        super(config);
    }

    public void process(FilterContext context, IncomingMessage entry)
    {
        try
        {
            Debug.mailfilter.println("InsertBlockquotes");

            String mimetype = entry.getMimetype();
            // A null mimetype counts as plain text, so messages with no declared type are
            // converted too. startsWith also accepts values with parameters, such as a charset
            // suffix.
            boolean isTextOnly =
                (mimetype == null) || mimetype.startsWith("text/plain");

            if (isTextOnly)
            {
                Debug.mail.println("Text message... converting quotes.");

                QuoteConverter qconvert = QuoteConverter.getDefaultInstance();
                String body = entry.getBody();
                // Any exception from conversion is caught below, leaving the content unchanged.
                body = qconvert.convert(body);
                // The converted text goes to the entry returned by getNewEntry, not back into the
                // incoming message's own body.
                entry.getNewEntry().setContent(body);
            }
            else
            {
                Debug.mail.println("HTML message... not converting quotes.");
            }
        }
        catch (Exception e)
        {
            // log and swallow any exception
            Debug.mailfilter.printStackTrace(e);
        }
    }

}
