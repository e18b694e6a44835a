package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * User loop tag over a UserSet, chosen by active status and sorted by the "sort" attribute.
 */
public abstract class AbstractUserSetTag extends AbstractUsersTag {

    public static final String ATTR_STATUS = "status";
    public static final String ATTR_ACTIVE = "active";
    public static final String ATTR_SORT = "sort";

    public AbstractUserSetTag(Configuration info) {
        super(info);
    }

    protected abstract UserSet getUserSet(Scope scope);

    /**
     * Gets the active status filter in this order:
     * <ol>
     * <li>The status attribute value in string form as an enum name ("all" is treated as
     * "either").</li>
     * <li>The active attribute value as a string of an integer code from {@link ActiveStatusFilter},
     * with 0 if missing.</li>
     * </ol>
     */
    protected ActiveStatusFilter getActiveStatusFilter(Scope scope) {
        // the active attribute is read here without using the result; it is used as fallback below
        getAttributeValue(ATTR_ACTIVE, scope);
        // A non-blank "status" attribute is tried first as an enum name; an unknown name falls
        // through to "active".
        String statusAttr = getAttributeValue(ATTR_STATUS, scope);
        if (StringUtils.isNotBlank(statusAttr)) {
            // "all" is an alias for "either"
            if ("all".equals(statusAttr)) {
                statusAttr = "either";
            }

            ActiveStatusFilter status = ObjectsUtil.enumFromString(ActiveStatusFilter.class,
                    statusAttr, null);
            if (status != null) {
                return status;
            }
        }
        // With no usable "status", a missing or non-numeric "active" value is read as code 0.
        return ActiveStatusFilter
                .fromCode(NativeTypeConversion.string2int(getAttributeValue(ATTR_ACTIVE, scope), 0));
    }

    /**
     * A missing "sort" attribute passes null to the name lookup.
     */
    protected UserSet.SortOrder getSortOrder(Scope scope) {
        return UserSet.SortOrder.getByName(getAttributeValue(ATTR_SORT, scope));
    }

    @Override
    protected final UserIterator getUserIterator(Scope scope) {
        // now let's give us the sorted version of the iterator
        UserSet users = getUserSet(scope);
        UserSet.SortOrder sort = getSortOrder(scope);
        // The filter is assumed non-null here; a null value would fail the switch.
        switch (getActiveStatusFilter(scope)) {
            case ACTIVE:
                return users.getActive(sort);
            case INACTIVE:
                return users.getInactive(sort);
            // Any filter other than ACTIVE or INACTIVE returns all users.
            case EITHER:
            default:
                return users.getAll(sort);
        }
    }
}
