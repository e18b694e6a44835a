/*
 * Boolean tag that is true only when the scope has a current document and that document reports
 * itself valid. A missing document logs a warning and yields false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.Document;

public final class DocumentValid extends BooleanTag
{
	public DocumentValid(final Configuration configuration)
	{
		super(configuration);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(final Scope scope)
	{
		// The document comes from the query layer's lookup on the scope, not from the current
		// entry.
		final Document doc = Entries.getCurrentDocument(scope);

		if(doc == null)
		{
			logMissingObjectWarning(scope, Document.class);
			return false;
		}

		if(doc.isValid())
		{
			return true;
		}

		return false;
	}
}
