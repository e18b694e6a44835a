/*
 * Keeps label lists in three levels: project, then type within the project, then the entries of
 * that type. setList builds the levels and also records each type name in the all/system/user type
 * vectors. getTypeList and getEntryList walk down the levels, and getTypeList hides projects the
 * lookup's security may not see. The getEntryMatches, getTypeMatches and getProjectMatches methods
 * score one level against a probe element with prefix scorers. searchLabels matches search tokens
 * against project names and "project:type:entry" strings. copy rebuilds a new instance by
 * replaying setList.
 */
package tsi.rs;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Iterator;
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
 * Contains the heirarichal list function data stored by project
 */
public class RsListData
{

   /** The score of an exact match */
   public static final int EXACT_MATCH = 100;


   /**
    * One static searcher is shared by every instance; search() is its only use here.
    */
   protected static Search search_ = new BasicSearch();

   /** guaranteed never to be null, but will have no data in it in the
       worst case scenario. */

   private TsiFastSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>  projectLists_ = new TsiFastSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>(20);

   /**
    * These vectors are only ever inserted into, by setList, so they collect every type name seen
    * so far. Each type also goes into exactly one of the system or user vectors.
    */
   private TsiSortedStringVector allTypes_ = new TsiSortedStringVector(false, 20);
   private TsiSortedStringVector sysTypes_ = new TsiSortedStringVector(false, 20);
   private TsiSortedStringVector usrTypes_ = new TsiSortedStringVector(false, 20);

   /**
    * Returns a vector of types which have been defined.
    */
   protected TsiSortedStringVector getAllTypes()
   {
      return allTypes_;
   }


   /**
    * Returns a vector of system types which have been defined.
    */
   protected TsiSortedStringVector getSystemTypes()
   {
      return sysTypes_;
   }


   /**
    * Returns a vector of user types which have been defined.
    */
   protected TsiSortedStringVector getUserTypes()
   {
      return usrTypes_;
   }


   /**
    * Insert the given list into the list data.
    */
   protected void setList(String                  project,
                          String                  type,
                          String                  typeAxis,
                          List<RsListEntry>       list,
                          boolean                 projActive)
   {

      // The type is recorded before the project is touched, so the type vectors grow even when
      // this call only replaces an existing entry list.
      allTypes_.insert(type);
      if (RsProcessor.isSystemType(type)) sysTypes_.insert(type);
      else usrTypes_.insert(type);

      // The probe element carries a null list and the caller's active flag; i.current() below is
      // the element the iterator lands on after the insert.
      TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.Iterator i =
         projectLists_.insert(new RsListDataElement<RsListDataElement<RsListEntry>>(project, null, projActive)); 
                                      
      RsListDataElement<RsListDataElement<RsListEntry>> projElem = i.current();
      // A null list marks the element just built above, so it gets a new type vector and keeps
      // projActive from its constructor. An element that already has a list keeps it, and only its
      // active flag is refreshed to projActive.
      if (projElem.list == null)
         projElem.list = new TsiFastSortedVector<RsListDataElement<RsListEntry>>(10);
      else
         projElem.active = projActive;
                                  
      TsiSortedVector<RsListDataElement<RsListEntry>> typeList =
         projElem.list;

      if (typeList == null)
         throw new RuntimeException("assertions don't work");

      // if it's empty, fill in the standard type names

      if (typeList.isEmpty())
         for (int x = 0; x < RsProcessor.TYPE_NAMES.length; x++)
            typeList.insert(new RsListDataElement<RsListEntry>(RsProcessor.TYPE_NAMES[x], "cat", null));

      // A new project's type vector is first seeded with every RsProcessor.TYPE_NAMES entry, using
      // type axis "cat" and a null list. After that the requested type is inserted, and its entry
      // list is replaced below on every call. Setting the same project and type twice therefore
      // leaves only the second list.
      TsiSortedVector<RsListDataElement<RsListEntry>>.Iterator i2 =
         typeList.insert(new RsListDataElement<RsListEntry>(type, typeAxis, null));

      //insert new vector

      i2.current().list = new TsiFastSortedVector<RsListEntry>(list);

      if (Debug.rs.enabled())
         Debug.rs.println("added vector: " + i2.current().list);

   }

