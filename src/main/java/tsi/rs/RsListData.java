/*
 * Keeps label lists indexed as project, then type, then sorted entries, and answers lookups and
 * scored matches over them. setList is the only writer: it records the type name in the all,
 * system and user type sets and creates or updates the project and type elements. getTypeList
 * applies the label permission checks that getEntryList, the entry and type match methods and
 * searchLabels rely on. getProjectMatches filters with its own access check. Scoring is left to
 * the prefix scorers over the sorted vectors, and copy builds a new instance by replaying setList
 * for each stored list.
 */
package tsi.rs;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.List;

import tsi.search.BasicSearch;
import tsi.search.Search;
import tsi.search.SearchToken;
import tsi.util.TsiFastSortedVector;
import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedStringVector;
import tsi.util.TsiSortedVector;

/**
 * The wrapper for all the list data.
 * Container for all the vectors that contain list.
 * Basically we have project -> type -> list
 */
public class RsListData
{
    /**
     * findExactMatch accepts a result only when its best score equals this value;
     * RsListDataPrefixScorer.prefixCompare returns it for a full, equal-length match without '*'.
     */
    public static final int EXACT_MATCH = 100;

    /**
     * Shared by every instance through the static search method, which searchLabels uses to rank
     * each project:type:entry string.
     */
    protected static Search search_ = new BasicSearch();
    
    // project -> type -> list
    private final TsiFastSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>> projectLists_;
    /**
     * Every type name passed to setList goes in here. sysTypes_ and usrTypes_ split the same names
     * by RsProcessor.isSystemType, so each name lands in exactly one of them. Nothing in this
     * class removes names.
     */
    private final TsiSortedStringVector allTypes_;
    private final TsiSortedStringVector sysTypes_;
    private final TsiSortedStringVector usrTypes_;


    /**
     * All four vectors start empty; projects and types appear only through setList.
     */
    public RsListData()
    {
        projectLists_ = new TsiFastSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>> (20);
        allTypes_ = new TsiSortedStringVector(false,20);
        sysTypes_ = new TsiSortedStringVector(false,20);
        usrTypes_ = new TsiSortedStringVector(false,20);
    }

    /**
     * Returns the stored vector itself, so callers see names added by later setList calls; the
     * same holds for the two getters below.
     */
    protected TsiSortedStringVector getAllTypes()
    {
        return allTypes_;
    }
    
    protected TsiSortedStringVector getSystemTypes()
    {
        return sysTypes_;
    }
    
    protected TsiSortedStringVector getUserTypes()
    {
        return usrTypes_;
    }
    
    /**
     * Set project/type list
     */
    protected void setList(String project, String type, String typeAxis, List<RsListEntry> list, boolean projActive)
    {
        // store all types
        allTypes_.insert(type);
        
        // store system and user types
        if (RsProcessor.isSystemType(type))
        {
            sysTypes_.insert(type);
        }
        else
        {
            usrTypes_.insert(type);
        }
        
        // find appropriate project
        TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.TsiIterator i = projectLists_.insert(new RsListDataElement<RsListDataElement<RsListEntry>>(project, null, projActive));
		// insert yields an iterator on the element with this project key. That is either the fresh
		// one built here, with a null list and projActive, or the one already stored, which is why
		// the null check below tells the two cases apart.
		RsListDataElement<RsListDataElement<RsListEntry>> projElem = i.current();
		if (projElem.list == null) //does not already exist
		{
			projElem.list = new TsiFastSortedVector<RsListDataElement<RsListEntry>>(10);
		}
		else //already exists, just update active flag
		{
			// Only an existing project needs the flag set, because a new element got projActive
			// from its constructor; the latest setList call for a project therefore decides
			// whether it is active.
			projElem.active = projActive;
		}
		TsiSortedVector<RsListDataElement<RsListEntry>> typeList = projElem.list;
		
		
		// The type vector is empty only on the first call for a project, so each LabelType is
		// seeded once as a type with axis "cat" and a null entry list. getTypeMatches can find
		// those seeded types, but they give getEntryList a null list, and copy and searchLabels
		// skip them.
		if (typeList.isEmpty()) {
			//insert all defined LabelType objects as 'cat' category (defined typeAxis)
			
			for(LabelType labelType: LabelType.values()) {
				typeList.insert(new RsListDataElement<RsListEntry>(labelType.getName(), "cat", null));
			}
		}
        
        // add Vector<String> to typeList
        TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator i2 = typeList.insert(new RsListDataElement<RsListEntry>(type, typeAxis, null));
        // The entry vector is rebuilt from list on every call, so calling again for the same
        // project and type replaces its entries; a seeded LabelType name first gets a list here.
        i2.current().list = new TsiFastSortedVector<RsListEntry>(list);
        
        if (Debug.rs.enabled())
        {
            Debug.rs.println("added vector: " + String.valueOf(i2.current().list));
        }
    }
    
