/*
 * Supplies the sections tag with sections decoded from a serialized section list. The
 * serialization text comes from an attribute or a configuration property. The SDK factory turns it
 * into sections, using a list type, the default project and user, and the current entry's id. An
 * optional global attribute also stores the decoded list as a scope variable. Blank data produces
 * an empty list and a logged warning.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.SectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SectionsDecode extends SectionsTag
{
    public SectionsDecode(Configuration config)
    {
        super(config);
    }

    /**
     * Optional (default: ENTRY).
     *
     * The enum value name of the section list property type as known by
     * {@link com.bralatix.sdk.view.Section.PropertyType#fromString(String)}.
     */
    public static final String ATTR_SECTION_LIST_TYPE = "sectionlisttype";
    public static final String ATTR_SERIALIZATION = "serialization";
    /**
     * Required (unless this is a configured element or the serialization="..." attribute is specified).
     *
     * A string stored in Traction which can be transformed (deserialized) into
     * a list of sections by a Section factory of some kind.
     */
    public static final String ATTR_SECTION_LIST_DATA = "serialization";
    public static final String PROP_NAME_SECTION_LIST_TYPE = "sectionlisttype";
    public static final String PROP_NAME_SECTION_LIST_DATA = "serialization";
    /**
     * Optional.
     * 
     * A variable name under which to store the list of sections.
     */
    public static final String ATTR_GLOBAL = "global";

    @Override
    protected final Iterable<? extends Section> getSections(Scope scope)
    {
        return getSectionsFromSectionListSerialization(scope);
    }

    private final List<? extends Section> getSectionsFromSectionListSerialization(Scope atContext)
    {
        String sectionListSerialization = getSectionListSerialization(atContext);
        // Blank data returns an immutable empty list early, so the factory is not called and no
        // global variable is set.
        if (StringUtils.isBlank(sectionListSerialization))
        {
            Debug.logWarning("SectionsDecode found no section list serialization data.");
            return ImmutableList.of();
        }
        Context sdkContext = atContext.getContext();
        // The section property type is mapped to a SectionList.Type by constant name, so both
        // enums must share names; valueOf throws IllegalArgumentException when no constant
        // matches.
        List<? extends Section> sections = sdkContext.getSdkFactory().createSections(
                sectionListSerialization,
                SectionList.Type.valueOf(getSectionListType(atContext).name()),
                getSectionListProject(atContext),
                getSectionListUser(atContext),
                getSectionListEntryId(atContext)).get();
        // Stores the same list instance that is returned, under the variable name given by the
        // attribute.
        String global = getAttributeValue(ATTR_GLOBAL, atContext, null);
        if (global != null)
        {
            atContext.setGlobalVariable(global, sections);
        }
        return sections;
    }

    protected String getSectionListSerialization(Scope atContext)
    {
        // Attribute first, then the configuration property, then an empty string, which the caller
        // treats as blank.
        return getAttributeValueOrConfigurationProperty(atContext, ATTR_SERIALIZATION, PROP_NAME_SECTION_LIST_DATA, "");
    }

    protected Section.PropertyType getSectionListType(Scope atContext)
    {
        // The attribute overrides the configured type, and ENTRY is handed to fromString as the
        // default.
        String sectionListType = getAttributeValue(ATTR_SECTION_LIST_TYPE, atContext, SimpleProperties.loadString(getConfiguration(), PROP_NAME_SECTION_LIST_TYPE, null));
        return Section.PropertyType.fromString(sectionListType, Section.PropertyType.ENTRY);
    }

    protected Project getSectionListProject(Scope atContext)
    {
        return getDefaultProject(this, atContext);
    }

    protected User getSectionListUser(Scope atContext)
    {
        return getDefaultUser(this, atContext);
    }

    protected TractionId getSectionListEntryId(Scope atContext)
    {
        Entry fromContext = atContext.getCurrentEntry();
        // Uses the current entry's original id, or null when the scope has no current entry.
        return fromContext == null ? null : fromContext.getOriginalId();
    }
}
