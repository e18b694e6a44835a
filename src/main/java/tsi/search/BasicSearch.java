/*
 * Scores how well whitespace-separated words in a string match a set of search tokens, returning 0
 * for no match. search splits the content, checkWord records each word's matches and rejects the
 * content on any disallowed term, and postProcess enforces required tokens and totals the score.
 * Without MATCH_CASE, the caller's token texts are upper-cased in place.
 */
package tsi.search;

import java.util.StringTokenizer;
import java.util.Vector;

public class BasicSearch extends Search
{
	static final public String defaultWhitespaceChars = " \t\n\r";

	public BasicSearch()
	{
		super();
	}

	public int search(String content, SearchToken[] tokens, int flags,
					  String extraWhitespaceChars)
	{
		Vector<FoundToken> foundtokens = new Vector<>();
		int score = 0;
		// Both content and tokens are folded, so a token array reused later stays upper-cased.
		if ((flags & MATCH_CASE) == 0) {
			content = content.toUpperCase();
			for (int i=0; i < tokens.length; i++)
				tokens[i].text = tokens[i].text.toUpperCase();
		}
		StringTokenizer st = new StringTokenizer(content, defaultWhitespaceChars +
											extraWhitespaceChars);
		int i = 0;
		while (st.hasMoreTokens()) {
			// i is the word position that later drives the adjacency bonus.
			boolean cont = checkWord(st.nextToken(), i, tokens, foundtokens, flags);
			if (!cont)
				return 0;
			i++;
		}
		int add = postProcess(tokens, foundtokens, flags);
		if (add == -1)
			return 0;
		score += add;
		return score;
	}

	/**
	* returns false if this word contains a disallowed term, true otherwise;
	* matching tokens are added to foundtokens
	*/
	public boolean checkWord(String word, int wordIndex, SearchToken[] tokens,
							Vector<FoundToken> foundtokens, int flags)
	{
		// One word can record several matches, one per token it contains; a DISALLOW token rejects
		// on any substring hit, whatever the flags.
		for (int i=0; i < tokens.length; i++) {
			int s = word.indexOf(tokens[i].text);
			if (s != -1 && tokens[i].type == SearchToken.DISALLOW)
				return false;
			// A hit at position 0 whose length equals the word's is a whole-word match; a shorter
			// prefix counts only when COMPLETE_WORDS is off or PREFIX_MATCH is on.
			if (s == 0) {
				if (word.length() == tokens[i].text.length()) {
					foundtokens.addElement(new FoundToken(wordIndex, i, true, tokens[i].type));
				} else if ((flags & COMPLETE_WORDS) == 0 ||
					(flags & PREFIX_MATCH) != 0) {
					foundtokens.addElement(new FoundToken(wordIndex, i, false, tokens[i].type));
				}
			} else if (s != -1 && (flags & COMPLETE_WORDS) == 0) {
				foundtokens.addElement(new FoundToken(wordIndex, i, false, tokens[i].type));
			}
		}
		return true;
	}

	/**
	* returns -1 if a required token is missing, otherwise
	* returns 0 or more depending on the score
	*/
	public int postProcess(SearchToken[] tokens, Vector<FoundToken> foundtokens, int flags)
	{
		int score = 0;
		for (int i=0; i < tokens.length; i++) {
			if (tokens[i].type == SearchToken.REQUIRE) {
				FoundToken fnd = new FoundToken(i);
				// indexOf relies on FoundToken equality, which compares only tokennum, so any
				// match of token i satisfies the requirement.
				if (foundtokens.indexOf(fnd) == -1)
					return -1;
			}
		}
		int sz = foundtokens.size();
		if (sz == 0)
			return 0;
		// Score is one per match, plus one per whole-word match, plus, with ORDER_DEPENDENT, one
		// for each consecutive pair whose token numbers rise by exactly 1. ADJACENCY_BONUS adds
		// one more when that pair is in the same or the next word. For example, tokens test and
		// broadcast in "test the broadcast." give 2 + 1 + 1 + 1 = 5.
		score += sz;
		FoundToken next = foundtokens.elementAt(0);
		for (int i=1; i < sz; i++) {
			FoundToken cur = next;
			next = foundtokens.elementAt(i);
			if (cur.wholeWord)
				score++;
			if ((flags & ORDER_DEPENDENT) != 0) {
				int dif = next.tokennum - cur.tokennum;
				if (dif == 1) {
					score++;
					if ((flags & ADJACENCY_BONUS) != 0) {
						int d = next.wordIndex - cur.wordIndex;
						if (d == 0 || d == 1)
							score++;
					}
				}
			}
		}
		if (next.wholeWord)
			score++;
		return score;
	}

	static public void main(String[] args)
	{
		String[] content = {
			"this is a test of the emergency broadcast system",
			"the emergency broadcast system is being tested daily",
			"listen to the test broadcast.",
			"test the broadcast.",
			"South Park will be broadcast starting tonight at midnight on every channel and will keep playing forever!  (insane laughter)"
		};
		BasicSearch bs = new BasicSearch();
		SearchToken[] tokens = new SearchToken[args.length];
		for (int i=0; i < args.length; i++) {
			tokens[i] = new SearchToken(args[i]);
		}
		// The first command-line term is made required, so lines lacking it score 0.
		tokens[0].type = SearchToken.REQUIRE;
		for (int i=0; i< content.length; i++)
			System.out.println(bs.search(
				content[i], tokens,
				MATCH_CASE |
				ADJACENCY_BONUS |
				ORDER_DEPENDENT
			, "."));
	}
}
