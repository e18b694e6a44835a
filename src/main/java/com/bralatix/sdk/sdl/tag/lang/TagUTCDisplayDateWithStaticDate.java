package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Date;

/**
 * A {@link TagUTCDisplayDate} which always displays the date it was created with.
 *
 */
public class TagUTCDisplayDateWithStaticDate extends TagUTCDisplayDate {

    protected final Date date;
    
    public TagUTCDisplayDateWithStaticDate(Tag tag, Scope scope, Date date) {
        super(tag, scope);
        // The date is stored as given and returned unchanged, independent of scope.
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }
}
