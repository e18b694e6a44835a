package tsi;

import java.io.IOException;

import tsi.datamgr.datamgr;
import tsi.sdk.ReferenceType_;

/**
 * A link record from a subject to a direct object under a verb. Both ends pack an entry fqid in
 * the upper 48 bits and a 16-bit item id in the low 16 bits.
 */
public class grammar implements Cloneable, Comparable<grammar> {
	public static final short VERB_RESERVED = 0;
	public static final short VERB_CATEGORIZE = 1;
	public static final short VERB_EMAILS = 2;
	public static final short VERB_CORRECTS = 3;
	public static final short VERB_DECATEGORIZE = 4;
	public static final short VERB_SEMANTIC = 5;
	public static final short VERB_SUMMARIZES = 6;
	public static final short VERB_TREF = 7;
	public static final short VERB_COMMENT = 8;
	public static final short VERB_ATTACH = 9;
	public static final short VERB_EFFECTIVITY = 10;
	public static final short VERB_TRACKBACK = 11;
	public static final short VERB_PING = 12;
	public static final short VERB_PAGENAMES = 13;
	public static final short VERB_FLAG = 14;
	public static final short VERB_PARENTS = 15;
	public static final short VERB_PUBLISH = 16;
	public static final short VERB_LOCKED = 17;
	public static final short VERB_HIDE = 18;
	// these are specifiers that follow flag_publish
	public static final int FLAG_TYPE_PUBLISH = 1;
	public static final int FLAG_TYPE_LOCKED = 2;
	public static final int FLAG_TYPE_HIDE = 3;
	// these are the specifiers that follow flag_publish/locked
	public static final int FLAG_MISC_SHIFT = 16;
	public static final int FLAG_PUB_ACTIVE = 1;
	public static final int FLAG_PUB_SELFPUB = 2;
	// bitmask versions of the VERB_ codes
	public static final int VERB_BITMASK_RESERVED = 1;
	public static final int VERB_BITMASK_CATEGORIZE = 2;
	public static final int VERB_BITMASK_EMAILS = 4;
	public static final int VERB_BITMASK_CORRECTS = 8;
	public static final int VERB_BITMASK_DECATEGORIZE = 16;
	public static final int VERB_BITMASK_SEMANTIC = 32;
	public static final int VERB_BITMASK_SUMMARIZES = 64;
	public static final int VERB_BITMASK_TREF = 128;
	public static final int VERB_BITMASK_COMMENT = 256;
	public static final int VERB_BITMASK_ATTACH = 512;
	public static final int VERB_BITMASK_EFFECTIVITY = 1024;
	public static final int VERB_BITMASK_TRACKBACK = 2048;
	public static final int VERB_BITMASK_PING = 4096;
	public static final int VERB_BITMASK_PAGENAMES = 8192;
	public static final int VERB_BITMASK_FLAG = 16384;
	public static final int VERB_BITMASK_PUBLISH = 65536;
	public static final int VERB_BITMASK_LOCKED = 131072;
	public static final int VERB_BITMASK_HIDE = 262144;
	public static final int VERB_BITMASK_PARENTS = 32768;
	/**
	 * Computed once when the class loads, then narrowed to a short, so any mask bit above 15 is
	 * lost.
	 */
	public static final short VERB_BITMASK_SIGNIFICANT_VERBS 
		= (short)ReferenceType_.convertTypeMask(8681);
	public static final int MAX_VERBS = 16;
	/**
	 * Sum of all the masks; this equals their OR only while no two masks share a bit.
	 */
	public static final int VERB_BITMASK_ALL_VERBS =
		  grammar.VERB_BITMASK_RESERVED
		+ grammar.VERB_BITMASK_CATEGORIZE
		+ grammar.VERB_BITMASK_EMAILS
		+ grammar.VERB_BITMASK_CORRECTS
		+ grammar.VERB_BITMASK_DECATEGORIZE
		+ grammar.VERB_BITMASK_SEMANTIC
		+ grammar.VERB_BITMASK_SUMMARIZES
		+ grammar.VERB_BITMASK_TREF
		+ grammar.VERB_BITMASK_COMMENT
		+ grammar.VERB_BITMASK_ATTACH
		+ grammar.VERB_BITMASK_EFFECTIVITY
		+ grammar.VERB_BITMASK_TRACKBACK
		+ grammar.VERB_BITMASK_PING
		+ grammar.VERB_BITMASK_PAGENAMES
		+ grammar.VERB_BITMASK_FLAG
		+ grammar.VERB_BITMASK_PUBLISH
		+ grammar.VERB_BITMASK_LOCKED
		+ grammar.VERB_BITMASK_HIDE
		+ grammar.VERB_BITMASK_PARENTS
			;
	
