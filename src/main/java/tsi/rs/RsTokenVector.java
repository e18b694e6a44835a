/*
 * Ordered holder for the tokens a lookup parses, with a flag recording whether any token was
 * ambiguous when it was added. addElement and insertElementAt set the flag from isAmbiguous at
 * insertion time, and nothing here clears it, so it stays set after removeLastElement.
 */
package tsi.rs;

import java.util.Enumeration;
import java.util.Vector;
import java.util.stream.Stream;

public class RsTokenVector {
   private final Vector<RsToken<?>> tokens = new Vector<>();
   private boolean areAmbiguities = false;

   protected RsTokenVector() {
   }

   protected void addElement(RsToken<?> tok) {
      if(tok.isAmbiguous())
      {
         areAmbiguities = true;
      }
      tokens.addElement(tok);
   }

   protected boolean areAmbiguities() {
      return areAmbiguities;
   }

   protected boolean isAmbiguous(int i) {
      return elementAt(i).isAmbiguous();
   }

   protected boolean specifiesSlice() {
      return false;
   }

   protected boolean isEmpty() {
      return tokens.isEmpty();
   }

   protected int size() {
      return tokens.size();
   }

   protected RsToken<?> elementAt(int i) {
      // An index at or past the end returns null instead of throwing; a negative index still goes
      // to Vector.elementAt.
      if (i >= size()) {
         return null;
      } else {
         return tokens.elementAt(i);
      }
   }

   public String toString() {
      return tokens.toString();
   }

   public Enumeration<RsToken<?>> elements()
   {
      return tokens.elements();
   }

   public Stream<RsToken<?>> tokens(){return tokens.stream();}

   /**
    * Returns the vector containing the Tokens of this vector.
    * This method should only be used when using streams is not possible.
    *
    * @return the vector containing the Tokens of this vector.
    */
   public Vector<RsToken<?>> vector(){
      // The backing Vector itself is returned, so elements added through it bypass the ambiguity
      // flag.
      return tokens;
   }

   public void insertElementAt(RsToken<?> tok, int i) {
      if (tok.isAmbiguous())
      {
         areAmbiguities = true;
      }
      tokens.insertElementAt(tok,i);
   }

   public RsToken<?> removeLastElement() {
      // On an empty vector this returns null and removes nothing.
      RsToken<?> ret = lastElement();
      if (size() > 0)
      {
         tokens.removeElementAt (size()-1);
      }
      return ret;
   }

   public RsToken<?> lastElement() {
      return isEmpty() ? null : elementAt(size() - 1);
   }
}