    /**
     * Get list of types given project. Null if none found or not visible.
     */
    TsiSortedVector<RsListDataElement<RsListEntry>> getTypeList(String project, User_ user, RsLookup lookup)
    {
        boolean canSee;
        // The probe element carries only the project key, which is what search matches on.
        TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.TsiIterator i = projectLists_.search(new RsListDataElement<RsListDataElement<RsListEntry>>(project, null));
        if (i.isValid())
        {
            RsListDataElement<RsListDataElement<RsListEntry>> elem = i.current();

            // With no user, no permission check is made and the list is returned for any stored
            // project.
            if (user != null)
            {
                // README:
                // make sure that user actually has rights to see these labels or not!

                if ((lookup != null) && ((lookup.parseFlags & 0x80000000) == 0))
                {
                    Project_ proj = Engine.atoms.getProject(elem.key);
                    // Lookup mode 1 outside batch-test runs uses the see-labels check; every other
                    // mode, and any batch-test run, uses the read-labels check.
                    if ((lookup.mode == 1) && (!RsBatchTester.RUNNING))
                    {
                        canSee = lookup.security.checkSeeLabelsQ(proj);
                    }
                    else
                    {
                        canSee = lookup.security.checkReadLabelsQ(proj);
                    }
                }
                else
                {
                    canSee = true;
                }
                if (!canSee) return null;
            }

            // The stored vector itself is returned, so a caller that changes it changes this data.
            return i.current().list;
        }
        return null;
    }

    /**
     * Get List of entries given project and type. 
     */
    protected TsiSortedVector<RsListEntry> getEntryList(String project, String type, User_ user, RsLookup lookup)
    {
        // Null means the project is unknown or its labels are hidden from this user; callers
        // cannot tell the two apart.
        TsiSortedVector<RsListDataElement<RsListEntry>> typeList = getTypeList(project, user, lookup);
        if (typeList == null)
        {
            return null;
        }
        
        TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator i = typeList.search(new RsListDataElement<RsListEntry>(type, null));
        // Null when the project has no such type. A seeded LabelType type that never got a list
        // also yields null, through its null list.
        if (!i.isValid())
        {
            return null;
        }
        
        return i.current().list;
    }
    
    /**
     * Returns track closeness+percentage of items.
     */
    protected TsiScoredVector<RsListEntry> getEntryMatches(String proj, String type, String cat, User_ user, RsLookup lookup)
    {
        return getEntryMatches(proj,type,cat,user,lookup,false);
    }
    
    protected TsiScoredVector<RsListEntry> getEntryMatches(String proj, String type, String cat, User_ user, RsLookup lookup, boolean requireExact)
    {
        if (Debug.rs.enabled())
        {
            Debug.rs.println("getEntryMatches: p=" + proj + " t=" + type + " c=" + cat);
        }
        
        TsiSortedVector<RsListEntry> catlist = getEntryList(proj, type, user, lookup);
        
        if (catlist == null)
        {
            // An empty scored vector rather than null, so callers such as findExactMatch can call
            // isEmpty and getBestScore without a null check.
            return new TsiScoredVector<RsListEntry>(1);
        }
        
        // The entry scorer is asked for its exact form when the caller requires it or the type is
        // a system type; the pattern is an open entry built from cat.
        TsiScoredVector<RsListEntry> ret = catlist.genScoreList(RsListEntryPrefixScorer.get((requireExact || RsProcessor.isSystemType(type))), new RsListEntry(cat, true));
        
        if (Debug.rs.enabled())
        {
            Debug.rs.println("getEntryMatches: returning " + ret + " (best=" + ret.getBestScore() + ")");
        }
        
        return ret;
    }

