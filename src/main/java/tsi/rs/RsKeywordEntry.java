/*
 * Sortable keyword entry: the keyword is stored upper-cased, so compareTo orders without regard to
 * letter case, and its text form is that of its data.
 */
package tsi.rs;

import java.util.Vector;

import tsi.util.TsiComparable;

public class RsKeywordEntry extends TsiComparable<RsKeywordEntry>
{
		protected String keyword;
		protected RsKeywordData data;
		protected Vector<String> searchtokens = null;

		public RsKeywordEntry(String keyword, RsKeywordData data)
		{
			this.keyword = keyword.toUpperCase();
			this.data = data;
		}
		public int compareTo(RsKeywordEntry other)
		{
			return keyword.compareTo(other.keyword);
		}
		public RsKeywordData getData()
		{
			return data;
		}
		public String toString()
		{
			return data.toString();
		}
	}
