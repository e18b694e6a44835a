/*
 * Suggestion loop tag whose suggestions come from the server search factory's static suggester for
 * the file named by the "file" attribute; SuggestionsTag runs the loop itself.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

public final class StaticPhraseSuggestionsTag extends SuggestionsTag
{
	public StaticPhraseSuggestionsTag(Configuration config)
	{
		super(config);
	}


	private static final String ATTR_FILE = "file";

	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope)
	{
		// The attribute is read on each call, so the file can differ per scope; when it is absent,
		// null is passed to the factory.
		return ServerConfiguration.getInstance().getSearchFactory().getStaticSuggester(this.getAttributeValue(ATTR_FILE, scope, null));
	}
}
