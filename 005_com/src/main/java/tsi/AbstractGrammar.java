/*
 * Defines a compact relation record, a "grammar", that links a subject record item to a
 * direct-object record item through a numeric verb and carries one extra int. Each endpoint is a
 * long with the record identifier (fqid) in the upper 48 bits and a 16-bit item id in the lower 16
 * bits. The accessors pack and unpack these fields. isIdentical, isSame and compareToGrammar
 * compare grammars with different sets of fields. readIn and writeOut move the four fields through
 * a datamgr in one fixed order, and subclasses provide copy.
 */
package tsi;

import java.io.IOException;

import tsi.datamgr.datamgr;
import tsi.sdk.ReferenceType_;

public abstract class AbstractGrammar<G extends AbstractGrammar<G>> implements meta.HasGrammarProperties, Comparable<G> {
	/**
	 * Verb codes are small integers. Each code is also a bit position in the VERB_BITMASK_*
	 * constants below, for example VERB_COMMENT (8) gives the mask 1 << 8 = 256.
	 */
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

	public static final int FLAG_TYPE_PUBLISH = 1;
	public static final int FLAG_TYPE_LOCKED = 2;
	public static final int FLAG_TYPE_HIDE = 3;

	public static final int FLAG_MISC_SHIFT = 16;

	public static final int FLAG_PUB_ACTIVE = 1;
	public static final int FLAG_PUB_SELFPUB = 2;
	
	public static final int VERB_BITMASK_RESERVED = (1 << VERB_RESERVED);
	public static final int VERB_BITMASK_CATEGORIZE = (1 << VERB_CATEGORIZE);
	public static final int VERB_BITMASK_EMAILS = (1 << VERB_EMAILS);
	public static final int VERB_BITMASK_CORRECTS = (1 << VERB_CORRECTS);
	public static final int VERB_BITMASK_DECATEGORIZE = (1 << VERB_DECATEGORIZE);
	public static final int VERB_BITMASK_SEMANTIC = (1 << VERB_SEMANTIC);
	public static final int VERB_BITMASK_SUMMARIZES = (1 << VERB_SUMMARIZES);
	public static final int VERB_BITMASK_TREF = (1 << VERB_TREF);
	public static final int VERB_BITMASK_COMMENT = (1 << VERB_COMMENT);
	public static final int VERB_BITMASK_ATTACH = (1 << VERB_ATTACH);
	public static final int VERB_BITMASK_EFFECTIVITY = (1 << VERB_EFFECTIVITY);
	public static final int VERB_BITMASK_TRACKBACK = (1 << VERB_TRACKBACK);
	public static final int VERB_BITMASK_PING = (1 << VERB_PING);
	public static final int VERB_BITMASK_PAGENAMES = (1 << VERB_PAGENAMES);
	public static final int VERB_BITMASK_FLAG = (1 << VERB_FLAG);
	public static final int VERB_BITMASK_PUBLISH = (1 << VERB_PUBLISH);
	public static final int VERB_BITMASK_LOCKED = (1 << VERB_LOCKED);
	public static final int VERB_BITMASK_HIDE = (1 << VERB_HIDE);

	public static final int VERB_BITMASK_PARENTS = (1 << VERB_PARENTS);

	/**
	 * Built by passing a fixed SDK type mask through ReferenceType_.convertTypeMask. The cast to
	 * short keeps only the low 16 bits of the converted mask.
	 */
	public static final short VERB_BITMASK_SIGNIFICANT_VERBS = (short) ReferenceType_.convertTypeMask(8681);

	public static final int MAX_VERBS = 16;
	/**
	 * Each term is a distinct power of two, so this sum equals the bitwise OR of all nineteen verb
	 * bits, 0 through 18.
	 */
	public static final int VERB_BITMASK_ALL_VERBS = (
		VERB_BITMASK_RESERVED
		+VERB_BITMASK_CATEGORIZE
		+VERB_BITMASK_EMAILS
		+VERB_BITMASK_CORRECTS
		+VERB_BITMASK_DECATEGORIZE
		+VERB_BITMASK_SEMANTIC
		+VERB_BITMASK_SUMMARIZES
		+VERB_BITMASK_TREF
		+VERB_BITMASK_COMMENT
		+VERB_BITMASK_ATTACH
		+VERB_BITMASK_EFFECTIVITY
		+VERB_BITMASK_TRACKBACK
		+VERB_BITMASK_PING
		+VERB_BITMASK_PAGENAMES
		+VERB_BITMASK_PARENTS
		+VERB_BITMASK_FLAG
		+VERB_BITMASK_PUBLISH
		+VERB_BITMASK_LOCKED
		+VERB_BITMASK_HIDE
	);

