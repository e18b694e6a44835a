package tsi.file;

import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import tsi.config.ConfigurationManager;
import tsi.http.DataParser;

/**
 * This parser will create a map of the existing draft page properties so that the form can behave as if it is a normal add or edit
 * operation. {@link DataParser#getCleansingTransformer()} and {@link DataParser#getAggressiveCleansingTransformer()} are
 * overridden to perform no cleansing until the configuration has been initialized.
 */
public class DraftFileParser extends DataParser {

	/**
	 * Constructor - this method will analyze the input string and grab the good parts. If no good parts, no values.
	 *
	 * @param filedata
	 *            - The raw page to read. This data must not be HTML cleansed, but should be HTML escaped.
	 */
	public DraftFileParser(final String filedata) {
		// The parent receives null and every value is fed through addValue instead.
		super(null);
		if (filedata != null) {
			parseFile(filedata);
		} else {
			throw new NullPointerException("DraftFileParser cannot handle a null data String.");
		}
	}

	private void parseFile(String text) {
		int curr = 0;
		int nxt = 0;
		String name = null;
		String value = null;
		int lname;
		int rname;

		int lvalue;
		int rvalue;
		// Each pass finds the next name attribute and the value attribute that follows it; the
		// scan resumes at the closing quote of the value.
		while ((nxt = text.indexOf("name=\"", curr)) != -1) {
			lname = nxt + 6;
			rname = text.indexOf('\"', lname);
			// A missing closing quote or value attribute ends the parse, keeping the entries read
			// so far.
			if (rname == -1)
				break;
			lvalue = text.indexOf("value=\"", rname);
			if (lvalue == -1)
				break;
			lvalue += 7;
			rvalue = text.indexOf('\"', lvalue);
			if (rvalue == -1)
				break;
			name = text.substring(lname, rname);
			// Draft files do not HTML cleanse the saved data.
			value = HtmlUtil.getClassicTextHtml(text.substring(lvalue, rvalue));
			curr = rvalue;
			addValue(name, value);
			Debug.drafts.println("Read draft property ", name, "=", value);
		}

		// Cleansing runs once after all values are added, and uses the no-op transformers below
		// until configuration is initialized.
		cleanse();
	}

	/**
	 * Override, only call if initialized, otherwise no operation performed.
	 *
	 * @see tsi.http.DataParser#getCleansingTransformer()
	 */
	@Override
	public Transformer getCleansingTransformer() {
		// Before configuration is initialized the draft text is returned unaltered rather than
		// cleansed.
		if (ConfigurationManager.isInitialized()) return super.getCleansingTransformer();
		else return Transformer.NO_OP;
	}

	/**
	 * Override, only call if initialized, otherwise no operation performed.
	 *
	 * @see tsi.http.DataParser#getAggressiveCleansingTransformer()
	 */
	@Override
	public Transformer getAggressiveCleansingTransformer() {
		if (ConfigurationManager.isInitialized()) return super.getAggressiveCleansingTransformer();
		else return Transformer.NO_OP;
	}

}
