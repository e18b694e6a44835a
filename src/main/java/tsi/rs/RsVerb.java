package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

/**
 * This class handles the verb of an RS query.
 * The verbs are '+' (add), '-' (remove) and "corrects".
 */
public class RsVerb extends RsToken<TsiScoredEntry<RsProjectTypeValue>>
{
    public static final String VERB_NAME_CORRECTS = "corrects";

    private RsVerb(String text)
    {
        // Deliberately don't call super(): the text is kept as given
        this.text = text;
    }

    /**
     * Returns the first (normally the only) PTV.
     */
    protected RsProjectTypeValue get()
    {
        return ambiguities.elementAt(0).getItem();
    }

    @Override
    public String getExpandedRsText()
    {
        // With exactly one candidate the resolved PTV is shown; when ambiguous, the verb text is
        // returned unchanged.
        return ambiguities.size() == 1 ? get().toString() : text;
    }

    @Override
    public String getGenericRsText(RsStringMapper mapper)
    {
        // TODO: we need to handle learned placeholders, allow aliasing
        String ret = null;
        if (ambiguities.size() == 1) {
            RsProjectTypeValue ptv = get();
            String token = mapper.getGenericLabel(ptv);
            if (token != null) {
                ret = token;
            } else {
                ret = RsColonLabel.getGenericRsTextReplaceProject(getExpandedRsText(), mapper);
            }
        } else {
            ret = RsColonLabel.getGenericRsTextAmbiguous(text, mapper);
        }
        // Falls back to the raw verb text when no generic form could be built.
        return ret != null ? ret : text;
    }

