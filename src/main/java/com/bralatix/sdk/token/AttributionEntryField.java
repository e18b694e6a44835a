/*
 * Resolves the single user credited for an entry, chosen by the configured "type" property with
 * ORIGINAL as the fallback, and exposes it as a single-valued user field. getValues and
 * getSupportedDifferences both go through getAttribution. Search terms resolve to a user, or else
 * stay plain strings.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;

public final class AttributionEntryField extends EntryField
{
    private static final String PROP_NAME_TYPE = "type";

    private final Entry.AttributionDisplayType type;

    public AttributionEntryField(Configuration configuration)
    {
        super(configuration);

        // ORIGINAL is the fallback passed to fromString when the property does not yield a display
        // type.
        this.type = Entry.AttributionDisplayType.fromString(configuration.getProperty(PROP_NAME_TYPE), Entry.AttributionDisplayType.ORIGINAL);
    }

    @Override
    public final boolean supportsMultipleValues()
    {
        // Each entry has at most one attributed user.
        return false;
    }

    @Override
    public final ValueSet<User> getValues(Entry entry)
    {
        return createDefaultValueSetForUser(getAttribution(entry));
    }

    @Override
    protected ValueDifferences<User> getSupportedDifferences(Entry entry, Entry compareToEntry)
    {
        // Both entries are resolved with the same type. Under LAST_UPDATE, for example, a change
        // of update author shows as a difference.
        return getDefaultSupportedDifferences(getValues(entry), getValues(compareToEntry));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue)
    {
        // When no user matches, the term is kept as a plain string search value instead of going
        // to the superclass.
        User user = UserRoleEntryField.getFilterSearchTermUser(context, filterSearchTermValue);
        if (user == null)
        {
            return createSimpleStringSearchValue(filterSearchTermValue);
        }

        return new UserValue(user);
    }

    @Override
    public final String getObjectTypeName()
    {
        return "user";
    }

    public final Entry.AttributionDisplayType getType()
    {
        return type;
    }

    /**
     * Returns null both when the entry fails matchesRequiredType and for NONE, so a caller cannot
     * tell these two cases apart.
     */
    public final User getAttribution(Entry entry)
    {
        if (!matchesRequiredType(entry))
        {
            return null;
        }

        User user;
        switch(type)
        {
            case LAST_UPDATE:
                user =  entry.getUpdateAuthor();
                break;
            case PUBLISHED_VERSION:
                user = entry.getPublishedVersionAuthor();
                break;
            case NONE:
                user = null;
                break;
                
            // default also covers any display type that has no case of its own.
            case ORIGINAL:
            default:
                // UPDATE entries take the update author instead of the original author.
                if (entry.getEntryType() == Entry.Type.UPDATE)
                {
                    user = entry.getUpdateAuthor();
                }
                else
                {
                    user = entry.getAuthor();
                }
                break;
        }
        return user;
    }
}
