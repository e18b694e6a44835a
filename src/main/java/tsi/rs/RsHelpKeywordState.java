package tsi.rs;

import com.bralatix.sdk.i18n;

import tsi.view.URLspec;

/**
 * A class implements the plain "help" keyword (with no argument).
 */
class RsHelpKeywordState extends RsKeywordState
{
	/**
	 * Create the state.
	 */
	public RsHelpKeywordState()
	{

	}

	/**
	 * The process actions.
	 */
	public int process(RsLookup lookup, int tokenNum)
	{

		lookup.entry.type = 4;
		try
		{
			// If the help link cannot be built, the exception is dropped and the previous url is
			// kept.
			lookup.url = new URLspec(i18n.core("help_link_default"));
		}
		catch (Exception ex)
		{
		}
		// Help takes no argument, so only its own token is consumed.
		return (1);
	}
}
