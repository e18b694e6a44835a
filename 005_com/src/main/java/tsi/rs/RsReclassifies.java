/*
 * Parses a "reclassifies Entry[.*] ADD :label REM :label ..." clause into the shared token vector
 * and records which label tokens are additions and which are removals. processBatch later copies
 * those labels into the lookup's entry, filling in the default project and checking permission for
 * new categories. parse must run first, because it fills the add and rem lists that processBatch
 * reads.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

public class RsReclassifies extends RsToken<RsReclassifies>
{

   public final static String KEYWORD = "reclassifies";
   
   public final static String OPERATION_KEYWORD_ADD = "add";
   public final static String OPERATION_KEYWORD_REMOVE = "rem";
   
   protected Vector<RsToken<?>> add = new Vector<>();
   protected Vector<RsToken<?>> rem = new Vector<>();
   protected boolean dotstar = false;
   
   private RsReclassifies(String text)
   {
      this.text = text;
   }
   
   /**
    * Returns the number of tokens consumed, or 0 when the current token is neither "reclassifies"
    * nor "reclassify".
    */
   protected static int parse (int tokenNum, String curToken, char[] c, RsLookup lookup)
   {
      if (!curToken.equals (RsReclassifies.KEYWORD) && !curToken.equals ("reclassify"))
         return 0;
      if (tokenNum+1 >= lookup.numTokens)
         throw new RsSyntaxException (lookup.formatXcp(KEYWORD+" takes parameters"));

      int r = 1; //One for the keyword
      int rp = 0;

      RsReclassifies rec = new RsReclassifies(curToken);
      // The keyword token is added before the entry spec, so processBatch finds the spec at
      // tokenNum+1.
      lookup.tokenVec.addElement (rec);
      
      final String[] tokens = lookup.tokens;
      String tok = tokens[tokenNum+1];
      // A trailing ".*" is stripped before the entry is parsed, so "Traction12.*" is parsed as
      // "Traction12" and reclassifyAll is set later.
      if (tok.endsWith (".*"))
      {
         tok = tok.substring (0, tok.length()-2);
         if (Debug.rs.enabled())
            Debug.rs.println ("Removed .* to form "+tok);
         rec.dotstar = true;
      }

      rp = RsEntrySpec.parse (tokenNum+1, tok, tok.toCharArray(), lookup);
      if (rp == 0) //rp == 0 => no entry
         throw new RsSyntaxException (lookup.formatXcp(KEYWORD+" takes as a first parameter an entry, such as Traction123"));
      r += rp;
      
      /* Restrict reclassifies to reclassify entries */
      if (lookup.rsctx != null && lookup.rsctx.msg != null
          && lookup.rsctx.msg.getType () != 2
          && lookup.rsctx.msg.getType () != 3)
      {
         Debug.log.println ("Denying reclassification in entry type "+lookup.rsctx.msg.getType ());
         throw new RsSyntaxException (lookup.formatXcp("reclassifies can only appear in reclassification entries"));
      }
      
      
      boolean isAdd = false;
      // i is recomputed from r on each pass, so each iteration consumes one operator token plus
      // the label that follows it.
      for (int i = tokenNum+r; i < lookup.numTokens; i = tokenNum+r)
      {
         // An operator at the very end has no label after it and is rejected.
         if (i+1 >= tokens.length)
            throw new RsSyntaxException (lookup.formatXcp("parameters should consist of ADD :category and [REM|REMOVE|SUB|SUBTRACT] :category"));
         if (Debug.rs.enabled())
            Debug.rs.println ("------------------------------"+tokens[i]);
         if (tokens[i].equalsIgnoreCase(OPERATION_KEYWORD_ADD))
            isAdd = true;
         else if (tokens[i].equalsIgnoreCase(OPERATION_KEYWORD_REMOVE) || tokens[i].equalsIgnoreCase("remove") || tokens[i].equalsIgnoreCase("sub") || tokens[i].equalsIgnoreCase("subtract"))
            isAdd = false;
         else
            throw new RsSyntaxException (lookup.formatXcp("parameters should consist of ADD :category and [REM|REMOVE|SUB|SUBTRACT] :category"));
         
         
         //Change the ADD or REM to a literal
         r+= RsLiteral.parse (i, tokens[i], null, lookup);
         
         //Grab whatever follows the ADD or REM as a colon label
         rp = RsColonLabel.parse (i+1, tokens[i+1], tokens[i+1].toCharArray(), lookup);
         // The label parse appends its token to tokenVec, which is why lastElement below is that
         // label.
         if (rp == 0)
            throw new RsSyntaxException (lookup.formatXcp("ADD and [REM|REMOVE] must be followed by a valid category: "+tokens[i+1]));
         
         r += rp;
         if (isAdd)
            rec.add.addElement (lookup.tokenVec.lastElement ());
         else
            rec.rem.addElement (lookup.tokenVec.lastElement ());
      }
      return r;
   }

   /**
    * Sets the entry type and fills its additions and subtractions. Returns the whole vector size
    * to show that every token was consumed, or 0 when the next token is not an entry spec.
    */
   protected int processBatch (int tokenNum, RsLookup lookup)
   {
      //Set the entry type
      lookup.entry.type = 8;
      
      RsToken<?>        next  = lookup.tokenVec.elementAt (tokenNum + 1);
      if( ! (next instanceof RsEntrySpec) )
         return 0;
      lookup.entry.object = ((RsEntrySpec) next).get();
      
      // The default project is written into the entry spec object itself.
      if (lookup.entry.object.projectName == null)
         lookup.entry.object.projectName = lookup.getDefaultProjectName ();

      RsProjectTypeValue cur = null;
      try {
         //Types need to have a namespace defined, so give them one if they don't.
         lookup.entry.additions = new Vector<>();
         lookup.entry.subtractions = new Vector<>();
         int sz = add.size();
         for (int i = 0; i < sz; i++)
         {
            cur = ((RsColonLabel) add.elementAt (i)).get();
            if (cur.projectName == null)
               cur.projectName = lookup.getDefaultProjectName ();
            // The permission check applies only to labels flagged ADD, which are new categories,
            // in both the add and the remove list.
            if (cur.action == RsProjectTypeValue.ADD && RsColonLabel.userFailsAddCatCheck(cur, lookup))
               throw new RsSyntaxException (lookup.formatXcp("you need permission to add categories"));
            lookup.entry.additions.addElement (cur);
         }

         sz = rem.size();
         for (int i = 0; i < sz; i++)
         {
            cur = ((RsColonLabel)rem.elementAt (i)).get();
            if (cur.projectName == null)
               cur.projectName = lookup.getDefaultProjectName ();
            if (cur.action == RsProjectTypeValue.ADD && RsColonLabel.userFailsAddCatCheck(cur, lookup))
               throw new RsSyntaxException (lookup.formatXcp("you need permission to add categories"));
            lookup.entry.subtractions.addElement (cur);
         }
         
         lookup.entry.reclassifyAll = dotstar;
      }
      catch (ClassCastException xcp)
      {
         // A non-label token in add or rem makes the cast fail, and the batch then reports that
         // nothing was consumed.
         return 0;
      }
      return lookup.tokenVec.size();
   }
   
   protected int modifyURL (int tokenNum, RsLookup lookup)
   {
      return processBatch (tokenNum, lookup);
   }
}
