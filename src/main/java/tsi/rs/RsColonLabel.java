package tsi.rs;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.EnhancedCharSequence;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

public class RsColonLabel extends RsToken<RsProjectTypeValue> {

	protected static final int ALLOW_BAD_PROJECT_HACK = -1;

	protected static final int ADD = 1;

	protected static final int REMOVE = -1;

	protected static final int TAG = 0;

	protected int type; // ADD, REMOVE or TAG

	protected boolean ignoreBadProject = false;

	protected boolean wasColonStar = false;

	private static final CharSequence DELIMITERS = EnhancedCharSequence.getInstance(new char[] { ':', '#' });
	private static final String[] DELIMITERS_DOUBLE = { "::", "##" };
	private static final CharSequence WILDCARDS = EnhancedCharSequence.getInstance(new char[] { '*', '?' });

	private static final boolean hasWildcards(final String token) {
		return StringUtil.containsAny(token, WILDCARDS, 0);
	}

	private static final boolean isProjectOnly(final String token) {
		// The token is project-only when it starts with "::" or "##" and has no further ':' or '#'
		// from index 2 on, as in "##proj"; "##proj:x" is not.
		if (Strings.CS.startsWithAny(token, DELIMITERS_DOUBLE)) {
			if (!StringUtil.containsAny(token, DELIMITERS, 2)) { // look for somthing other than those at beginning
				return true;
			}
		}
		return false;
	}

