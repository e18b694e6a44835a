package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A DisplayDate implementation for tags which considers date type and allday
 * information of the current scope when deciding for a date to display.
 *
 */
public abstract class TagUTCDisplayDate implements UTCDisplayDate {
    public static final String ATTR_ALL_DAY = "allday";
    public static final String ATTR_DATE_TYPE_NAME = "dateName";

    protected final Tag tag;
    protected final Scope scope;

    public TagUTCDisplayDate(Tag tag, Scope scope) {
        // The tag and scope are kept so attributes are read lazily on each call, not when the
        // object is built.
        this.tag = tag;
        this.scope = scope;
    }

    @Override
    public DateType getType() {
        Entry entry = scope.getCurrentEntry();
        if (entry != null) {
            // If there is a current entry, use it to determine the date type
            return Entry.getDateType(entry, tag.getAttributeValue(ATTR_DATE_TYPE_NAME, scope));
        }
        // otherwise use the date name attribute if it is present
        return ObjectUtils.defaultIfNull(Entry.getDateType(tag.getAttributeValue(ATTR_DATE_TYPE_NAME, scope)), DateType.NONE);
    }

    @Override
    public boolean isAllDay() {
        // The allday attribute overrides; when it is absent the subclass's default is used.
        return tag.getBooleanAttributeValue(ATTR_ALL_DAY, scope, isAllDayDefault());
    }

    protected boolean isAllDayDefault() {
        return false;
    }
}
