/*
 * A dataHandler with a 4-byte block size whose readBlock and writeBlock do nothing, so no record
 * contents pass through this class.
 */
package tsi;

import java.io.IOException;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

class idx_meta extends dataHandler {
	idx_meta(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 2, 4);
	}

	public int computeBlockSize() {
		return 4;
	}

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {}
}
