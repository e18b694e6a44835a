package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.token.EntryField;

import java.util.Collection;

/**
 * A factory for returning the entry fields known to this server
 *
 */
public interface EntryFieldFactory
{
    /**
     * Return the entry field with the specified key
     *
     * @param key the key for the entry field to return
     *
     * @return the entry field with the specified key or null
     */
    EntryField getEntryField(String key);

    /**
     * Return the entry field that can be selected in a GUI by a user.
     * Disabled entry fields will be excluded.
     *
     * @return a list of the entry fields that can be selected by a user
     */
    Collection<EntryField> getSelectableEntryFields();

    /**
     * Return the entry fields that can be used in filters for the specified
     * context.
     * Disabled entry fields will be excluded.
     *
     * @param context the context for which to load the selectable entry fields
     *
     * @return a list of the entry fields that can be selected by a user
     */
    Collection<EntryField> getFilterEntryFields(Context context);

    /**
     * Return the configuration corresponding to the groups of filters in
     * which the specified field belongs.
     *
     * @param groupValue the group magic string whose field names corresponding
     *                   to the field that belongs to this group
     *
     * @return a configuration containing all the fields that belong to the
     *         specified group
     */
    Configuration getFilterGroup(String groupValue);
}