	protected static int parsePTV(final int tokenNum, String curToken, final RsLookup lookup) {
		int first = 0;
		int type = TAG;
		RsProjectTypeValue ptv = null;
		String originalToken = curToken;

		// '#' is folded into ':' so every later scan only has to look for colons; the untouched
		// originalToken is kept for the label text and for the '#' retry below.
		curToken = curToken.replace('#', ':');
		// remove unescaped quotes...
		final String tok = removeCharsIgnoringEscaped(curToken, '"');

		final char[] c = tok.toCharArray();
		if (Debug.rs.enabled()) {
			Debug.rs.println("Removed quotes: " + curToken + " -> " + tok);
		}

		// if we don't start with something like ':thing', '+:thing' or
		// '-:thing' we're not interested in parsing this.
		int firstindex = 0;
		boolean doubleColon = false;
		boolean[] colonStar = { false }; // set when the project part starts with '*'

		// An empty token makes c[0] throw, so callers must pass at least one character; any first
		// character other than '+', '-' or ':' returns 0 and leaves the token to other parsers.
		switch (c[firstindex]) {
		case '+': {
			type = ADD;
			if (c.length < 2 || c[firstindex + 1] != ':') {
				return 0;
			}
			// if enough characters & double-colon found...
			if ((firstindex + 2) < c.length && c[firstindex + 1] == ':' && c[firstindex + 2] == ':') {
				doubleColon = true;
				firstindex += 1;
			}

			RsColonLabel label = new RsColonLabel(originalToken, type);
			TsiScoredVector<RsProjectTypeValue> results = new TsiScoredVector<>(3);
			// isAdd is true here, so parseColonEntry does no entry lookup and scores the name by
			// depth instead; this is what lets a label that does not exist yet come back as a
			// result.
			parseColon(tokenNum, tok, tok.toCharArray(), firstindex + 1, lookup, results, true, doubleColon, label, colonStar);
			final int sz = results.size();

			Debug.rs.println("here!!!");

			if (sz == 0) {
				if (Debug.rs.enabled()) {
					Debug.rs.println("No matches");
				}
				return 0;
			} else {
				// A best score other than -1 keeps only the top result; a score of -1 keeps every
				// result as an ambiguity.
				if (results.getBestScore() != -1) {
					results.getBestScore();
					ptv = results.elementAt(0).getItem();

					final RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch(ptv.projectName != null ? ptv.projectName
							: lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
					if (matchingPTV == null) {
						// Action 101 marks a label that findExactMatch could not find;
						// processBatch and modifyURL later treat it as a label to create.
						ptv.action = 101;
						label.ambiguities.addElement(ptv);
					} else {
						label.ambiguities.addElement(matchingPTV);
					}
				} else {
					for (int i = 0; i < sz; ++i) {
						ptv = results.elementAt(i).getItem();
						final RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch(ptv.projectName != null ? ptv.projectName
								: lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
						if (matchingPTV == null) {
							ptv.action = 101;
							label.ambiguities.addElement(ptv);
						} else {
							label.ambiguities.addElement(matchingPTV);
						}
					}
				}
			}

			// take note of '*' in ':*' case (we'll bind it later)...
			label.wasColonStar = colonStar[0];

			// the value portion of an added label must not be empty
			checkLabelNameNotEmptyX(label.get());

			lookup.tokenVec.addElement(label);
			return 1;
		}

		case '-':
			type = REMOVE;
			first = 1;
			firstindex += 1;
			// Only "-:" is accepted as a remove; a '-' followed by anything else is not a colon
			// label, and this check must come before the shared ':' case is reached.
			if (first >= c.length || c[first] != ':') {
				return 0;
			}
			// falling through...
		case ':':
			// if enough characters & double-colon found...
			if ((firstindex + 1) < c.length && c[(firstindex + 1)] == ':') {
				doubleColon = true;
				first += 1;
			}

			RsColonLabel label = new RsColonLabel(originalToken, type);
			TsiScoredVector<RsProjectTypeValue> results = new TsiScoredVector<>(3);
			final int ret = parseColon(tokenNum, tok, tok.toCharArray(), first, lookup, results, false, doubleColon, label, colonStar);

			// A -1 comes only from a bare "::proj" token when the lookup has more than one token,
			// so the label is kept but skipped by processBatch and modifyURL.
			if (ret == -1) { // -1 means this token is to be ignored
				label.setIgnore();
			} else {
				final int sz = results.size();
				if (sz == 0) {
					if (Debug.rs.enabled()) {
						Debug.rs.println("No matches");
					}
					// nothing matched: a '#' label without wildcards that is
					// not project-only is retried as an add
					if (originalToken.startsWith("#") && !hasWildcards(curToken) && !isProjectOnly(curToken)) {
						originalToken = "+" + originalToken;
						return parsePTV(tokenNum, originalToken, lookup);
					} else {
						throw new RsBadLabelException(tok);
					}

				} else {
					for (int i = 0; i < sz; ++i) {
						label.ambiguities.addElement((results.elementAt(i).getItem()));
						ptv = results.elementAt(i).getItem();
						// Action 102 is set on every result of a remove, and ptv ends up as the
						// last result.
						if (type == REMOVE) {
							ptv.action = 102;
						}
					}

					// if the ptv value is null, and it is an unambiguous ptv,
					// then it is a
					// 'project only' parse.  Set the lookup default project accordingly.
					if (sz == 1 && ptv.value == null) {
						// A single result with no value is a project-only parse, so later tokens
						// in the same lookup resolve against this project.
						lookup.setDefaultProjectName(ptv.projectName);
					}
				}
			}

			// take note of '*' in ':*' case (we'll bind it later)...
			label.wasColonStar = colonStar[0];

			lookup.tokenVec.addElement(label);
			return 1;

		} // switch

		return 0;
	}

	/**
	 * Throws an RsBadLabelException if the value portion of the label is
	 * empty.
	 * 
	 * @param ptv
	 */
	private static final void checkLabelNameNotEmptyX(final RsProjectTypeValue ptv) {
		if (ptv != null) {
			// check the last portion of the token (everything after last
			// delimiter):
			if (StringUtils.isEmpty(ptv.value)) {
				throw new RsBadLabelException("the value portion of the label is empty: project=" + ptv.projectName + " type=" + ptv.type + ptv.value);
			}
		}
	}

	public static final boolean isBuiltInLabel(final RsProjectTypeValue ptv) {
		return isBuiltInLabel(ptv.type, ptv.value);
	}

	public static final boolean isBuiltInLabel(final String typeName, final String value) {
		// Built-in means either a system label type or one of the label names that every new
		// project starts with.
		final var type = LabelType.fromString(typeName);

		// system types are built in
		if (type.isConsideredSystemType())
			return true;

		// so are the labels each new project starts off with
		if (NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(type).contains(value))
			return true;

		return false;
	}

	/**
	 * Returns the RS label text with the project replaced by its generic
	 * mapping, or null if there is no mappable project name in the text.
	 *
	 */
	public static final String getGenericRsTextReplaceProject(final String text, final RsStringMapper mapper) {

		// find the start of the project "::proj" or "##proj"
		final int doubleColon = StringUtils.indexOfAny(text, DELIMITERS_DOUBLE);
		// The project runs from just after the double delimiter to the next ':' or '#'; a project
		// at the very end with no delimiter after it is not mapped and gives null. Example:
		// "::acme:cat:x" with acme mapped to g gives "::g:cat:x".
		if (doubleColon >= 0) {
			// now find the end of the project
			final int nextColon = StringUtil.indexOfAny(text, DELIMITERS, doubleColon + 2);
			if (nextColon != -1) {
				// now get the generic
				final String proj = text.substring(doubleColon + 2, nextColon);
				final String mapped = mapper.getGenericProject(proj);
				if (mapped != null) {
					return text.substring(0, doubleColon + 2) + mapped + text.substring(nextColon);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the RS label text, which must start with the project, with the
	 * project replaced by its generic mapping, or null if there is no mappable
	 * project name at the start of the text.
	 *
	 */
	public static final String getGenericRsTextAmbiguous(final String text, final RsStringMapper mapper) {

		// the text starts with the project "::proj" or "##proj"
		if (Strings.CS.startsWithAny(text, DELIMITERS_DOUBLE) && text.length() > 2) {
			// now find the end of the project
			final int nextColon = StringUtil.indexOfAny(text, DELIMITERS, 2);
			if (nextColon != -1) {
				// now get the generic
				final String proj = text.substring(2, nextColon);
				final String mapped = mapper.getGenericProject(proj);
				if (mapped != null) {
					return text.substring(0, 2) + mapped + text.substring(nextColon);
				}
			}
		}

		return null;
	}

	/**
	 * Converts a PTV to a cleaned up string that is suitable to place in an RS
	 * list url as a type\value to cat on. If the PTV matches the 'current' (aka
	 * default) project none is needed If the type is "cat", then none is
	 * needed, we are speaking in generic cat values.
	 */
	public static String cvtPtvToUrl(final RsProjectTypeValue ptv, final String curProj) {
		// A null typeAxis is set to "cat" on the caller's object, so this method changes its
		// argument.
		if (ptv.typeAxis == null) {
			ptv.typeAxis = "cat";
		}
		String ret;

		// if the ptv's project names is null, or if the ptv's project name
		// matches the curProj, then it is clean from project clutter.
		if (ptv.projectName == null || ptv.projectName.equals(curProj)) {
			// Example with curProj "p": category "x" in project p gives "x"; type "t" gives "t:x";
			// category "x" in project q gives ":q:x".
			if (ptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
				// if cat axis then we are cleaned to just the value.
				ret = ptv.value;
			} else {
				// If project matches the 'current' project then we
				// can remove the full qualification and just use the
				// type/value
				ret = ptv.type + ":" + ptv.value;
			}
		} else if (ptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
			// no needto add category name.
			ret = ":" + ptv.projectName + ":" + ptv.value;
		} else {
			ret = ":" + ptv.projectName + ":" + ptv.type + ":" + ptv.value;
		}
		return ret;
	}

	// parse everything after the first colon 'firstColon'
	static int parseColon(final int tokenNum, final String curToken, final char[] c, final int firstColon, final RsLookup lookup,
			final TsiScoredVector<RsProjectTypeValue> results, final boolean isAdd, final boolean doubleColon, final RsColonLabel label,
			final boolean[] colonStar) {
		// The array has five slots, so at most five colon positions are recorded starting at
		// firstColon; further colons simply stay inside the last segment, which parseColonEntry
		// reads to the end of the token.
		final int colon[] = { firstColon, -1, -1, -1, -1 };

		// scan forward and cache the locations of all the colons (if any).
		// Unused slots stay (-1), aka we have no more colons.
		for (int i = 1; i < colon.length; ++i) {
			colon[i] = curToken.indexOf(':', colon[i - 1] + 1);
			if (colon[i] == -1) {
				break;
			}
		}

		// The first segment is always tried as a project; with no double colon it is also tried
		// below as a type and as an entry in the default project.
		final int colproj = parseColonProject(tokenNum, curToken, c, colon, 0, lookup, results, isAdd, doubleColon, label, colonStar);

		// in interactive mode, results without a project get the default
		// project
		if (lookup.mode == 3) {
			for (int i = 0; i < results.size(); ++i) {
				if (results.elementAt(i).getItem().projectName == null) {
					results.elementAt(i).getItem().projectName = lookup.getDefaultProjectName();
				}
			}
		}

		int coltype = 0, colcat = 0;
		if (!doubleColon) {
			// record the current results, just in-case we don't find
			// anything and we are not adding.
			final ArrayList<TsiScoredEntry<RsProjectTypeValue>> projectresults = new ArrayList<TsiScoredEntry<RsProjectTypeValue>>();
			// For a lookup, the project results are put aside so that type and entry matches are
			// not mixed with them; they come back only if nothing else matches. An exact project
			// match drops to 99 so an exact type or entry match of 100 ranks above it.
			if (!isAdd) {
				final int sz = results.size();
				for (int i = 0; i < sz; ++i) {
					TsiScoredEntry<RsProjectTypeValue> cur = results.elementAt(i);

					// if it was an exact project match, make it a little
					// lower than an exact type or entry match:
					if (cur.getScore() == 100) {
						cur = new TsiScoredEntry<RsProjectTypeValue>(cur.getScore() - 1, cur.getItem());
					}
					projectresults.add(cur);
				}

				results.removeAllElements();
			}

			coltype = parseColonType(tokenNum, curToken, c, colon, 0, null, lookup, results, isAdd, label);

			if (lookup.mode == 3) {
				// in interactive mode, only the categories are matched.
				colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, RsProcessor.TYPE_CATEGORY, "cat", lookup,
						results, isAdd, label);
			} else {
				// now we look up all the types in the default project and
				// try to match against all entries in all the types
				final TsiSortedVector<RsListDataElement<RsListEntry>> types = lookup.listdata
						.getTypeList(lookup.getDefaultProjectName(), lookup.user, lookup);
				if (types == null) {
					Debug.rs.println("No types associated with this project.");
					colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, RsProcessor.TYPE_CATEGORY, "cat", lookup,
							results, isAdd, label);
				} else {
					if (Debug.rs.enabled()) {
						Debug.rs.println(types);
					}
					TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator iter = types.begin();
					while (iter.isValid()) {
						final RsListDataElement<RsListEntry> elem = iter.current();
						// system types are skipped here
						if (!RsProcessor.isSystemType(elem.key)) {
							colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, elem.key, elem.typeAxis, lookup, results, isAdd, label);
						}
						iter.next();
					}
				}
			}

			if (results.isEmpty()) {
				for (final var element : projectresults) {
					results.insert(element);
				}
			}

		}

		// if the best score was 100 (an exact match) and no ambiguities are
		// allowed, keep only the exact matches.
		if (results.getBestScore() == 100 && label.allowedAmbiguities == 0) {
			// iterate and remove all the non-best scores:
			ArrayList<TsiScoredEntry<RsProjectTypeValue>> keeplist = new ArrayList<TsiScoredEntry<RsProjectTypeValue>>();
			int sz = results.size();
			for (int i = 0; i < sz; ++i) {
				final TsiScoredEntry<RsProjectTypeValue> cur = results.elementAt(i);
				if (cur.getScore() == 100) {
					keeplist.add(cur);
				}
			}

			results.removeAllElements();
			sz = keeplist.size();
			for (int i = 0; i < sz; ++i) {
				results.insert(keeplist.get(i));
			}

		} else if (lookup.mode == 3) {
		}

		// with several results and no type match, keep only the category
		// and project-only matches (if there are any).
		if (results.getBestScore() == -1 && label.allowedAmbiguities == 0 && coltype == 0) {
			ArrayList<TsiScoredEntry<RsProjectTypeValue>> keeplist = new ArrayList<TsiScoredEntry<RsProjectTypeValue>>();
			Debug.rs.println("Filtering out implicit non-topic matches...");
			Debug.rs.println("[before] results=", results);

			int sz = results.size();
			if (sz > 1) {
				for (int i = sz - 1; i >= 0; --i) {
					final TsiScoredEntry<RsProjectTypeValue> cur = results.elementAt(i);
					final RsProjectTypeValue curptv = cur.getItem();

					if (curptv.type == null || curptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
						keeplist.add(cur);
					}
				}
			}

			// now process the keeplist if there were any
			sz = keeplist.size();
			if (sz > 0) {
				results.removeAllElements();
				for (int i = 0; i < sz; ++i) {
					results.insert(keeplist.get(i));
				}

				Debug.rs.println("[after]  results=", results);
			}
		}

		// nothing matched at all
		if (colproj == 0 && coltype == 0 && colcat == 0) {
			// a bare double-colon project with more tokens to come returns
			// -1, which means this token is to be ignored
			if (doubleColon && colon[1] == -1) {
				if (lookup.numTokens > 1) {
					return -1;
				}
			}

			// Otherwise, return a match failure:
			return 0;
		}

		return 1;
	}

	// parse the portion of colon between colon[colonOffset] and
	// colon[colonOffset+1]
	// this will be a project name ...
	static int parseColonProject(final int tokenNum, final String curToken, final char[] c, final int[] colon, final int colonOffset, final RsLookup lookup,
			TsiScoredVector<RsProjectTypeValue> results, final boolean isAdd, final boolean doubleColon, final RsColonLabel label, final boolean[] colonStar) {

		// The project segment lies between this colon and the next one, or runs to the end of the
		// token when there is no next colon.
		String pname = new String(c, colon[colonOffset] + 1, (colon[colonOffset + 1] != -1 ? colon[(colonOffset + 1)] - colon[colonOffset] - 1
				: c.length - colon[colonOffset] - 1));
		final boolean starproj = pname.indexOf('*') != -1;
		final boolean qstnproj = pname.equals(String.valueOf('?'));

		if (Debug.rs.enabled()) {
			Debug.rs.println("looking up project:" + pname);
		}

		final var projMatches = lookup.listdata.getProjectMatches(pname, lookup.user, lookup, starproj);
		if (projMatches.isEmpty()) {
			return 0;
		}

		boolean quitEarly = false;
		boolean parsed = false;
		TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.TsiIterator iter = projMatches.begin();
		while (iter.isValid() && !quitEarly) {

			final TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
			final String proj = cur.getItem().key;

			int score = cur.getScore();
			// Matches come sorted, so reaching an exact 100 ends the loop after this entry is
			// handled.
			if (score == 100) {
				// this is the exact (unambiguous) match, we won't need to
				// look at further matches.
				quitEarly = true;
			}

			// If this is a leaf node (meaning no more colons) in the URL token
			// then it simply matched the project.
			if (colon[colonOffset + 1] == -1) {
				// without a double colon an exact project match scores a
				// little lower
				if (!doubleColon && score == 100) {
					score -= 1;
				}
				results.insert(new TsiScoredEntry<RsProjectTypeValue>(score, new RsProjectTypeValue(proj, null, null)));

				// wildcard projects allow several matches
				if (starproj) {
					// colonStar is set only when the project text starts with '*', as in ":*"; a
					// pattern like ":a*" still allows ambiguity but is not marked as all projects.
					colonStar[0] = pname.charAt(0) == '*';
					label.allowedAmbiguities++;
				} else if (qstnproj) {

					label.allowedAmbiguities++;

				}

				parsed = true;
			} else {
				// get the type portion of the string
				final int t = parseColonType(tokenNum, curToken, c, colon, colonOffset + 1, proj, lookup, results, isAdd, label);
				int ct = 0;
				if (lookup.mode == 3) {
					ct += parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, proj, RsProcessor.TYPE_CATEGORY, "cat",
							lookup, results, isAdd, label);
				} else {
					// now we look up all the types in this project and try
					// to match against all entries in all the types
					final TsiSortedVector<RsListDataElement<RsListEntry>> types = lookup.listdata.getTypeList(proj == null ? lookup
							.getDefaultProjectName() : proj, lookup.user, lookup);

					if (types != null) {
						final TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator typeiter = types.begin();
						while (typeiter.isValid()) {
							final RsListDataElement<RsListEntry> elem = typeiter.current();
							// system types are skipped here
							if (!RsProcessor.isSystemType(elem.key)) {
								ct += parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, proj, elem.key, elem.typeAxis, lookup, results,
										isAdd, label);
							}
							typeiter.next();
						}
					}

				}

				if (t > 0 || ct > 0) {
					parsed = true;
				}
			}

			iter.next();
		}

		return (parsed ? 1 : 0);
	}

	// parse the portion of colon between colon[colonOffset] and
	// colon[colonOffset+1] as a type name; then the rest as an entry of that
	// type.
	static int parseColonType(final int tokenNum, final String curToken, final char[] c, final int[] colon, final int colonOffset, final String project,
			final RsLookup lookup, final TsiScoredVector<RsProjectTypeValue> results, final boolean isAdd, final RsColonLabel label) {
		// a type without a following colon is only looked up in interactive
		// mode
		if (colon[colonOffset + 1] == -1 && lookup.mode != 3) {
			return 0;
		}

		final String tname = new String(c, colon[colonOffset] + 1, (colon[colonOffset + 1] != -1 ? colon[colonOffset + 1] - colon[colonOffset] - 1
				: c.length - colon[colonOffset] - 1));

		if (Debug.rs.enabled()) {
			Debug.rs.println("looking up type: " + tname);
		}
		TsiScoredVector<RsListDataElement<RsListEntry>> typeMatches = lookup.listdata.getTypeMatches(project == null ? lookup.getDefaultProjectName()
				: project, tname, lookup.user, lookup);

		if (typeMatches.isEmpty()) {
			if (Debug.rs.enabled()) {
				Debug.rs.println("No type matches...");
			}
			return 0;
		}

		boolean parsed = false;
		TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListEntry>>>.TsiIterator iter = typeMatches.begin();
		while (iter.isValid()) {
			RsListDataElement<RsListEntry> curElem = iter.current().getItem();
			String type = curElem.key;
			String typeAxis = curElem.typeAxis;

			// if this is a leaf type with no more tokens
			if (colon[colonOffset + 1] == -1) {
				// Outside interactive mode, reaching a leaf type returns success at once and adds
				// nothing to results.
				if (lookup.mode != 3) {
					return 1;
				}

				final RsProjectTypeValue p = new RsProjectTypeValue(project, type, null);
				final TsiScoredEntry<RsProjectTypeValue> scoredEntry = new TsiScoredEntry<RsProjectTypeValue>(3, p);

				results.insert(scoredEntry);
				if (Debug.rs.enabled()) {
					Debug.rs.println("INTERACTIVE:  adding " + p + " with a score of 3");
				}
				parsed = true;
			} else {
				final int e = parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, project, type, typeAxis, lookup, results, isAdd, label);
				if (e > 0) {
					parsed = true;
				}
			}
			iter.next();
		}

		if (parsed) {
			return 1;
		}
		return 0;
	}

