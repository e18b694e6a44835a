/*
 * Records one operator spelling found at a position in query text, along with its kind as OR, AND
 * or NOT. The static arrays list the symbol and word spellings of each kind.
 */
package tsi.eval;

class FoundOperator {

	@Override
	public String toString() {
		return operator + " i=" + index;
	}

	public static final int OR = 1;

	public static final int AND = 2;

	public static final int NOT = 3;

	public int index;

	public int type;

	public String operator;

	/**
	 * Holds a single empty spelling.
	 */
	public static final String[] IMPLIED = { "" };

	public static final String[] AND_SYM = { "&&", "&", "^" };

	public static final String[] OR_SYM = { "||", "|" };

	public static final String[] NOT_SYM = { "~" };

	public static final String[] AND_WORD = { "AND" };

	public static final String[] OR_WORD = { "OR" };

	public static final String[] NOT_WORD = { "NOT" };

	public FoundOperator(final int index, final String operator, final int type) {
		this.index = index;
		this.operator = operator;
		this.type = type;
	}
}
