/*
 * Stores lists of ref_item records with a block size of 24. writeBlock has each of the first sz
 * items write itself, and readBlock appends sz items built by ref_item.read.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_ri extends dataHandler {
	idx_ri(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, false, 50, 50);
	}

	public int computeBlockSize() { return 24; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<ref_item> list = (ArrayList<ref_item>)o;
		for (int i = 0; i < sz; ++i) {
			ref_item ri = list.get(i);
			ri.write(dm);
		}
	}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<ref_item> list = (ArrayList<ref_item>)o;
		for (int i = 0; i < sz; ++i) {
			list.add(ref_item.read(dm));
		}
	}
}
