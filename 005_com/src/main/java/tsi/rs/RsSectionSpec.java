/*
 * Recognizes a section reference token and turns it into an RsSectionSpec whose ambiguities are
 * candidate RsSectionID values. "*$id" gives one FRONTPAGE section, while "proj$id" looks up
 * projects matching proj and gives one NEWSPAGE section per candidate. processBatch, which
 * modifyURL also uses, takes the first candidate, writes section, type and proj parameters to
 * lookup.mods, and stores the section on lookup.entry.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;
import tsi.util.i18nUtil;

public class RsSectionSpec extends RsToken<RsSectionID> {

    private RsSectionSpec(String text) {
        this.text = text;
    }

    /**
     * Takes the first candidate; parse queues a token only after adding at least one.
     */
    protected RsSectionID get() {
        return ambiguities.elementAt(0);
    }

    /**
     * Uses the section's own generic text only when exactly one candidate exists and that text is
     * non-null; otherwise falls back to the raw token text.
     */
    public String getGenericRsText(RsStringMapper mapper) {
        String ret = null;
        if (ambiguities.size() == 1) {
            ret = get().getGenericRsText(mapper);
        }
        return ((ret != null) ? ret : text);
    }

    protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup) {
        RsSectionID sid = new RsSectionID();
        int ret = 0;
        // A token starting with '*' is a frontpage spec only when '$' follows with at least one
        // more character, so "*$home" gives id "home". Other '*' tokens return 0 without trying
        // the project form.
        switch (c[0]) {
            case '*':
                if (c.length > 2 && c[1] == '$') {
                    //	frontpage
                    sid.type = RsSectionID.FRONTPAGE;
                    sid.id = new String(c, 2, c.length - 2);
                    ret = 1;

                    RsSectionSpec rss = new RsSectionSpec(curToken);
                    rss.ambiguities.addElement(sid);
                    lookup.tokenVec.addElement(rss);
                }
                break;
            default:
                int doll = curToken.indexOf('$');
                // '$' must be present and not last: "docs$intro" gives project text "docs" and id
                // "intro", while "docs$" is not claimed.
                if (doll != -1 && doll != c.length - 1) {
                    String projname = new String(c, 0, doll);
                    if (Debug.rs.enabled()) Debug.rs.println("RsSectionSpec.getProjectMatches: ",
                            projname,
                            " (latin=" + i18nUtil.isBasicLatin(projname) + ")");


                    TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> matches =
                            lookup.listdata.getProjectMatches(
                                    projname,
                                    null,
                                    null,
                                    false
                            );

                    int sz = matches.size();
                    Debug.rs.println("RsSectionSpec.getProjectMatches: matches=", matches);

                    // When no project matches, the token is left unclaimed.
                    if (sz == 0) {
                        break;
                    }

                    RsSectionSpec rss = new RsSectionSpec(curToken);
                    TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.Iterator iter =
                            matches.begin();

                    // A new sid object is filled on each pass and added, so every ambiguity
                    // holds its own project. The loop stops early at an exact
                    // match, score 100.
                    while (iter.isValid()) {
                        TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
                        String fullProject = cur.getItem().key;

                        sid = new RsSectionID();
                        sid.type = RsSectionID.NEWSPAGE;
                        sid.project = fullProject;
                        sid.id = new String(c, doll + 1, c.length - doll - 1);

                        rss.ambiguities.addElement(sid);

                        if (cur.getScore() == 100) {
                            break;
                        }

                        iter.next();
                    }
                    ret = 1;
                    lookup.tokenVec.addElement(rss);
                }
        }
        return ret;
    }

    protected int processBatch(int tokenNum, RsLookup lookup) {
        RsSectionID sid = get();
        // A NEWSPAGE section without a project falls back to the lookup's default project before
        // the parameters are written.
        if (sid.type == RsSectionID.NEWSPAGE && sid.project == null) {
            sid.project = lookup.getDefaultProjectName();
        }
        lookup.mods.setParam("section", sid.toString());
        lookup.mods.setParam("type", "section");
        if (sid.type == RsSectionID.NEWSPAGE && sid.project != null) {
            lookup.mods.setParam("proj", sid.project);
        }
        lookup.entry.section = sid;
        return 1;
    }

    /**
     * URL modification applies exactly the same parameters and entry update as processBatch.
     */
    protected int modifyURL(int tokenNum, RsLookup lookup) {
        return processBatch(tokenNum, lookup);
    }
}