	static int parseColonEntry(final int tokenNum, final String curToken, final char[] c, final int[] colon, final int colonOffset,
			final String project, final String type, final String typeAxis, final RsLookup lookup, final TsiScoredVector<RsProjectTypeValue> results,
			final boolean isAdd, final RsColonLabel label) {
		final String cname = new String(c, colon[colonOffset] + 1, c.length - colon[colonOffset] - 1);

		if (Debug.rs.enabled()) {
			Debug.rs.println("looking up name: '" + cname + "' in :" + project + ":" + type + ":");
		}

		if (isAdd) {
			// adds are not looked up: deeper names score lower, and
			// categories get a small bonus.
			final int s = 100 - 2 * StringUtils.countMatches(cname, ':') + (RsProcessor.TYPE_CATEGORY.equals(type) ? 1 : 0);
			results.insert(new TsiScoredEntry<RsProjectTypeValue>(s, new RsProjectTypeValue(project, type, typeAxis, cname)));

			return 1;
		}

		final TsiScoredVector<RsListEntry> matches = lookup.listdata
				.getEntryMatches(project == null ? lookup.getDefaultProjectName() : project, type, cname, lookup.user, lookup);
		if (matches.isEmpty()) {
			return 0;
		} else if (matches.getBestScore() == 100 && (results.getBestScore() != 100 || hasWildcard(curToken))) {
			// an exact match replaces the earlier results, unless the token
			// has wildcards, in which case it adds to them.
			if (hasWildcard(curToken)) {
				label.allowedAmbiguities++;
			} else {
				results.removeAllElements();
			}

			final TsiSortedVector<TsiScoredEntry<RsListEntry>>.TsiIterator iter = matches.begin();
			// Only the first, best-scored match is recorded for an exact hit.
			final String curCat = (iter.current().getItem()).getName();

			results.insert(new TsiScoredEntry<RsProjectTypeValue>(100, new RsProjectTypeValue(project, type, typeAxis, curCat)));
			return 1;
		} else {
			// no exact match here: every match is kept as a possibly
			// ambiguous result.
			TsiSortedVector<TsiScoredEntry<RsListEntry>>.TsiIterator iter = matches.begin();
			while (iter.isValid()) {
				final TsiScoredEntry<RsListEntry> cur = iter.current();
				final String curCat = (iter.current().getItem()).getName();
				final int score = cur.getScore();

				results.insert(new TsiScoredEntry<RsProjectTypeValue>(score, new RsProjectTypeValue(project, type, typeAxis, curCat)));

				// wildcard names allow several matches
				if (cname.indexOf('*') != -1 || (matches.size() == 1 && hasWildcard(curToken))) {
					label.allowedAmbiguities++;
				}
				iter.next();
			}

			if (Debug.rs.enabled()) {
				Debug.rs.println("label.allowedAmbiguities: " + label.allowedAmbiguities);
			}

			return 1;
		}

	}

