package tsi.rs;

import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

/**
 * A class implements the image keyword.
 * 
 * The keyword is followed by a string encoded URi.
 */
class RsImageKeywordState extends RsKeywordState
{
	/**
	 * Holds initially encoded URI.
	 */
	public String image = null;

	/**
	 * Holds attachment/html reference.
	 */
	public RsProjectEntryID attach = null;

	/**
	 * Create the state.
	 */
	public RsImageKeywordState()
	{

	}

	/**
	 * Create the state.
	 * 
	 * @param pei
	 *            the project/entry id for an image.
	 */
	public RsImageKeywordState(RsProjectEntryID pei)
	{
		attach = pei;
	}

	public int parse(RsLookup lookup, int tokenNum)
	{
		/*
		 * This keyword must be followed with another word.
		 */
		if ((tokenNum + 1) < lookup.numTokens)
		{
			// The argument is first tried as an entry spec; r is the number of tokens that parse
			// consumed.
			int r = RsEntrySpec.parse(tokenNum + 1, lookup.tokens[tokenNum + 1],
			                          lookup.tokens[tokenNum + 1].toCharArray(
			                            ), lookup);
			if (r != 0)
			{
				/*
				 * We can use a URL (arg/entry-spec) here!<BR>
				 * The entry-spec parse added its own token; remove it so it
				 * isn't processed separately.
				 */
				RsProjectEntryID pei = ((RsEntrySpec) lookup.tokenVec
				  .elementAt(lookup.tokenVec.size() - 1)).get();
				// Type 2 references an attachment; any other spec is kept as raw source text.
				if (pei.type == 2)
				{
					attach = pei;
				}
				else
				{
					image = lookup.tokens[tokenNum + 1];
				}
				// The spec token is removed so it is not processed again as its own token.
				lookup.tokenVec.removeLastElement();
			}
			else
			{
				image = lookup.tokens[tokenNum + 1];
			}
			if (Debug.rs.enabled())
				Debug.rs.println("Parsed 2 tokens!!"); //$NON-NLS-1$
			// Consumes the keyword plus the spec tokens, or the keyword and one string.
			return ((r != 0) ? (1 + r) : 2);
		}

		throw new RsSyntaxException(lookup
		  .formatXcp("The image keyword must be followed by a string designating the location of the image")); //$NON-NLS-1$
	}

	public int process(RsLookup lookup, int tokenNum)
	{
		/*
		 * Turn an unset entry type into an image type.
		 */
		if (lookup.entry.type == 0)
		{
			// Only an unset type (0) becomes image type 9; a type already set is kept.
			lookup.entry.type = 9;
		}

		if (lookup.entry.image == null)
		{
			lookup.entry.image = new RsImageData();
		}

		if (image != null)
		{
			// Quotes are stripped from the source text.
			lookup.entry.image.src = FormUtil.removeChars(image, '"');
		}
		else
		{
			lookup.entry.image.attach = attach;
			// Here image is null, so attach must have been set by parse or the constructor.
			if (attach.projectName == null)
			{
				attach.projectName = lookup.getDefaultProjectName();
			}
		}

		// The entry label becomes the alt text; this relies on the label being set before this
		// runs.
		lookup.entry.image.alt = lookup.entry.label;
		return 1;
	}
}
