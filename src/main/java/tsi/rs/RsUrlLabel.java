/*
 * Turns a single-quoted token into a label and applies it to lookup.entry. parse finds the last
 * unescaped quote and stores one of three marker strings for '*', '#' or '|', otherwise the text
 * between the quotes with escapes removed. processBatch uses the label as image alt text, as the
 * URL when a label already exists and the entry type is 23 or 31, or as the label itself. Labels
 * other than the markers also set the "title" parameter. If every token in tokenVec is
 * wiki-eligible, the entry becomes a wiki link.
 */
package tsi.rs;

import java.util.Vector;

public class RsUrlLabel extends RsToken<RsUrlLabel>
{
   /**
    * Returns true if the token corresponds to a wiki word.
    *
    * @param token The token.
    * @return True if the token can be considered as a word part of a wiki word, false otherwise.
    */
   public static final boolean isTokenEligibleForWikiLink(RsToken<?> token)
   {
      // A colon label counts only when it is valid and has neither a type nor a value.
      if (token instanceof RsColonLabel)
      {
         RsColonLabel tok=(RsColonLabel)token;
         if (tok.isValid() && tok.get().type==null && tok.get().value==null)
            return true;
      }
      else if (token instanceof RsUrlLabel || token instanceof RsAttribute) return true;
      else if (token instanceof RsKeyword) return ((RsKeyword)token).isLink();
      return false;
   }


   protected static int parse(int tokenNum, String curToken, char[] c, RsLookup lookup)
   {
      if (c[0]!='\'') return 0;
      // The search steps back past escaped quotes. For "'abc'" it finds index 4, giving "abc".
      // Finding only the opening quote at index 0 is treated as no closing quote.
      int i=curToken.lastIndexOf('\'');
      while (i>0 && RsLookup.nonEscapeCharWasEscaped(c,i))
         i=curToken.lastIndexOf('\'',i-1);
      if (i==0) i=-1; // Can't have the last ' be the first character.  Undo changes.
      if (i==-1)
         throw new RsSyntaxException(lookup.formatXcp("Mismatched 's"));

      switch (curToken.substring(1,i))
      {
      case "*":
         lookup.tokenVec.addElement(new RsUrlLabel(curToken,"!)*("));
         return 1;
      case "#":
         lookup.tokenVec.addElement(new RsUrlLabel(curToken,"!)#("));
         return 1;
      case "|":
         lookup.tokenVec.addElement(new RsUrlLabel(curToken,"!)|("));
         return 1;
      default:
      }

      StringBuilder keep=new StringBuilder(curToken);
      // rem is the number of escapes removed, so the closing quote's index in the cleaned text
      // moves left by rem.
      int rem=RsLookup.removeEscapesFromEscapedChars(keep,'\'');
      if (rem!=0)
         lookup.tokenVec.addElement(new RsUrlLabel(curToken,keep.substring(1, i-rem)));
      else lookup.tokenVec.addElement(new RsUrlLabel(curToken,curToken.substring(1,i)));
      return 1;
   }


   protected String label;


   private RsUrlLabel(String rstext,String label)
   {
      this.text=rstext;
      this.label=label;
      return;
   }


   protected int processBatch(int tokenNum, RsLookup lookup)
   {
      // Check if it's for an image:
      if (lookup.entry.image!=null)
         lookup.entry.image.alt=label;
      else if (lookup.entry.label!=null &&
               (lookup.entry.type==23 || lookup.entry.type==31))
         lookup.entry.url=label;
      else lookup.entry.label=label;  // normal text

      if (!"!)*(".equals(label) && !"!)#(".equals(label) && !"!)|(".equals(label))
         lookup.url.setParam("title",label);

      // The check runs over the whole tokenVec, this label included, so any one ineligible token
      // turns off wiki-link mode.
      boolean isWikiLink=true;
      Vector<RsToken<?>> tokens=lookup.tokenVec.vector();
      for (RsToken<?> token : tokens)
      {
         if (!isTokenEligibleForWikiLink(token))
         {
            isWikiLink=false;
            break;
         }
      }
      if (isWikiLink)
      {
         lookup.entry.type = 21;
         lookup.parseLink=true;
      }
      return 1;
   }


   protected int modifyURL(int tokenNum, RsLookup lookup)
   {
      return processBatch(tokenNum, lookup);
   }
}