    /**
     * @param tokenNum index of the verb token
     * @param curToken the verb token
     * @param lookup   the lookup state
     * @return number of tokens consumed
     */
    protected static int parseVerb(int tokenNum, String curToken, RsLookup lookup)
    {
        boolean corrects = false;

        boolean doubleColon = false;
        // The quotes are stripped into tok below, so the verb character is read at index 0 of tok
        // even when the token is quoted.
        int firstindex = 0;
        int action = 99; // + means use this name and if it is new add it to the list.  - means remove a list entry

        // A token starting with '#' is read as an add, and every '#' then acts as a ':'.
        if (curToken.startsWith("#"))
            curToken = "+" + curToken;
        curToken = curToken.replace('#', ':');
        String tok = RsColonLabel.removeCharsIgnoringEscaped(curToken, '\"'); // TODO: This is a hack to strip quotes if they are around the whole token
        char[] c = tok.toCharArray();
        int firstColon = 0;

        // "corrects" is compared against curToken case-insensitively, before quotes are stripped.
        if (curToken.equalsIgnoreCase(VERB_NAME_CORRECTS))
            corrects = true;
        else
            switch (c[firstindex]) {
                case '+':  // Here we assume the verb is the first token and there are not two verbs in a row
                    // After '+' or '-' the next character, if any, must be ':'; otherwise the
                    // token is not a verb and nothing is consumed.
                    if (firstindex + 1 < c.length)
                        if (tok.charAt(firstindex + 1) != ':')
                            return 0;
                    // firstColon marks the first ':' position in tok; a following '::' moves it
                    // one further so the type reading is skipped.
                    firstColon++;
                    if (firstindex + 2 < c.length)
                        if (c[firstindex + 1] == ':' && c[firstindex + 2] == ':') {
                            doubleColon = true;
                            firstColon++;
                        }
                    action = 101;
                    break;
                case '-':
                    if (firstindex + 1 < c.length)
                        if (tok.charAt(firstindex + 1) != ':')
                            return 0;
                    firstColon++;
                    if (firstindex + 2 < c.length)
                        if (c[firstindex + 1] == ':' && c[firstindex + 2] == ':') {
                            doubleColon = true;
                            firstColon++;
                        }
                    action = 102;
                    break;
                // A token starting with ':' leaves action at 99, so it is handled by the lookup
                // branch, not the add branch.
                case ':':
                    if (firstindex + 1 < c.length)
                        if (c[firstindex + 1] == ':') {
                            doubleColon = true;
                            firstColon++;
                        }
                    break;
                default:
                    return 0;
            }

        // Parse the next tokens
        if (tokenNum + 1 >= lookup.numTokens)
            return 0;

        // The verb is parsed after the entry spec that follows it but must precede it in tokenVec,
        // so its slot is recorded now and filled by insertElementAt; on failure the entry spec
        // just appended is removed again.
        int insert = lookup.tokenVec.size();  // Save space for the verb
        int r = RsEntrySpec.parse(tokenNum + 1, lookup.tokens[tokenNum + 1], lookup.tokens[tokenNum + 1].toCharArray(), lookup);
        if (r == 0)
            return 0;

        if (Debug.rs.enabled())
            Debug.rs.println("Parsed the next as an entry spec.");

        // Now, our best guess as to what the rest of the tokens are is that we've got a PROJECT:TYPE:ENTRYOPTIONS
        // or PROJECT:ENTRYOPTIONS
        // or TYPE:ENTRYOPTIONS
        // If we see a :: then it is TYPE:ENTRYOPTIONS
        if (!corrects) {
            if (action == 101) {
                TsiScoredVector<RsProjectTypeValue> results = new TsiScoredVector<>(3);
                int v = parseColon(tokenNum, tok, tok.toCharArray(), firstColon, lookup, results, true, doubleColon);
                int sz = results.size();
                // Either no candidate or a parse that matched nothing leaves no verb; removing the
                // last element undoes the entry spec pushed by RsEntrySpec.parse so tokenVec is as
                // it was.
                if (sz == 0 || v == 0) {
                    lookup.tokenVec.removeLastElement();
                    return 0;
                }
                RsVerb verb = new RsVerb(curToken);
                // A best score of -1 is treated as no clear winner, so every candidate is checked;
                // otherwise only the top-ranked candidate is used.
                if (results.getBestScore() == -1) {
                    for (int i = 0; i < sz; i++) {
                        RsProjectTypeValue ptv = results.elementAt(i).getItem();
                        // We don't really care about the "options" of an entry, we WANT to replace the options, not just add one...
                        RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch(ptv.projectName != null ? ptv.projectName : lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
                        // An exact match already in the list data is reused at score 100, so
                        // existing entries are not duplicated; only unmatched candidates are
                        // marked with action 101 for creation in processBatch.
                        if (matchingPTV == null) {
                            // NEW CATEGORY
                            ptv.action = 101;
                            verb.ambiguities.addElement(results.elementAt(i));
                        } else
                            verb.ambiguities.addElement(new TsiScoredEntry<>(100, matchingPTV));
                    }
                } else {
                    // We don't really care about the "options" of an entry, we WANT to replace the options, not just add one...
                    RsProjectTypeValue ptv = results.elementAt(0).getItem();
                    RsProjectTypeValue matchingPTV = lookup.listdata.findExactMatch(ptv.projectName != null ? ptv.projectName : lookup.getDefaultProjectName(), ptv.type, ptv.value, lookup.user, lookup);
                    if (matchingPTV == null) {
                        ptv.action = 101;
                        verb.ambiguities.addElement(results.elementAt(0));
                    } else
                        verb.ambiguities.addElement(new TsiScoredEntry<>(100, matchingPTV));
                }
                if (Debug.rs.enabled())
                    Debug.rs.println(results);
                lookup.tokenVec.insertElementAt(verb, insert);
                return r + v;
            } else {
                TsiScoredVector<RsProjectTypeValue> results = new TsiScoredVector<>(3);
                int v = parseColon(tokenNum, tok, tok.toCharArray(), firstColon, lookup, results, false, doubleColon);
                int sz = results.size();
                if (sz == 0 || v == 0) {
                    lookup.tokenVec.removeLastElement();
                    return 0;
                }

                if (Debug.rs.enabled())
                    Debug.rs.println("results=" + results);
                RsVerb verb = new RsVerb(curToken);
                for (int i = 0; i < sz; i++)
                    verb.ambiguities.addElement(results.elementAt(i));
                lookup.tokenVec.insertElementAt(verb, insert);

                return r + v;
            }
        } else {
            RsVerb verb = new RsVerb(curToken);
            verb.ambiguities.addElement(new TsiScoredEntry<>(100, new RsProjectTypeValue(null, null, null, VERB_NAME_CORRECTS))); // corrects is an action
            lookup.tokenVec.insertElementAt(verb, insert);
            // The count covers the verb token plus whatever the entry spec consumed.
            return 1 + r;
        }
    }

    @Override
    protected int processBatch(int tokenNum, RsLookup lookup)
    {
        // The verb applies only when the following token is an entry spec; otherwise nothing is
        // consumed.
        RsToken t = lookup.tokenVec.elementAt(tokenNum + 1);
        if (t instanceof RsEntrySpec) {
            RsEntrySpec e = (RsEntrySpec) t;
            RsProjectTypeValue ptv = get();
            lookup.entry.verb = ptv;

            // The PTV is filled in place, so later reads of it see the default project.
            if (ptv.projectName == null)
                ptv.projectName = lookup.getDefaultProjectName();

            if (ptv.action == 101) {
                lookup.checkCreateNewLabelNameX(ptv);
            }

            // Entry type 7 marks a correction and 3 an add or remove; the value "corrects" is set
            // only by the corrects branch of parseVerb.
            if ("corrects".equals(get().value)) {
                lookup.entry.type = 7;
            } else {
                lookup.entry.type = 3;
            }

            lookup.entry.object = e.get();
            // TODO: more projects here (for entries)!
            if (lookup.entry.object.projectName == null)
                lookup.entry.object.projectName = lookup.getDefaultProjectName();
            // Both the verb and its entry spec are consumed.
            return 2; // Successfully consumed the following entry spec
        }
        return 0;
    }

    @Override
    protected int modifyURL(int tokenNum, RsLookup lookup)
    {
        // No URL is built; delegate to batch processing
        return processBatch(tokenNum, lookup);
    }

    static int parseColon(int tokenNum, String curToken, char[] c, int firstColon, RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd, boolean doubleColon)
    {
        // colon[0] is the position just before the first name part; the next four slots hold
        // successive ':' positions, with -1 once no more are found. For "+:p:sem:x" with
        // firstColon 1, colon becomes {1, 3, 7, -1, -1}.
        int[] colon = {firstColon, -1, -1, -1, -1};
        for (int i = 1; i < colon.length; i++) {
            colon[i] = curToken.indexOf(':', colon[i - 1] + 1);
            if (colon[i] == -1)
                break;
        }

        int colproj = parseColonProject(tokenNum, curToken, c, colon, 0, lookup, results, isAdd);

        int coltype = 0;
        int colcat = 0;
        // Without a double colon the text may also be TYPE:ENTRY or a bare ENTRY, so those
        // readings are tried alongside PROJECT:...; all readings add to the same results.
        if (!doubleColon) { // if we have a double colon then don't try to parse the type
            coltype = parseColonType(tokenNum, curToken, c, colon, 0, null, lookup, results, isAdd);
            colcat = parseColonEntry(tokenNum, curToken, c, colon, 0, null, RsProcessor.TYPE_SEMANTIC, "sem", lookup, results, isAdd);
        }
        // Success needs at least one reading to have produced a result; the return value counts as
        // one consumed token.
        if (colproj == 0 && coltype == 0 && colcat == 0)
            return 0;
        return 1;
    }

    static int parseColonProject(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd)
    {
        if (colon[colonOffset + 1] == -1)
            return 0;
        // The text between the two colons is the candidate name; with adjacent colons it is empty.
        String pname = new String(c, colon[colonOffset] + 1, colon[colonOffset + 1] - colon[colonOffset] - 1);
        if (Debug.rs.enabled())
            Debug.rs.println("looking up project: " + pname);
        TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> projMatches = lookup.listdata.getProjectMatches(pname, lookup.user, lookup, false);
        if (projMatches.isEmpty())
            return 0;
        boolean quitEarly = false;
        boolean parsed = false;
        for (TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.TsiIterator iter = projMatches.begin(); iter.isValid() && !quitEarly; iter.next()) {
            TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
            String proj = cur.getItem().key;
            int score = cur.getScore();
            // An exact project match ends the loop after this project is tried, but all weaker
            // matches ranked before it are still tried.
            if (score == 100)
                quitEarly = true;
            // The default project is stored as null so PTVs for it look the same as PTVs with no
            // project given.
            if (proj.equals(lookup.getDefaultProjectName()))
                proj = null;

            int t = parseColonType(tokenNum, curToken, c, colon, colonOffset + 1, proj, lookup, results, isAdd);
            int ct = parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, proj, RsProcessor.TYPE_SEMANTIC, "sem", lookup, results, isAdd);
            if (t > 0 || ct > 0)
                parsed = true;
        }
        return parsed ? 1 : 0;
    }

