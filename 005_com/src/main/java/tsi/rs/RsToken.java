package tsi.rs;

import java.util.Enumeration;
import java.util.Vector;

import tsi.sdk.rs.RapidSelectorToken_;

public abstract class RsToken<T> {
   protected Vector<T> ambiguities = new Vector<T>();
   protected String text = null;

   // Allowed ambiguities is the maximum number of ambiguities
   // that the token is valid for.
   protected int allowedAmbiguities = 0; // 0 -> one

   public boolean isAmbiguous() {
      return ambiguities.size()
         > (allowedAmbiguities != 0 ? allowedAmbiguities : 1);
   }

   public Enumeration<T> getAmbiguities() {
      return ambiguities.elements();
   }

   /**
    * Throws if nothing has been resolved, so check the ambiguities first.
    */
   public T getResult() {
      return ambiguities.elementAt(0);
   }

   public String toString() {
      return text;
   }

   /**
    * The literal string that was specified in the RS string; not the entry's name.
    */
   public String getRsText() {
      return text;
   }

   /**
    * The expanded RS text of this token.  You can subclass this to print
    * nice-looking values or do some other transformation on the object.
    * 
    * @return The raw RS text that was used in the string and is the default value of {@link #getRsText()}.
    */
   public String getExpandedRsText() {
      return text;
   }

   /**
    * Return the generic RS text of this token.
    *
    * @param mapper The object that transforms items into specific ones.
    * @return The generic RS text used to generate the object that this token represents.
    * By default this is the escaped token text.
    */
   public String getGenericRsText(RsStringMapper mapper) {
      return mapper.escapeText(text);
   }

   /**
    * Default parse for token types that never match. The return value is the number of tokens
    * consumed, and 0 means no match.
    */
   protected static int parse(int tokenNum, String tok, char[] chars,
      RsLookup lookup) {
      return 0;
   }

   protected abstract int processBatch(int tokenNum, RsLookup lookup);

   protected abstract int modifyURL(int tokenNum, RsLookup lookup);


   /**
    * Create the SDK RsToken object that is used by the desktop SDK.
    *
    * @return The object that contains a reference to this RS object.
    */
   public RapidSelectorToken_<?> createSdkRsToken() {
      return new RapidSelectorToken_<>(this);
   }
}
