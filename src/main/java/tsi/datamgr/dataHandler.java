/*
 * Base for typed block storage over a data manager that is obtained from the dbdriver at
 * construction. Subclasses supply the block size and how one block of T is read and written. Every
 * public operation forwards to that manager, and write, read, readat and getCount pass this
 * handler along with their arguments. All of them except setExpansionFactor are synchronized on
 * the handler, so those calls through one instance run one at a time.
 */
package tsi.datamgr;

import tsi.journal.dbdriver;

abstract public class dataHandler<T>
{
   // Types - used to open the data manager
   public final static int TYPE_MAPPED = 1;
   public final static int TYPE_NORMAL = 2;

   private final datamgr dm;



   public dataHandler( dbdriver iodriver, int type, String mapfile, boolean rebuild, boolean sequential,
                       int usedsize, int unusedsize ) throws java.io.IOException
   {
      // The manager is fixed for the handler's lifetime; every later operation goes through it.
      dm = iodriver.getDataManager( type, mapfile, rebuild, sequential, usedsize, unusedsize );
   }



   abstract public int computeBlockSize();



   abstract public void readBlock( datamgr manager, int id, T target )
      throws java.io.IOException;


   abstract public void writeBlock( datamgr manager, int id, T source )
      throws java.io.IOException;


   synchronized public void write( int id, int itemcount, int growth, T source, boolean worm )
      throws java.io.IOException
   {
      dm.write( this, id, itemcount, growth, source, worm );
   }



   synchronized public void read( int id, T source )
      throws java.io.IOException
   {
      dm.read( this, id, source );
   }



   synchronized public void readat( int id, int itemcount, int pos, int growth, T source )
      throws java.io.IOException
   {
      dm.readat( this, id, itemcount, pos, growth, source );
   }



   synchronized public int getCount( int id )
      throws java.io.IOException
   {
      return dm.getCount( this, id );
   }



   /**
    * The manager given as lockfn is passed on, not this handler.
    */
   synchronized public void lock( datamgr lockfn, T o )
      throws java.io.IOException
   {
      dm.lock( lockfn, o );
   }



   public void setExpansionFactor( double ex )
   {
      dm.setExpansionFactor( ex );
   }


   synchronized public void makeRW()
      throws java.io.IOException
   {
      dm.makeRW();
   }


   synchronized public void free( int id )
      throws java.io.IOException
   {
      dm.free( id );
   }


   synchronized public void close()
      throws java.io.IOException
   {
      dm.close();
   }


   synchronized public void flush()
      throws java.io.IOException
   {
      dm.flush();
   }

}
