package tsi.rs;

import java.util.Enumeration;
import java.util.Vector;
import java.util.stream.Stream;

import tsi.sdk.rs.RapidSelectorToken_;

public abstract class RsToken<T> {
   protected Vector<T> ambiguities = new Vector<>();
   protected String text = null;
   protected int allowedAmbiguities = 0;

   public boolean isAmbiguous() {
      // An allowedAmbiguities of 0 means one result is allowed, so a token is ambiguous only with
      // two or more candidates.
      return ambiguities.size() > (allowedAmbiguities != 0 ? allowedAmbiguities : 1);
   }

   public Enumeration<T> getAmbiguities() {
      return ambiguities.elements();
   }
   public Stream<T> ambiguities(){
      return ambiguities.stream();
   }

   public T getResult() {
      // The first candidate is the result; elementAt throws when there are no candidates.
      return ambiguities.elementAt(0);
   }

   public String toString() {
      // text stays null until a subclass sets it.
      return text;
   }

   public String getRsText() {
      return text;
   }

   /**
    * Derived classes which can contain a wildcard project name (such as phrase or number) should
    * override the method to do the expansion appropriately.
    *
    * @return an RS expression containing any project wildcard expansion
    */
   public String getExpandedRsText() {
      return text;
   }

   public String getGenericRsText(RsStringMapper mapper) {
      return mapper.escapeText(text);
   }

   /**
    * Default parse step; handles no tokens.
    *
    * @param curToken     token being parsed
    * @return 0, as no tokens are consumed
    */
   protected static int parseDefault(int tokenNum, String curToken, char[] c, RsLookup lookup) {
      return 0;
   }

   /**
    * processBatch is called just after objects are parsed.
    * @param tokenNum  integer position of the current token
    * @param lookup  Lookup object being processed
    * @return how many tokens can be ignored - 0 if we are not interested in the next token
    */
   protected abstract int processBatch(int tokenNum, RsLookup lookup);

   /**
    * modifyURL is called with the current position while processing URLs
    * @param tokenNum  integer position of the current token
    * @param lookup  Lookup object being processed
    * @return how many tokens can be ignored - 0 if we are not interested in the next token
    */
   protected abstract int modifyURL(int tokenNum, RsLookup lookup);

   public RapidSelectorToken_<?> createSdkRsToken(){
      return new RapidSelectorToken_<>(this);
   }

}
