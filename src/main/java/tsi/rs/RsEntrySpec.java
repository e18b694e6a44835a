package tsi.rs;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;
import tsi.util.i18nUtil;

/////////////////////////////////////////////////////////////////////
public class RsEntrySpec extends RsToken<RsProjectEntryID>
{
    private RsEntrySpec(String text)
    {
        this.text = text;
    }

    protected RsProjectEntryID get()
    {
        // Assumes at least one ambiguity; with an empty list this throws.
        return ambiguities.elementAt(0);
    }

    // the expanded text is the project name, type, and proper
    // capitalization
    public String getExpandedRsText()
    {
        return CollectionsUtil.isNullOrEmpty(ambiguities) ? null : get().toString();
    }

    // the general text is the project name, with generic capitalization
    public String getGenericRsText(RsStringMapper mapper)
    {
        // Generic text is only produced when the spec resolved to exactly one entry that has a
        // project; otherwise the raw token text is returned.
        if (ambiguities != null && ambiguities.size() == 1)
        {
            RsProjectEntryID pei = get();
            if (pei.projectName != null)
            {
                return getGenericRsText(mapper, pei.toString(), pei.projectName);
            }
        }

        return text;
    }

    public static final String getGenericRsText(RsStringMapper mapper, String idString, String projectName)
    {
        return getGenericRsText(idString, projectName, mapper.getGenericProject(projectName));
    }

    public static final String getGenericRsText(RsStringMapper mapper, String idString, Project project)
    {
        return getGenericRsText(idString, project.getName(), mapper.getGenericProject(project));
    }

    public static final String getGenericRsText(String idString, String projectName, String genericProjectToken)
    {
        return StringUtil.findReplace(idString, projectName, genericProjectToken);
    }