   /**
    * Returns a reference to the appropriate recursive list data.
    * Returns null if the desired data doesn't exist.
    */
   protected TsiSortedVector<RsListDataElement<RsListEntry>> getTypeList(String project,
                                                                         User_ user,
                                                                         RsLookup lookup)
   {
      //find existing entry downLevelList

      TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.Iterator i =
         projectLists_.search(new RsListDataElement<RsListDataElement<RsListEntry>>(project, null));

      // An unknown project and a project the user may not see both return null, so callers cannot
      // tell the two apart.
      if (i.isValid())
      {
         RsListDataElement<RsListDataElement<RsListEntry>> elem = i.current();

         // Check for inaccessible projects

         if (user != null)
         {
            boolean canSee = false;

            // The visibility check runs only when a user is given. A null lookup, or a lookup with
            // the top bit of parseFlags set, sees every project.
            if (
                lookup == null ||
                (lookup.parseFlags & 0x80000000) != 0)
            {
               canSee = true;
            }
            else
            {
               Project_ proj = Engine.atoms.getProject(elem.key);

               // Mode 1 uses the see-labels check unless the batch tester is running. Every other
               // case uses the stricter read-labels check.
               if (lookup.mode == 1
                   && !RsBatchTester.RUNNING)
               {
                  canSee = lookup.security.checkSeeLabelsQ(proj);
               }
               else
               {
                  canSee = lookup.security.checkReadLabelsQ(proj);
               }
            }

            if (!canSee)
               return null;
         }

         return elem.list;
      }

      return null;
   }

   /**
    * Return a references to the specific entry list data requested.
    * Returns null if the desired data doesn't exist.
    */
   protected TsiSortedVector<RsListEntry> getEntryList(String project,
                                                       String type,
                                                       User_ user,
                                                       RsLookup lookup)
   {
      TsiSortedVector<RsListDataElement<RsListEntry>> typeList =
         getTypeList(project, user, lookup);

      // The project's visibility check has already run inside getTypeList, so a null here covers
      // both a missing project and a hidden one.
      if (typeList == null) return null;

      // find entry list

      TsiSortedVector<RsListDataElement<RsListEntry>>.Iterator i =
         typeList.search(new RsListDataElement<RsListEntry>(type, null));

      // The type probe compares by the upper-cased key with spaces removed, so a different case or
      // different spacing still finds the type.
      if (!i.isValid())
         return null;

      return i.current().list;
   }


   /**
    * Get a generic search results record for property list entries.
    * match scores are calculated.
    */
   protected TsiScoredVector<RsListEntry> getEntryMatches(String proj,
                                                          String type,
                                                          String cat,
                                                          User_ user,
                                                          RsLookup lookup)
   {
      return getEntryMatches(proj, type, cat, user, lookup, false);
   }


   /**
    * Get a generic search results record for property list entries.
    * match scores are calculated.
    * requireExact is used to specify if an exact match is required.
    */
   protected TsiScoredVector<RsListEntry> getEntryMatches(String project,
                                                          String type,
                                                          String cat,
                                                          User_ user,
                                                          RsLookup lookup,
                                                          boolean requireExact)
   {
      if (Debug.rs.enabled())
         Debug.rs.println("getEntryMatches: p=" + project + " t=" + type + " c=" + cat);

      // get vector
      TsiSortedVector<RsListEntry> catlist = getEntryList
         (project, type, user, lookup);

      // if not a vector containing this cat, return
      if (catlist == null)
         return new TsiScoredVector<RsListEntry>(1);

      // Entries are scored against a probe entry named cat. System types, or callers that set
      // requireExact, get the exact scorer instead of prefix scoring. A missing list gives an
      // empty scored vector rather than null, so callers can always call size() and
      // getBestScore().
      TsiScoredVector<RsListEntry> ret = catlist.genScoreList(RsListEntryPrefixScorer.get(requireExact || RsProcessor.isSystemType(type)), new RsListEntry(cat, true));

      if (Debug.rs.enabled())
         Debug.rs.println("getEntryMatches: returning " + ret + " (best=" + ret.getBestScore() + ")");

      return ret;
   }

   protected RsProjectTypeValue findExactMatch(String project,
                                               String type,
                                               String value,
                                               User_ user,
                                               RsLookup lookup)
   {
      TsiScoredVector<RsListEntry> v = getEntryMatches(project, type, value, user, lookup, true);
      // The exact scorer is forced on, and any best score other than EXACT_MATCH (100) counts as
      // no match. On success the result takes the stored name at index 0, not the caller's value.
      if (v.size() == 0 || v.getBestScore() != EXACT_MATCH)
         return null;
      else
         return new RsProjectTypeValue(project, type, v.elementAt(0).getItem().getName());
   }

