/*
 * Marks the lookup as parsing a link and sets the entry type to 4 only when it is still 0. Both
 * parse and process return 1.
 */
package tsi.rs;

class RsLinkKeywordState
   extends RsKeywordState
{

   public RsLinkKeywordState()
   {
   }

   public int parse(RsLookup lookup,
                    int      tokenNum)
   {
      lookup.parseLink = true;
      if (lookup.entry.type == 0)
         lookup.entry.type = 4;
      return 1;
   }

   public int process(RsLookup lookup,
                      int      tokenNum)
   {
      return 1;
   }


} // RsLinkKeywordState
