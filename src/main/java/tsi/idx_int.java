package tsi;

import java.io.IOException;
import java.util.ArrayList;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;

/**
 * Each block holds one int, and a record is one int array kept in slot 0 of the list: writing
 * stores its first sz values, reading puts a new array of the sz stored values there.
 */
class idx_int extends dataHandler {
	idx_int(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 50, 10);
	}

	public int computeBlockSize() { return 4; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<int[]> list = (ArrayList<int[]>)o;
		int[] values = list.get(0);
		for (int i = 0; i < sz; ++i) {
			dm.putInt(values[i]);
		}
	}

	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<int[]> list = (ArrayList<int[]>)o;
		int[] values = new int[sz];
		for (int i = 0; i < sz; ++i) {
			values[i] = dm.getInt();
		}
		list.set(0, values);
	}
}