	static boolean hasWildcard(final String curToken) {
		if (StringUtils.indexOfAny(curToken, new char[] { '*', '?' }) == -1) {
			return false;
		}

		return true;
	}

	/**
	 * Removes all chars from src matching char c except those that are escaped
	 * with \. Only works for single character like ("), other characters could
	 * get unintended escaping.
	 *
	 * @param str
	 *            - the string to remove chars from
	 * @param c
	 *            - the character to remove
	 */
	public static String removeCharsIgnoringEscaped(final String str, final char c) {
		final StringBuilder ret = new StringBuilder();
		int prev = -1;
		boolean found = false;
		// A quote at index 0 is dropped, and an escaped quote is kept together with its backslash.
		// Example: a"b\"c gives ab\"c.
		for (int i = str.indexOf(c); i != -1; i = str.indexOf(c, i + 1)) {

			if (i > 0 && str.charAt(i - 1) != '\\') { // if preceeding char is not escape char
				ret.append(str, prev + 1, i); // copy from prev+1 to i
				prev = i;
			} else if (i == 0) { // special case for the char at the beginning of str
				prev = i;
			}
			// if preceeding char is escape, then we just fall through and the '\' char and '"' get appended... as usual
			found = true;
		}
		// When there is no quote at all, the same string is returned without copying.
		if (!found) {
			return str;
		}

		ret.append(str.substring(prev + 1));
		return ret.toString();

	}