	/**
	 * Matches the bytes of writeOut: long 8, short 2, long 8 and int 4 make 22. Change it together
	 * with readIn and writeOut.
	 */
	public static final int GRAMMAR_SIZE = 22;

	private long subject;
	private short verb;
	private long do0_fqid;
	private int misc;

	public String toString() {
		long sofqid = getSourceFqid();
		long dofqid = getDOFqid();
		return "----------\nsubject=" + entry.projid(sofqid) +
			"-" + entry.recid(sofqid) + ".0" + getSourceItemId() + "\nverb=" +
			verb + "\ndo0_rec_id=" + entry.projid(dofqid) + "-" +
			entry.recid(dofqid) + ".0" + getDOItemId() + "\nmisc=" + misc +
			"\n----------\n";
	}
	/** Are the two <code>grammar</code> items identical?
	 * They are identical if the <code>verb</code>, <code>misc</code>,
	 * <code>subject</code> and <code>do0_fqid</code> are all
	 * the same. (This differs from <code>equals</code>, which ignores
	 * the item ids and <code>misc</code>.)
	 *
	 * @param g The grammar to compare against.
	 *
	 * @return Whether the records are identical.
	 */
	public boolean isIdentical(grammar g) {
		// All 64 bits of each end are compared, so the item ids count here, unlike in equals.
		if (verb == g.verb && misc == g.misc && subject == g.subject && do0_fqid == g.do0_fqid)
			return true;
		else
			return false;
	}
	/** Return the grammar verb for this grammar. These should be
	 * accessed through the <code>VERB_</code> constants in
	 * <code>grammar</code> so as to ensure compatibility.
	 *
	 * @return The verb for this grammar.
	 */
	public short getVerb() { return verb; }
	/** Set the verb code for this grammar link.
	 * These should be accessed via the
	 * <code>grammar</code> <code>VERB_</code> constants
	 * so as to ensure compatibility.
	 *
	 * @param verbCode The verb to set for this grammar.
	 */
	public void setVerb(short verbCode) { verb = verbCode; }
	/** Return the full <code>subject</code> for this grammar.
	 * A <code>subject</code> is made up from 2 parts: a fqid (document id)
	 * and an item id (paragraph/table id). <code>subject</code> represents
	 * both.
	 *
	 * @return the full <code>subject</code> for this grammar.
	 */
	public long getSource() { return subject; }
	/** Return the fqid (document id) that is the main part
	 * of the <code>subject</code> for this grammar.
	 *
	 * @return The fqid.
	 */
	public long getSourceFqid() { return subject >> 16; }
	/** Return the item id or the second part (paragraph/table)
	 * that is part of the <code>subject</code> for this <code>grammar</code>.
	 *
	 * @return The item id (paragraph/table).
	 */
	public short getSourceItemId() { return (short) (subject & 0xFFFF); }
	/** Sets this <code>grammar</code>'s <code>subject</code> item id
	 * (paragraph/table id).
	 *
	 * @param id The item id (paragraph/table) to set.
	 */
	public void setSourceItemId(int id) { subject = (subject & ~0xFFFF) | id; }
	/** Set the fqid for the primary part (recid+projid) of the
	 * <code>subject</code> row/entry.
	 *
	 * @param fq The fqid to set.
	 */
	public void setSourceFqid(long fq) {
		// Only the low 48 bits of fq survive the shift; higher bits are lost.
		subject = (fq << 16) | (subject & 0xFFFF);
	}
	/** Set the entirety (both parts) of the <code>subject</code>.
	 *
	 * @param fq The fqid of the <code>subject</code> to set. This should be
	 * a combination of both the primary item (doc fqid) and secondary item
	 * (paragraph id).
	 */
	public void setSource(long fq) { subject = fq; }
	/** Return the <code>do0</code> entirety (both primary and secondary parts).
	 *
	 * @return A <code>long</code> fqid representing the combination of both
	 * the primary and secondary parts of the <code>do0</code>.
	 */
	public long getDO() { return do0_fqid; };
	/** Return the fqid (document id) that is the main part
	 * of the <code>do0</code> for this <code>grammar</code>.
	 *
	 * @return the document id part of the <code>do0</code> of
	 * this grammar.
	 */
	public long getDOFqid() { return do0_fqid >> 16; }
	/** Set fqid (primary item part) of the <code>do0</code> for this grammar.
	 *
	 * @param fq The fqid (primary item part) to set as <code>do0</code> for
	 * this <code>grammar</code>.
	 */
	public void setDOFqid(long fq) {
		do0_fqid = (fq << 16) | (do0_fqid & 0xFFFF);
	}
	/** Sets entire (primary and secondary parts) of the <code>do0</code>
	 * for this <code>grammar</code>.
	 *
	 * @param fq The fqid (primary and secondary parts) for the <code>do0</code>
	 * to set to.
	 */
	public void setDO(long fq) {
		do0_fqid = fq;
	}
	/** Get the item id part of the <code>do0</code> for this <code>grammar</code>.
	 *
	 * @return The item part of the <code>do0</code>.
	 */
	public short getDOItemId() { return (short) (do0_fqid & 0xFFFF); }
	/** Sets the item id part of the <code>do0</code> for this <code>grammar</code>.
	 *
	 * @param id The item id part id to set for the <code>do0</code> for this <code>grammar</code>.
	 */
	public void setDOItemId(short id) {
		// The short is sign-extended, so a negative id sets every upper bit and wipes out the
		// fqid.
		do0_fqid = (do0_fqid & ~0xFFFF) | id;
	}
	/** Obtain the miscellaneous bitmasked value for this <code>grammar</code>.
	 *
	 * @return miscellenous value for this <code>grammar</code>.
	 */
	public int getMisc() { return misc; }
	/** Sets the miscellaneous bitmasked value for this <code>grammar</code>.
	 *
	 * @param m The misc. value to set.
	 */
	public void setMisc(int m) { misc = m; }