    /**
     * Return found at 100% hit otherwise null.
     */
    protected RsProjectTypeValue findExactMatch(String project, String type, String value, User_ user, RsLookup lookup)
    {
        TsiScoredVector<RsListEntry> v = getEntryMatches(project, type, value, user, lookup, true);
        // A hit counts only when the best score is exactly EXACT_MATCH. The value returned is the
        // first scored entry's stored name, not the value passed in, so the result carries the
        // list's own spelling.
        if (!v.isEmpty() && (v.getBestScore() == EXACT_MATCH))
        {
            return new RsProjectTypeValue(project, type, v.elementAt(0).getItem().getName());
        }
        return null;
    }

    /**
     * Return found at 100% hit otherwise null.
     */
    protected RsProjectTypeValue findExactMatch(RsProjectTypeValue ptv, User_ user, RsLookup lookup)
    {
        // Only the project name, type and value of ptv take part in the lookup.
        return findExactMatch(ptv.projectName, ptv.type, ptv.value, user, lookup);
    }

    /**
     * Returns track closeness of items.
     */
    TsiScoredVector<RsListDataElement<RsListEntry>> getTypeMatches(String proj, String type, User_ user, RsLookup lookup)
    {
        TsiSortedVector<RsListDataElement<RsListEntry>> typeList = getTypeList(proj, user, lookup);
        if (typeList == null)
        {
            return new TsiScoredVector<RsListDataElement<RsListEntry>>(1);
        }

        // RsListTypePrefixScorer demands an exact match when the stored type is a system type, so
        // a system type is never returned with the partial score 1.
        return typeList.genScoreList(RsListTypePrefixScorer.get(RsListEntry.class), new RsListDataElement<RsListEntry>(type, null));
    }

    /**
     * Returns track closeness of items.
     */
    TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> getProjectMatches(String proj, User_ user, RsLookup lookup, boolean activeOnly)
    {
        TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> ret;
        
        // A project of "?" skips scoring. The names come from lookup.url.getProj(3) and each gets
        // score 1. lookup must be non-null on this path, since it is read without a check.
        if (proj.equals("?"))
        {
            int score = 1;
            ret = new TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>>(4);
            String projs = lookup.url.getProj(3);
            ArrayList<String> projlist = new ArrayList<String>();
            NativeTypeConversion.stringToList(projs, projlist);
            for(String str : projlist)
            {
                ret.insert(new TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>(score, new RsListDataElement<RsListDataElement<RsListEntry>>(str, null)));
            }
        }
        else
        {
            // The probe's active flag is activeOnly, and RsListDataPrefixScorer scores 0 for an
            // inactive project when that flag is true, so activeOnly drops inactive projects to
            // zero.
            ret = projectLists_.genScoreList(RsListDataPrefixScorer.get(RsListEntry.class), new RsListDataElement<RsListDataElement<RsListEntry>>(proj, null, activeOnly));
        }
        if ( ret != null )
        {
        	ArrayList<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>> data = ret.data();
        	int sz = data.size();
        	// Entries the user cannot access are removed from data in place. Stepping i and sz
        	// back after a removal keeps the next entry, which shifts into slot i, from being
        	// skipped. For example, with three entries and the first removed, i goes to -1 then 0,
        	// and sz to 2.
        	for (int i=0; i<sz; ++i) 
        	{
        		// delete from list that we cannot access!
        		String curproj = data.get(i).getItem().key;
       			
        		boolean canSee;
       			if (lookup == null)
       			{
       				canSee = true;
       			}
       			else
       			{
       				// Access is granted outright during batch-test runs or when bit 0x80000000 of
       				// parseFlags is set; otherwise the project's access check decides, and a null
       				// lookup grants access to every project.
       				canSee = RsBatchTester.RUNNING || ((lookup.parseFlags & 0x80000000) != 0) ||
       			     lookup.security.checkAccessQ(Engine.atoms.getProject(curproj));
       			}
       			if (!canSee) 
       			{
       				data.remove(i);
        			--i;
        			--sz;
        		}
        	}
        }
        return ret;
    }