   /**
    * Wraps the field-based overload, so the same visibility and exact-match rules apply.
    */
   protected RsProjectTypeValue findExactMatch(RsProjectTypeValue ptv, User_ user, RsLookup lookup)
   {
      return findExactMatch(ptv.projectName, ptv.type, ptv.value, user, lookup);
   }

   /**
    * Get a generic search results record for types.
    * match scores are calculated.
    */
   protected TsiScoredVector<RsListDataElement<RsListEntry>> getTypeMatches
      (String                  proj,
       String                  type,
       User_                   user,
       RsLookup                lookup)
   {
      // get vector
      TsiSortedVector<RsListDataElement<RsListEntry>> typeList = getTypeList
         (proj, user, lookup);

      // if not a vector containing this type, return
      if (typeList == null)
      {
         // An empty result stands in for a missing or hidden project, as in getEntryMatches.
         return new TsiScoredVector<RsListDataElement<RsListEntry>>(1);
      }

      // Scores every type of the project against a probe named type; no entries are looked at.
      return typeList.genScoreList(RsListTypePrefixScorer.get(RsListEntry.class),
                                   new RsListDataElement<RsListEntry>(type, null));
   }

   /**
    * Get a generic search results for projects.
    * Match scores are calculated.
    */
   protected TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>>  getProjectMatches
      (String proj,
       User_ user,
       RsLookup lookup,
       boolean activeOnly)
   {
      TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> ret;

      // The query "?" does not search projectLists_. It lists every project named by
      // lookup.url.getProj(3), each with the same score of 1, whether or not list data exists for
      // it.
      if (proj.equals(String.valueOf('?')))
      {
         // Create result for all projects

         int score = 1;
         ret = new TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>>(4);
         String projs = lookup.url.getProj(3);
         ArrayList<String> projlist = new ArrayList<String>();
         NativeTypeConversion.stringToList(projs, projlist);
         Iterator<String> iter = projlist.iterator();
         while (iter.hasNext())
         {
            String str = iter.next();
            ret.insert(new TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>(score, new RsListDataElement<RsListDataElement<RsListEntry>>(str, null)));
         }
      }
      else
      {
         // The activeOnly flag travels inside the probe element's active field, so the scorer can
         // read it from there.
         ret = projectLists_.genScoreList(RsListDataPrefixScorer.get(RsListEntry.class), new RsListDataElement<RsListDataElement<RsListEntry>>(proj, null,
                                                                                                                            activeOnly));
      }

      // Check for inaccessible projects

      if (ret != null)
      {
         ArrayList<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>
            data = ret.data();

         int sz = data.size();
         for (int i = 0; i < sz; i++)
         {
            String curproj = data.get(i).getItem().key;
            
            boolean canSee = false;

            if (lookup == null)
            {
               canSee = true;
            }
            else
            {
               // A project is kept when the batch tester is running, when the top bit of
               // parseFlags is set, or when checkAccessQ passes. This check is separate from the
               // see/read checks in getTypeList.
               canSee = RsBatchTester.RUNNING
                  || ((lookup.parseFlags & 0x80000000) != 0)
                  || lookup.security.checkAccessQ
                  (Engine.atoms.getProject(curproj));
            }
            
            if (!canSee)
            {
               // Removing shifts later entries down, so i and sz are both lowered to recheck the
               // same index. For example, removing index 2 of 5 makes the old index 3 the new
               // index 2, and the loop visits it next with sz now 4.
               data.remove(i);
               i--;
               sz--;
            }
         }
      }

      return ret;
   }

