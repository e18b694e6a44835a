package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Iterator tag to process each attachment present in an entry.
 * 
 * 	<h1>Attributes</h1>
 * 	<dl>
 * 		<dt>type</dt> <dd>A String indicating what types of attachments will be returned. 
 * 			Valid values are <code>"all"</code>, <code>"inline"</code>, or <code>"noninline"</code>. 
 * 			Defaults to <code>"all"</code></dd>
 * 	</dl>
 */
public final class EntryAttachmentsTag extends SimpleIteratorLoopTag<Attachment>
{
	public static final String ATTR_TYPE = "type";
	
	public EntryAttachmentsTag(Configuration configuration)
	{
		super(configuration);
	}

	/**
	 * Returns null, not an empty iterable, when there is no current entry.
	 */
	@Override
	protected final Iterable<? extends Attachment> getValues(Scope scope, Scope newScope)
	{
		final Entry curentry = scope.getCurrentEntry();
		
		if(curentry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		final Iterable<? extends Attachment> iterable;
		
		// Matching is case-insensitive; an unknown type value falls through to "all" because
		// default sits directly above that case.
		switch(getAttributeValue(ATTR_TYPE, scope, "all").toLowerCase())
		{
			default:
			
			case "all":
			
				// Method references defer the lookup, so the entry's attachment list is fetched
				// afresh each time the loop asks for an iterator.
				iterable = curentry::getAttachments;
				break;
			
			case "inline":
				
				iterable = curentry::getInlineImages;
				break;
			
			case "noninline":
				
				iterable = curentry::getNonInlineAttachments;
				break;
		}
		
		return iterable;
	}

	@Override
	protected final void modifyScope(Scope scope, Iterable<? extends Attachment> values, Attachment value, int index)
	{
		Entries.modifyScopeForDocument(scope, value, null, false);	// No document data at this point when dealing with attachments.
	}
}
