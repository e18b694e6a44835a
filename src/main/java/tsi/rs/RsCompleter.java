/*
 * Keeps one list completer per sorted vector added.
 */
package tsi.rs;

import java.util.ArrayList;

import tsi.util.TsiSortedVector;

public class RsCompleter
{
    private ArrayList<RsListCompleter> singleCompleters_ = new ArrayList<RsListCompleter>();

    protected RsCompleter() {}

    protected void addList(TsiSortedVector<?> list) { singleCompleters_.add(new RsListCompleter(list)); }

    /**
     * ArrayList.remove matches by equals, so removal relies on RsListCompleter's equality to find
     * the wrapper created in addList.
     */
    protected void removeList(TsiSortedVector<?> list) { singleCompleters_.remove(new RsListCompleter(list)); }
}