	// serialized size: 8 bytes subject, 8 bytes direct object, 2 bytes verb, 4 bytes misc
	public static final int GRAMMAR_SIZE = (8 + 8 + 2 + 4);
	
	/**
	 * Packed source endpoint: fqid << 16 | item id, split apart again by getSourceFqid and
	 * getSourceItemId.
	 */
	private long subject;
	private short verb;
	// this is named do0 to make it easier to read the code since do is a reserved word
	private long do0_fqid;
	/**
	 * Opaque extra value; it is checked by isIdentical but ignored by isSame and compareToGrammar.
	 */
	private int misc;

	//============================================
	// public final static functions
	//============================================

	public static final short fromStandardSdkVerbType(int sdkVerbType) {
		// Only single-bit SDK values from 2 to 8192 are mapped, for example 64 maps to
		// VERB_COMMENT (8). Zero, combined masks and any other value give -1.
		final short result;
		switch(sdkVerbType) {
			case 2: result = VERB_CORRECTS; break;
			case 4: result = VERB_CATEGORIZE; break;
			case 8: result = VERB_TREF; break;
			case 16: result = VERB_SUMMARIZES; break;
			case 32: result = VERB_EMAILS; break;
			case 64: result = VERB_COMMENT; break;
			case 128: result = VERB_TRACKBACK; break;
			case 256: result = VERB_PING; break;
			case 512: result = VERB_PAGENAMES; break;
			case 1024: result = VERB_LOCKED; break;
			case 2048: result = VERB_PUBLISH; break;
			case 4096: result = VERB_HIDE; break;
			case 8192: result = VERB_PARENTS; break;
			default:
				result = -1;
			}
		return result;
	}

	//============================================
	// public final static functions
	//============================================
	
	public static final String vc2s(long v) {
		// The long is narrowed to short before matching, so values outside the short range wrap,
		// for example 65537 becomes 1 and returns "cat".
		switch((short)v) {
			case VERB_RESERVED: return "reserved";
			case VERB_CATEGORIZE: return "cat";
			case VERB_EMAILS: return "email";
			case VERB_CORRECTS: return "correct";
			case VERB_DECATEGORIZE: return "decat";
			case VERB_SEMANTIC: return "semantic";
			case VERB_SUMMARIZES: return "summary";
			case VERB_TREF: return "tref";
			case VERB_COMMENT: return "comment";
			case VERB_ATTACH: return "attach";
			case VERB_EFFECTIVITY: return "eff";
			case VERB_TRACKBACK: return "trackback";
			case VERB_PING: return "ping";
			case VERB_PAGENAMES: return "pagename";
			case VERB_FLAG: return "flag";
			case VERB_PARENTS: return "parent";
			case VERB_PUBLISH: return "publish";
			case VERB_LOCKED: return "lock";
			case VERB_HIDE: return "hide";
			default:
				return "(unknown)";
		}
	}

	//============================================
	// protected functions
	//============================================
	
	protected AbstractGrammar(long s, short itemId, short v, long do0, short ditem, int do1) {
		// The & 0xFFFF stops a negative short from sign-extending over the fqid bits, for example
		// itemId -1 puts only 0xFFFF into the low 16 bits. The top 16 bits of s are lost by the
		// shift.
		subject = (s << Short.SIZE) | (itemId & 0xFFFF);
		verb = v;
		do0_fqid = (do0 << Short.SIZE) | (ditem & 0xFFFF);
		misc = do1;
	}
	
	protected AbstractGrammar(AbstractGrammar<?> og) {
		this.subject = og.subject;
		this.verb = og.verb;
		this.do0_fqid = og.do0_fqid;
		this.misc = og.misc;
	}

	protected AbstractGrammar() {}
	
	//============================================
	// public final functions
	//============================================
	
	@Override
	public String toString() {
		// Fqids are split with entry.projid and entry.recid, and the item id is printed after the
		// literal ".0".
		long sofqid = getSourceFqid();
		long dofqid = getDOFqid();
		return "----------\n" +
			"subject=" + entry.projid(sofqid)+"-"+entry.recid(sofqid)+".0"+getSourceItemId() + "\n" +
			"verb=" + verb + "\n" +
			"do0_rec_id=" + entry.projid(dofqid)+"-"+entry.recid(dofqid)+".0"+getDOItemId() + "\n" +
			"misc=" + misc +"\n" +
			"----------\n";
	}
	
