/*
 * Supplies the sections of the current scope's entry to the inherited section-tag logic as an
 * iterator over an array copy of that entry's sections.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

public class EntrySections extends SectionsTag
{
    public EntrySections(Configuration config)
    {
        super(config);
    }

    public static final Section[] getEntrySections(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        // With no current entry an empty array is returned rather than null, so the iterator built
        // from it simply yields nothing.
        return entry != null ? entry.getSections().get().toArray(new Section[0]) : new Section[0];
    }

    @Override
    final protected Iterator<? extends Section> getSections(Scope scope)
    {
        return ArraysUtil.iterator(getEntrySections(scope));
    }
}
