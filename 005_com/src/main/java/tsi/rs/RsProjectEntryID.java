/*
 * Holds a reference to a journal entry: a project name and entry number, optionally narrowed to an
 * item, attachment, marker or section. fromEntryIdSpec and the TractionId constructor build it,
 * and toString renders it back to text. getAbsoluteTractionId fills in the entry of a context id
 * when this one still points at the current entry, then asks an atom factory for the real id.
 * equals and hashCode both use all five fields, so copies made by the copy constructor compare
 * equal.
 */
package tsi.rs;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class RsProjectEntryID
{
   public static final int ITEM = 1;
   public static final int ATTACHMENT = 2;
   public static final int MARKER = 3;
   public static final int SECTION = 4;
   public static final int CURRENT_ENTRY = -1;

   public static final int NO_ID_SPEC = -1;

   public String projectName;

   public RsProjectEntryID()
   {
   }
   
   /**
    * Walks back from the end over the trailing digit run and splits the string there. For
    * "Traction5", pos stops at 7 ('n') and is bumped to 8, giving project "Traction" and entry 5.
    * When every character is a digit, pos ends at -1, the project stays null and the whole string
    * goes to Integer.parseInt, which throws NumberFormatException on an empty string.
    */
   public static final RsProjectEntryID fromEntryIdSpec (String tractionId)
   {
      int pos = tractionId.length() - 1;
      while (pos >= 0 && Character.isDigit (tractionId.charAt (pos)))
      {
         --pos;
      }
      
      if (pos >= 0)
      {
         ++ pos;
         /*
          * i.e. "Traction5": pos == 8
          */
         return new RsProjectEntryID( tractionId.substring (0, pos),
                                      NativeTypeConversion.string2int (tractionId.substring (pos), NO_ID_SPEC) );
      }
      
      return new RsProjectEntryID (null, Integer.parseInt (tractionId));
   }
   
   /**
    * CURRENT_ENTRY means the entry is resolved later against a context entry in
    * getAbsoluteTractionId.
    */
   public int entry = CURRENT_ENTRY;
   public int id = NO_ID_SPEC;
   public String sectionid = "";
   public int type = ITEM;
  
   public RsProjectEntryID(String projectName, int entry)
   {
      this.projectName = projectName;
      this.entry = entry;
   }
   public RsProjectEntryID(String projectName, int entry, int id)
   {
      this.projectName = projectName;
      this.entry = entry;
      this.id = id;
   }
   public RsProjectEntryID(String projectName, int entry, String sectionid)
   {
      this.projectName = projectName;
      this.entry = entry;
      this.sectionid = sectionid;
   }
   
   
   
   public RsProjectEntryID(RsProjectEntryID fromPeid)
   {
      projectName = fromPeid.projectName;
      entry = fromPeid.entry;
      type = fromPeid.type;
      id = fromPeid.id;
      sectionid = fromPeid.sectionid;
   }
   
   public RsProjectEntryID (TractionId realId)
   {
      projectName = realId.getProject ().getName ();
      entry = realId.getEntry ();
      type = realId.getType ();
      id = realId.getId ();
      sectionid = realId.getSectionId();
   }

   public String toString()
   {
      // A current-entry reference leaves out project and number, so the text starts with the
      // suffix alone, such as ".3".
      String ret = entry != CURRENT_ENTRY ? projectName + entry : "";
      if (id != NO_ID_SPEC || StringUtils.isNotBlank(sectionid))
      {
         // Examples for project "Traction", entry 5, id 2: ATTACHMENT gives "Traction5@2", MARKER
         // gives "Traction5.02", ITEM gives "Traction5.2".
         switch (type)
         {
            case SECTION:
               ret += "$" + sectionid;
               break;
            case ATTACHMENT:
               ret += "@" + id;
               break;
            case MARKER:
               ret += ".0" + id;
               break;
            case ITEM:
            default:
               ret += "." + id;
               break;
         }
      }
      // Section references are never wrapped in quotes, even when they contain spaces.
      if( ret.indexOf( ' ' ) != -1 && type != SECTION )
            ret = '"' + ret + '"';
      return ret;
   }
   
   @Override
   public boolean equals( Object other )
   {
      if (!(other instanceof RsProjectEntryID o))
         return false;
      if (entry == o.entry && id == o.id &&
         RsResponseEntry.areEqual(sectionid, o.sectionid) &&
          type == o.type && RsResponseEntry.areEqual(projectName, o.projectName))
         return true;
      return false;
   }

   @Override
   public int hashCode ()
   {
      return Objects.hash (entry, id, sectionid, type, projectName);
   }
   
   public <T extends TractionId_> T getAbsoluteTractionId(T relativeToEntry, AtomFactory<?, ?, T, ?, ?, ?> atoms)
   {
      final RsProjectEntryID fromRsPeid;
      // Works on a copy, so this object keeps CURRENT_ENTRY and can be resolved again against
      // another context.
      if (entry == CURRENT_ENTRY)
      {
         fromRsPeid = new RsProjectEntryID (this);
         fromRsPeid.entry = relativeToEntry.getEntry();
      }
      else  // relative is sufficient
      {
         fromRsPeid = this;
      }
      
      return atoms.getId (fromRsPeid);
   }
}
