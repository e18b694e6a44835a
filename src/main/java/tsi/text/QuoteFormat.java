/*
 * Writes a quoted block to a buffer: begin once, insert per line, then end.
 */
package tsi.text;

public interface QuoteFormat {
	void begin(StringBuffer dest);

	void insert(QuoteExp exp, String str, StringBuffer dest);

	void end(StringBuffer dest);
}
