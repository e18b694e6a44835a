/*
 * Parses a verb token into scored candidate interpretations, then applies the chosen one to
 * lookup.entry. A verb is a leading +, -, : or # (read as +:), or the word "corrects", and it must
 * be followed by a token that RsEntrySpec.parse accepts. parse runs that entry spec parse first,
 * then splits the verb at its colons. parseColonProject, parseColonType and parseColonEntry try
 * project, type and name readings of those pieces, and their candidates land in one
 * TsiScoredVector. The verb is inserted in tokenVec ahead of the entry spec. processBatch later
 * reads the first candidate and the following RsEntrySpec.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.util.TsiScoredEntry;
import tsi.util.TsiScoredVector;
import tsi.util.TsiSortedVector;

public class RsVerb extends RsToken
{
   public static final String VERB_NAME_CORRECTS="corrects";


   /**
    * Returns the number of tokens consumed: the entry spec's count plus the verb's, or 0 when the
    * token is not a verb or nothing matched. The char array passed in is replaced by one built
    * from the cleaned token.
    */
   protected static int parse(int tokenNum, String curToken,
                              char[] c, RsLookup lookup)
   {
      boolean corrects=false;
      boolean doubleColon=false;
      int firstindex=0;
      int action=99;

      // A leading # is shorthand for +:
      if (curToken.startsWith("#"))
         curToken="+"+curToken;
      curToken=curToken.replace('#',':');

      // tok is the form matched against from here on, with '"' characters removed by
      // RsColonLabel.removeCharsIgnoringEscaped.
      String tok=RsColonLabel.removeCharsIgnoringEscaped(curToken,'"');
      c=tok.toCharArray();
      // firstColon is the index of the colon where segment parsing starts. "+:x" gives 1, "+::x"
      // gives 2, ":x" gives 0 and "::x" gives 1.
      int firstColon=0;
      if (curToken.equalsIgnoreCase(VERB_NAME_CORRECTS))
         corrects=true;
      else switch (c[firstindex])
      {
      case '+':
         // Make sure we prevent anything like "+beta"
         if (firstindex+1<c.length && tok.charAt(firstindex+1)!=':')
            return 0;
         ++firstColon;
         // Is it ::?
         if (firstindex+2<c.length && c[firstindex+1]==':' && c[firstindex+2]==':')
         {
            doubleColon=true;
            ++firstColon;
         }
         action=101;
         break;
      case '-':
         // Make sure we prevent anything like "-beta"
         if (firstindex+1<c.length && tok.charAt(firstindex+1)!=':')
            return 0;
         ++firstColon;
         // Is it ::?
         if (firstindex+2<c.length && c[firstindex+1]==':' && c[firstindex+2]==':')
         {
            doubleColon=true;
            ++firstColon;
         }
         action=102;
         break;
      case ':':
         // Is it ::?
         if (firstindex+1<c.length && c[firstindex+1]==':')
         {
            doubleColon=true;
            ++firstColon;
         }
         break;
      default:
         return 0;
      }

      // A verb needs a following token to act on.
      if (tokenNum+1>=lookup.numTokens)
         return 0;
      // The size of tokenVec is recorded before the entry spec parse so the verb can later be
      // inserted in front of whatever that parse appends.
      int insert=lookup.tokenVec.size();
      int r=RsEntrySpec.parse(tokenNum+1,lookup.tokens[tokenNum+1],
                              lookup.tokens[tokenNum+1].toCharArray(),lookup);
      if (r==0) return 0;
      if (Debug.rs.enabled())
         Debug.rs.println("Parsed the next as an entry spec.");

      if (!corrects)
      {
         if (action==101)
         {
            // Add path: every candidate is checked against existing list data, and one found there
            // replaces it with score 100. A candidate not found is tagged with the action, so
            // processBatch can run the add-permission check.
            TsiScoredVector<RsProjectTypeValue> results=new TsiScoredVector<RsProjectTypeValue>(3);
            int v=parseColon(tokenNum,tok,tok.toCharArray(),firstColon,lookup,results,
                              true,doubleColon);
            int sz=results.size();
            // When parsing fails, the last token in tokenVec is dropped so the entry spec parsed
            // above is not left there without its verb.
            if (sz==0 || v==0)
            {
               lookup.tokenVec.removeLastElement();
               return 0;
            }
            RsVerb verb=new RsVerb(curToken);
            // When the best score is not -1, only the top candidate is kept; otherwise all
            // candidates are checked.
            if (results.getBestScore()!=-1)
            {
               TsiScoredEntry<RsProjectTypeValue> tse=results.elementAt(0);
               RsProjectTypeValue ptv=tse.getItem();
               RsProjectTypeValue matchingPTV=lookup.listdata.findExactMatch(ptv.projectName!=null?ptv.projectName:
                                              lookup.getDefaultProjectName(),ptv.type,ptv.value,
                                              lookup.user,lookup);
               if (matchingPTV==null)
               {
                  ptv.action=action;
                  verb.ambiguities.addElement(results.elementAt(0));
               }
               else verb.ambiguities.addElement(new TsiScoredEntry(100,matchingPTV));
            }
            else for (int i=0; i<sz; ++i)
            {
               RsProjectTypeValue ptv=(RsProjectTypeValue)(results.elementAt(i).getItem());
               RsProjectTypeValue matchingPTV=lookup.listdata.findExactMatch(ptv.projectName!=null?ptv.projectName:
                                              lookup.getDefaultProjectName(),ptv.type,ptv.value,
                                              lookup.user,lookup);
               if (matchingPTV==null)
               {
                  ptv.action=action;
                  verb.ambiguities.addElement(results.elementAt(i));
               }
               else verb.ambiguities.addElement(new TsiScoredEntry(100,matchingPTV));
            }
            if (Debug.rs.enabled())
               Debug.rs.println(results);
            lookup.tokenVec.insertElementAt(verb,insert);
            return r+v;
         }

         // Non-add path: candidates are copied as they are, without an action being set on them.
         TsiScoredVector results=new TsiScoredVector(3);
         int v=parseColon(tokenNum,tok,tok.toCharArray(),firstColon,lookup,results,
                          false,doubleColon);
         int sz=results.size();
         if (sz==0 || v==0)
         {
            lookup.tokenVec.removeLastElement();
            return 0;
         }
         if (Debug.rs.enabled())
            Debug.rs.println("results="+results);

         RsVerb verb=new RsVerb(curToken);
         for (int i=0; i<sz; ++i)
            verb.ambiguities.addElement(results.elementAt(i));
         lookup.tokenVec.insertElementAt(verb,insert);
         return r+v;
      }
      // "corrects" skips colon parsing and gets one fixed candidate with score 100, whose value is
      // the verb name.
      RsVerb verb=new RsVerb(curToken);
      verb.ambiguities.addElement(new TsiScoredEntry(100,
                                                     new RsProjectTypeValue(null,null,null,VERB_NAME_CORRECTS)));
      lookup.tokenVec.insertElementAt(verb,insert);
      return r+1;
   }


   private RsVerb(String text)
   {
      this.text=text;
      return;
   }


   /**
    * Returns the first candidate, which processBatch and the single-candidate text methods treat
    * as the chosen one.
    */
   protected RsProjectTypeValue get()
   {
      return (ambiguities.elementAt(0)).getItem();
   }


   @Override
   public String getExpandedRsText()
   {
      if (ambiguities.size()==1)
      {
         return get().toString();
      }
      else return text;
   }


   /**
    * With one candidate it prefers the mapper's label, falling back to project replacement on the
    * expanded text. With several candidates it uses the ambiguous mapping. A null result falls
    * back to the raw text.
    */
   @Override
   public String getGenericRsText(RsStringMapper mapper)
   {
      String ret;
      if (ambiguities.size()==1)
      {
         RsProjectTypeValue ptv=get();
         String token=mapper.getGenericLabel(ptv);
         if (token!=null)
            ret=token;
         else ret=RsColonLabel.getGenericRsTextReplaceProject(getExpandedRsText(),mapper);
      }
      else ret=RsColonLabel.getGenericRsTextAmbiguous(text,mapper);
      return ret!=null?ret:text;
   }


   /**
    * Requires the next token to be an RsEntrySpec and returns 2 for the verb and the entry spec
    * consumed together. A null project on the chosen candidate or on the object is filled in with
    * the default project. This changes the shared candidate in place.
    */
   protected int processBatch(int tokenNum, RsLookup lookup)
   {
      RsToken<?> t=lookup.tokenVec.elementAt(tokenNum+1);
      if (!(t instanceof RsEntrySpec))
         return 0;
      RsEntrySpec e=(RsEntrySpec)t;
      RsProjectTypeValue ptv=get();
      lookup.entry.verb=ptv;
      if (ptv.projectName==null)
         ptv.projectName=lookup.getDefaultProjectName();
      // Only candidates created on the add path carry action 101, so only they face the permission
      // check.
      if ((ptv.action==101) &&
            RsColonLabel.userFailsAddCatCheck(ptv,lookup))
      {
         throw new RsSyntaxException(lookup.formatXcp("you need permission to add categories"));
      }
      if (VERB_NAME_CORRECTS.equals(get().value))
      {
         lookup.entry.type=7;
      }
      else lookup.entry.type=3;
      lookup.entry.object=e.get();
      if (lookup.entry.object.projectName==null)
         lookup.entry.object.projectName=lookup.getDefaultProjectName();
      return 2;
   }


   protected int modifyURL(int tokenNum, RsLookup lookup)
   {
      return processBatch(tokenNum, lookup);
   }


   /* We return 1 if we can do something with the first part of the verb.
    */
   static int parseColon(int tokenNum, String curToken, char[] c, int firstColon,
                          RsLookup lookup, TsiScoredVector results, boolean isAdd,
                          boolean doubleColon)
   {
      // colon[0] is the start colon, and up to four later colon positions follow it, with -1
      // ending the list. For "+:proj:sem:foo", firstColon is 1, which gives [1, 6, 10, -1, -1].
      int[] colon=new int[5];
      colon[0]=firstColon;
      colon[1]=colon[2]=colon[3]=colon[4]=-1;
      for (int i=1; i<colon.length; ++i)
      {
         colon[i]=curToken.indexOf(':',colon[i-1]+1);
         if (colon[i]==-1) break;
      }

      // First look for project matches:
      int colproj=parseColonProject(tokenNum,curToken,c,colon,0,lookup,results,
                                    isAdd);

      int coltype=0;
      int colcat=0;
      // Without "::" the first segment is also tried as a type, and everything after the start
      // colon as a name ("proj:sem:foo"). With "::" only the project reading is used.
      if (!doubleColon)
      {
         // Is there a type specified?
         coltype=parseColonType(tokenNum,curToken,c,colon,0,null,lookup,results,isAdd);
         colcat=parseColonEntry(tokenNum,curToken,c,colon,0,null,
                                RsProcessor.TYPE_SEMANTIC,"sem",
                                lookup,results,isAdd);
      }
      if (colproj==0 && coltype==0 && colcat==0)
         return 0;
      // Could be 1, 2, or 3, so we bucket it to 1 to get one results list:
      return 1;
   }


   /* Check for a successful project parse, then for types & categories with that project.
    */
   static int parseColonProject(int tokenNum, String curToken, char[] c,
                                int[] colon, int colonOffset, RsLookup lookup,
                                TsiScoredVector results, boolean isAdd)
   {
      // The project name is the text between the colon at colonOffset and the next colon, so at
      // least two colons are needed.
      if (colon[colonOffset+1]==-1)
         return 0;
      String pname=new String(c,colon[colonOffset]+1,colon[colonOffset+1]-colon[colonOffset]-1);
      if (Debug.rs.enabled())
         Debug.rs.println("looking up project: "+pname);
      TsiScoredVector<RsListDataElement<RsListDataElement<RsListEntry>>> projMatches=
         lookup.listdata.getProjectMatches(pname,lookup.user,lookup,false);
      if (projMatches.size()==0)
         return 0;
      boolean quitEarly=false;
      boolean parsed=false;
      TsiSortedVector<TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>>>.Iterator iter=projMatches.begin();
      for (; iter.isValid() && !quitEarly; iter.next())
      {
         TsiScoredEntry<RsListDataElement<RsListDataElement<RsListEntry>>> cur=iter.current();
         String proj=cur.getItem().key;
         int score=cur.getScore();
         // Projects are walked in the order of the match vector. A score of 100 finishes the
         // current project and then stops the walk.
         if (score==100)
            quitEarly=true;  // An exact match ends the search after this project
         // Replace project with null if it's the default:
         if (proj.equals(lookup.getDefaultProjectName()))
            proj=null;
         int t=parseColonType(tokenNum,curToken,c,colon,colonOffset+1,proj,
                              lookup,results,isAdd);
         int ct=parseColonEntry(tokenNum,curToken,c,colon,colonOffset+1,proj,
                                RsProcessor.TYPE_SEMANTIC,"sem",
                                lookup,results,isAdd);
         if (t>0 || ct>0)
            parsed=true;
      }
      if (parsed)
         return 1;
      return 0;
   }


   /* Check for a successful type parse, then for categories with that type.
    */
   static int parseColonType(int tokenNum, String curToken, char[] c, int[] colon,
                             int colonOffset, String project, RsLookup lookup,
                             TsiScoredVector results, boolean isAdd)
   {
      // The type segment counts only when TYPE_SEMANTIC starts with it, so a prefix of that name
      // is accepted. The name is then parsed from the following colon.
      if (colon[colonOffset+1]==-1)
         return 0;
      String tname=new String(c,colon[colonOffset]+1,colon[colonOffset+1]-colon[colonOffset]-1);
      // Only do semantic
      if (RsProcessor.TYPE_SEMANTIC.startsWith(tname))
         return parseColonEntry(tokenNum,curToken,c,colon,colonOffset+1,project,
                                RsProcessor.TYPE_SEMANTIC,
                                "sem",lookup,results,isAdd);
      return 0;
   }


   static int parseColonEntry(int tokenNum, String curToken, char[] c, int[] colon,
                              int colonOffset, String project, String type, String typeAxis,
                              RsLookup lookup, TsiScoredVector results, boolean isAdd)
   {
      // A start colon at the end of the token, as in a bare "+", leaves no name, so the parse
      // fails.
      if (colon[colonOffset]>=c.length)
         return 0;
      String cname=new String(c,colon[colonOffset]+1,c.length-colon[colonOffset]-1);
      if (Debug.rs.enabled())
         Debug.rs.println("looking up name: "+cname);
      // In add mode the name needs no existing entry. Its score is 100 minus 2 for each colon
      // inside it, so "foo" scores 100, "sem:foo" 98 and "proj:sem:foo" 96, and the shortest name
      // ranks first.
      if (isAdd)
      {
         int s=100-2*StringUtils.countMatches(cname,':')+
               (type==RsProcessor.TYPE_CATEGORY?1:0);
         RsProjectTypeValue a=new RsProjectTypeValue(project,type,typeAxis,cname);
         results.insert(new TsiScoredEntry(s,a));
         return 1;
      }

      TsiScoredVector<RsListEntry> matches=
         lookup.listdata.getEntryMatches(project!=null?project:lookup.getDefaultProjectName(),
                                         type,cname,lookup.user,lookup);
      String curCat=null;

      if (matches.size()==0)
         return 0;

      TsiScoredEntry<RsListEntry> cur=null;
      TsiSortedVector<TsiScoredEntry<RsListEntry>>.Iterator iter=matches.begin();
      for (; iter.isValid(); iter.next())
      {
         cur=iter.current();
         curCat=(iter.current().getItem()).getName();
         int score=cur.getScore();
         // The first exact match found while results has no score of 100 clears earlier candidates
         // and ends this parse. Once a 100 is present, later matches, including further 100s, are
         // just appended.
         if (score==100 && results.getBestScore()!=100)
         {
            // erase all those we found before, as all others will be extra/not perfect
            results.removeAllElements();
            results.insert(new TsiScoredEntry(score,new RsProjectTypeValue(project,type,typeAxis,curCat)));
            return 1;
         }
         results.insert(new TsiScoredEntry(score,new RsProjectTypeValue(project,type,typeAxis,curCat)));
      }
      return 1;
   }
}
