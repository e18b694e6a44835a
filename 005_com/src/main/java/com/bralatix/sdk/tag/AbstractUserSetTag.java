/*
 * Loop tag over a user set chosen by a subclass, narrowed by the status or active attribute and
 * ordered by the sort attribute; getUserIterator combines these into one iterator.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUserSetTag extends AbstractUsersTag {
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_ACTIVE = "active";
	public static final String ATTR_SORT = "sort";

	protected abstract UserSet getUserSet(Scope scope);

	@Override
	protected final UserIterator getUserIterator(Scope scope) {
		UserSet userSet = getUserSet(scope);
		UserSet.SortOrder sort = getSortOrder(scope);

		// ACTIVE and INACTIVE select the matching subset; every other filter value falls through
		// to getAll.
		switch (getActiveStatusFilter(scope)) {
		case ACTIVE:
			return userSet.getActive(sort);
		case INACTIVE:
			return userSet.getInactive(sort);
		}
		// default condition
		return userSet.getAll(sort);
	}

	protected ActiveStatusFilter getActiveStatusFilter(Scope scope) {
		// get the filter param value
		String activeFilterStr = getAttributeValue(ATTR_ACTIVE, scope);

		// handle named status filters
		String statusStr = getAttributeValue(ATTR_STATUS, scope);
		// The status attribute wins when it names a filter; a blank or unrecognised status leaves
		// the numeric active attribute to decide.
		if (StringUtils.isNotBlank(statusStr)) {
			// map "all" to "either"
			if ("all".equals(statusStr)) statusStr = "either";
			ActiveStatusFilter status = ObjectsUtil.enumFromString(ActiveStatusFilter.class, statusStr, null);
			// Only a non-null lookup result is returned, so status="bogus" falls through to the
			// active attribute below.
			if (status != null) return status;
		}

		// fall back to the numeric active attribute
		return ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(getAttributeValue(ATTR_ACTIVE, scope), 0));
	}

	protected UserSet.SortOrder getSortOrder(Scope scope) {
		return UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope));
	}

}
