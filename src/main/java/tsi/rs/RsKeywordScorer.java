package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiScorer;

class RsKeywordScorer implements TsiScorer<RsKeywordEntry>
{
	public int score(RsKeywordEntry src, RsKeywordEntry lookup)
	{
		String key = src.keyword;
		String pre = lookup.keyword;
		int kl = key.length();
		int pl = pre.length();

		// single-character keys never match a single-character prefix
		if (pl == 1 && kl == 1) return 0;

		if (pl > kl) return 0;

		if (key.startsWith(pre))
		{
			// if they match exactly at a higher score
			// so they end up at the top of the list.
			if (kl == pl) return 300;
			return 200;
		}
		if (pl <= kl)
		{
			// the prefix sorts before the key
			if (pre.compareTo(key) < 0)
			{
				if (Debug.rs.enabled()) Debug.rs.println(pre + " < " + key);
				return -1;
			}
		}
			
		return 0;
	}
}
