/*
 * Supplies the choices for a user select tag by fetching the inactive users from the journal of
 * the scope's context; SelectUser does the rendering.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectUser;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class Select_UserSet_Inactive extends SelectUser
{
	public Select_UserSet_Inactive(Configuration config)
	{
		super(config);
	}

	@Override
	protected final UserIterator getUserIterator(Scope scope, UserSet.SortOrder order)
	{
		// The sort order comes from the "sort" attribute rather than the order parameter, and null
		// is the default when parsing it and when handing back the iterator.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getContext().getJournal().getUsers().getInactive(ObjectsUtil.enumFromString(UserSet.SortOrder.class, getAttributeValue("sort", scope, null), null));
		}, null);
	}
}
