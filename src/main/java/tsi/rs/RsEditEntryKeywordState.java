/*
 * Handles the editentry keyword: parse sets entry type 4 and the URL type, then reads optional
 * tokens in a fixed order (entry spec, then current or exact, then a plaintext flag), writes them
 * into lookup.url and returns how many tokens it used.
 */
package tsi.rs;

/*******************************************************************************
 Keyword settings for entries
 ex:  editentry mechanical inspection
 ******************************************************************************/

class RsEditEntryKeywordState extends RsKeywordState
{
   public RsEditEntryKeywordState()
   {
   }

   @Override
   public int parse(RsLookup lookup, int tokenNum)
   {
      // Starts at one for the keyword itself; each optional token accepted below adds one.
      int ret = 1;
      lookup.entry.type = 4;
      lookup.url.setType("editentry");

      // An optional entry spec follows the keyword; its token is consumed, and the pushed
      // RsEntrySpec, if any, is removed after its project and record are copied into the URL.
      if(tokenNum + 1 < lookup.numTokens)
      {
         int sizeBefore = lookup.tokenVec.size();
         int parsedEntryTokens = RsEntrySpec.parse(tokenNum + 1, lookup.tokens[tokenNum + 1], lookup.tokens[tokenNum + 1].toCharArray(), lookup);
         if(parsedEntryTokens != 0)
         {
            if(lookup.tokenVec.size() > sizeBefore)
            {
               RsProjectEntryID pei = ((RsEntrySpec)lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1)).get();
               lookup.tokenVec.removeLastElement();
               lookup.url.setRec(String.valueOf(pei.entry));
               lookup.url.setProj(pei.projectName);
            }
            ret += parsedEntryTokens;
            tokenNum++;
         }
      }

      if(tokenNum + 1 < lookup.numTokens)
      {
         String next = lookup.tokens[tokenNum + 1];
         // At most one of current or exact is read here: current removes the exact-entry axis,
         // while exact sets it to true.
         if("current".equals(next))
         {
            lookup.url.removeAxis("edit_exactentry");
            tokenNum++;
            ret++;
         }
         else if("exact".equals(next))
         {
            lookup.url.setParam("edit_exactentry", "true");
            tokenNum++;
            ret++;
         }
      }

      if(tokenNum + 1 < lookup.numTokens)
      {
         String next = lookup.tokens[tokenNum + 1];
         // Any of three spellings forces plain text, but only in this last position.
         if("plain".equals(next) || "plaintext".equals(next) || "forceplaintext".equals(next))
         {
            lookup.url.setParam("forceplaintext", "true");
            tokenNum++;
            ret++;
         }
      }

      // For example, with no entry spec taken, the tokens exact then plaintext give 3.
      return ret;
   }

   @Override
   public int process(RsLookup lookup, int tokenNum)
   {
      // Reports only the keyword token as consumed.
      return 1;
   }
}