	/**
	 * Removes character at pos index into src.
	 *
	 * @param src
	 *            - character sequence to remove characters from
	 * @param index
	 *            - position of character to remove
	 */
	public static void removeChar(final StringBuilder src, final int index) {
		removeChars(src, index, index + 1);
	}

	/**
	 * Removes characters starting at start up until but not including end.
	 *
	 * @param src
	 *            - character sequence to remove characters from.
	 * @param start
	 *            - position of first character (inclusive) to remove.
	 * @param end
	 *            - position of last character (exclusice) to remove.
	 */
	public static void removeChars(final StringBuilder src, int start, int end) {
		final int len = src.length();
		if (start < 0) {
			start = 0;
		}

		if (end > len) {
			end = len;
		}

		if (end <= start) {
			return;
		}

		// copy
		final char[] buf = new char[len - end];

		// get chars till end of string
		src.getChars(end, len, buf, 0);

		// insert into buf replacing chars starting at start up to end.
		src.insert(start, buf);

		// truncate
		src.setLength(len - (end - start));
	}

	/**
	 * Counts the run of chars matching c in src, scanning from start in the
	 * given direction, and removes that run.
	 *
	 * @param src
	 *            - the string to remove chars from.
	 * @param c
	 *            - the character to remove
	 * @param start
	 *            -the initial position from < src.size() to start the scan from
	 * @param direction
	 *            -the direction to scan <code>(-1 or 1)</code>
	 * @return the number of chars removed
	 */
	public static int removeChars(final StringBuilder src, final char c, int start, final int direction) {
		final int len = src.length();
		if (start < 0) {
			start = 0;
		}

		int count = 0;
		// Counting starts at start and stops at the first different character or at either end of
		// the string. With a count of 0, both branches below remove nothing, because end is not
		// greater than start.
		for (int cur = start; cur >= 0 && cur < len && src.charAt(cur) == c; cur += direction) {
			++count;
		}

		if (direction < 0) {
			 // -
			removeChars(src, start - count + 1, start + 1); // remove chars < start to start - count
		} else {
			// +
			removeChars(src, start, start + count);
		}
		return count;
	}

