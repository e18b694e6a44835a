/*
 * Wraps quoted text in an HTML blockquote, strips each inserted line's quote marker, and turns an
 * emptied line into a paragraph tag.
 */
package tsi.text;

public class BlockQuoteFormat implements QuoteFormat
{
	public void begin(StringBuffer dest) {
		dest.append("<blockquote class=\"mailquote\">\n");
	}
	
	public void insert(QuoteExp exp, String str, StringBuffer dest) {
		str = exp.clean(str);
		if (str.equals("")) dest.append("<p>");
		else dest.append(str);
	}
	
	public void end(StringBuffer dest) {
		dest.append("</blockquote>");
	}
}
