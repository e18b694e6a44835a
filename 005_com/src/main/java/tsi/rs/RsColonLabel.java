/*
 * Parses a query token that starts with a colon (with '#' treated as a colon and an optional '+'
 * or '-' in front) into scored project/type/value candidates, and later applies the chosen label
 * to a batch entry or to URL parameters. The static parse method normalizes the token, picks the
 * add, remove or tag action from its first character and calls parseColon. parseColon records the
 * colon positions and tries parseColonProject, parseColonType and parseColonEntry in turn; all of
 * them insert into one shared scored results vector and raise the label's allowedAmbiguities
 * counter. parse copies the results into the label's ambiguities and appends the label to
 * lookup.tokenVec, where processBatch or modifyURL later read the best candidate through get().
 * The other static helpers rewrite text with mapped project names, turn a project/type/value into
 * URL text, and cut characters out of strings and builders.
 */
package tsi.rs;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.EnhancedCharSequence;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

/**
 * The text, ambiguities and allowedAmbiguities members used below are not declared here and come
 * from the RsToken supertype; this class adds the action type and the two parse-time flags.
 */
public class RsColonLabel extends RsToken<RsProjectTypeValue> {
    /**
     * Checked only in processBatch, and only for an added label whose action is 101; the first of
     * these characters found in the value rejects the whole token.
     */
    public static final String ILLEGAL_LABEL_CHARS = "?!#;@$%^&*=~/\\|()[]{}'`<>+";
    public static final char STAR = '*';
    public static final char QUESTION = '?';
    public static final char DELIMITER_COLON = ':';
    public static final char DELIMITER_POUND = '#';
    /**
     * Used by the static text helpers, which may see a '#' delimiter because they work on text
     * that parse has not rewritten.
     */
    private static final CharSequence DELIMITERS = EnhancedCharSequence.getInstance(new char[] { ':', '#' });
    /**
     * A token that starts with either pair names a project explicitly.
     */
    private static final String[] DELIMITERS_DOUBLE = new String[] { "::", "##" };
    private static final CharSequence WILDCARDS = EnhancedCharSequence.getInstance(new char[] { STAR, QUESTION });
    /**
     * Shares the value -1 with REMOVE; parseColon returns it to mean "ignore this token", and the
     * add branch of parse also compares the best result score against it.
     */
    protected static final int ALLOW_BAD_PROJECT_HACK = -1;
    /**
     * ADD, REMOVE and TAG are stored in the type field and pick the branch taken in processBatch
     * and modifyURL; TAG is the plain ':' form.
     */
    protected static final int ADD = 1;
    protected static final int REMOVE = -1;
    protected static final int TAG = 0;

    //
    // Parse-time fields
    //

    // needed to run the query at processBatch/modifyURL time
    protected int type;
    /**
     * Set by setIgnore when parseColon returns -1; processBatch and modifyURL then return 1
     * without touching the lookup.
     */
    protected boolean ignoreBadProject = false;
    /**
     * True when a project-only token's name begins with '*', such as "::*"; processBatch and
     * modifyURL then set the proj parameter to "*".
     */
    protected boolean wasColonStar = false;

    /**
     * Makes the same '*' or '?' check as hasWildcard, but through StringUtil.containsAny starting
     * at index 0.
     */
    private static final boolean hasWildcards(String token) {
        return StringUtil.containsAny(token, WILDCARDS, 0);
    }

    /**
     * True only for a double-delimiter prefix followed by no further ':' or '#': "::work" gives
     * true, while "::work:bug" and ":work" both give false.
     */
    private static final boolean isProjectOnly(String token) {
        if (!StringUtils.startsWithAny(token, DELIMITERS_DOUBLE)) {
            return false;
        }
        return !StringUtil.containsAny(token, DELIMITERS, 2);
    }

