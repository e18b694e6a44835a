/*
 * Stores complete journal_entry records, with a block size of 58. writeBlock asks each of the
 * first sz entries to write itself, and readBlock builds sz entries with journal_entry.read.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_je extends dataHandler {
	idx_je(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 50, 10);
	}

	public int computeBlockSize() { return 58; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<journal_entry> list = (ArrayList<journal_entry>)o;
		for (int i = 0; i < sz; ++i) {
			list.get(i).write(dm);
		}
	}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<journal_entry> list = (ArrayList<journal_entry>)o;
		for (int i = 0; i < sz; ++i) {
			list.add(journal_entry.read(dm));
		}
	}
}
