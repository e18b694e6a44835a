package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements the UTCDisplayDate interface in the context of a specific
 * tag and script scope.
 * <p>
 * To specify the date type, use an optional "dateName" attribute on the wrapped tag.
 * The date type is resolved against the scope's current entry if there is one.
 */
public abstract class TagUTCDisplayDate implements UTCDisplayDate {

    public static final String ATTR_ALL_DAY = "allday";

    public static final String ATTR_DATE_TYPE_NAME = "dateName";

    protected final Tag tag;
    protected final Scope scope;

    /**
     * Sets up the display date object to reference the given tag, using the given scope.
     * @param tag the tag whose attributes are read
     * @param scope the scope to evaluate the attributes in
     */
    public TagUTCDisplayDate(Tag tag, Scope scope) {
        this.tag = tag;
        this.scope = scope;
    }

    @Override
    public DateType getType() {
        // With a current entry the name is resolved against that entry; without one it is resolved
        // globally.
        Entry entry = scope.getCurrentEntry();
        if (entry != null) {
            return Entry.getDateType(entry, tag.getAttributeValue(ATTR_DATE_TYPE_NAME, scope));
        } else {
            // An unknown date name with no current entry yields DateType.NONE rather than null.
            return ObjectUtils.getIfNull(Entry.getDateType(tag.getAttributeValue(ATTR_DATE_TYPE_NAME, scope)) , DateType.NONE);
        }
    }

    @Override
    public boolean isAllDay() {
        // The allday attribute wins; isAllDayDefault is used only when it is absent.
        return tag.getBooleanAttributeValue(ATTR_ALL_DAY, scope, isAllDayDefault());
    }

    /**
     * Provides the default value for allDay when the allday attribute is not set.
     * @return the default all-day flag
     */
    protected boolean isAllDayDefault() {
        return false;
    }
}
