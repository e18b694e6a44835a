package tsi.rs;

import java.util.Objects;

/** 
 This class represents the unique identification for sections, such as front page or
 newspage sections.
*/
public class RsSectionID
{
    // constants
    
    // to indicate a frontpage section $ID
    public static final char ID_FRONTPAGE_SCOPE_CHAR = '*';

    // supported section types and how their IDs are built
    public enum SupportedType
    {
        /**
         * projectScoped controls whether the project name goes into the ID, and idPrefix is
         * written first when it is not null.
         */
        NONE(false),
        FRONTPAGE(false,String.valueOf(ID_FRONTPAGE_SCOPE_CHAR)),
        NEWSPAGE(true);
        
    
        private final boolean projectScoped;
        private final String idPrefix;
            
        private SupportedType(boolean projectScoped)
        {
            this(projectScoped, null);
        }
        
        private SupportedType(boolean projectScoped, String idPrefix)
        {
            this.projectScoped = projectScoped;
            this.idPrefix = idPrefix;
        }
        
        /**
         * Builds "[prefix][project]$id" with "?" standing in for a null id. For example, FRONTPAGE
         * with id "top" gives "*$top", and NEWSPAGE with project "P" and id "x" gives "P$x".
         */
        public final String getId(String projectName, String id)
        {
            StringBuilder ret = new StringBuilder(50);
            
            // append the prefix
            if (idPrefix != null) {
                ret.append(idPrefix);
            }
            
            // append the project if we're project scoped and non-null
            if (projectScoped && projectName != null) {
                ret.append(projectName);
            }
            
            // append the ID spec character
            ret.append('$');
            
            // append the ID value
            if (id == null) {
                ret.append('?');
            }
            else {
                ret.append(id);
            }
            
            return ret.toString();
        }
    }

    // member variables
    
    public String project = null;
    public String id = null;
    public SupportedType type = SupportedType.NONE;

    // void constructor
    public RsSectionID()
    {
    }

    // complete constructor
    public RsSectionID(SupportedType type, String project, String id)
    {
        this.type = type;
        this.project = project;
        this.id = id;
    }
    
    // type accessor
    public SupportedType getType()
    {
        return type;
    }

    // implementation that returns the specific RS text
    public String toString()
    {
        return type.getId(project, id);
    }
    
    // implementation that returns generic RS text using the given string mappings
    public String getGenericRsText(RsStringMapper mapper)
    {
        // Returns null when there is no project or the mapper has no generic name for it, so
        // callers can fall back to the specific text.
        String ret = null;
        
        // see if we can generify it
        if (project != null) {
            String mapped = mapper.getGenericProject(project);
            if (mapped != null) {
                ret = mapped + "$" + id;
            }
        }
        
        return ret;
    }

    // equals and hashcode implementations
    
    public boolean equals(Object ir)
    {
        if (ir instanceof RsSectionID) {
            RsSectionID ird = (RsSectionID)ir;
    
            if (this.type==ird.type &&
                Objects.equals(this.id,ird.id) &&
                Objects.equals(this.project,ird.project)) {
    
                return true;
            }
            return false;
        }
        return false;
    }
    
    public int hashCode()
    {
        return Objects.hash(type, project, id);
    }
}
