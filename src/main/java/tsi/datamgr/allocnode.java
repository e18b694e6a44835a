/*
 * Interface for position-indexed object tables supporting removal, flushing and clearing.
 */
package tsi.datamgr;

public interface allocnode
{

   public abstract void put(int pos, Object o);

   public abstract Object get(int pos);

   public abstract void flush();

   public abstract void remove(Object o);

   public abstract void clear();
}
