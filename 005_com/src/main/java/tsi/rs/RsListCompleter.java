/*
 * Holds a sorted vector and an iterator set to its first element.
 */
package tsi.rs;

import tsi.util.TsiSortedVector;

class RsListCompleter
{

   protected TsiSortedVector<?>.Iterator curpos_ = null;
   protected TsiSortedVector<?> list_ = null;

   protected RsListCompleter(TsiSortedVector<?> list)
   {
      list_ = list;
      curpos_ = list.begin();
   }
}
