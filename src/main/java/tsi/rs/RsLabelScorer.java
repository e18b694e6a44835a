package tsi.rs;

import tsi.search.SearchToken;
import tsi.util.TsiScorer;

/** Scores a list entry's compare string against the search tokens
  * of the lookup entry.
*/
class RsLabelScorer implements TsiScorer<RsListEntry>
{

	public int score(RsListEntry src, RsListEntry lookup)
	{
		// The lookup entry's search tokens are matched against the source entry's compare string.
		String s = src.getCompareString();
		SearchToken [] st = lookup.searchtokens;
		return match(s,st);
	}
	
	public static int match(String src, SearchToken [] st)
	{
		return RsListData.search(src, st);
	}
}
