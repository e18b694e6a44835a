package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 * AbstractSectionsDecodeTag implementation that reads the section list contents from
 * attributes or configuration properties.
 */
public class SectionsDecodeTag extends AbstractSectionsDecodeTag {

    /**
     * Attribute for {@link #getSectionListType(Scope)} that defines the type of the
     * section list.
     */
    public static final String ATTR_SECTION_LIST_TYPE = "sectionlisttype";
    /**
     * Attribute for {@link #getSectionListSerialization(Scope)} that contains the
     * section list serialization data. If unset, the configuration property
     * {@link #PROP_NAME_SECTION_LIST_DATA} is used instead.
     */
    public static final String ATTR_SERIALIZATION = "serialization";

    /**
     * Name for the section list serialization data, i.e. {@value} .
     */
    public static final String ATTR_SECTION_LIST_DATA = "serialization";
    /**
     * Configuration property name for {@link #getSectionListType}, i.e. {@value} .
     */
    public static final String PROP_NAME_SECTION_LIST_TYPE = "sectionlisttype";
    /**
     * Configuration property name for {@link #getSectionListSerialization} if
     * {@link #ATTR_SERIALIZATION} is not set, i.e. {@value} .
     */
    public static final String PROP_NAME_SECTION_LIST_DATA = "serialization";

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public SectionsDecodeTag(final Configuration configuration) {
        super(configuration);
    }

    /**
     * {@inheritDoc}.
     * <p/>
     * This implementation uses the {@link #ATTR_SERIALIZATION serialization=} attribute
     * or, if that is not set, the configuration property
     * {@link #PROP_NAME_SECTION_LIST_DATA}.
     */
    @Override
    protected String getSectionListSerialization(final Scope scope) {
        // The attribute wins; otherwise the configuration property is used, and an empty string is
        // the final fallback.
        return getAttributeValueOrConfigurationProperty(scope, ATTR_SERIALIZATION,
                PROP_NAME_SECTION_LIST_DATA, "");
    }

    @Override
    protected SectionList.Type getSectionListType(final Scope scope) {
        String readType = getAttributeValue(ATTR_SECTION_LIST_TYPE, scope);
        if (readType == null) {
            // The configuration property is read only when the attribute is absent; an empty
            // attribute is still used as is.
            readType = SimpleProperties.loadString(getConfiguration(),
                    PROP_NAME_SECTION_LIST_TYPE);
        }
        // Values that are missing or unknown resolve to the ENTRY type.
        return SectionList.Type.fromString(readType, SectionList.Type.ENTRY);
    }
}
