package tsi.rs;

/**
 * Signals unrecognized input, passing the message, locale-resource flag, token and original text
 * to RsException; shorter constructors pass false or null.
 */
public class RsUnrecognizedException extends RsException
{
   private static final long serialVersionUID = 2668602439200069026L;


   public RsUnrecognizedException(String msg)
   {
      super(msg,false,null,null);
      return;
   }


   public RsUnrecognizedException(String msg, boolean isLocaleResource, String token)
   {
      super(msg,isLocaleResource,token,null);
      return;
   }


   public RsUnrecognizedException(String msg, boolean isLocaleResource,
                                  String token, String original)
   {
      super(msg, isLocaleResource, token, original);
      return;
   }
}
