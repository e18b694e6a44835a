package tsi.constants;

/**
 * UrlBase class is used to store constants used for identifying base url
 */
public class UrlBase 
{
   /**
    * Three generations of base paths; the current read and submit paths are the same.
    */
   public static final String OLDER_TRACTION = "/servlet/tsi.Traction";
   public static final String OLDER_SUBMIT   = "/servlet/tsi.Submit";
   
   public static final String OLD_TRACTION   = "/traction/read";
   public static final String OLD_SUBMIT     = "/traction/post";
   
   public static final String TRACTION       = "/traction";
   public static final String SUBMIT         = "/traction";
}
