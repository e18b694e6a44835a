package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.DocumentType;

/**
 * Tag to determine whether an {@link DocumentType} object in scope (by default the current document) matches a given family
 *
 * <h1>Configuration</h1>
 * <p>
 * In the properties for the tag you can configure the family used for the match.
 * <dl>
 * <dt>family</dt> <dd>The family used for the match</dd>
 * </dl>
 */
public class DocumentTypeFamilyMatches extends BooleanTag
{
	public static final String PROP_NAME_FAMILY = "family";

	private final String	matchFamily;

	public DocumentTypeFamilyMatches(final Configuration configuration)
	{
		super(configuration);

		// Fails at construction when no non-blank family is configured, so matchFamily is never
		// null in isTrue.
		this.matchFamily = getRequiredNonBlankProperty(configuration, PROP_NAME_FAMILY);
	}

	/*
	* (non-Javadoc)
	*
	* @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	*/
	@Override
	public final boolean isTrue(Scope scope)
	{
		// The document type comes from scope, which by default is the current document.
		final DocumentType docType = Entries.getDocumentType(scope);

		if(docType == null)
		{
			logMissingObjectWarning(scope, DocumentType.class);
			return false;
		}

		// Exact, case-sensitive comparison; a null family on the document type gives false.
		return this.matchFamily.equals(docType.getFamily());
	}
}
