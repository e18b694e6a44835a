package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

public class RsUrlText extends RsToken<RsUrlText>
{
   protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup)
   {
      // Add a scheme to bare "www." addresses
      curToken=fixUrlText(curToken);
      if (curToken.charAt(0)!='/' && !curToken.contains("://") && !curToken.startsWith("mailto:"))
         return 0;
      lookup.tokenVec.addElement(new RsUrlText(curToken));
      return 1;
   }


   public final static String fixUrlText(String urlText)
   {
      if (urlText.startsWith("www."))
         return "http://"+urlText;
      return urlText;
   }


   /**
    * Null when built from the URL alone; when set, it and a space come before the generic URL.
    */
   protected String urlKeyword;


   protected RsUrlText(String url)
   {
      this(url,null);
      return;
   }


   protected RsUrlText(String url,String urlKeyword)
   {
      this.text=url;
      this.urlKeyword=urlKeyword;
      return;
   }


   @Override
   public String getGenericRsText(RsStringMapper mapper)
   {
      if (text==null)
         return null;
      String genericUrl=mapper.getGenericUrl(text);
      if (urlKeyword==null)
         return genericUrl;
      else return urlKeyword+" "+genericUrl;
   }


   protected int processBatch(int tokenNum, RsLookup lookup)
   {
      if (Debug.rs.enabled())
         Debug.rs.println("process URL text");
      lookup.entry.url=text;
      lookup.entry.type=14;
      return 1;
   }


   protected int modifyURL(int tokenNum, RsLookup lookup)
   {
      return processBatch(tokenNum, lookup);
   }
}
