/*
 * Stores lists of Long values through a dataHandler with one 8-byte long per block. writeBlock
 * writes the first sz elements and readBlock appends sz longs to the given ArrayList.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_etyp extends dataHandler {
	idx_etyp(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 50, 10);
	}

	public int computeBlockSize() { return 8; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		// The caller must pass an ArrayList of Long holding at least sz elements.
		ArrayList<Long> list = (ArrayList<Long>)o;
		for (int i = 0; i < sz; ++i) {
			dm.putLong(list.get(i).longValue());
		}
	}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<Long> list = (ArrayList<Long>)o;
		for (int i = 0; i < sz; ++i) {
			long l = dm.getLong();
			list.add(Long.valueOf(l));
		}
	}
}
