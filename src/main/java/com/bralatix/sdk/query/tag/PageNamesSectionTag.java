package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * journal set of PageNames within the current section, taking defaults from the section's settings
 */
public class PageNamesSectionTag extends PageNamesTag
{

    /**
     * Creates a new PageNamesSectionTag.
     * 
     * @param config
     *            configuration
     */
    public PageNamesSectionTag(Configuration config)
    {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Unlike PageNamesTag, true is passed, so the section's request becomes the current
        // journal request for the children.
        eval(scope, out, applyStickyAttributesToJournalRequest(this, scope), true);
    }


    @Override
    protected String getType(Scope scope)
    {
        // Maps the section type to a tag type, such as "assignedpagenames" to TYPE_ASSIGNED; an
        // explicit type attribute still takes precedence over it.
        String typeFromSection = switch (scope.getCurrentSection().getType())
        {
            case "assignedpagenames" -> TYPE_ASSIGNED;
            case "unassignedpagenames" -> TYPE_UNASSIGNED;
            case "orphanedpagenames" -> TYPE_ORPHANED;
            case null, default -> TYPE_ALL;
        };

        return getAttributeValue(ATTR_TYPE, scope, typeFromSection);
    }


    /**
     * gets the "max" attribute value, if it exists convert to int; if attribute absent then get from the current Section.
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return "max" attribute value converted to int, or if attribute is absent the current section's max, or {@link Integer#MAX_VALUE}
     *         if that is -1
     */
    public int getMax(Scope scope)
    {
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope), scope.getCurrentSection().getMax());
        // A section max of -1 means no limit; this is mapped to Integer.MAX_VALUE so that loop
        // comparisons stay plain.
        if (max == -1)
        {
            max = Integer.MAX_VALUE;
        }
        return max;
    }


    /**
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the current section's focus range for today's date
     */
    @Override
    public DateRange getFocusRange(Scope scope)
    {
        // The range is computed from today's date on each evaluation, so it moves along with the
        // date.
        return scope.getCurrentSection().getFocusRange(scope.getContext().getTodaysDate());
    }


    /**
     * gets the "proj" attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return one or more comma separated project UUIDs, short names of titles or "*" for all visible projects, otherwise the current section's projects.
     */
    @Override
    public String getProj(Scope scope)
    {
        return getAttributeValue("proj", scope, scope.getCurrentSection().getProj());
    }


    /**
     * get attribute "sort", convert to int
     * 
     * @param scope
     *            views current scope
     * @return the sort order, or the current section's sort order if absent
     */
    @Override
    public int getSort(Scope scope)
    {
        return NativeTypeConversion.string2int(getAttributeValue("sort", scope), scope.getCurrentSection().getSort());
    }


    /**
     * get the "title" attribute, defaulting to the current section's title
     * 
     * @param scope
     *            views current scope
     * @return value of the attribute title
     */
    @Override
    public String getTitle(Scope scope)
    {
        return getAttributeValue("title", scope, scope.getCurrentSection().getTitle());
    }
}
