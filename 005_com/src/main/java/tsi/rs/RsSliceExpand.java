/*
 * Recognizes slice tokens and applies them to the URL modifiers. A doubled sign (++ or --,
 * optionally followed by a count) stretches or shrinks the slice through plusSlice/minusSlice. A
 * single sign with a count moves it through moveSlice. parse stores the direction, count and kind
 * on a new token, and modifyURL reads them back.
 */
package tsi.rs;

/**
 * Handles ++, --, +[0-9]+ and -[0-9]+
 */
public class RsSliceExpand extends RsToken<RsSliceExpand> {

   protected static int parse(int tokenNum, String curToken, char[] chars,
      RsLookup lookup) {
      boolean forward = false;
      int amount = 1;

      // The assignment inside the test leaves forward true only for a leading ++ and false for --.
      // Doubled signs are tested first, so "++" never reaches the single-sign branch.
      if ((forward = curToken.startsWith("++")) || curToken.startsWith("--")) {
         // handle ++ and --
         if (chars.length > 2) {
            // With nothing after the sign the count stays 1. "++5" gives amount 5, while "++x"
            // returns 0 so that other token types can try it.
            try {
               char ch = curToken.charAt(2);

               if (!Character.isDigit(ch)) {
                  return 0;
               }

               amount = Integer.valueOf(curToken.substring(2)).intValue();
            } catch (java.lang.NumberFormatException e) {
               // A count too large for an int is a syntax error here, whereas the single-sign
               // branch just declines such a token.
               throw new RsSyntaxException(
                  lookup.formatXcp("++ & -- must be "
                     + "followed by a number: " + curToken));
            }
         }

         lookup.tokenVec.addElement(new RsSliceExpand(curToken, amount,
            forward, true));

         return 1;
      } else if ((forward = curToken.startsWith("+")) || curToken.startsWith("-")){
         // A bare + or - keeps the count at 1. "+3" later moves by 3 and "-3" by -3.
         if (chars.length > 1) {
            try {
               char ch = curToken.charAt(1);

               if (!Character.isDigit(ch)) {
                  return 0;
               }

               amount = Integer.valueOf(curToken.substring(1)).intValue();
            } catch (java.lang.NumberFormatException e) {
               return 0;
            }
         }

         lookup.tokenVec.addElement(new RsSliceExpand(curToken, amount,
            forward, false));

         return 1;
      }

      return 0;
   }

   private RsSliceExpand(String text, int amount, boolean forward,
      boolean stretch) {
      this.text = text;
      this.amount = amount;
      this.forward = forward;
      this.stretch = stretch;
   }

   /**
    * Any slice token raises a syntax error in batch mode.
    */
   protected int processBatch(int tokenNum, RsLookup lookup) {
      throw new RsSyntaxException(lookup.formatXcp("++ and -- have no meaning "
         + "in Batch mode."));
   }

   protected int modifyURL(int tokenNum, RsLookup lookup) {
      // stretch separates the doubled-sign forms from single-sign moves. Returning 1 consumes only
      // this token.
      if (stretch) {
         if (forward) {
            lookup.mods.plusSlice(amount);
         } else {
            lookup.mods.minusSlice(amount);
         }
      } else {
         if (forward) {
            lookup.mods.moveSlice(amount);
         } else {
            lookup.mods.moveSlice(-amount);
         }
      }
      
      return 1;
   }

   private int amount = 0;
   private boolean forward = false;
   private boolean stretch = false;
}