    // 0=fail, 1=success
    // forms:
    // proj.num  (ambiguous)
    // proj@num
    // @num
    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup)
    {
        // Returns 1 without adding any token to lookup.tokenVec.
        if (curToken.equals("this"))
            return 1;

        boolean parse2 = false;
        int sep;
        String tok;

        // A single '-' splits the token: the part before it is parsed here and the part after is
        // parsed recursively below, with a "-" literal between.
        if ((sep = curToken.indexOf('-')) != -1)
        {
            if (curToken.indexOf('-', sep + 1) != -1)
                return 0; // toss out any with two '-'s, for a!b-c
            parse2 = true;       // a!b-c ==> parse a!b and c separately
            tok = curToken.substring(0, sep);
            c = tok.toCharArray();
        }
        else
            tok = curToken;

        // parse into parts
        int dot = -1;
        int at = -1;
        int doll = -1;
        int j = 0;
        boolean hasNumber = false;
        boolean hasID = false;
        int projNameEnd = 0;

    // Records the last position of each separator and where the first digit starts; the text
    // before that digit becomes the project name.
    findSeparators:
        for (j = 0; j < c.length; j++)
        {
            if ('0' <= c[j] && c[j] <= '9')
            {
                if (!hasNumber)
                {
                    hasNumber = true;
                    projNameEnd = j;
                }
                // continue! once we hit a number, just keep reading digits for now...
            }
            else
            {
                switch (c[j])
                {
                case '@':
                    // When a third kind of separator appears after the other two, the token is
                    // rejected by clearing hasNumber.
                    if (dot != -1 && doll != -1)
                    {
                        hasNumber = false;
                        break findSeparators;
                    }
                    at = j;
                    break;
                case '.':
                    if (at != -1 && doll != -1)
                    {
                        hasNumber = false;
                        break findSeparators;
                    }
                    dot = j;
                    break;
                case '$':
                    if (at != -1 && dot != -1)
                    {
                        hasNumber = false;
                        break findSeparators;
                    }
                    doll = j;
                    break;
                default:
                    // A letter after digits means the digits were part of a word, e.g.
                    // "proj2000x".
                    if (hasNumber)
                    {
                        // peel back number if followed by any normal RS char
                        // (don't interrupt any number that might be in a word
                        // (like '2000'))
                        hasNumber = false;
                    }
                    if (doll != -1)
                    {
                        hasID = true;
                    }
                    break;
                }
            }
        }

        // Accepted only if the token ends in digits, or has a '$' followed by a non-digit
        // character.
        if (!hasNumber && !(hasID && doll != -1))
            return 0;       // no digits

        // When both '$' and '.' appear, only the earlier one is kept as the separator.
        if (doll >= 0 && dot >= 0)
        {
            if (doll > dot)
                doll = -1; // use first separator
            else
                dot = -1;
        }

        // b is location of separator
        int b = Math.max(dot, Math.max(at, doll));

        // can't just have a separator (or come close to one)
        if (at != 0 && doll != 0)
        {
            // if '@' present, ambiguity can't involve project name
            String id = null;
            int idNum = -1; // do we have any number to save?
            // Type 2 means '@', 4 means '$' and 1 means '.' or no separator; type 3 is derived
            // below.
            int type = (at != -1) ? 2 :
                ((doll != -1) ? 4 : 1);
            String project = (projNameEnd == 0) ? null : new String(c, 0, projNameEnd);//e.g "proj"
            String entry;
            int entryNum;
            if (b != -1)///////////////////// e.g. '@' seen: 1st part is tentative project name: e.g. "proj"??@num
            {
                // if (a.) then a is project name
                id = new String(c, b + 1, c.length - b - 1); //"num"
                // The number between the project name and the separator; it must also be an
                // integer, or the parse fails.
                entry = new String(c, projNameEnd, (b > projNameEnd) ? (b - projNameEnd) : 0); //"proj??"
                try
                {
                    if (doll == -1)
                        idNum = Integer.valueOf(id); //public: "normal" sym-id's must be integers
                    // string formatted number - try to store in entry field
                    entryNum = Integer.valueOf(entry);
                }
                catch (java.lang.NumberFormatException xcp)
                {
                    return 0;
                }
            }
            else //////////////// no '@' seen:  same trick as above, but entireity might be project name
            {
                // project with only numbers is ambiguous---could be a proj or an id
                entry = new String(c, projNameEnd, c.length - projNameEnd);
                try
                {
                    entryNum = Integer.valueOf(entry); //this is entryNum <==> *declares* this is not sym-id
                }
                catch (java.lang.NumberFormatException xcp)
                {
                    return 0;
                }
            }

            // With a '.' separator, an id with a leading zero becomes type 3.
            if (type == 1 &&
                id != null &&
                id.startsWith("0"))//e.g. 00312 is a legal cliential project syml-id
            {
                type = 3;
            }

            if (project == null)//////////////////////////////////////// there is no 2nd part- just a single unqualified component (e.g. "proj??$sym-id")
            {
                RsProjectEntryID pei;

                if (doll != -1) // we have a symbolic number
                {
                    pei = new RsProjectEntryID(null, entryNum, id);
                }
                else
                {
                    pei = new RsProjectEntryID(null, entryNum, idNum);
                }

                pei.type = type;
                RsEntrySpec res = new RsEntrySpec(tok);
                res.ambiguities.addElement(pei);
                lookup.tokenVec.addElement(res);

                if (parse2)
                {
                    String toke = curToken.substring(sep + 1);
                    RsLiteral.parse(tokenNum, "-", null, lookup);
                    int zz = parse(tokenNum, toke, toke.toCharArray(), lookup);
                    // When the part after '-' fails to parse, the "-" literal is removed again,
                    // and so is the entry spec added just above; the first removal comment does
                    // not describe this.
                    if (zz == 0)
                    {
                        // because parse(toke...) didn't find anything,
                        // we remove both "-" and toke from result
                        lookup.tokenVec.removeLastElement(); // "-"
                        lookup.tokenVec.removeLastElement(); // toke
                        return 0; // try again (means a!b-c says a!b is invalid if "-c" not found)
                    }
                }
                return 1;
            }
            else /////////////////////////// otherwise both PROJ and ENTRY components were specified (e.g. "PROJ??@syml-id")
            {
                if (Debug.rs.enabled())
                {
                    Debug.rs.println("RsEntrySpec.getProjectMatches: ", project, " (latin=", i18nUtil.isBasicLatin(project), ")");
                }
                TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> matches
                    = lookup.listdata.getProjectMatches(project, null, null, false);
                // With no matching project the token is rejected before anything is added.
                int sz = matches.size();
                Debug.rs.println("RsEntrySpec.getProjectMatches: matches=", matches);
                if (sz == 0)
                    return 0;

                // find best full project name match
                RsEntrySpec res = new RsEntrySpec(tok);
                for (TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.TsiIterator iter = matches.begin(); iter.isValid(); iter.next())
                {
                    TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
                    String fullProject = cur.getItem().key;

                    RsProjectEntryID pei;

                    if (doll != -1) // we have a symbolic number
                    {
                        pei = new RsProjectEntryID(fullProject, entryNum, id);
                    }
                    else
                    {
                        pei = new RsProjectEntryID(fullProject, entryNum, idNum);
                    }

                    pei.type = type;
                    res.ambiguities.addElement(pei);
                    // Candidates are read in score order and each becomes an ambiguity until a
                    // score of exactly 100 stops the loop.
                    if (cur.getScore() == 100)
                    {
                        // if we have a 100% match,
                        // just take it and run
                        break;
                    }
                }
                lookup.tokenVec.addElement(res);

                if (parse2)
                {
                    String toke = curToken.substring(sep + 1);
                    RsLiteral.parse(tokenNum, "-", null, lookup);
                    int zz = parse(tokenNum, toke, toke.toCharArray(), lookup);
                    if (zz == 0)
                    {
                        // because parse(toke...) didn't find anything,
                        // we remove both "-" and toke from result
                        lookup.tokenVec.removeLastElement(); // "-"
                        lookup.tokenVec.removeLastElement(); // toke
                        return 0; // try again (means a!b-c says a!b is invalid if "-c" not found)
                    }
                }
                return 1;
            }
        }
        else// found @num or $num: extract symbolic or sectional id
        {
            try
            {
                int n; String sectionid;
                int type;

                if (at == 0)
                {
                // found '@num' syml-id
                    n=Integer.valueOf(tok.substring(1));sectionid="";
                    type=2;
                }
                else
                {
                // found '$sectid' literal section id
                    n=-1;sectionid=tok.substring(1);
                    type=4;
                }

                RsEntrySpec res = new RsEntrySpec(tok);
                RsProjectEntryID pei = new RsProjectEntryID();
                pei.type = type; pei.projectName = null; pei.entry = -1;
                pei.id = n; pei.sectionid = sectionid;
                res.ambiguities.addElement(pei);
                lookup.tokenVec.addElement(res);

                if (!parse2) // there is no *-qualification after $<section> ref
                {
                    return 1;
                }
                else         // there is a *-qualifier after a $<section> ref
                {
                    String toke = curToken.substring(sep + 1);
                    RsLiteral.parse(tokenNum, "-", null, lookup);
                    int zz = parse(tokenNum, toke, toke.toCharArray(), lookup);
                    if (zz == 0)
                    {
                        // because parse(toke...) didn't find anything,
                        // we remove both "-" and toke from result
                        lookup.tokenVec.removeLastElement(); // "-"
                        lookup.tokenVec.removeLastElement(); // toke
                        return 0; // try again (means a!b-c says a!b is invalid if "-c" not found)
                    }
                    else
                    {
                        return 1;
                    }
                }
            }
            catch (java.lang.NumberFormatException xcp)
            {
                return 0;
            }
        }
    }

    protected int processBatch(int tokenNum, RsLookup lookup)
    {

        // X V X
        RsToken<?> t = lookup.tokenVec.elementAt(tokenNum + 1);
        if (t instanceof RsVerb)
        {
            RsVerb v = (RsVerb)t;
            RsToken<?> p = lookup.tokenVec.elementAt(tokenNum + 2);
            if (p instanceof RsEntrySpec)
            {
                RsEntrySpec o = (RsEntrySpec)p;
                // a v b
                lookup.entry.type = 3;
                lookup.entry.subject = get();
                lookup.entry.verb = v.get();
                lookup.entry.object = o.get();
                if (lookup.entry.subject.projectName == null)
                    lookup.entry.subject.projectName = lookup.getDefaultProjectName();
                if (lookup.entry.object.projectName == null)
                    lookup.entry.object.projectName = lookup.getDefaultProjectName();
                if (lookup.entry.verb.projectName == null)
                    lookup.entry.verb.projectName = lookup.getDefaultProjectName();
                return 3;
            }
            else
            {
                return 0;
            }
        }
        else // look for range: a - b , or a to b
        {
            if (t instanceof RsLiteral)
            {
                if (t.text.equals("-") || t.text.equalsIgnoreCase("to"))
                {
                    get();
                    RsToken<?> p = lookup.tokenVec.elementAt(tokenNum + 2);
                    if (p instanceof RsEntrySpec)
                    {
                        ((RsEntrySpec)p).get();
                    }
                    return 0;
                }
            }
        }
        lookup.parseLink = true;
        return -1;
    }

    protected int modifyURL(int tokenNum, RsLookup lookup)
    {
        // a v b ==> ignore a and v
        RsToken<?> t = lookup.tokenVec.elementAt(tokenNum + 1);

        if (t instanceof RsVerb || (t instanceof RsLiteral && (t.text.equals("-") || t.text.equalsIgnoreCase("to"))))
        {
            return processBatch(tokenNum, lookup);
        }
        else
        {
            RsProjectEntryID pei = get();
            if (pei.projectName == null)
                pei.projectName = lookup.getDefaultProjectName();
            // Entry -1 marks a bare "@num" or "$sect" reference, so no record parameter is set.
            if (pei.entry != -1)
            {
                lookup.mods.setParam("rec", pei); //for *editurl*s for *content* recs- usually not that useful for sections (but not wrong)
            }
            if (pei.type == 4)
            {
                lookup.mods.setParam("section", pei.toString());
                lookup.mods.setParam("type", "section");
            }
            else if (lookup.mods.getParams("brief") == null)
            {
                lookup.mods.setParam("brief", "n");
            }
            lookup.entry.object = pei;
            // Only the default and '.' forms append their id to the URL; '@' and '$' forms do not.
            if (pei.id != -1 && pei.type != 2 && pei.type != 4)
                lookup.url.setAppend(pei.toString());
            return 1;
        }
    }
}
