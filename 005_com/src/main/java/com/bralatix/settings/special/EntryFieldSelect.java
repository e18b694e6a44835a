package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.token.EntryField;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.List;

//CHECKSTYLE:JAVADOC:OFF
public final class EntryFieldSelect extends ConfiguredElementSelect<EntryField>
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected final List<? extends EntryField> getElements(Context context)
    {
        // Only the selectable Entry Fields are offered.
        return CollectionsUtil.arrayList(ServerConfiguration.getInstance().getEntryFieldFactory()
            .getSelectableEntryFields());
    }
}
