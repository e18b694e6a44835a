/*
 * Stores page-name history records of variable length in 4-byte blocks. Each record holds a date,
 * an operation code, a target name id, an fqid, a name, and a new name only for certain
 * operations. calculateBlocks sizes a record and calculateTotalBlocks sums those sizes for a list.
 */
package tsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;
import tsi.journal.servio;

class idx_pn extends dataHandler {
	idx_pn(String fname, boolean rebuild) throws IOException {
		super(tsiDb.iodriver, 2, fname, rebuild, true, 1000, 10);
	}

	public int computeBlockSize() { return 4; }

	public void writeBlock(datamgr dm, int sz, Object o) throws IOException {
		ArrayList<pagenamehistory> list = (ArrayList<pagenamehistory>)o;
		// Every record in the list is written; sz is not used here.
		for (int i = 0; i < list.size(); ++i) {
			pagenamehistory pn = list.get(i);
			dm.putLong(pn.opDateRaw);
			dm.putShort(pn.operation);
			dm.putLong(pn.targetNameId);
			dm.putLong(pn.fqid);
			servio.writeUTF(dm, pn.name.toCharArray());
			// The new name is present only when the operation has bit 0x04 or 0x10 set, and
			// readBlock and calculateBlocks apply the same test.
			if ((pn.operation & 0x14) != 0)
				servio.writeUTF(dm, pn.newname.toCharArray());
			long l = calculateBlocks(pn);
			int pad = (int)(l >> 32);
			while (pad-- > 0) dm.put((byte)0);
		}
	}
	// combines the padding byte count and the number of blocks of one record
	long calculateBlocks(pagenamehistory pn) {
		// Fixed fields take 26 bytes plus 2 for the name's length prefix, so a 5-byte name with no
		// new name gives 33.
		int sz = 28 + servio.getUTF8StringLen(pn.name) + ((pn.operation & 0x14) != 0 ? (2 + servio.getUTF8StringLen(pn.newname)) : 0);
		int bsize = computeBlockSize();
		// Rounds up to whole blocks: (33 + 3) / 4 = 9 blocks.
		int roundupsz = (sz + (bsize - 1))/bsize;
		// Padding fills the last block: 9 * 4 - 33 = 3 bytes.
		int pad = (roundupsz * bsize) - sz;
		return pad << 32 | roundupsz;
	}
	int calculateTotalBlocks(ArrayList<pagenamehistory> al) {
		Iterator<pagenamehistory> it = al.iterator();
		int sz = 0;
		while (it.hasNext()) {
			pagenamehistory pn = it.next();
			sz += (int)(calculateBlocks(pn) & 0x7fffffffL);
		}
		return sz;
	}
	public void readBlock(datamgr dm, int sz, Object o) throws IOException {
		pagenamehistory pn;
		ArrayList<pagenamehistory> list = (ArrayList<pagenamehistory>)o;
		for (int i = 0; i < sz;) {
			pn = new pagenamehistory();
			pn.opDateRaw = dm.getLong();
			pn.operation = dm.getShort();
			pn.targetNameId = dm.getLong();
			pn.fqid = dm.getLong();
			pn.name = servio.readUTF(dm);
			if ((pn.operation & 0x14) != 0)
				pn.newname = servio.readUTF(dm);
			list.add(pn);
			sz -= calculateBlocks(pn);
		}
	}
}
