/*
 * Keeps every indexed word and its numeric id in an in-memory hashtable loaded from the .idx file,
 * appends each new word to that file, and holds per-word hit vectors in memory until flush writes
 * them through the idxout wordindex. checkIndex is the only method that fills word_table, and
 * find, the word* queries, addword and phraseAdd all read it. phraseAdd splits a phrase into words
 * and passes each to padd, which narrows one shared hit table. phraseAdd then turns the surviving
 * hits into a single hit_data. flush writes the entries in dirtyVec whose dirty flag is set, then
 * drops their hit data.
 */
package tsi;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tsi.text.WordsUtil;

/**
 * Full text search engine that keeps its word table in memory, appends
 * new words to the index file and writes the collected hits to disk on
 * <code>flush</code> or <code>clear</code>.
 */
class ftsearchcore extends ftsearch {
	/**
	 * Maps a word string to its wordinfo; it stays null until checkIndex loads it.
	 */
	private Hashtable<String, wordinfo> word_table = null;
	private String idxfname;
	static final String WORD_EXT = ".idx";

	public ftsearchcore(String fname, boolean rebuild) throws IOException {
		Debug.log.println("Using memory-based fulltext search engine.");
		idxfname = tsiDb.iodriver.construct_dbpath(fname, WORD_EXT);
		dirtyVec = new Hashtable<wordinfo, wordinfo>();
		BufferedRandomAccessFile fd = null;
		File f = new File(idxfname);
		// Without rebuild, an existing index file is read into memory; with rebuild, the file is
		// deleted and recreated empty and nothing is loaded here.
		if (!rebuild) {
			if (!f.exists()) {
				fd = new BufferedRandomAccessFile(idxfname, "rw");
				fd.close();
				// A missing index file is created empty and the constructor returns early, so
				// word_table is left unset on this path.
				wordindex = new idxout(fname, true);
				return;
			}
			checkIndex();
		} else {
			f.delete();
			fd = new BufferedRandomAccessFile(idxfname, "rw");
			fd.close();
		}
		// The hit index is opened with the same rebuild flag, so a rebuild also starts it afresh.
		wordindex = new idxout(fname, rebuild);
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#name()
	 */
	public String name() { return "memory-based"; }

	/* (non-Javadoc)
	 * @see tsi.ftsearch#checkIndex()
	 */
	public synchronized void checkIndex() throws IOException {
		// The table is loaded at most once; later calls return at once.
		if (word_table != null) return;
		word_table = new Hashtable<String, wordinfo>();
		BufferedRandomAccessFile fd = new BufferedRandomAccessFile(idxfname, "r");
		try {
			// Each record is a UTF string followed by a 4-byte id, the same layout addword
			// appends, and reading stops when readUTF or readInt hits the end of the file.
			while (true) {
				wordinfo wi;
				String str = fd.readUTF();
				int numVal = fd.readInt();
				wi = new wordinfo(str, numVal);
				word_table.put(str, wi);
			}
		} catch (EOFException e) {
			FileUtil.close(fd);
		}
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#find(java.lang.String)
	 */
	wordinfo find(String search) throws IOException {
		return word_table.get(search);
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#addword(java.lang.String)
	 */
	synchronized wordinfo addword(String wd) throws IOException {
		// The new id is the table size before insertion, so after 5 loaded words the next word
		// gets id 5.
		wordinfo wi = new wordinfo(wd, word_table.size());
		// An empty hit vector lets updateinternaltable append without first reading from
		// wordindex.
		wi.data = new Vector<hitinfo>();
		word_table.put(wi.str, wi);
		BufferedRandomAccessFile fd = new BufferedRandomAccessFile(idxfname, "rw");
		// Seeking to the current length appends the record after all earlier ones.
		fd.seek(fd.length());
		fd.writeUTF(wi.str);
		fd.writeInt(wi.id);
		fd.close();
		return wi;
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#updateinternaltable(tsi.ftsearch.wordinfo, tsi.ftsearch.hitinfo)
	 */
	void updateinternaltable(wordinfo wi, hitinfo hi) throws IOException {
		// Null data means the hits were dropped by flush or never loaded, so wordindex.read is
		// asked to load them for this id before the new hit is added.
		if (wi.data == null) wordindex.read(wi.id, wi);
		wi.data.addElement(hi);
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#wordStartsWith(java.util.Vector, java.lang.String)
	 */
	public void wordStartsWith(Vector<hit_data> v, String search) {
		wordinfo wi;
		// The search is lowercased before matching, so "Ab" matches stored words that begin with
		// "ab".
		search = search.toLowerCase();
		for (Enumeration<wordinfo> en = word_table.elements(); en.hasMoreElements(); ) {
			wi = en.nextElement();
			if (wi.str.startsWith(search)) v.addElement(new hit_data(wi));
		}
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#wordHas(java.util.Vector, java.lang.String)
	 */
	public void wordHas(Vector<hit_data> v, String search) {
		wordinfo wi;
		search = search.toLowerCase();
		for (Enumeration<wordinfo> en = word_table.elements(); en.hasMoreElements(); ) {
			wi = en.nextElement();
			if (wi.str.indexOf(search) >= 0) v.addElement(new hit_data(wi));
		}
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#wordAdd(java.util.Vector, java.lang.String)
	 */
	public void wordAdd(Vector<hit_data> v, String search) {
		// The isIndexed test uses the search as given, before lowercasing.
		if (!isIndexed(search)) return;
		search = search.toLowerCase();
		wordinfo wi;
		// A word missing from the table still adds a hit_data built from the string, so the caller
		// gets one entry per indexed word.
		if ((wi = word_table.get(search)) != null)
			v.addElement(new hit_data(wi));
		else
			v.addElement(new hit_data(search));
	}

	// Adds one word of a phrase: the first word collects its hits, later
	// words narrow the hits collected so far; returns the updated first-time flag.
	private boolean padd(String wd, hit_data hd, Vector<wordinfo> wivs, HitsWrapper ha, int proj, Vector<hit_data> v, boolean ftime) throws IOException {
		wordinfo wi;
		Hashtable<Long, Long> h = ha.hits;
		// A word that is not indexed leaves both the hits and the first-time flag unchanged.
		if (!isIndexed(wd)) return ftime;
		if ((wi = find(wd)) != null) {
			// ok we have a match on that string, find sourceentry/destentry pairs that match
			wivs.addElement(wi);
			hd.setwi(wi);
			hd.numhits();
			if (ftime) {
				hd.findHits(h, proj, true);
				ftime = false;
			} else {
				h = hd.cmpHits(h, proj, true);
				ha.hits = h;
			}
		} else {
			// A word that is indexed but missing from the table empties the hits, so the phrase
			// can no longer match.
			h.clear();
		}
		return ftime;
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#phraseAdd(java.util.Vector, java.lang.String, int)
	 */
	public void phraseAdd(Vector<hit_data> v, String search, int proj) throws IOException {
		if (search == null) return;
		hit_data hd = new hit_data("");
		Hashtable<Long, Long> h = new Hashtable<Long, Long>();
		boolean firsttime = true;
		Vector<wordinfo> wivs = new Vector<wordinfo>();
		HitsWrapper ha = new HitsWrapper();

		search = search.toLowerCase();
		// With no locale set, a hand-written tokenizer is used: it skips separator characters,
		// then takes characters up to the next separator; characters of 256 or above never count
		// as separators, so they stay inside words.
		if (tsiDb.getFulltextLocale() == null) {
			char[] carr = search.toLowerCase().toCharArray();
			char ch;
			int pos = 0;
			int last = 0;
			int len = carr.length;
			while (pos < len) {
				for (; last < len; ++last) {
					ch = carr[last];
					if (ch < 256 && !WordsUtil.isPhraseSeparator(ch)) break;
				}
				// Only separators remain, so there is no further word.
				if (len == last) break;
				for (pos = last; pos < len; ++pos) {
					ch = carr[pos];
					if (ch < 256 && WordsUtil.isPhraseSeparator(ch)) break;
				}
				String wd = new String(carr, last, pos - last);
				last = pos;
				// ha carries the hit table into padd and back, because cmpHits may return a new
				// table.
				ha.hits = h;
				if (isIndexed(wd)) {
					firsttime = padd(wd, hd, wivs, ha, proj, v, firsttime);
					h = ha.hits;
					// Once hits are empty the phrase cannot match, so the remaining words are
					// skipped.
					if (h.size() == 0) break;
				}
			}
		} else {
			BreakIterator boundary = BreakIterator.getWordInstance(tsiDb.getFulltextLocale());
			boundary.setText(search);
			int start = boundary.first();
			for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
				String sstr = search.substring(start,end);
				// Single whitespace segments from BreakIterator are dropped; other non-word
				// segments reach padd, which ignores them if they are not indexed.
				if (sstr.length() == 1 && Character.isWhitespace(sstr.charAt(0))) { continue; }
				ha.hits = h;
				firsttime = padd(sstr, hd, wivs, ha, proj, v, firsttime);
				h = ha.hits;
				if (isIndexed(sstr)) {
					if (h.size() == 0) break;
				}
			}
		}
		// When nothing matched, a hit_data built from an empty string is added, so the caller
		// still receives one entry for the phrase.
		if (h.size() == 0) {
			v.addElement(new hit_data(""));
			return;
		}
		// Each value packs an entry in the high bits and a 16-bit item in the low bits; for
		// example, 0x50003 becomes entry 5, item 3 in a synthetic wordinfo with id -1.
		wordinfo wi = new wordinfo("", -1);
		wi.data = new Vector<hitinfo>();
		for (Enumeration<Long> en = h.elements(); en.hasMoreElements();) {
			Long l = en.nextElement();
			long lv = l.longValue();
			wi.data.addElement(new hitinfo((lv >> 16), (int)(lv & 0xFFFF)));
		}
		hd = new hit_data(wi);
		v.addElement(hd);
	}

	/* (non-Javadoc)
	 * @see tsi.ftsearch#flush(boolean)
	 */
	public synchronized void flush(boolean append) throws IOException {
		int sz = wordindex.computeBlockSize();
		wordinfo wi;

		for (Enumeration<wordinfo> en = dirtyVec.elements(); en.hasMoreElements(); ) {
			wi = en.nextElement();
			// Entries whose dirty flag is not set are skipped.
			if (!wi.dirty) continue;

			int num = wi.data.size();

			wordindex.write(wi.id, num, sz, wi, append);
			wi.dirty = false;
			// Dropping the hit data frees memory; the next updateinternaltable reloads it from
			// wordindex.
			wi.data = null;
		}
		dirtyVec.clear();
		wordindex.flush();
	}
	/* (non-Javadoc)
	 * @see tsi.ftsearch#clear()
	 */
	public synchronized void clear() {
		// If the table was never loaded, there is nothing to flush.
		if (word_table == null) return;
		try {
			// Any IOException from flush is discarded, so clear never throws.
			flush(true);
		} catch (IOException e) {}
	}
}