	/** Is this <code>grammar</code> object equal to another <code>grammar</code>?
	 * @param o The <code>grammar</code> to compare against.
	 *
	 * @return if the <code>grammar</code> and <code>o</code> are equal
	 */
	public boolean equals(Object o) {
		// A non-grammar argument throws ClassCastException instead of returning false; hashCode is
		// not overridden to match.
		return equals((grammar)o);
	}

	/** Is this <code>grammar</code> object equal to another <code>grammar</code>?
	 * To be equal, the <code>verb</code> and the entry parts of the <code>subject</code>
	 * and <code>do0_fqid</code> must be the same.
	 *
	 * @param g The <code>grammar</code> record to compare with.
	 *
	 * @return If the <code>grammars</code> are equal.
	 */
	public boolean equals(grammar g) {
		// Item ids and misc are ignored, so links between the same two entries with the same verb
		// are equal.
		if (verb == g.verb && (subject >> 16) == (g.subject >> 16) && (do0_fqid >> 16) == (g.do0_fqid >> 16)) return true; else return false;
	}

	protected grammar(long sourceFqid, short itemId, short verbCode, long do0, short ditem, int miscValue) {
		// The item is masked to 16 bits before the OR, so a negative item id cannot corrupt the
		// fqid.
		subject = sourceFqid << 16 | itemId & 0xFFFF;
		verb = verbCode;
		do0_fqid = do0 << 16 | ditem & 0xFFFF;
		misc = miscValue;
	}
	protected grammar(grammar og) {
		subject = og.subject;
		verb = og.verb;
		do0_fqid = og.do0_fqid;
		misc = og.misc;
	}

