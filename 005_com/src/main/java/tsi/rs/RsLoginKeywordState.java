/*
 * Turns the login keyword into a link of entry type 4 to the auth handler's login page on the
 * read-write form action, with h_referer set to null.
 */
package tsi.rs;

import tsi.admin.ServerAdmin;

/**
 * Handles the keyword "Login"
 */
class RsLoginKeywordState extends RsKeywordState
{

   public int process(RsLookup lookup,
                      int      tokenNum)
   {
      lookup.entry.type = 4;
      lookup.parseLink = true;

      lookup.url.setBase(ServerAdmin.getReadWriteFormAction());
      lookup.url.setHandler("auth");
      lookup.url.setPage("login");
      lookup.url.setParam("h_referer", "null");

      return 1;
   }
   
   
}