    /**
     * Returns 1 when a label was appended to lookup.tokenVec, and 0 when the token is not a colon
     * label or an add found no candidate. A non-add token with no match throws
     * RsBadLabelException, unless it qualifies for the '#' retry. The c argument is ignored and
     * rebuilt from the normalized token, and the token must hold at least one character because
     * c[0] is read.
     */
    protected static int parse(int tokenNum, String curToken, char[] c, final RsLookup lookup) {
        int first = 0;
        int type = TAG;
        int ret = 0;
        RsColonLabel label = null;
        int i = 0;
        int sz = 0;
        String tok = null;
        RsProjectTypeValue ptv = null;
        String originalToken = curToken;
        TsiScoredVector<RsProjectTypeValue> results = null;

        // After this rewrite, index searches only need to look for ':'. originalToken keeps the
        // raw form for the label text and for the '#' retry below.
        curToken = curToken.replace(DELIMITER_POUND, DELIMITER_COLON);
        // Unescaped double quotes are dropped, so :"my label" becomes :my label, while an escaped
        // quote stays together with its backslash.
        tok = removeCharsIgnoringEscaped(curToken, '"');
        c = tok.toCharArray();
        if (Debug.rs.enabled()) {
            Debug.rs.println("Removed quotes: " + curToken + " -> " + tok);
        }
        int firstindex = 0;
        boolean doubleColon = false;
        // A one-element array lets parseColonProject hand the star flag back to this method.
        boolean[] colonStar = new boolean[1];
        colonStar[0] = false;
        switch (c[firstindex]) {
        case '+':
            type = ADD;
            // The '+' must be followed by ':', so "+" and "+x" both return 0.
            if (c.length < 2 || c[firstindex + 1] != DELIMITER_COLON) {
                return 0;
            }
            // a "::" right after the '+' marks an explicit project prefix
            if ((firstindex + 2) < c.length) {
                if ((c[firstindex + 1] == DELIMITER_COLON) && (c[firstindex + 2] == DELIMITER_COLON)) {
                    doubleColon = true;
                    // Moving firstindex onto the second colon makes parseColon start at index 2.
                    // In "+::work:bug" the colons are then found at 2 and 7, and the project name
                    // read is "work".
                    firstindex += 1;
                }
            }
            label = new RsColonLabel(originalToken, ADD);

            // add can return multiple results in the case of wildcards;
            // each one is added to the label's ambiguities
            results = new TsiScoredVector<RsProjectTypeValue>(3);
            // With isAdd true, parseColonEntry builds candidates from the typed value instead of
            // looking up existing entries; the add branch then decides whether each candidate
            // already exists.
            ret = parseColon(tokenNum, tok, tok.toCharArray(), firstindex + 1, lookup, results, true, doubleColon, label, colonStar);
            sz = results.size();
            Debug.rs.println("here!!!");
            if (sz == 0) {
                if (Debug.rs.enabled()) {
                    Debug.rs.println("No matches");
                }
                return 0;
            }

            // with a definite best score only the top result is kept,
            // otherwise every result is added
            if (results.getBestScore() != ALLOW_BAD_PROJECT_HACK) {
                results.getBestScore();
                // Only element 0 of the results is used in this branch; any other candidates are
                // dropped.
                ptv = results.elementAt(0).getItem();
                // A candidate without a project is checked against the default project. A hit
                // means the label already exists, and the stored element replaces the candidate so
                // it is not created again.
                RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch((ptv.projectName != null) ? ptv.projectName : lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
                if (matchingPTV == null) {
                    // 101: label is to be created
                    ptv.action = 101;
                    label.ambiguities.addElement(ptv);
                }
                else {
                    // reuse the existing label from the list data
                    label.ambiguities.addElement(matchingPTV);
                }

            }
            else {
                // When the best score equals ALLOW_BAD_PROJECT_HACK, every candidate is kept, and
                // each one is either matched to an existing label or marked 101.
                for (i = 0; i < sz; i++) {
                    ptv = results.elementAt(i).getItem();
                    RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch((ptv.projectName != null) ? ptv.projectName : lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
                    if (matchingPTV == null) {
                        ptv.action = 101;
                        label.ambiguities.addElement(ptv);
                    }
                    else {
                        label.ambiguities.addElement(matchingPTV);
                    }
                }
            }
            // The flag is copied here because parseColon only writes it into the array.
            label.wasColonStar = colonStar[0];
            // Rejects an add whose value is empty. For example, "+::work:" yields the value ""
            // under project "work" when that project matches, and this call then throws.
            checkForEmptyLabel(label.get());
            lookup.tokenVec.addElement(label);
            return 1;
        case '-':
            type = REMOVE;
            // first is the index of the colon after '-', and the check below needs it to be ':',
            // so "-x" returns 0.
            first = 1;
            firstindex++;
            if (first >= c.length || c[first] != ':') {
                return 0;
            }
            break;
        // The plain tag form leaves first at 0, which is the colon itself.
        case ':':
            break;
        default:
            return 0;
        }

        // a second colon marks a double-colon token
        if ((firstindex + 1) < c.length) {
            // first moves onto the second colon, so ":: work" parses from index 1 and "-::work"
            // from index 2; parseColonProject then reads the project name after that colon.
            if (c[firstindex + 1] == ':') {
                doubleColon = true;
                first++;
            }
        }
        label = new RsColonLabel(originalToken, type);
        results = new TsiScoredVector<RsProjectTypeValue>(3);

        // The non-add path only looks up existing projects, types and entries.
        ret = parseColon(tokenNum, tok, tok.toCharArray(), first, lookup, results, false, doubleColon, label, colonStar);
        // The ignored label is still appended below, so it keeps its place in tokenVec while
        // processBatch and modifyURL skip it.
        if (ret == ALLOW_BAD_PROJECT_HACK) {
            label.setIgnore();
        }
        else {
            sz = results.size();
            if (sz == 0) {
                // a '#' label without wildcards that is not just a project
                // is parsed again as an add
                if (Debug.rs.enabled()) {
                    Debug.rs.println("No matches");
                }
                // A '#' token with no match, no wildcard and not of the "##project" form is parsed
                // again with a '+' in front. For example, "#newlabel" becomes "+#newlabel", and
                // the add branch then offers "newlabel" as a new label. Any other token with no
                // match throws.
                if (originalToken.startsWith("#") && (!hasWildcards(curToken)) && (!isProjectOnly(curToken))) {
                    originalToken = "+" + originalToken;
                    return parse(tokenNum, originalToken, originalToken.toCharArray(), lookup);
                }
                else {
                    throw new RsBadLabelException(tok);
                }
            }
            for (i = 0; i < sz; i++) {
                // Every result becomes an ambiguity without filtering; for a remove, each
                // candidate is also marked 102.
                label.ambiguities.addElement(results.elementAt(i).getItem());
                ptv = results.elementAt(i).getItem();
                if (type == REMOVE) {
                    // 102: label is to be removed
                    ptv.action = 102;
                }
            }
            // a single result without a value is a project:
            // it becomes the default project
            if (sz == 1) {
                // When there is a single result, ptv holds it from the loop. A result with no
                // value is a project match, as produced by parseColonProject.
                if (ptv.value == null) {
                    lookup.setDefaultProjectName(ptv.projectName);
                }
            }
        }
        label.wasColonStar = colonStar[0];
        lookup.tokenVec.addElement(label);
        return 1;
    }

    private static final void checkForEmptyLabel(RsProjectTypeValue ptv) {
        // A null ptv passes silently; a null or zero-length value throws, and the message names
        // the project and type.
        if (ptv != null && (ptv.value == null || ptv.value.length() == 0)) {
            throw new RsBadLabelException("the value portion of the label is empty: " + "project=" + ptv.projectName + " type=" + ptv.type + " value=" + ptv.value);
        }
    }

    public static final boolean isBuiltInLabel(String typeName, String value) {
        // True for any type that LabelType treats as a system type, or when the value is one of
        // the default label names a new project gets for that type.
        LabelType type = LabelType.fromString(typeName);
        if (type.isConsideredSystemType()) {
            return true;
        }
        if (NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(type).contains(value)) {
            return true;
        }
        return false;
    }

    public static final String getGenericRsTextReplaceProject(String text, RsStringMapper mapper) {
        String ret = null;
        // Finds the first "::" or "##" and takes the project name up to the next ':' or '#'. With
        // a mapper that maps "work" to "P1", "::work:bug" becomes "::P1:bug". The method returns
        // null when there is no double delimiter, no delimiter after the name, or no mapping.
        int doubleColon = StringUtil.indexOfAny(text, DELIMITERS_DOUBLE, 0);
        if (doubleColon >= 0) {
            int nextColon = StringUtil.indexOfAny(text, DELIMITERS, doubleColon + 2);
            if (nextColon != -1) {
                String proj = text.substring(doubleColon + 2, nextColon);
                String mapped = mapper.getGenericProject(proj);
                if (mapped != null) {
                    ret = text.substring(0, doubleColon + 2) + mapped + text.substring(nextColon);
                }
            }
        }
        return ret;
    }

    public static final String getGenericRsTextAmbiguous(String text, RsStringMapper mapper) {
        // Works like the method above but only when the text starts with the double delimiter, so
        // the project name always starts at index 2; "::" alone or ":work:bug" gives null.
        if (StringUtils.startsWithAny(text, DELIMITERS_DOUBLE) && (text.length() > 2)) {
            int nextColon = StringUtil.indexOfAny(text, DELIMITERS, 2);
            if (nextColon != -1) {
                String proj = text.substring(2, nextColon);
                String mapped = mapper.getGenericProject(proj);
                if (mapped != null) {
                    return text.substring(0, 2) + mapped + text.substring(nextColon);
                }
            }
        }
        return null;
    }

    /**
     * Returns true (the check fails) only when all three parts hold: the entry is null or not
     * internal, the user is null or security refuses label creation in cur's project, and the
     * label is not built in. An internal entry or a built-in label therefore always passes, and a
     * null user fails without security being consulted.
     */
    public static final boolean userFailsAddCatCheck(RsProjectTypeValue cur, RsLookup lookup) {
        // Check the following, only IF the GUIEntry is null or not
        // flagged as coming from internal (trusted) mechanisms:
        // -- entry as passed in from GUI (non-null, not internal),
        // -- user and security are configured to enforce category
        // creation privileges,
        // -- project to which category add is being performed in
        // is in fact created.
        // The check will fail if ANY of the per-case conditions are
        // false.
        return //categories for non-system types user can't add
        (((lookup.entry == null) || (!lookup.entry.isInternal)) && ((lookup.user == null) || (!lookup.security.checkCreateNewLabelsQ(Engine.atoms.getProject(cur.projectName)))) && //and not a category for system type
        (!isBuiltInLabel(cur.type, cur.value)));
    }

    /**
     * Sets a null typeAxis to "cat" on the ptv passed in. A project prefix is written only when
     * the project differs from curProj; with curProj null, "work"/category/"bug" gives
     * ":work:bug", type "prio" gives ":work:prio:bug", and a null project with type "prio" gives
     * "prio:bug". The type must be non-null.
     */
    public static String cvtPtvToUrl(RsProjectTypeValue ptv, String curProj) {
        if (ptv.typeAxis == null) {
            ptv.typeAxis = "cat";
        }
        String ret = null;
        if ((ptv.projectName != null) && (!ptv.projectName.equals(curProj))) {
            if (ptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
                ret = ":" + ptv.projectName + ":" + ptv.value;
            }
            else {
                ret = ":" + ptv.projectName + ":" + ptv.type + ":" + ptv.value;
            }
        }
        else {
            if (ptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
                ret = ptv.value;
            }
            else {
                ret = ptv.type + ":" + ptv.value;
            }
        }
        return ret;
    }

    /*
     * Returns 1 if an elem was added to results
     *         0 if no match found
     *        -1 if the current token should be ignored
     */
    static int parseColon(int tokenNum, final String curToken, char[] c, int firstColon, final RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd, boolean doubleColon, RsColonLabel label, boolean[] colonStar) {
        // Holds the given first colon and up to four more positions, stopping at the first -1. For
        // ":work:bug" starting at 0 it holds {0,5,-1,-1,-1}. Colons beyond these stay inside the
        // value, because parseColonEntry reads to the end of the token.
        int[] colon = { firstColon, -1, -1, -1, -1 };
        int i = 0;
        for (i = 1; i < colon.length; i++) {
            colon[i] = curToken.indexOf(DELIMITER_COLON, colon[i - 1] + 1);
            if (colon[i] == -1) {
                break;
            }
        }
        // The project reading is tried first for every token, including the single-colon form
        // ":work".
        int colproj = parseColonProject(tokenNum, curToken, c, colon, 0, lookup, results, isAdd, doubleColon, label, colonStar);
        // mode 3: interactive
        if (lookup.mode == 3) {
            // Interactive results without a project are given the default project here, before the
            // type and entry readings add more results.
            for (i = 0; i < results.size(); i++) {
                if (results.elementAt(i).getItem().projectName == null) {
                    results.elementAt(i).getItem().projectName = lookup.getDefaultProjectName();
                }
            }
        }
        int coltype = 0;
        int colcat = 0;
        // With a single colon, the text after it may also be a type or an entry in the default
        // project, so those readings are tried as well.
        if (!doubleColon) {
            int sz = 0;
            ArrayList<TsiScoredEntry<RsProjectTypeValue>> projectresults = new ArrayList<TsiScoredEntry<RsProjectTypeValue>>();
            if (!isAdd) {
                // set the project results aside, exact matches lowered by one
                sz = results.size();
                // Project matches are set aside, with exact ones lowered from 100 to 99. They come
                // back only if no type or entry matches, and a returned project match never passes
                // the exact-only filter below. For ":work", where "work" is both a project and a
                // category, the category result is the one kept.
                for (i = 0; i < sz; i++) {
                    TsiScoredEntry<RsProjectTypeValue> cur = results.elementAt(i);
                    if (cur.getScore() == 100) {
                        cur = new TsiScoredEntry<RsProjectTypeValue>(cur.getScore() - 1, cur.getItem());
                    }
                    projectresults.add(cur);
                }
                results.removeAllElements();
            }
            // Project null here means parseColonType searches the default project.
            coltype = parseColonType(tokenNum, curToken, c, colon, 0, null, lookup, results, isAdd, label);

            // interactive mode looks up categories only,
            // otherwise every non-system type of the default project
            if (lookup.mode == 3) {
                colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, RsProcessor.TYPE_CATEGORY, "cat", lookup, results, isAdd, label);
            }
            else {
                // Each non-system type of the default project is tried as the type of the value;
                // when the project has no type list, only the category type is tried.
                TsiSortedVector<RsListDataElement<RsListEntry>> types = lookup.listdata.getTypeList(lookup.getDefaultProjectName(), lookup.user, lookup);
                if (types == null) {
                    Debug.rs.println("No types associated with this project.");
                    colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, RsProcessor.TYPE_CATEGORY, "cat", lookup, results, isAdd, label);
                }
                else {
                    if (Debug.rs.enabled()) {
                        Debug.rs.println(types);
                    }
                    RsListDataElement<RsListEntry> elem = null;
                    for (TsiSortedVector<RsListDataElement<RsListEntry>>.Iterator iter = types.begin(); iter.isValid(); iter.next()) {
                        elem = iter.current();
                        if (!RsProcessor.isSystemType(elem.key)) {
                            colcat += parseColonEntry(tokenNum, curToken, c, colon, 0, null, elem.key, elem.typeAxis, lookup, results, isAdd, label);
                        }
                    }

                }
            }
            // The set-aside project results are restored only when neither the type reading nor
            // the entry reading produced a result.
            if (results.size() == 0) {
                for (int j = 0; j < projectresults.size(); j++) {
                    results.insert(projectresults.get(j));
                }
            }
        }
        // keep only the exact matches
        if (results.getBestScore() == 100 && label.allowedAmbiguities == 0) {
            ArrayList keeplist = new ArrayList();
            int sz = results.size();
            for (i = 0; i < sz; i++) {
                TsiScoredEntry cur = results.elementAt(i);
                if (cur.getScore() == 100) {
                    keeplist.add(cur);
                }
            }
            results.removeAllElements();
            for (i = 0, sz = keeplist.size(); i < sz; i++) {
                results.insert((TsiScoredEntry) keeplist.get(i));
            }
        }
        else if (lookup.mode == 3) {
            //do nothing
        }

        // keep only category or null
        if (results.getBestScore() == -1 && label.allowedAmbiguities == 0 && coltype == 0) {
            // Runs only when the best score is -1 and there are no wildcard allowances or type
            // matches. Only results that are categories or untyped are kept, scanned from the end.
            // If no more than one result exists, or none qualifies, results are left as they were.
            ArrayList keeplist = new ArrayList();
            Debug.rs.println("Filtering out implicit non-topic matches...");
            Debug.rs.println("[before] results=", results);
            int sz = results.size();
            if (sz > 1) {
                for (i = sz - 1; i >= 0; i--) {
                    TsiScoredEntry cur = results.elementAt(i);
                    RsProjectTypeValue curptv = (RsProjectTypeValue) cur.getItem();
                    if (curptv.type == null || curptv.type.equals(RsProcessor.TYPE_CATEGORY)) {
                        keeplist.add(cur);
                    }
                }
            }
            sz = keeplist.size();
            if (sz > 0) {
                results.removeAllElements();
                for (i = 0; i < sz; i++) {
                    results.insert((TsiScoredEntry) keeplist.get(i));
                }
                Debug.rs.println("[after]  results=", results);
            }
        }
        // The method returns 1 if the project, type or entry level parsed anything, even when the
        // filters above changed the results.
        if (((colproj != 0) || (coltype != 0) || (colcat != 0))) {
            return 1;

        }
        else if (doubleColon && colon[1] == -1 && lookup.numTokens > 1) {
            // unknown project after "::" in a multi-token query: ignore the token
            return -1;
        }
        else {
            // The method also returns 0 when "::name" names no project but the query has only one
            // token, so parse then reports the token as a bad label.
            return 0;
        }
    }

