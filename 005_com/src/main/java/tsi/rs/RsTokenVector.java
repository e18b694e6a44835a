/*
 * Keeps the parser's tokens in order in a Vector, with a flag that is set once any token added
 * through addElement or insertElementAt reports itself ambiguous. Reads past the end give null
 * rather than throwing: elementAt, lastElement, and removeLastElement on an empty list. vector()
 * returns the backing Vector itself, so callers that change it change this list without touching
 * the flag.
 */
package tsi.rs;

import java.util.Enumeration;
import java.util.Vector;

public class RsTokenVector
{
   private final Vector<RsToken<?>> tokens = new Vector<>();

   /**
    * Never reset: removing the ambiguous token later leaves it true.
    */
   private boolean areAmbiguities=false;


   protected RsTokenVector()
   {
   }


   protected void addElement(RsToken<?> tok)
   {
      if (tok.isAmbiguous())
         areAmbiguities=true;
      tokens.addElement(tok);
      return;
   }


   protected boolean areAmbiguities()
   {
      return areAmbiguities;
   }


   protected boolean isAmbiguous(int i)
   {
      return elementAt(i).isAmbiguous();
   }


   protected boolean specifiesSlice()
   {
      return false;
   }


   protected boolean isEmpty()
   {
      return tokens.isEmpty();
   }


   protected int size()
   {
      return tokens.size();
   }


   protected RsToken<?> elementAt(int i)
   {
      // Only the upper bound is checked; a negative index still throws from Vector.
      if (i>=size())
         return null;
      return tokens.elementAt(i);
   }


   @Override
   public String toString()
   {
      return tokens.toString();
   }


   public Enumeration<RsToken<?>> elements()
   {
      return tokens.elements();
   }


   public Vector<RsToken<?>> vector()
   {
      return tokens;
   }


   public void insertElementAt(RsToken<?> tok, int i)
   {
      if (tok.isAmbiguous())
         areAmbiguities=true;
      tokens.insertElementAt(tok, i);
   }


   public RsToken<?> removeLastElement()
   {
      RsToken<?> ret=lastElement();
      // On an empty list this returns null and removes nothing.
      if (size()>0)
         tokens.removeElementAt(size()-1);
      return ret;
   }


   public RsToken<?> lastElement()
   {
      return isEmpty()?null:elementAt(size()-1);
   }
}
