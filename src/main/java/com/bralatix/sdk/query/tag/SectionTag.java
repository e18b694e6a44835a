package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

/**
 * Tag to directly retrieve a section created from the tag's attributes.
 */
public class SectionTag extends AbstractSectionTag
{
    private static final String ATTR_TYPE = "type";

    /**
     * Constant for the "section.errormessage" variable.
     */
    public final static String VAR_ERROR_MESSAGE = "section.errormessage";

    /**
     * Constructor.
     * 
     * @param config
     *            the configuration
     */
    public SectionTag(Configuration config)
    {
        super(config);
    }


    @Override
    protected final Section getSection(Scope scope)
    {
        final Context context = scope.getContext();
        // Project, user and entry each fall back from the scope to the current journal request or
        // to null, so a section can still be built outside those contexts.
        return context.getSdkFactory().createSection(getSectionStore(scope), getSectionPropertyType(scope), getSectionProject(scope), getSectionUser(scope),
            getSectionEntryId(scope));
    }


    /**
     * The GetProperty to use for reading out the details of the Section.
     * 
     * @param scope
     *            The scope of the Tag.
     * @return the GetProperty to use for reading out the details of the Section.
     */
    protected GetProperty getSectionStore(Scope scope)
    {
        return getAttributesAsGetProperty(scope);
    }


    /**
     * The type of query to read from the Section.
     * 
     * @param scope
     *            the scope of the tag
     * @return The Type given by the "type" attribute, or OTHER
     */
    protected SectionList.Type getSectionPropertyType(Scope scope)
    {
        // An absent or unrecognised type gives OTHER.
        return SectionList.Type.fromString(getAttributeValue(ATTR_TYPE, scope, null), SectionList.Type.OTHER);
    }


    /**
     * The Project to use for reading out the details of the Section.
     * 
     * @param scope
     *            The scope of the Tag.
     * @return the current Project, otherwise the only Project of the current journal request, if any.
     */
    protected Project getSectionProject(Scope scope)
    {
        Project fromScope = scope.getCurrentProject();
        if (fromScope != null)
        {
            return fromScope;
        }
        // Used only when the scope has no project; this returns whatever the request holds as its
        // only project.
        return scope.getCurrentJournalRequest().getOnlyProject();
    }


    /**
     * The User to use for the Section.
     * 
     * @param scope
     *            the scope to read from.
     * @return the current user, otherwise the target user of the current journal request, or null if there is none.
     */
    protected User getSectionUser(Scope scope)
    {
        User fromScope = scope.getCurrentUser();
        if (fromScope != null)
        {
            return fromScope;
        }
        // Asked before reading, so getTargetUser is called only when the request actually has a
        // target user.
        if (scope.getCurrentJournalRequest().hasTargetUser())
        {
            return scope.getCurrentJournalRequest().getTargetUser();
        }
        return null;
    }


    /**
     * The entry ID to use for reading out the details of the Section.
     * 
     * @param scope
     *            The scope of the Tag.
     * @return the original ID of the current Entry if there is one, otherwise null.
     */
    protected TractionId getSectionEntryId(Scope scope)
    {
        Entry fromScope = scope.getCurrentEntry();
        if (fromScope != null)
        {
            // The original id is used rather than the entry's own id.
            return fromScope.getOriginalId();
        }
        return null;
    }
}