    static int parseColonType(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, String project, RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd)
    {
        if (colon[colonOffset + 1] == -1)
            return 0; // The type must be set off by :'s
        String tname = new String(c, colon[colonOffset] + 1, colon[colonOffset + 1] - colon[colonOffset] - 1);
        // Any prefix of TYPE_SEMANTIC selects the semantic type, including an empty type name
        // between two colons.
        if (RsProcessor.TYPE_SEMANTIC.startsWith(tname))
            return parseColonEntry(tokenNum, curToken, c, colon, colonOffset + 1, project, RsProcessor.TYPE_SEMANTIC, "sem", lookup, results, isAdd);

        return 0;
    }

    /*
     * Adds the entry named after the colon at colonOffset to the results: when adding, as a new
     * entry; otherwise by looking up matching list entries.
     */
    static int parseColonEntry(int tokenNum, String curToken, char[] c, int[] colon, int colonOffset, String project, String type, String typeAxis, RsLookup lookup, TsiScoredVector<RsProjectTypeValue> results, boolean isAdd)
    {
        // The entry name runs from just past the colon to the end of the token, so it may itself
        // contain further colons.
        if (colon[colonOffset] >= c.length)
            return 0;
        String cname = new String(c, colon[colonOffset] + 1, c.length - colon[colonOffset] - 1);
        if (Debug.rs.enabled())
            Debug.rs.println("looking up name: " + cname);
        if (isAdd) {
            // TODO: Make a match against the wordlist
            // This way we reduce our miss rate
            // The big place we need to do this is when we mistakenly pass in a :: sequence
            //
            int s = 100 - (StringUtils.countMatches(cname, ':') * 2) + (RsProcessor.TYPE_CATEGORY.equals(type) ? 1 : 0); // each colon in the name lowers the score, categories get a slight bonus
            RsProjectTypeValue ptv = new RsProjectTypeValue(project, type, typeAxis, cname);
            results.insert(new TsiScoredEntry<>(s, ptv));
            return 1;
        }
        TsiScoredVector<RsListEntry> matches = lookup.listdata.getEntryMatches(project == null ? lookup.getDefaultProjectName() : project, type, cname, lookup.user, lookup);
        if (matches.isEmpty())
            return 0;
        for (TsiSortedVector<TsiScoredEntry<RsListEntry>>.TsiIterator iter = matches.begin(); iter.isValid(); iter.next()) {
            TsiScoredEntry<RsListEntry> cur = iter.current();

            String curCat = iter.current().getItem().getName();

            int score = cur.getScore();
            // The first exact match replaces all weaker results
            if (score == 100 && results.getBestScore() != 100) {
                results.removeAllElements();
                results.insert(new TsiScoredEntry<>(score, new RsProjectTypeValue(project, type, typeAxis, curCat)));
                return 1;
            }
            results.insert(new TsiScoredEntry<>(score, new RsProjectTypeValue(project, type, typeAxis, curCat)));
        }
        return 1;
    }

}