	private RsColonLabel(final String text, final int type) {
		this.text = text;
		this.type = type;
	}

	@Override
	public String toString() {
		return get().toString();
	}

	public boolean isSingleProject() {
		if (isValid()) {
			RsProjectTypeValue ptv = get();
			return ptv.projectName != null && ptv.value == null;
		}
		return false;
	}

	public boolean isValid() {
		return !ambiguities.isEmpty();
	}

	protected RsProjectTypeValue get() {
		return getResult();
	}

	@Override
	public String getExpandedRsText() {
		// Only an unambiguous label expands to its resolved form; otherwise the text the user
		// typed is kept.
		return ((ambiguities.size() == 1) ? get().toString() : text);
	}

	@Override
	public String getGenericRsText(final RsStringMapper mapper) {
		String ret;
		if (ambiguities.size() == 1) {
			RsProjectTypeValue ptv = get();
			final String token = mapper.getGenericLabel(ptv);
			if (token != null) {
				ret = token;
			} else {
				ret = getGenericRsTextReplaceProject(getExpandedRsText(), mapper);
			}
		} else {
			ret = getGenericRsTextAmbiguous(text, mapper);
		}
			return ((ret != null) ? ret : text);
	}

	private final void setIgnore() {
		ignoreBadProject = true;
	}

