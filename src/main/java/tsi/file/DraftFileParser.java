package tsi.file;

import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import tsi.config.ConfigurationManager;
import tsi.http.DataParser;

/**
 * This thin wrapper around a {@link DataParser} parses draft file data.
 */
public class DraftFileParser extends DataParser
{
	/**
	 * Creates the file parser.
	 

	@param filedata The initial draft file data, which can not be null.
	
	@see #parseFile
	
	@throws NullPointerException If {@code filedata} was null.
	 */
	public DraftFileParser(String filedata)
	{
		// The parser reads nothing from a request; its values come only from parseFile.
		super(null);

		if (filedata != null)
			parseFile(filedata);
		else
			throw new NullPointerException(DraftFileParser.class.getSimpleName() + " cannot handle a null data String.");
	}

	/**
	 * Parses the specified draft file data. Each <code>name="</code><i>name</i><code>"</code>
	 * is paired with the following <code>value="</code><i>value</i><code>"</code>, and the
	 * HTML-decoded value is added under that name.
	 */
	private void parseFile(String s)
	{
		int sn;
		int en;
		int sv;
		int ev;
		int last = 0;
		int cur;		

		String name;
		String value;
		
		while (true)
		{
			// Each name is paired with the first value=" after its closing quote, which need not
			// be in the same tag.
			cur = s.indexOf("name=\"", last);

			if (cur == -1)
			{
				break;
			}

			sn = cur + 6;
			en = s.indexOf('\"', sn);

			// A name with no following value=" or closing quote gives -1 here, which ends the
			// parse and keeps the entries read so far.
			if (en == -1)
				break;
			cur = s.indexOf("value=\"", en);
			if (cur == -1)
				break;
			sv = cur + 7;
			ev = s.indexOf('\"', sv);
			if (ev == -1)
				break;

			name = s.substring(sn, en);
			value = HtmlUtil.getClassicTextHtml(s.substring(sv, ev));
						
			addValue(name, value);
			
			Debug.drafts.println("Read draft property ", name, "=", value);
			
			// Scanning resumes at the value's closing quote, so a name=" inside a value is never
			// matched.
			last = ev;

		}/* while (true) */

		// Values were added raw from the file, so the data is marked as not yet cleansed.
		setCleanData(false);
	}

	/**
	 * {@inheritDoc}
	 
	 * If the configuration manager is not initialized, a no op is returned to act as a pass
	 * through.
	 
	 * @return Transformer
	 */
	@Override
    public Transformer getCleansingTransformer()
	{
		// Returning NO_OP lets drafts be parsed before configuration exists, at the cost of no
		// cleansing.
		if (ConfigurationManager.isInitialized())
			return super.getCleansingTransformer();
		else
			return Transformer.NO_OP;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If the configuration manager is not initialized, a no op is returned to act as a pass
	 * through.
	 

	@return Transformer
	 */
	@Override
	public Transformer getAggressiveCleansingTransformer()
	{
		if (ConfigurationManager.isInitialized())
			return super.getAggressiveCleansingTransformer();
		else
			return Transformer.NO_OP;
	}


}
