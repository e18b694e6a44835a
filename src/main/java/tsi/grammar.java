package tsi;

/**
 * A link record from a subject to a direct object under a verb. Both ends pack an entry fqid in
 * the upper 48 bits and a 16-bit item id in the low 16 bits.
 */
public class grammar extends AbstractGrammar<grammar> implements Cloneable, Comparable<grammar> {

	/** Is this <code>grammar</code> object equal to another <code>grammar</code>?
	 * @param o The <code>grammar</code> to compare against.
	 *
	 * @return if the <code>grammar</code> and <code>o</code> are equal
	 */
	public boolean equals(Object o) {
		// A non-grammar argument returns false; hashCode is
		// not overridden to match.
		return o instanceof grammar && equals((grammar)o);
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
		return isSame(g);
	}

	protected grammar(long sourceFqid, short itemId, short verbCode, long do0, short ditem, int miscValue) {
		// The item is masked to 16 bits before the OR, so a negative item id cannot corrupt the
		// fqid.
		super(sourceFqid, itemId, verbCode, do0, ditem, miscValue);
	}
	protected grammar(AbstractGrammar<?> og) {
		super(og);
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
		ret.setSource(-1);
		ret.setVerb(VERB_COMMENT);
		ret.setDO(target_entry << 16 | target_item & 0xFFFF);
		return ret;
	}
	protected static final grammar createEmailsGrammar(long target_entry) {
		// -1 masked to 0xFFFF becomes the item id meaning no specific item.
		int target_item = -1;
		grammar ret = new grammar();
		ret.setSource(-1);
		ret.setVerb(VERB_EMAILS);
		ret.setDO(target_entry << 16 | target_item & 0xFFFF);
		return ret;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public grammar copy() {
		return new grammar(this);
	}

	public int compareTo(grammar msg) {
		// Sorts by object entry, then verb, then subject entry, then object item; misc and the
		// subject item do not affect the order.
		return compareToGrammar(msg);
	}

}
