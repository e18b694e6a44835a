/*
 * Keeps a sorted list together with an iterator that the constructor places at the list's
 * beginning.
 */
package tsi.rs;

import tsi.util.TsiSortedVector;

/////////////////////////////////////////////////////////////////////
class RsListCompleter
{
    protected TsiSortedVector<?>.TsiIterator curpos_;
    protected TsiSortedVector<?> list_;

    protected RsListCompleter(TsiSortedVector<?> list)
    {
        list_ = list;
        curpos_ = list.begin();
    }

}
