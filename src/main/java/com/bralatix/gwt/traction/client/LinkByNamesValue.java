/*
 * Holds the link-by-names state as a plain value object: whether the feature is active, whether
 * the user changed the lock, the space setting, the serialized name states with their count, a
 * title name, a conflict flag and an optional forward link. Setting folds two booleans into one of
 * three levels. The convenience constructor turns a name and project into a ForwardLink before
 * delegating to the full constructor. toString writes every field out for debugging.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class LinkByNamesValue implements ViewContent
{
    public static enum Setting implements IsSerializable
    {
        NamesOptional,
        NamesByDefault,
        NamesRequired;
        
        /**
         * namesRequired wins over namesByDefault, so get(true, false) and get(true, true) both
         * give NamesRequired. Only get(false, true) gives NamesByDefault, and get(false, false)
         * gives NamesOptional.
         */
        public static final Setting get(boolean namesRequired, boolean namesByDefault)
        {
            if (namesRequired)
                return NamesRequired;
            else
            {
                if (namesByDefault)
                    return NamesByDefault;
                else
                    return NamesOptional;
            }
        }
        
        public final boolean requiresNames()
        {
            if (this == NamesRequired)
                return true;
            return false;
        }
        
        /**
         * True for both NamesByDefault and NamesRequired, since a required level also implies
         * names by default; only NamesOptional returns false.
         */
        public final boolean namesByDefault()
        {
            if (this == NamesOptional)
                return false;
            return true;
        }
    }

    /** Name and project of a forward link. */
    public static final class ForwardLink implements IsSerializable
    {
        public String name;
        public Project project;

        public ForwardLink()
        {}
        
        public ForwardLink(String name, Project project)
        {
            this.name = name;
            this.project = project;
        }

        @Override
        public final String toString()
        {
            // A null project is shown as (global), so a link named Home with no project prints as
            // (global):Home.
            final String projDisplay = (project == null) ? "(global)" : project.getName();
            return projDisplay + ":" + name;
        }
    }
    
    /**
     * A null name yields no link at all, even when a project is given. A non-null name with a null
     * project gives a global link.
     */
    public static final ForwardLink getForwardLink(String forwardLinkName, Project forwardLinkProject)
    {
        if (forwardLinkName == null)
            return null;
        return new ForwardLink(forwardLinkName, forwardLinkProject);
    }
    
    public boolean linkingByNamesActive; // Whether Link by Names is enabled and user has authorization
    public boolean isUserModified; // Whether user has manually changed the state of the lock
    public Setting setting;
    public String nameStatesSerialization;
    public int currentNameCount;
    public String titleName;
    public boolean hasConflicts;
    public ForwardLink forwardLink;
    
    public LinkByNamesValue()
    {}

    /**
     * @param linkingByNamesActive Whether Link by Names is enabled and user has authorization
     * @param isUserModified Whether user has manually changed the state of the lock
     */
    public LinkByNamesValue(boolean linkingByNamesActive, boolean isUserModified, Setting setting, String nameStatesSerialization, int currentNameCount, String titleName, boolean hasConflicts, String forwardLinkName, Project forwardLinkProject)
    {
        // Delegates so that the ForwardLink, or null, is always built in one place by
        // getForwardLink.
        this(linkingByNamesActive, isUserModified, setting, nameStatesSerialization, currentNameCount, titleName, hasConflicts, getForwardLink(forwardLinkName, forwardLinkProject));
    }

    /**
     * @param linkingByNamesActive Whether Link by Names is enabled and user has authorization
     * @param isUserModified Whether user has manually changed the state of the lock
     */
    public LinkByNamesValue(boolean linkingByNamesActive, boolean isUserModified, Setting setting, String nameStatesSerialization, int currentNameCount, String titleName, boolean hasConflicts, ForwardLink forwardLink)
    {
        this.linkingByNamesActive = linkingByNamesActive;
        this.isUserModified = isUserModified;
        this.setting = setting;
        this.nameStatesSerialization = nameStatesSerialization;
        this.currentNameCount = currentNameCount;
        this.titleName = titleName;
        this.hasConflicts = hasConflicts;
        this.forwardLink = forwardLink;
    }

    @Override
    public final String toString()
    {
        final StringBuilder ret = new StringBuilder();
        ret.append("LinkByNamesValue:{");
        {
            ret.append("Link by names active: ");
            ret.append(linkingByNamesActive);
        }
        {
            ret.append("; Is user-modified: ");
            ret.append(isUserModified);
        }
        {
            ret.append("; Space settings: ");
            ret.append(setting);
        }
        {
            ret.append("; PageNameStates (");
            ret.append(currentNameCount);
            ret.append(": ");
            // A null serialization prints as [none] instead of the word null that StringBuilder
            // would append.
            if (nameStatesSerialization == null)
                ret.append("[none]");
            else
                ret.append(nameStatesSerialization);
            ret.append("; Conflicts: ");
            ret.append(hasConflicts);
        }
        // The forward link part is left out entirely when there is none; otherwise it is rendered
        // through ForwardLink.toString.
        if (forwardLink != null)
        {
            ret.append("; Forward link: ");
            ret.append(forwardLink);
        }
        ret.append("}");
        return ret.toString();
    }
}
