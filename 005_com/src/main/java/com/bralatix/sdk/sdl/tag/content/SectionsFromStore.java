package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.SectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;

import java.util.List;

public final class SectionsFromStore extends SectionsTag
{
    /**
     * Optional (default: "other").
     */
    public static final String PROP_NAME_PROPERTY_TYPE = "property_type";
    /**
     * Used only when {@link #PROP_NAME_TYPE} is specified.
     *
     * Optional (default: "sections").
     *
     * The name of the property that stores the list of sections.
     */
    public static final String PROP_NAME_PROPERTY_NAME = "property_name";

    /**
     * Configuration property: type="name"
     *
     * When this is specified then it will take precedence and, as such, no
     * attribute lookup will be performed.
     *
     * Optional.
     *
     * The name of the store type used to acquire the list of sections.
     */
    public static final String PROP_NAME_TYPE = "type";

    /**
     * Null-tolerant so a store can be read outside an entry.
     */
    private static final TractionId getOriginalId(Entry entry)
    {
        return entry == null ? null : entry.getOriginalId();
    }

    @Override
    protected final Iterable<? extends Section> getSections(Scope scope)
    {
        return getSectionsFromStore(scope);
    }

    private final List<? extends Section> getSectionsFromStore(Scope atContext)
    {
        // The entry is captured now because the store branch reads its id later through a
        // supplier.
        final Entry entry = atContext.getCurrentEntry();
        String storeType = getStoreType(atContext);
        // A configured store type takes precedence, and then the tag's attributes are not
        // consulted at all.
        if(storeType != null)
        {
            return SectionsUtil.getSectionsFromStore(atContext.getContext(),
                    getPropertyType(atContext),
                    storeType,
                    getSectionListPropertyName(atContext),
                    getDefaultProjectProvider(this, atContext),
                    getDefaultUserProvider(this, atContext),
                    () -> getOriginalId(entry));
        }
        else
        {
            // Without a store type the tag's own attributes act as the property source for
            // building sections.
            return atContext.getContext().getSdkFactory().createSections(atContext.getContext(),
                    getAttributesAsGetProperty(atContext),
                    getPropertyType(atContext),
                    getDefaultProject(this, atContext),
                    getDefaultUser(this, atContext),
                    getOriginalId(entry));
        }
    }

    private final String getStoreType(Scope atContext)
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, null);
    }

    private final String getSectionListPropertyName(Scope atContext)
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_NAME, "sections");
    }

    private final Section.PropertyType getPropertyType(Scope atContext)
    {
        String typeString = SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_TYPE, null);

        // A missing or unknown property_type falls back to OTHER.
        return Section.PropertyType.fromString(typeString, Section.PropertyType.OTHER);
    }
}
