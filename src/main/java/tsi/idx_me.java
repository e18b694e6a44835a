/*
 * Stores lists of meta_entry records through the dataHandler base: writeBlock writes the first sz
 * entries of a list in order, and readBlock reads sz entries back in the same order.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_me extends dataHandler {
    idx_me(String fname, boolean rebuild) throws IOException {
	    super(tsiDb.iodriver, 2, fname, rebuild, true, 1000, 10);
    }

    /**
     * The size of one serialized meta_entry block; it must match meta_entry write and read.
     */
    public int computeBlockSize() { return 34; }

    /**
     * Only the first sz elements are written, so the list must hold at least sz entries.
     */
    public synchronized void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		List<meta_entry> list = (List<meta_entry>)o;
		for (int i = 0; i < sz; ++i) {
			meta_entry me = list.get(i);
			me.write(dm);
		}
    }
    /**
     * The object must be an ArrayList; read entries are appended after anything it already holds.
     */
    public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<meta_entry> list = (ArrayList<meta_entry>)o;
		for (int i = 0; i < sz; ++i) {
			meta_entry me = meta_entry.read(dm);
			list.add(me);
		}
    }
}
