package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;
import tsi.util.i18nUtil;

/** 
 This class represents the RS of a section-supported concept for the system.
*/
public class RsSectionSpec extends RsToken<RsSectionID>
{
    // constructors
    
    private RsSectionSpec(String text) {
        this.text = text;
    }

    /**
     * Assumes parse added at least one ambiguity. The first one is used.
     */
    protected RsSectionID get() {
        return ambiguities.elementAt(0);
    }


    // implementation of superclass methods

    public String getGenericRsText(RsStringMapper mapper) {
        String ret = null;
        
        // see if we can generify it
        if (ambiguities.size() == 1) {
            ret = get().getGenericRsText(mapper);
        }
        
        // Falls back to the typed text when the section is ambiguous or cannot be made generic.
        return (ret != null ? ret : text);
    }

    /**
     * Accepts "*$id" as a frontpage section, or "project$id" when the project prefix matches a
     * known project. Returns 1 when a token is added and 0 otherwise.
     */
    protected static int parse(int tokenNum, String curToken, char[] c,RsLookup lookup) {
        RsSectionID sid = new RsSectionID();
        int ret = 0;

        switch (c[0]) {
        // FRONT PAGE SECTIONS
            case RsSectionID.ID_FRONTPAGE_SCOPE_CHAR:
                // Needs at least one id character after "*$". A bare "*$" is rejected.
                if ((c.length > 2) && (c[1]=='$')) {
                    sid.type = RsSectionID.SupportedType.FRONTPAGE;
                    sid.id = new String(c,2,c.length-2);
                    ret = 1;
                    // valid RS string
                    RsSectionSpec rss = new RsSectionSpec(curToken);
                    rss.ambiguities.addElement(sid);
                    lookup.tokenVec.addElement(rss);
                }
                break;
            
            default:
                // NEWSPAGE SECTIONS
                {
                    // see if we have a project$id
                    int doll = curToken.indexOf('$');
                    // Rejects tokens with no "$" or ending in "$", so the id is never empty. A
                    // leading "$" gives an empty project name for matching.
                    if (doll != -1 && doll != c.length - 1) {
                        String projname = new String(c,0,doll);
                        if (Debug.rs.enabled()) {
                            Debug.rs.println("RsSectionSpec.getProjectMatches: ", projname, " (latin=" + i18nUtil.isBasicLatin(projname) + ")");
                        }
                        // see if we have matched any project name first
                        TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> matches = lookup.listdata.getProjectMatches(
                            projname, 
                            null, 
                            null, 
                            false
                        );
                        int sz = matches.size();
                        Debug.rs.println("RsSectionSpec.getProjectMatches: matches=", matches);
                        
                        if (sz != 0) {
                            // this looks like a newspage section
                            RsSectionSpec rss = new RsSectionSpec(curToken);
        
                            // iterator over matches and look for scores of 100
                            TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.TsiIterator iter = matches.begin();
                            // Every match scored before the first score of 100 becomes an
                            // ambiguity, and the exact match is added too before the loop stops.
                            while (iter.isValid()) {
                                // get the current entry
                                TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur = iter.current();
                                
                                // set the full project name of this RS item
                                String fullProject = cur.getItem().key;
                                
                                // create as NEWSPAGE and setup the data
                                RsSectionID match = new RsSectionID();
                                match.type = RsSectionID.SupportedType.NEWSPAGE;
                                match.project = fullProject;
                                match.id = new String(c,doll+1,c.length-doll-1);
                                
                                // add this RS token to our ambiguities list
                                rss.ambiguities.addElement(match);
                                
                                // if we found an exact score, no need to look further
                                if (cur.getScore() == 100) {
                                    break;
                                }
                                
                                // advance to the next match to continue our search
                                iter.next();
                            }
                            
                            // success!
                            ret = 1;
                            
                            // add this RS token to the list
                            lookup.tokenVec.addElement(rss);
                        }
                    }
                }
                break;
        }
        
        return ret;
    }

    protected int processBatch(final int tokenNum, RsLookup lookup) {
        // get the section ID
        RsSectionID sid = get();
        
        // if we're a NEWSPAGE with null project, use the default
        if (sid.type == RsSectionID.SupportedType.NEWSPAGE && sid.project == null) {
            // Fill in the default project before building the section string, so the ID includes
            // the project.
            sid.project = lookup.getDefaultProjectName();
        }
        
        // set the data on the URL
        lookup.mods.setParam("section",sid.toString());
        lookup.mods.setParam("type","section");
        if (sid.type == RsSectionID.SupportedType.NEWSPAGE && sid.project != null) {
            lookup.mods.setParam("proj",sid.project);
        }
        
        // set the data on the item
        lookup.entry.section = sid;
        
        // success
        return 1;
    }

    protected int modifyURL(final int tokenNum, RsLookup lookup)
    {
        return processBatch(tokenNum, lookup);
    }

}