	private final boolean ignore() {
		return ignoreBadProject;
	}

	@Override
	protected int processBatch(final int tokenNum, final RsLookup lookup) {

		if (ignore()) {
			return 1;
		}

		RsProjectTypeValue ptv = get();

		// A null value means only a project was given; wasColonStar turns it into the "*" project.
		if (ptv.value == null) {
			// project only
			if (wasColonStar) {
				// ':*' means all projects
				ptv.projectName = null;
				lookup.mods.setParam("proj", "*", true);
			} else {
				lookup.mods.setParam("proj", ptv.projectName);
			}

			lookup.entry.value = ptv;
			lookup.entry.addptv(ptv);
		} else {
			lookup.entry.value = ptv;
			lookup.entry.addptvs(ambiguities);

			// without a project (and unless proj=*), the label belongs to
			// the default project
			if (ptv.projectName == null && !lookup.url.isProjEqualsStar()) {
				ptv.projectName = lookup.getDefaultProjectName();
			}

			switch (type) {
			case ADD:
				if (ptv.action == 101) {
					// a new label: create it as well
					lookup.checkCreateNewLabelNameX(ptv);
					lookup.entry.type = 5;
				} else {
					lookup.entry.type = 2;
				}
				break;

			case REMOVE:
				lookup.entry.type = 6;
				break;

			case TAG:
				lookup.entry.type = 2;
				break;
			}

		}

		return 1;
	}

