package com.bralatix.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;

/**
 * Entry groups encapsulate configuration information for running
 * {@link EntryGrouper} implementations. By convention, {@code null} values
 * may be used to indicate that grouping is not enabled for the supplied
 * entry.
 * <p>
 * Ultimately, {@link EntryGroup} encapsulates information that is used for
 * display headings (ex: JSP includes) with query string "starter"
 * information (ex: hooking into permalink urls appropriately).
 * <p>
 * Groups are very naively implemented as to not require deep knowledge of the
 * properties of the entries under consideration. It is up to end-users to
 * ensure they are unique and display-safe.
 * <p>
 * Two {@link EntryGroup} instances are expected to support the {@code equals}
 * and {@code hashCode} methods in a performant manner to allow entry grouping
 * to work across disconnected groups.
 */
public interface EntryGroup {

    /**
     * Returns the name of the entry group or {@code null} if there is no
     * group associated with the entry.
     * 
     * @return the name of the entry group
     */
    public String getName();
    
    /**
     * Returns a heading for the entry group or {@code null} if there is no
     * group associated with the entry.
     * 
     * @return the heading
     */
    public String getHeading();

    /**
     * Returns a description of the entry group or {@code null} if there is no
     * group associated with the entry or if {@code null} should be used for
     * the description.
     * 
     * @return the description of the group
     */
    public String getDescription();
    
    /**
     * Returns a URI that can be used to identify the entry group, built with
     * the supplied URL generator.
     * 
     * @param urlgen
     *          a non-null URL generator primed with URL information to be
     *          utilized in the returned result URI.
     * @return the permalink provided the entry is grouped
     */
    public String getUrl(TractionUrlGenerator urlgen);
    
}
