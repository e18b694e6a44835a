/*
 * Describes the search behind a response entry: a bit set of search kinds, the joined search text
 * and the matches found.
 */
package tsi.rs;

import java.util.Vector;

public class RsSearchData<T> {
   /**
    * Bit flags OR-ed into searchtype. ALL (0xFFFF) covers the four named kinds and every other bit
    * in the low 16.
    */
   public final static int ALL = 0xFFFF;
   public final static int CONTENT = 0x0001;
   public final static int REFERENCES = 0x0002;
   public final static int KEYWORDS = 0x0004;
   public final static int LABELS = 0x0008;

   public int searchtype = 0;
   public String searchString = null;
   public Vector<T> rsresults = null;

   protected RsSearchData() {
   }

   public String toString() {
      return "\n" +
         toString(String.valueOf(searchtype),"searchtype") +
         toString(searchString,"searchString") +
         toString(rsresults,"rsresults") + "\n";
   }

   public String toString(Object param, String name) {
      return ((param == null) ? "" : ("             " + name + "=" + param + "\n"));
   }

   /**
    * rsresults is compared element by element, in order, through the Vector overload of
    * RsResponseEntry.areEqual.
    */
   public boolean equals(Object other) {
      if (!(other instanceof RsSearchData)) {
         return false;
      }
      RsSearchData<?> o = (RsSearchData<?>) other;
      return (searchtype == o.searchtype &&
              RsResponseEntry.areEqual(searchString,o.searchString) &&
              RsResponseEntry.areEqual(rsresults,o.rsresults));
   }

   /**
    * Integer.valueOf(searchtype) is unboxed, so the type adds its own value: with only
    * searchtype=4 set, the hash is 1*31+4=35.
    */
   public int hashCode() {
      int hash = 1;
      
      hash = hash * 31 + Integer.valueOf(searchtype);

      if (searchString != null) {
         hash = hash * 31 + searchString.hashCode();
      }
      if (rsresults != null) {
         hash = hash * 31 + rsresults.hashCode();
      }

      return hash;
   }

}
