package tsi.rs;

import com.bralatix.sdk.util.FormUtil;
import tsi.search.SearchToken;
import tsi.util.TsiFastComparable;
import tsi.util.TsiFastSortedVector;

/**
 * Contains the heirarichal list function data stored by the RsProcessor.
 * The sorting is based on the compare UPPERCASE key name - for optimization.
 * Thus, the keys retain their mixed case, but they are results in a case
 * insensitive order.
 */
class RsListDataElement<T extends TsiFastComparable<T>>
   extends TsiFastComparable<RsListDataElement<T>>
{

   //built in protected name is the key to the list vector
   protected String key;
   /**
    * Upper-cased with spaces removed, so "my proj" and "MYPROJ" sort and compare as equal.
    */
   protected String keyUpper;

   protected TsiFastSortedVector<T> list;

   protected String typeAxis;

   protected SearchToken[] searchtokens = null;

   protected boolean active = true;

   protected RsListDataElement(String k, TsiFastSortedVector<T> l, boolean active)
   {
      this(k, null, l, active);
   }

   protected RsListDataElement(String k, TsiFastSortedVector<T> l)
   {
      this(k, null, l, true);
   }

   protected RsListDataElement(String k, String ta, TsiFastSortedVector<T> l)
   {
      this(k, ta, l, true);
   }

   protected RsListDataElement(String k, String ta, TsiFastSortedVector<T> l, boolean active)
   {
      // fix key name for internal handling

      key = k;
      keyUpper = FormUtil.removeChars(k.toUpperCase(), ' ');

      list = l;

      typeAxis = ta;

      this.active = active;
   }

   public boolean isActive()
   {
      return active;
   }

   public int compareTo(RsListDataElement<T> other)
   {
      return keyUpper.compareTo(other.keyUpper);
   }

   protected String getName()
   {
      return key;
   }

   /**
    * Compares the prefix on the raw mixed-case key, unlike compareTo, so this one is case
    * sensitive. A pattern longer than the key falls back to a full compare.
    */
   public int prefixCompareTo(RsListDataElement<T> other)
   {
      String s = this.key;
      String p = other.key;
      if (p.length() > s.length()) return s.compareTo(p);
      else return s.substring(0, p.length()).compareTo(p);
   }

   public String getCompareString()
   {
      return keyUpper;
   }

   public String getIndexKey()
   {
      return getCompareString();
   }

   public String toString()
   {
      return new String(key);
   }

} // RsListDataElement
