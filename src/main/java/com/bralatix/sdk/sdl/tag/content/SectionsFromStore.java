package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 * SectionList tag to get a list of sections from a store, i.e. value of a property.
 * <p/>
 * Configuration properties:
 * <ul>
 * <li>{@link #PROP_NAME_TYPE type}: optional, the store type; if unset, the sections are
 * created from the tag's attributes</li>
 * <li>{@link #PROP_NAME_PROPERTY_NAME property_name}: optional, names the property holding
 * the section list, default "sections"</li>
 * <li>{@link #PROP_NAME_PROPERTY_TYPE property_type}: optional, one of the
 * {@link com.bralatix.sdk.view.SectionList.Type}s, default "other"</li>
 * </ul>
 */
public final class SectionsFromStore extends AbstractSectionsTag {

    /**
     * A null current entry gives a null original id instead of throwing, so sections can be built
     * outside an entry.
     */
    private static final TractionId getOriginalId(final Entry curEntry) {
        // Null-safe original id lookup
        if (curEntry == null) {
            return null;
        }
        return curEntry.getOriginalId();
    }

    /**
     * Stores the store type.
     */
    public static final String PROP_NAME_TYPE = "type";

    /**
     * Stores the name of the property in a store to use for its list of sections.
     */
    public static final String PROP_NAME_PROPERTY_NAME = "property_name";

    /**
     * Stores the section list type.
     */
    public static final String PROP_NAME_PROPERTY_TYPE = "property_type";

    /**
     * Constructor.
     *
     * @param configuration configuration for this tag
     */
    public SectionsFromStore(final Configuration configuration) {
        super(configuration);
    }

    /**
     * Gets the section list from the store configured with {@link #PROP_NAME_TYPE type}, or,
     * if no store type is configured, creates it from the tag's attributes.
     * 
     * @return the section list
     */
    @Override
    protected final SectionList getSections(final Scope scope) {
        // Captured once here, so the lazy supplier below sees this entry even if the scope changes
        // later.
        final Entry curEntry = scope.getCurrentEntry();

        String storeType = getStoreType(scope);

        if (storeType != null) {
            return SectionList.getSectionsFromStore(scope.getContext(),
                    getPropertyType(scope), storeType,
                    getSectionListPropertyName(scope),
                    getDefaultProjectProvider(this, scope),
                    getDefaultUserProvider(this, scope),
                    () -> getOriginalId(curEntry));
        }

        // With no store type configured, the sections come from this tag's attributes and the id
        // is resolved right away.
        return scope.getContext().getSdkFactory().createSections(getAttributesAsGetProperty(scope),
                getPropertyType(scope), getDefaultProject(this, scope), getDefaultUser(this, scope),
                getOriginalId(curEntry));
    }

    private final String getStoreType(final Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, null);
    }

    private final String getSectionListPropertyName(final Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_NAME,
                "sections");
    }

    private final SectionList.Type getPropertyType(final Scope scope) {
        // A missing or unknown property type falls back to OTHER, unlike SectionsDecodeTag, which
        // falls back to ENTRY.
        return SectionList.Type.fromString(
                SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_TYPE, null),
                SectionList.Type.OTHER);
    }

}
