/*
 * Adds a collection-status sentence to the create-collection admin button by asking the engine's
 * connector whether the collection for the current context exists. When that status is known, it
 * picks the localized "exists" or "create" message with the collection name in bold; when it is
 * unknown, it returns null and no extra description is shown.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;

/**
 * <p>Search engine admin button.  Used to create a collection.</p>
 */
public final class CreateSearchAdminButton
		extends SearchAdminButton
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public CreateSearchAdminButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final String getExtraDescriptionHtml(Scope scope, Operation op)
	{
		SearchConnector.CollectionExistenceStatusCheckResult existence = op.getSearchEngine().getSearchConnector().collectionExists(scope.getContext());
		if (existence.statusIsKnown())
		{
			if (existence.exists())
			{
				return i18n.core("extsearch_admin_createcollection_description_2_exists",
						new String[] { "<strong>" + existence.collectionName() + "</strong>" });
			}
			return i18n.core("extsearch_admin_createcollection_description_2_create",
					new String[] { "<strong>" + existence.collectionName() + "</strong>" });
		}
		return null;
	}
}