    static int parseColonProject(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, RsLookup lookup, TsiScoredVector results, boolean isAdd, boolean doubleColon, RsColonLabel label, boolean[] colonStar) {
        // Reads the text between colon[colonOffset] and the next colon, or to the end of the
        // token. ":work:bug" at offset 0 gives "work". A '*' anywhere enables wildcard project
        // matching, and a name that is exactly "?" counts as a question mark.
        String pname = new String(c, colon[colonOffset] + 1, (colon[colonOffset + 1] != -1) ? (colon[colonOffset + 1] - colon[colonOffset] - 1) : (c.length - colon[colonOffset] - 1));
        boolean starproj = pname.indexOf(STAR) != -1;
        boolean qstnproj = pname.equals(String.valueOf(QUESTION));

        if (Debug.rs.enabled()) {
            Debug.rs.println("looking up project:" + pname);
        }
        TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> projMatches = lookup.listdata.getProjectMatches(pname, lookup.user, lookup, starproj);

        // No project match returns 0 and leaves results untouched.
        if (projMatches.isEmpty()) {
            return 0;
        }
        boolean quitEarly = false;
        boolean parsed = false;

        for (TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.Iterator iter = projMatches.begin(); iter.isValid() && !quitEarly;) {
            TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
            String proj = cur.getItem().key;
            int score = cur.getScore();
            // The loop still handles the exact match itself and then stops, so matches after the
            // first score of 100 are skipped.
            if (score == 100) {
                quitEarly = true;
            }

            if (colon[colonOffset + 1] == -1) {
                // project only; without "::" an exact match scores one less
                if (!doubleColon && score == 100) {
                    // ":work" turns a score of 100 into 99, so a type or entry of the same name
                    // scoring 100 can outrank it; "::work" keeps 100.
                    score--;
                }
                results.insert(new TsiScoredEntry<RsProjectTypeValue>(score, new RsProjectTypeValue(proj, null, null)));
                if (starproj) {
                    // The star flag is set only when the name begins with '*', as in "::*" or
                    // "::*ork", and not for "::wo*"; each wildcard project result also raises
                    // allowedAmbiguities, which turns off the exact-only filter in parseColon.
                    colonStar[0] = pname.charAt(0) == STAR;
                    label.allowedAmbiguities++;
                }
                else if (qstnproj) {
                    label.allowedAmbiguities++;
                }
                parsed = true;
            }
            else {
                // When another colon follows the project, the rest is tried both as type:value and
                // as a value of each non-system type of that project. Any success marks the
                // project as parsed.
                int t = parseColonType(tokenNum, curToken, c, colon, colonOffset + 1, proj, lookup, results, isAdd, label);
                int ct = 0;
                if (lookup.mode == 3) {
                    ct += parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, proj, RsProcessor.TYPE_CATEGORY, "cat", lookup, results, isAdd, label);
                }
                else {

                    TsiSortedVector types = lookup.listdata.getTypeList(proj == null ? lookup.getDefaultProjectName() : proj, lookup.user, lookup);
                    if (types != null) {
                        RsListDataElement elem = null;
                        for (TsiSortedVector.Iterator typeiter = types.begin(); typeiter.isValid(); typeiter.next()) {
                            elem = (RsListDataElement) typeiter.current();
                            if (!RsProcessor.isSystemType(elem.key)) {
                                ct += parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, proj, elem.key, elem.typeAxis, lookup, results, isAdd, label);
                            }
                        }
                    }

                }
                if (t > 0 || ct > 0) {
                    parsed = true;
                }
            }
            iter.next();
        }
        return (parsed) ? 1 : 0;
    }

    static int parseColonType(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, String project, RsLookup lookup, TsiScoredVector results, boolean isAdd, RsColonLabel label) {
        // Without a further colon, a type lookup makes sense only in interactive mode, which
        // offers the bare type; other modes return 0 without a lookup.
        if ((colon[colonOffset + 1] == -1) && (lookup.mode != 3)) {
            return 0;
        }
        // The type name is the text after colon[colonOffset] up to the next colon or the end,
        // looked up in the given project or the default project.
        String tname = new String(c, colon[colonOffset] + 1, (colon[colonOffset + 1] != -1) ? (colon[colonOffset + 1] - colon[colonOffset] - 1) : (c.length - colon[colonOffset] - 1));
        if (Debug.rs.enabled()) {
            Debug.rs.println("looking up type: " + tname);
        }
        TsiScoredVector<RsListDataElement<RsListEntry>> typeMatches = lookup.listdata.getTypeMatches(project == null ? lookup.getDefaultProjectName() : project, tname, lookup.user, lookup);
        if (typeMatches.size() == 0) {
            if (Debug.rs.enabled()) {
                Debug.rs.println("No type matches...");
            }
            return 0;
        }
        boolean parsed = false;
        for (TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListEntry>>>.Iterator iter = typeMatches.begin(); iter.isValid();) {
            RsListDataElement<RsListEntry> curElem = iter.current().getItem();
            String type = curElem.key;
            String typeAxis = curElem.typeAxis;
            if (colon[colonOffset + 1] == -1) {
                switch (lookup.mode) {
                case 3:
                    // interactive: the type itself is returned as a result
                    RsProjectTypeValue p = new RsProjectTypeValue(project, type, null);
                    TsiScoredEntry<RsProjectTypeValue> scoredEntry = new TsiScoredEntry<RsProjectTypeValue>(3, p);
                    results.insert(scoredEntry);
                    if (Debug.rs.enabled()) {
                        Debug.rs.println("INTERACTIVE: " + " adding " + p + " with a score of 3");
                    }
                    parsed = true;
                    break;
                default:
                    return 1;
                }

            }
            else {
                // The rest of the token after the type's colon is matched as an entry of this
                // type; one matching type is enough to return 1.
                int e = parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, project, type, typeAxis, lookup, results, isAdd, label);
                if (e > 0) {
                    parsed = true;
                }
            }
            iter.next();
        }
        if (parsed) {
            return 1;
        }
        else {
            return 0;
        }
    }

    static int parseColonEntry(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, String project, String type, String typeAxis, RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd, RsColonLabel label) {
        // The name runs from after colon[colonOffset] to the end of the token, so ":work:prio:a:b"
        // gives "a:b" as the value of type "prio".
        String cname = new String(c, colon[colonOffset] + 1, c.length - colon[colonOffset] - 1);
        if (Debug.rs.enabled()) {
            Debug.rs.println("looking up name: '" + cname + "' in :" + project + ":" + type + ":");
        }
        if (isAdd) {
            // score drops by 2 for each ':' in the name; categories get one more
            int s = 100 - (2 * StringUtils.countMatches(cname, ':')) + (RsProcessor.TYPE_CATEGORY.equals(type) ? 1 : 0);
            RsProjectTypeValue newPTV = new RsProjectTypeValue(project, type, typeAxis, cname);
            results.insert(new TsiScoredEntry<RsProjectTypeValue>(s, newPTV));
            return 1;
        }
        // Existing entries are looked up in the given project, or in the default project when none
        // is given.
        TsiScoredVector<RsListEntry> matches = lookup.listdata.getEntryMatches((project == null) ? lookup.getDefaultProjectName() : project, type, cname, lookup.user, lookup);
        String curCat = null;
        // Returning 0 without touching results lets the calling type loop move on to the next
        // type.
        if (matches.size() == 0) {
            return 0;
        }
        /*
         * An exact match replaces the earlier results, unless the query
         * has a wildcard, in which case the other matches are kept as
         * allowed ambiguities.
         */
        if (matches.getBestScore() == 100) {
            // An exact entry match clears earlier results unless results already hold an exact
            // match. With a wildcard anywhere in the token nothing is cleared and an ambiguity is
            // allowed instead. In both cases only the first entry of matches is inserted, with
            // score 100.
            if ((results.getBestScore() != 100) || hasWildcard(curToken)) {
                if (hasWildcard(curToken)) {
                    label.allowedAmbiguities++;
                }
                else {
                    results.removeAllElements();
                }
                TsiSortedVector<TsiScoredEntry<RsListEntry>>.Iterator iter = matches.begin();
                curCat = iter.current().getItem().getName();
                results.insert(new TsiScoredEntry<RsProjectTypeValue>(100, new RsProjectTypeValue(project, type, typeAxis, curCat)));
                return 1;
            }
        }
        TsiScoredEntry<RsListEntry> cur = null;
        for (TsiSortedVector<TsiScoredEntry<RsListEntry>>.Iterator iter = matches.begin(); iter.isValid();) {
            cur = iter.current();
            curCat = iter.current().getItem().getName();
            int score = cur.getScore();
            results.insert(new TsiScoredEntry<RsProjectTypeValue>(score, new RsProjectTypeValue(project, type, typeAxis, curCat)));
            // An ambiguity is allowed for each match when the name itself contains '*', or when
            // there is a single match and the whole token has a wildcard.
            if ((cname.indexOf(STAR) != -1) || (matches.size() == 1 && hasWildcard(curToken))) {
                label.allowedAmbiguities++;
            }
            iter.next();
        }
        if (Debug.rs.enabled()) {
            Debug.rs.println("label.allowedAmbiguities: " + label.allowedAmbiguities);
        }
        return 1;
    }

    /**
     * Checks the whole token, including the project and type parts, not only the value.
     */
    static boolean hasWildcard(String curToken) {
        return curToken.indexOf(STAR) != -1 || curToken.indexOf(QUESTION) != -1;
    }

    /**
     * Removes every occurrence of the given character that is not
     * preceded by a backslash.
     */
    public static String removeCharsIgnoringEscaped(String str, char c) {
        // prev tracks the last removed position, and the text between removals is copied. For
        // a"b\"c the quote at 1 is removed and the escaped one at 4 is kept together with its
        // backslash, giving ab\"c.
        StringBuilder ret = new StringBuilder();
        int prev = -1;
        boolean found = false;
        for (int i = str.indexOf(c); i != -1; i = str.indexOf(c, i + 1)) {
            if (i > 0) {
                if (str.charAt(i - 1) != '\\') {
                    ret.append(str, prev + 1, i);
                    prev = i;
                }
            }
            else if (i == 0) {
                // A quote at index 0 is skipped by moving prev past it without copying anything.
                prev = i;
            }
            found = true;
        }
        // When the character never occurs, the input string itself is returned.
        if (!found) {
            return str;
        }
        else {
            ret.append(str.substring(prev + 1));
            return ret.toString();
        }
    }

    /**
     * Convenience function for removing character in place.
     */
    public static void removeChar(StringBuilder src, int index) {
        // Removes exactly one character; an index outside the builder is clamped or ignored by
        // removeChars.
        removeChars(src, index, index + 1);
    }

    /**
     * Removes characters between two positions.
     * If start is negative, it is changed to 0.
     * If end is after the end of the Builder, it is adjusted 
     * to the end of the Builder.
     * No-op if the resulting range would be 0 or less characters.
     */
    public static void removeChars(StringBuilder src, int start, int end) {
        // The tail after end is copied, inserted at start, and the builder is then cut to its new
        // length. For "abcdef" with start 1 and end 3, inserting "def" gives "adefbcdef", and
        // cutting to 4 characters gives "adef".
        int len = src.length();
        if (start < 0) {
            start = 0;
        }
        if (end > len) {
            end = len;
        }
        if (end <= start) {
            return;
        }
        char[] buf = new char[len - end];
        src.getChars(end, len, buf, 0);
        src.insert(start, buf);
        src.setLength(len - (end - start));
    }

    /**
     * Removes contiguous repeat characters.
     * start is relative to index 0.
     * returns the number of characters removed.
     */
    public static int removeChars(StringBuilder src, char c, int start, int direction) {
        // Counts matching characters from start, stepping by direction (+1 forward, -1 backward).
        // For "xaaay" with 'a', start 3 and direction -1, indexes 3, 2 and 1 match, [1,4) is
        // removed to give "xy", and 3 is returned. If the character at start differs, nothing is
        // removed and 0 is returned.
        int len = src.length();
        if (start < 0) {
            start = 0;
        }
        int count = 0;
        for (int cur = start; (cur >= 0) && (cur < len); cur += direction) {
            if (src.charAt(cur) != c) {
                break;
            }
            count++;
        }
        if (direction < 0) {
            removeChars(src, start - count + 1, start + 1);
        }
        else {
            removeChars(src, start, start + count);
        }
        return count;
    }

    /**
     * Only parse creates labels; text is kept as the raw token, before the '#' rewrite and quote
     * removal.
     */
    private RsColonLabel(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String toString() {
        return get().toString();
    }

    /**
     * True when the chosen result names a project but has no value, which is the project-only form
     * produced by parseColonProject.
     */
    public boolean isSingleProject() {
        if (isValid()) {
            RsProjectTypeValue ptv = get();
            return ptv.projectName != null && ptv.value == null;

        }
        return false;
    }

    public boolean isValid() {
        return (ambiguities.size() > 0);
    }

    protected RsProjectTypeValue get() {
        return getResult();
    }

    /**
     * One ambiguity gives its expanded project/type/value form; several give back the token as
     * typed.
     */
    public String getExpandedRsText() {
        return ambiguities.size() == 1 ? get().toString() : text;
    }

    /**
     * For a single result, the mapper's generic label is preferred, then the expanded text with
     * its project mapped. With several results, only the project in the raw text is mapped. Any
     * null along the way falls back to the original text.
     */
    public String getGenericRsText(final RsStringMapper mapper) {
        String ret = null;
        if (ambiguities.size() == 1) {
            RsProjectTypeValue ptv = get();
            String token = mapper.getGenericLabel(ptv);
            if (token != null) {
                ret = token;
            }
            else {
                ret = getGenericRsTextReplaceProject(getExpandedRsText(), mapper);
            }
        }
        else {
            ret = getGenericRsTextAmbiguous(text, mapper);
        }
        return (ret != null) ? ret : text;
    }

    private final void setIgnore() {
        ignoreBadProject = true;
    }

    private final boolean ignore() {
        return ignoreBadProject;
    }

    /**
     * A project-only label sets the proj parameter and adds just that project. A valued label adds
     * all ambiguities to the entry and sets the entry type from the action; a new label from an
     * add must also pass the permission and character checks.
     */
    protected int processBatch(int tokenNum, RsLookup lookup) {
        if (ignore()) {
            return 1;
        }
        RsProjectTypeValue ptv = get();
        if (ptv.value == null) {
            // A star project clears the project name on the ptv, so that entry is not tied to one
            // project.
            if (wasColonStar) {
                ptv.projectName = null;
                lookup.mods.setParam("proj", "*", true);
            }
            else {
                lookup.mods.setParam("proj", ptv.projectName);
            }
            lookup.entry.value = ptv;
            lookup.entry.addptv(ptv);
        }
        else {
            lookup.entry.value = ptv;
            lookup.entry.addptvs(ambiguities);
            // A missing project is filled with the default, unless the URL already asks for every
            // project.
            if (ptv.projectName == null) {
                if (!lookup.url.isProjEqualsStar()) {
                    ptv.projectName = lookup.getDefaultProjectName();
                }
            }
            switch (type) {
            case REMOVE:
                lookup.entry.type = 6;
                break;
            case TAG:
                lookup.entry.type = 2;
                break;
            case ADD:
                // an existing label is simply added, like the TAG case
                if (ptv.action != 101) {
                    lookup.entry.type = 2;
                }
                else {
                    // a new label: the user must be allowed to create it
                    // and its name must not contain illegal characters
                    if (userFailsAddCatCheck(ptv, lookup)) {
                        // The message names the project in which creating the label is refused.
                        throw new RsSyntaxException(lookup.formatXcp(i18n.core("security_message_create_label_name_not_permitted_in_project", new String[] { ptv.projectName })));
                    }
                    // The characters are tested in the order of ILLEGAL_LABEL_CHARS, and the first
                    // one found in the value is the one reported.
                    for (int i = 0; i < ILLEGAL_LABEL_CHARS.length(); i++) {
                        if (ptv.value.indexOf(ILLEGAL_LABEL_CHARS.charAt(i)) != -1) {
                            throw new RsSyntaxException(lookup.formatXcp("'" + ILLEGAL_LABEL_CHARS.charAt(i) + "' is not permitted in label names."));
                        }
                    }
                    lookup.entry.type = 5;
                }
                break;
            }
        }
        return 1;
    }

    /**
     * Writes URL parameters instead of filling a batch entry. Removes, and adds of labels that are
     * to be created, are handed to processBatch. Project-only labels set proj and the default
     * project for every ambiguity that has one.
     */
    protected int modifyURL(int tokenNum, RsLookup lookup) {
        if (ignore()) {
            return 1;
        }
        RsProjectTypeValue ptv = get();
        if (ptv.value == null) {
            if (wasColonStar) {
                // The star form adds a fresh, empty project/type/value to the entry instead of the
                // parsed result.
                lookup.entry.value = new RsProjectTypeValue();
                lookup.entry.addptv(lookup.entry.value);
                lookup.mods.setParam("proj", "*", true);
            }
            else {
                int sz = ambiguities.size();
                for (int i = 0; i < sz; i++) {
                    ptv = ambiguities.elementAt(i);
                    if (ptv.projectName != null) {
                        lookup.mods.setParam("proj", ptv.projectName);
                        lookup.setDefaultProjectName(ptv.projectName);
                        lookup.entry.addptv(ptv);
                    }
                    // entry.value is set only when there is exactly one ambiguity.
                    if (sz == 1) {
                        lookup.entry.value = ptv;
                    }
                }
            }
        }
        else {
            switch (type) {
            case REMOVE:
                return processBatch(tokenNum, lookup);
            case ADD:
                // a label that is to be created is handled as a batch add
                if (ptv.action == 101) {
                    return processBatch(tokenNum, lookup);
                }
                break;
            default:
                break;
            }
            lookup.entry.addptvs(ambiguities);
            // A wildcard token is passed on as typed, under the typeAxis of the last ambiguity,
            // instead of one parameter per match.
            if (hasWildcards(text)) {
                ptv = ambiguities.elementAt(ambiguities.size() - 1);
                lookup.mods.setParam(ptv.typeAxis, text);
            }
            else {
                int sz = ambiguities.size();
                for (int i = 0; i < sz; i++) {
                    ptv = ambiguities.elementAt(i);
                    // With a null curProj, every result that has a project gets the ":project:"
                    // prefix in the URL value.
                    String set = cvtPtvToUrl(ptv, null);
                    lookup.mods.setParam(ptv.typeAxis, set);
                }

            }

            // the type param becomes "cat" unless the last one is addcat or remcat
            boolean addremcat = false;
            // Only the last type parameter is checked, so an earlier addcat or remcat does not
            // stop "cat" from being set.
            ArrayList v = lookup.mods.getParams("type");
            if (v != null && v.size() != 0) {
                String last = (String) v.get(v.size() - 1);
                addremcat = "addcat".equals(last) || "remcat".equals(last);
            }
            if (!addremcat) {
                lookup.mods.setParam("type", "cat");
            }
            // ptv is the last ambiguity handled above; its project is filled only after the URL
            // parameters were written, so those parameters keep their original form.
            if (ptv.projectName == null) {
                if (!lookup.url.isProjEqualsStar()) {
                    ptv.projectName = lookup.getDefaultProjectName();
                }
            }
            lookup.entry.value = ptv;
        }
        return 1;
    }
}
