/*
 * Adds a collection-status sentence to the forget-collection admin button, but only when the
 * engine maps this button to the forget-collection operation. It asks the connector whether the
 * current context's collection exists and, if that status is known, returns the localized "exists"
 * or "create" message with the collection name in bold.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>Search engine admin button.  Used to trigger the forget collection
 * operation.</p>
 */
public final class ForgetCollectionSearchAdminButton
		extends SearchAdminButton
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public ForgetCollectionSearchAdminButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final String getExtraDescriptionHtml(Scope scope, Operation op)
	{
		if (op.getOperationType() == SearchEngine.StandardOperationType.FORGET_COLLECTION)
		{
			SearchConnector.CollectionExistenceStatusCheckResult existence = op.getSearchEngine().getSearchConnector().collectionExists(scope.getContext());
			if (existence.statusIsKnown())
			{
				if (existence.exists())
				{
					return i18n.core("extsearch_admin_forgetcollection_description_4_exists",
							new String[] { "<strong>" + existence.collectionName() + "</strong>" });
				}
				return i18n.core("extsearch_admin_forgetcollection_description_4_create",
						new String[] { "<strong>" + existence.collectionName() + "</strong>" });
			}
		}
		// Other operation types, and an unknown existence status, yield null, so no extra
		// description is shown.
		return null;
	}
}
