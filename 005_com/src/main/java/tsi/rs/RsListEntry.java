/*
 * Sortable list item holding a name, an open flag and an id. Ordering and index keys use the
 * uppercased name, so entries compare case-insensitively.
 */
package tsi.rs;

import tsi.search.SearchToken;
import tsi.util.TsiFastComparable;

public class RsListEntry
   extends TsiFastComparable<RsListEntry>
{

   private String name_;
   protected String upperName_;

   // unique to property entries

   private boolean open_;

   /**
    * Stays -999 for entries made with the two-argument constructor.
    */
   private int id_ = -999;

   // Used for generic property search

   protected SearchToken[]  searchtokens = null;

   public RsListEntry(String name, boolean open)
   {
      name_ = name;
      // This constructor also strips spaces from the compare key, so Foo Bar sorts as FOOBAR; the
      // three-argument one keeps the spaces.
      upperName_ = RsColonLabel.removeChars(name_.toUpperCase(), ' ');
      open_ = open;
   }

   public RsListEntry(String name, boolean open, int id)
   {
      name_ = name;
      upperName_ = name_.toUpperCase();
      open_ = open;
      id_ = id;
   }

   public boolean isOpen()
   {
      return open_;
   }

   public String getName()
   {
      return name_;
   }

   public String getCompareString()
   {
      return upperName_;
   }

   public String getIndexKey()
   {
      return getCompareString();
   }

   public int compareTo(RsListEntry other)
   {
      return upperName_.compareTo(other.upperName_);
   }

   public String toString()
   {
      return new String(name_ + "-" + upperName_ + ", open=" + open_ + " id=" + id_);
   }

} // RsListEntry
