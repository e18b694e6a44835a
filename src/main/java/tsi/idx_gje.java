/*
 * Stores lists of journal entries by fqid alone, one 8-byte long per block. Reading turns each
 * fqid back into an entry through the meta object given to the constructor.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_gje extends dataHandler {
	meta thismeta;
	idx_gje(String fname, meta metadata, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 4, 4);
		thismeta = metadata;
	}

	public int computeBlockSize() { return 8; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<journal_entry> list = (ArrayList<journal_entry>)o;
		for (int i = 0; i < sz; ++i) {
			journal_entry je = list.get(i);
			dm.putLong(je.fqid);
		}
	}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<journal_entry> list = (ArrayList<journal_entry>)o;
		for (int i = 0; i < sz; ++i) {
			// Each entry comes from meta's lookup of the stored fqid rather than from the file
			// itself.
			list.add(thismeta.getJournalEntry(dm.getLong()));
		}
	}
}
