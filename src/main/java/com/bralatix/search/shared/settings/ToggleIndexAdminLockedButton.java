/*
 * Admin button for the index admin lock. For the lock operation it puts a localized line before
 * the default description saying whether the connector reports the index admin as unlocked or
 * locked; the added newline makes the base class render the description with HTML line breaks. Its
 * modifyScope hook, which runs after the description is set, swaps the button label to the
 * localized lock or unlock text.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>Search engine admin button.  Used to engage and disengage the index
 * admin lock.</p>
 */
public final class ToggleIndexAdminLockedButton
		extends SearchAdminButton
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public ToggleIndexAdminLockedButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final void modifyScope(Scope scope, Operation op)
	{
		switch (op.getOperationType())
		{
			case SearchEngine.StandardOperationType.INDEXADMIN_LOCK:
				scope.setVariable("admin.control.button.value", i18n.core("extsearch_admin_toggle_indexadmin_locked_button_value_lock"));
				break;

			case SearchEngine.StandardOperationType.INDEXADMIN_UNLOCK:
				scope.setVariable("admin.control.button.value", i18n.core("extsearch_admin_toggle_indexadmin_locked_button_value_unlock"));
				break;

			// Other operation types keep the button label already in scope.
			default:
				break;
		}
	}

	@Override
	protected final String getBaseDescription(Scope scope, Operation op)
	{
		String defaultDesc = super.getBaseDescription(scope, op);
		// The unlock operation keeps the plain default description.
		if (op.getOperationType() == SearchEngine.StandardOperationType.INDEXADMIN_LOCK)
		{
			String statusMessage;
			if (op.getSearchEngine().getSearchConnector().checkIndexAdminUnlockedQ())
			{
				statusMessage = i18n.core("extsearch_admin_toggle_indexadmin_locked_status_message_unlocked");
			}
			else
			{
				statusMessage = i18n.core("extsearch_admin_toggle_indexadmin_locked_status_message_locked");
			}
			return statusMessage + "\n" + defaultDesc;
		}
		return defaultDesc;
	}
}