	/**
	* Compare Grammar2 to this object to see if they are exact identical
	* @param g Grammar2 object to compare with
	* @return true if Grammar2 object is exactly the same, false if it is not
	*/
	@Override
	public final boolean isIdentical(meta.HasGrammarProperties g) {
		// Compares the raw packed fields, so item ids and misc must match as well as the fqids and
		// the verb.
		if ((this.verb == g.getVerb()) && (this.misc == g.getMisc()) && (this.subject == g.getSource()) && (this.do0_fqid == g.getDO())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final short getVerb() {
		return verb;
	}
	
	@Override
	public final void setVerb(short v) {
		verb = v;
	}

	@Override
	public final long getSource() {
		return subject;
	}
	
	@Override
	public final long getSourceFqid() {
		// The arithmetic shift keeps the sign of the packed value and drops the 16-bit item id.
		return subject >> Short.SIZE;
	}
	
	@Override
	public final short getSourceItemId() {
		return (short)(subject & 0xFFFF);
	}

	@Override
	public final void setSourceItemId(int id) {
		// Clears the low 16 bits and inserts the new id truncated to 16 bits, so the fqid part
		// stays unchanged.
		subject = (subject & 0xFFFFFFFFFFFF0000L) | (id & 0xFFFFL);
	}

	@Override
	public final void setSourceFqid(long fq) {
		// Keeps the current item id; any bits of fq above bit 47 are shifted out.
		subject = (fq << Short.SIZE) | (subject & 0xFFFFL);
	}
	
	@Override
	public final void setSource(long fq) {
		subject = fq;
	}

	@Override
	public final long getDO() {
		return do0_fqid;
	}

	@Override
	public final long getDOFqid() {
		return do0_fqid >> Short.SIZE;
	}

	@Override
	public final void setDOFqid(long fq) {
		do0_fqid = (fq << Short.SIZE) | (do0_fqid & 0xFFFFL);
	}
	
	@Override
	public final void setDO(long fq) {
		do0_fqid = fq;
	}

	@Override
	public void setDO(long fqid,int itemId) {
		// Masks the item id to 16 bits before packing.
		setDO((fqid << Short.SIZE) | (itemId & 0xFFFF));
	}

	@Override
	public final short getDOItemId() {
		return (short)(do0_fqid & 0xFFFF);
	}

	@Override
	public final void setDOItemId(short id) {
		do0_fqid = (do0_fqid & 0xFFFFFFFFFFFF0000L) | (id & 0xFFFFL);
	}

	@Override
	public final int getMisc() {
		return misc;
	}
	
	@Override
	public final void setMisc(int m) {
		misc = m;
	}

	/**
	 * Compare Grammar2 to this object to see if verb and triple are the same
	 * @param g Grammar2 object to compare with
	 * @return true if verb and the triple of Grammar2 object are the same, false if they are not
	 */
	@Override
	public final boolean isSame(meta.HasGrammarProperties g) {
		// Looser than isIdentical: item ids on both sides and misc are ignored.
		if ((this.verb == g.getVerb()) && (this.getSourceFqid() == g.getSourceFqid()) && (this.getDOFqid() == g.getDOFqid())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final int compareToGrammar(meta.HasGrammarProperties msg) {
		// Orders by direct-object fqid, then verb, then source fqid, then direct-object item id,
		// all compared as signed values. Grammars that differ only in source item id or misc
		// compare as 0.
		if (this.getDOFqid() < msg.getDOFqid()) {
			return -1;
		}
		if (this.getDOFqid() > msg.getDOFqid()) {
			return 1;
		}
		if (this.getVerb() < msg.getVerb()) {
			return -1;
		}
		if (this.getVerb() > msg.getVerb()) {
			return 1;
		}
		if (this.getSourceFqid() < msg.getSourceFqid()) {
			return -1;
		}
		if (this.getSourceFqid() > msg.getSourceFqid()) {
			return 1;
		}
		if (this.getDOItemId() < msg.getDOItemId()) {
			return -1;
		}
		if (this.getDOItemId() > msg.getDOItemId()) {
			return 1;
		}
		return 0;			
	}
	
	//============================================
	// public abstract functions
	//============================================
	
	/**
	* Return a distinct copy of the Grammar object. This is a deep copy. Any changes made to the cloned object will not be reflected in the original object
	* or vice-versa.
	* @return deep copy of the Grammar2 object
	*/
	public abstract AbstractGrammar<?> copy();
	
	//============================================
	// final package-visible functions
	//============================================
	
	final void readIn(datamgr dm) throws IOException {
		// The read order must match writeOut exactly: long, short, long, int, which adds up to
		// GRAMMAR_SIZE (22 bytes).
		subject = dm.getLong();
		verb = dm.getShort();
		do0_fqid = dm.getLong();
		misc = dm.getInt();
	}

	final void writeOut(datamgr dm) throws IOException {
		dm.putLong(subject);
		dm.putShort(verb);
		dm.putLong(do0_fqid);
		dm.putInt(misc);
	}
	
}