	private grammar() { }
	/** Creates an internal comment <code>grammar</code> object with no subject
	 * that points to the target entry and item.
	 *
	 * @param target_entry The entry to set as the <code>do0</code>.
	 * @param target_item The item id to set as part of the <code>do0</code>.
	 *
	 * @return A dummy <code>grammar</code> object with the do0 set to <code>target_entry</code>.
	 */
	protected static final grammar createCommentGrammar(long target_entry, int target_item) {
		grammar ret = new grammar();
		// -1 marks the lack of a subject.
		ret.subject = -1;
		ret.verb = VERB_COMMENT;
		ret.do0_fqid = target_entry << 16 | target_item & 0xFFFF;
		return ret;
	}
	protected static final grammar createEmailsGrammar(long target_entry) {
		// -1 masked to 0xFFFF becomes the item id meaning no specific item.
		int target_item = -1;
		grammar ret = new grammar();
		ret.subject = -1;
		ret.verb = VERB_EMAILS;
		ret.do0_fqid = target_entry << 16 | target_item & 0xFFFF;
		return ret;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * The field order must match writeOut and the 22-byte GRAMMAR_SIZE.
	 */
	void readIn(datamgr dm) throws IOException {
		subject = dm.getLong();
		verb = dm.getShort();
		do0_fqid = dm.getLong();
		misc = dm.getInt();
	}
	void writeOut(datamgr dm) throws IOException {
		dm.putLong(subject);
		dm.putShort(verb);
		dm.putLong(do0_fqid);
		dm.putInt(misc);
	}

	public int compareTo(grammar msg) {
		// Sorts by object entry, then verb, then subject entry, then object item; misc and the
		// subject item do not affect the order.
		if (getDOFqid() < msg.getDOFqid()) return -1; else if (getDOFqid() > msg.getDOFqid()) return 1;
		if (getVerb() < msg.getVerb()) return -1; else if (getVerb() > msg.getVerb()) return 1;
		if (getSourceFqid() < msg.getSourceFqid()) return -1; else if (getSourceFqid() > msg.getSourceFqid()) return 1;
		if (getDOItemId() < msg.getDOItemId()) return -1; else if (getDOItemId() > msg.getDOItemId()) return 1;
		return 0;
	}

	public static final String vc2s(long verbCode) {
		// Only the low 16 bits are used, so larger codes can alias a known verb.
		short index = (short)verbCode;
		switch (index) {
			case grammar.VERB_RESERVED: return "reserved";
			case grammar.VERB_CATEGORIZE: return "cat";
			case grammar.VERB_EMAILS: return "email";
			case grammar.VERB_CORRECTS: return "correct";
			case grammar.VERB_DECATEGORIZE: return "decat";
			case grammar.VERB_SEMANTIC: return "semantic";
			case grammar.VERB_SUMMARIZES: return "summary";
			case grammar.VERB_TREF: return "tref";
			case grammar.VERB_COMMENT: return "comment";
			case grammar.VERB_ATTACH: return "attach";
			case grammar.VERB_EFFECTIVITY: return "eff";
			case grammar.VERB_TRACKBACK: return "trackback";
			case grammar.VERB_PING: return "ping";
			case grammar.VERB_PAGENAMES: return "pagename";
			case grammar.VERB_FLAG: return "flag";
			case grammar.VERB_PARENTS: return "parent";
			case grammar.VERB_PUBLISH: return "publish";
			case grammar.VERB_LOCKED: return "lock";
			case grammar.VERB_HIDE: return "hide";
			default:
		}
		return "(unknown)";
	}

}
