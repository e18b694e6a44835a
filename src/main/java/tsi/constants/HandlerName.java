/*
 * Holds the handler name strings and one check, isForView, which tells whether a name is one of
 * the two view handlers.
 */
package tsi.constants;

/*
    handler names.
*/

@Deprecated
public class HandlerName
{
   public static final String VIEW        = "view";
   public static final String MULTIVIEW   = "multiview";
   public static final String RAPIDSELECTOR = "rapidselector";
   public static final String PSETUP      = "admin";
   public static final String USETUP      = "personalsetup";
   public static final String SSETUP      = "serversetup";
   public static final String AUTH        = "auth";

   public static final String FEEDBACK    = "feedback";

   public static final String MAIL        = "mail";

   /*
                  This function will return true if handlername
                  is VIEW or MULTIVIEW
   */

   public static final boolean isForView(String handlername)
   {
      // A null name never counts as a view handler, so it returns false before any comparison.
      if ( handlername == null )
      {
         return false;
      }
      else
      {
         // Only an exact, case-sensitive match with "view" or "multiview" gives true; for example
         // "View" or "admin" both give false.
         if ( ( !VIEW.equals(handlername)) && ( !MULTIVIEW.equals(handlername) ) )
         {
            return false;
         }
         else
         {
            return true;
         }
      }
   }
}
