/*
 * Signals malformed request syntax; each constructor forwards to RsException, the one-argument
 * form passing false and null for the remaining arguments.
 */
package tsi.rs;

public class RsSyntaxException extends RsException
{
   private static final long serialVersionUID = 6357772421079229958L;



   public RsSyntaxException (String msg)
   {
      super (msg, false, null, null);
   }

   public RsSyntaxException (String msg, boolean isLocaleResource, String token)
   {
      super (msg, isLocaleResource, token, null);
   }

   public RsSyntaxException (String msg, boolean isLocaleResource, String token,
      String original)
   {
      super (msg, isLocaleResource, token, original);
   }
}
