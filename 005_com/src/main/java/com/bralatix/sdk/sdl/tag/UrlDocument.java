/*
 * Acts as a boolean scope tag that loads a search document whose ID comes from a URL parameter
 * and, on success, fills the scope with it for the children. The parameter name comes from the
 * "param" attribute, defaulting to "documentid". A blank ID, a missing document, or an
 * authentication or load failure makes the tag false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Load the document given the document ID, which can be found
 * in the URL request data.
 *
 *
 */
public final class UrlDocument extends BooleanScopeTag
{
	public UrlDocument(Configuration config)
	{
		super(config);
	}

	private static final String ATTR_NAME_PARAM = "param";

	@Override
	public final boolean isTrue(Scope scope)
	{
		final CTractionUrl url = scope.getContext().getUrl();
		final String documentId = SimpleProperties.loadString(url, getAttributeValue(ATTR_NAME_PARAM, scope, "documentid"), "");
		if (StringUtils.isBlank(documentId))
		{
			return false;
		}

		try
		{
			List<TractionId> entriesDisplayed = new ArrayList<>();

			// The list is registered before the lookup, and the same list object is later handed
			// to modifyScopeForDocument; it starts empty on every evaluation.
			Entries.setEntriesDisplayed(scope, entriesDisplayed);

			Document doc = scope.getContext().getJournal().getDocument(documentId, getJournalRequest(scope));
			if (doc == null)
			{
				return false;
			}

			Entries.modifyScopeForDocument(scope, doc, entriesDisplayed, true);

			// This is set only after modifyScopeForDocument has run, so a false result leaves the
			// variable untouched.
			scope.setVariable("entries.type", "extsearchresult");
			return true;
		}
		catch (AuthenticationException | DocumentLoadFailedException e)
		{
			// Failures are logged at info level and reported as false rather than thrown, so the
			// page goes on without the document.
			Debug.logInfo(Debug.sdltag, e, "Failed to load the document with document ID " + documentId, scope);
			return false;
		}
	}

	private final CJournalRequest getJournalRequest(Scope scope)
	{
		// Builds a non-chunking journal request from this tag's attributes for the "document"
		// type, using EntryFormat.
		return EntryTag.getNoChunkingTagAttributesJournalRequest(this, scope, "document", EntryFormat.class, true);
	}
}
