/*
 * Identifies a lookup target by project name, entry number, and an optional item, attachment,
 * marker or section id. fromEntryIdSpec splits text such as "proj12" into project and entry.
 * toString renders the id back into that notation, and equals and hashCode compare all five
 * fields. getAbsoluteTractionId fills in a missing entry from a reference id before asking the
 * atom factory for the real id.
 */
package tsi.rs;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An RS lookup target: an entry in a project, optionally with an item,
 * attachment, marker or section id.
 */
public class RsProjectEntryID
{
    public static final int ITEM = 1;
    public static final int ATTACHMENT = 2;
    public static final int MARKER = 3;
    public static final int SECTION = 4;
    
    /**
     * Both sentinels are -1: an entry of CURRENT_ENTRY makes the id relative, and an id of
     * NO_ID_SPEC means no item, attachment or marker number.
     */
    public static final int CURRENT_ENTRY = -1;
    public static final int NO_ID_SPEC = -1;

    public String projectName;

    public RsProjectEntryID()
    {
    }
    
    public static final RsProjectEntryID fromEntryIdSpec(final String tractionId){
        // this is first "digit" of absolute id.
        int pos;
        // Scans back over trailing digits. For "proj12" it stops at 'j' (index 3), so pos becomes
        // 4, giving project "proj" and entry 12.
        for (pos = tractionId.length() -1; pos>=0;pos--){
            final char c = tractionId.charAt(pos);
            if (!Character.isDigit(c)){
                break;
            }
        }
        if (pos >= 0){
            pos++;
            RsProjectEntryID peidNewInstance = new RsProjectEntryID(tractionId.substring(0, pos), NativeTypeConversion.string2int(tractionId.substring(pos), NO_ID_SPEC));
            return peidNewInstance;
        }
        
        // Reached only when every character is a digit, e.g. "42" gives a null project and entry
        // 42; an empty string reaches Integer.parseInt("") and throws NumberFormatException.
        return new RsProjectEntryID(null, Integer.parseInt(tractionId));
    }

    public int entry = CURRENT_ENTRY;
    public int id = NO_ID_SPEC;
    public String sectionid = "";
    public int type = ITEM;

    public RsProjectEntryID(String project, int entry)
    {
        this.projectName = project;
        this.entry = entry;
    }

    public RsProjectEntryID(String project, int entry, int id)
    {
        this.projectName = project;
        this.entry = entry;
        this.id = id;
    }

    public RsProjectEntryID(String project, int entry, String sectionid)
    {
        this.projectName = project;
        this.entry = entry;
        this.sectionid = sectionid;
    }

    public RsProjectEntryID(RsProjectEntryID fromPeid)
    {
        this.projectName = fromPeid.projectName;
        this.entry = fromPeid.entry;
        this.type = fromPeid.type;
        this.id = fromPeid.id;
        this.sectionid = fromPeid.sectionid;
    }

    public RsProjectEntryID(TractionId realId)
    {
        this.projectName = realId.getProject().getName();
        this.entry = realId.getEntry();
        this.type = realId.getType();
        this.id = realId.getId();
        this.sectionid = realId.getSectionId();
    }

    @Override
    public String toString()
    {
        String ret;
        if (entry != CURRENT_ENTRY)
        {
            // A relative id omits the project and entry entirely, so output starts directly with
            // the suffix below.
            ret = projectName + entry;
        }
        else
        {
            ret = "";
        }
        // The suffix depends on type. For project "proj" and entry 12: ATTACHMENT with id 3 gives
        // "proj12@3", MARKER with id 5 gives "proj12.05", SECTION gives "proj12$" plus sectionid,
        // and other types give "proj12.3".
        if (id != NO_ID_SPEC || StringUtils.isNotBlank(sectionid))
        {
            switch (type)
            {
                case ATTACHMENT:
                {
                    ret += "@" + id;
                    break;
                }
                case MARKER:
                {
                    ret += ".0" + id;
                    break;
                }
                case SECTION:
                {
                    ret += "$" + sectionid;
                    break;
                }
                default:
                {
                    ret += "." + id;
                    break;
                }
            }
        }
        // Text containing a space is wrapped in double quotes, except for section ids.
        if (ret.indexOf(' ') != -1 && type != SECTION)
        {
            ret = '"'+ret+'"';
        }
        return ret;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof RsProjectEntryID otherId)
        {
            if (this.entry == otherId.entry
                    && this.id == otherId.id
                    && Objects.equals(this.sectionid, otherId.sectionid)
                    && this.type == otherId.type
                    && Objects.equals(this.projectName, otherId.projectName))
            {
                return true;
            }
            return false;
        }
        return false;
    }
    
    @Override
    public int hashCode(){
        // Hashes exactly the fields equals compares, so equal ids hash alike.
        return Objects.hash(this.entry, this.id, this.sectionid, this.type, this.projectName);
    }

    /**
     * Returns the absolute TractionId for this id; a relative id (no entry)
     * takes its entry from relativeToEntry.
     *
     * @return the TractionId
     */
    public <T extends TractionId_> T getAbsoluteTractionId(final T relativeToEntry, AtomFactory<?,?,T,?,?,?> atoms)
    {
        RsProjectEntryID fromRsPeid;
        // A relative id borrows relativeToEntry's entry number; an absolute id is passed to the
        // factory as is.
        if (this.entry == CURRENT_ENTRY)
        {
            // copy so this instance stays relative
            fromRsPeid = new RsProjectEntryID(this);
            fromRsPeid.entry = relativeToEntry.getEntry();
        }
        else
        {
            fromRsPeid = this;
        }
        return atoms.getId(fromRsPeid);
    }
}