   protected TsiScoredVector<RsProjectTypeValue> searchLabels
      (SearchToken[] searchtokens,
       RsLookup lookup)
   {
      // define vectors

      TsiSortedVector<RsListEntry> curlist = null;

      int curScore = 0;

      TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> curResults = null;

      // Will hold the return data

      TsiScoredVector<RsProjectTypeValue> ret =
         new TsiScoredVector<RsProjectTypeValue>(10); 

      RsListEntry searchEntry = new RsListEntry("", true);

      searchEntry.searchtokens = searchtokens;

      RsListDataElement<RsListDataElement<RsListEntry>> searchElem =
         new RsListDataElement<RsListDataElement<RsListEntry>>("", null);

      searchElem.searchtokens = searchtokens;

      // First pass: RsProjectScorer scores the project names themselves against the tokens carried
      // by searchElem.
      curResults = projectLists_.genScoreList
         (RsProjectScorer.get(RsListEntry.class), searchElem);

      {
         TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.Iterator x =
            curResults.begin();

         while (x.isValid())
         {
            TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> entry =
               x.current();

            String curProj = entry.getItem().getName();

            // A project match is kept only if the project is active and visible to lookup.user. It
            // is stored as a project-only value whose type, axis and entry are null. The default
            // project is stored with a null name.
            if (entry.getItem().isActive()
                && getTypeList(curProj, lookup.user, lookup) != null)
            {
               ret.insert(new TsiScoredEntry
                          <RsProjectTypeValue>
                          (entry.getScore(), new RsProjectTypeValue
                           (((curProj.equals(lookup.getDefaultProjectName()))
                             ? null : curProj),
                            null, null, null)));
            }
            
            x.next();
         }
      }

      // Second pass: every active project, every type and every open entry are matched as one
      // "project:type:entry" string. The results are added to the same vector as the project-only
      // matches.
      TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.Iterator i =
         projectLists_.begin();
      
      while (i.isValid())
      {
         String curProj = i.current().key;

         if (!i.current().isActive())
         {
            i.next();
            continue;
         }


         TsiSortedVector<RsListDataElement<RsListEntry>>.Iterator j =
            i.current().list.begin();
      
         while (j.isValid())
         {
            String curType = j.current().key;
            String curTypeAxis = j.current().typeAxis;

            // Going through getEntryList applies the visibility check again for each type; a
            // hidden project gives null and is skipped. The seeded types with no list also return
            // null.
            curlist = getEntryList(curProj, curType, lookup.user, lookup);

            if (curlist != null)
            {
               TsiSortedVector<RsListEntry>.Iterator k =
                  curlist.begin();

               while (k.isValid())
               {
                  String curEntry = ((RsListEntry)k.current()).getName();
                  // Only entries that report isOpen() are searched.
                  if (((RsListEntry)k.current()).isOpen())
                  {
                     curScore = search(curProj + ":" + curType + ":" + curEntry,
                                       searchtokens);

                     // A zero score means no match. Any other score is kept with the type's axis,
                     // and the default project's name is again replaced by null.
                     if (curScore != 0)
                        ret.insert(new TsiScoredEntry
                                   <RsProjectTypeValue>
                                   (curScore, new RsProjectTypeValue
                                    (((curProj.equals(lookup.getDefaultProjectName()))
                                      ? null : curProj),
                                     curType, curTypeAxis, curEntry)));
                  }

                  k.next();
               }
            }
            
            j.next();
         }
         
         i.next();
      }      
      
      return ret;
   }

   /**
    * Returns a copy of the data.
    */
   protected RsListData copy()
   {
      // The copy is filled by replaying setList, so its type vectors and active flags are built
      // the same way as the original's.
      RsListData ret = new RsListData();
      TsiSortedVector<RsListDataElement<RsListDataElement<RsListEntry>>>.Iterator i = null;
      TsiSortedVector<RsListDataElement<RsListEntry>>.Iterator j = null;
      String curProj = null;
      String curType = null;
      String curTypeAxis = null;
      boolean projActive = false;

      for (i = projectLists_.begin(); i.isValid(); i.next())
      {
         curProj = i.current().key;
         projActive = i.current().isActive();
         for (j = i.current().list.begin(); j.isValid(); j.next())
         {
            curType = j.current().key;
            curTypeAxis = j.current().typeAxis;

            // A null list marks a type that was only seeded from TYPE_NAMES. Skipping it is
            // harmless, because setList seeds the same names again in the copy.
            if (j.current().list == null)
               continue;

            if (Debug.rs.enabled())
               Debug.rs.println
                  ("RsListData::copy():  Adding data from project=" + curProj +
                   " type=" + curType + " typeAxis=" + curTypeAxis + ".");
            ret.setList(curProj, curType, curTypeAxis, j.current().list.data(),
                        projActive);
         }
      }

      return ret;
   }

   protected static int search(String content, SearchToken[] searchtokens)
   {
      // Matches use ":" as the separator, which fits the "project:type:entry" strings built in
      // searchLabels.
      return search_.search(content, searchtokens, 72, ":");
   }


} // RsListData