	@Override
	protected int modifyURL(final int tokenNum, final RsLookup lookup) {

		if (ignore()) {
			return 1;
		}

		RsProjectTypeValue ptv = get();

		if (ptv.value != null) {
			switch (type) {
			case ADD:
				// new labels are handled like in processBatch
				if (ptv.action == 101) {
					return processBatch(tokenNum, lookup);
				}
				break;
			case REMOVE:
				return processBatch(tokenNum, lookup);
			}

			lookup.entry.addptvs(ambiguities);

			if (hasWildcards(text)) {
				// the wildcard text itself goes into the url
				ptv = ambiguities.elementAt(ambiguities.size() - 1);
				lookup.mods.setParam((ptv.typeAxis), text);
			} else {
				final int sz = ambiguities.size();
				for (int i = 0; i < sz; ++i) {
					ptv = ambiguities.elementAt(i);
					final String set = cvtPtvToUrl(ptv, null);
					lookup.mods.setParam(ptv.typeAxis, set);
				}
			}

			// keep an addcat or remcat type, otherwise set type=cat
			boolean addremcat = false;
			final ArrayList<?> v = lookup.mods.getParams("type");
			if (!CollectionsUtil.isNullOrEmpty(v)) {
				// Only the last type parameter is checked, so an earlier addcat or remcat does not
				// count.
				final String last = (String) v.getLast();
				addremcat = "addcat".equals(last) || "remcat".equals(last);
			}

			if (!addremcat) {
				lookup.mods.setParam("type", "cat");
			}

			// always fill in the project.
			if (ptv.projectName == null && !lookup.url.isProjEqualsStar()) {
				ptv.projectName = lookup.getDefaultProjectName();
			}

			lookup.entry.value = ptv;
			return 1;
		}

		if (wasColonStar) {
			// ':*' means all projects
			lookup.entry.value = new RsProjectTypeValue();
			lookup.entry.addptv(lookup.entry.value);

			lookup.mods.setParam("proj", "*", true);
		} else {
			// set the project(s), and make the project the default
			final int sz = ambiguities.size();
			for (int i = 0; i < sz; ++i) {
				ptv = ambiguities.elementAt(i);
				// Results without a project add no proj parameter, but with one result they still
				// become the entry value.
				if (ptv.projectName != null) {
					lookup.mods.setParam("proj", ptv.projectName);
					lookup.setDefaultProjectName(ptv.projectName);
					lookup.entry.addptv(ptv);
				}

				// only an unambiguous parse sets the entry value
				if (sz == 1) {
					lookup.entry.value = ptv;
				}
			}
		}

		return 1;
	}

}
