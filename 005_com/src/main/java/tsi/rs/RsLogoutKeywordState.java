/*
 * Turns the logout keyword into a link of entry type 4 to the auth handler's logout page on the
 * read-write form action, with logout. set to 1.
 */
package tsi.rs;

import tsi.admin.ServerAdmin;

/**
 * Handles the keyword "Logout"
 */
class RsLogoutKeywordState extends RsKeywordState
{

   public int process(RsLookup lookup,
                      int      tokenNum)
   {
      lookup.entry.type = 4;
      lookup.parseLink = true;

      lookup.url.setBase(ServerAdmin.getReadWriteFormAction());
      lookup.url.setHandler("auth");
      lookup.url.setPage("logout");
      lookup.url.setParam("logout.", "1");

      return 1;
   }
   
   
}
