/*
 * Converts a received mail entry that uses automatic line wrapping into HTML with the
 * text2html_blockquote transformer, then marks it HTML and turns wrapping off. Comment entries are
 * converted only when a server setting allows it. A runtime failure is logged rather than thrown.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

public final class ConvertTextToHtmlMailFilter
    extends MailFilter
{
	public
	ConvertTextToHtmlMailFilter
	(
		Configuration	config
	)
	{
		super(config);
	}

	public final void
	process
	(
		FilterContext					context,
	    IncomingMessage					message
	)		
	{		
		NewReceivedMailEntry		entry = message.getNewEntry();
		
		//
		// ...check whether extracted entry content looks like this was a text-only message
		//
		if( entry.hasAutomaticLineWrapping() && shouldApply(entry) )
		{
			Transformer						t = null;
			
			try
			{
				t = Transformer.getTransformer("text2html_blockquote");
				
				// Content is replaced only after transform returns, so a transformer failure
				// leaves the text untouched.
				String 						txt2html = t.transform(entry.getContent());
				
				entry.setContent(txt2html);
				entry.setContentFormat(NewContentEntry.ContentFormat.HTML);
				// With wrapping off, a later pass of this filter fails the check above and skips
				// the entry.
				entry.setAutomaticLineWrappingActive(false);
			}
			catch(RuntimeException e)
			{
				Debug.logError(e, "Unexpected failure of quoted content conversion in text-only message");
			}
		}
	}
	
	
	private final boolean
	shouldApply
	(
		NewReceivedMailEntry				entry
	)
	{
		boolean								apply = true;
				
		if( entry.isComment() == true )
		{
			// A missing property counts as true, so comments are converted unless it is set false.
			if( entry.getContext().getServer().getSettings().getBooleanProperty("text2html_mailfilter_apply_to_comments", true) != true )
			{
				apply = false;
			}
		}
		
		return apply;
	}
	
}