    // search all labels  /////////////////
    protected TsiScoredVector<RsProjectTypeValue> searchLabels(SearchToken[] searchtokens, RsLookup lookup)
    {
        // first search entire project names
        // note this is a different form scoring, so separately done
        TsiScoredVector<RsProjectTypeValue> ret = new TsiScoredVector<RsProjectTypeValue>(10);
        // The probes have empty names and hold the tokens, so the project scoring below works from
        // the tokens rather than from a pattern string.
        RsListEntry searchEntry = new RsListEntry("", true);
        searchEntry.searchtokens = searchtokens;
        RsListDataElement<RsListDataElement<RsListEntry>> searchElem = new RsListDataElement<RsListDataElement<RsListEntry>>("", null);
        searchElem.searchtokens = searchtokens;//add search tokens to all elements
        TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> curResults =
            projectLists_.genScoreList(RsProjectScorer.get(RsListEntry.class), searchElem);
        
        TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.TsiIterator x = curResults.begin();
        
        while (x.isValid())
        {
            TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> se = x.current();
            String curProj = se.getItem().getName();
            // A project hit is kept only if the project is active and getTypeList lets this user
            // see it. lookup must be non-null because lookup.user is read. Hits in the default
            // project are reported with a null project name, here and in the entry pass below.
            if (se.getItem().isActive() && getTypeList(curProj, lookup.user, lookup) != null)
            {
            	ret.insert(new TsiScoredEntry<RsProjectTypeValue>(se.getScore(),
            			new RsProjectTypeValue(curProj.equals(lookup.getDefaultProjectName())?null:curProj,null,null,null)));
            }
            x.next();
        }
        
        // The second pass scores each open entry of every active project, so one result list mixes
        // project-level and entry-level scores.
        TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.TsiIterator i = projectLists_.begin();
        while (i.isValid())
        {
            String curProj = i.current().key;
            if (i.current().isActive())
            {
	            TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator j = i.current().list.begin();
	            while (j.isValid())
	            {
	                String curType = j.current().key;
	                String curTypeAxis = j.current().typeAxis;
	                
	                // getEntryList repeats the permission check for each type and returns null for
	                // seeded LabelType types, which are then skipped.
	                TsiSortedVector<RsListEntry> curlist =
	                    getEntryList(curProj, curType, lookup.user, lookup);
	                if (curlist != null)
	                {
	                    TsiSortedVector<RsListEntry>.TsiIterator k = curlist.begin();
	                    while (k.isValid())
	                    {
	                        String curEntry = k.current().getName();
	                        if (k.current().isOpen())
	                        {
	                            // For example, project Dev, type Status and entry Open are
	                            // searched as "Dev:Status:Open"; a score of 0 means no match and
	                            // adds nothing.
	                            int curScore = search(curProj + ":" + curType + ":" + curEntry, searchtokens);
	                            if (curScore != 0)
	                            {
	                                ret.insert(new TsiScoredEntry<RsProjectTypeValue>(curScore,
	                                		new RsProjectTypeValue(curProj.equals(lookup.getDefaultProjectName())?null:curProj, 
	                                				curType, curTypeAxis, curEntry)));
	                            }
	                        }
	                        k.next();
	                    }
	                }
	                j.next();
	            }
            }
            i.next();
        }
        
        return ret;
    }

    /**
     * The copy's type-name sets are refilled by the same setList calls, so they hold the name of
     * every type that had a list.
     */
    protected RsListData copy()
    {
        RsListData ret = new RsListData();
        TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.TsiIterator i = projectLists_.begin();
        while (i.isValid())
        {
            String curProj = i.current().key;
            boolean projActive = i.current().isActive();
            TsiSortedVector<RsListDataElement<RsListEntry>>.TsiIterator j = i.current().list.begin();
            while (j.isValid())
            {
                String curType = j.current().key;
                String curTypeAxis = j.current().typeAxis;
                if (j.current().list == null)
                {
                    j.next();
                    continue;
                }
                if (Debug.rs.enabled())
                {
                    Debug.rs.println("RsListData::copy():  Adding data from project=" + curProj + " type=" + curType + " typeAxis=" + curTypeAxis + ".");
                }
                // setList rebuilds the project and type structure, so the copy has the same active
                // flags and gets fresh entry vectors; the LabelType defaults, skipped above while they
                // have no list, are filled in again by setList.
                ret.setList(curProj, curType, curTypeAxis, j.current().list.data(), projActive);
                j.next();
            }
            i.next();
        }
        return ret;
    }

    // simple search ranking.
    protected static int search(String content, SearchToken[] searchtokens)
    {
        // Delegates to the shared BasicSearch with ':' as the separator, matching how searchLabels
        // joins project, type and entry.
        return search_.search(content, searchtokens, 72, ":");
    }
}
