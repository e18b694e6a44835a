/*
 * Keeps the table of 12-byte records (a long offset and an int length) directly in the file with
 * no in-memory copy. put and remove write at id*12 straight away, get reads one record back, and
 * flush only rewinds the file pointer. fsize tracks the file length, so get can tell which slots
 * exist and put can pad a gap with empty records (offset 0, length -1). A negative length marks an
 * empty slot, and get returns null for it.
 */
package tsi.datamgr;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

public class allocnode_f implements allocnode
{

   private static final int DISK_NODE_SIZE = 12;
   private BufferedRandomAccessFile n_alloc;

   private long fsize;



   public allocnode_f( int usedsize, boolean rebuild, BufferedRandomAccessFile allocf )
   {
      n_alloc = allocf;
      try {
          this.fsize = this.n_alloc.length();
      } catch (IOException ex) {
          Debug.logSevere(ex, "allocnode_f construction: failed to retrieve the file size");
      }
      
   }



   public void put( int pos, Object o )
   {
      long dpos = DISK_NODE_SIZE * pos;
      
      synchronized ( this )
      {
         try {
             // Pads the file with empty records until fsize reaches pos*12; for example, with
             // fsize 24 and pos 4, two records are appended and fsize becomes 48.
             if (dpos > this.fsize)
                this.n_alloc.seek(this.fsize);            
             while (dpos > this.fsize) {
                this.n_alloc.writeLong(0);
                this.n_alloc.writeInt(-1);
                this.fsize += 12;
             }
             node n = (node) o;
             this.n_alloc.seek(n.id * DISK_NODE_SIZE);
             this.n_alloc.writeLong(n.offset);
             this.n_alloc.writeInt(n.length);
             // A record written exactly at the old end extends the file by one record, so fsize
             // counts it.
             if (dpos == this.fsize)
                this.fsize += 12;
         } catch ( java.io.IOException e ) {
             Debug.logSevere(e, "allocnode_f remove failed");
         }
      }
   }



   public synchronized Object get( int pos )
   {
      // check whether the entry is written on the disk
      long dpos = DISK_NODE_SIZE * pos;
      if (dpos < this.fsize) {
         long lv; 
         int iv;
         // read the pointer to the file and its length
         try {
             this.n_alloc.seek(dpos);
             this.n_alloc.filbuf(12);
             lv = this.n_alloc.readLong();
             iv = this.n_alloc.readInt();
             if (iv < 0)
                return null;
             return new node(iv, lv, pos);
         } catch ( java.io.IOException e ) {
             Debug.logSevere(e, "allocnode_f get failed");
         }
      }
      return null;
   }



   public void remove( Object o )
   {
      // mark the entry as empty
      node n = (node) o;
      long dpos = n.id * DISK_NODE_SIZE;
      // A slot at or past the known end of the file has no record yet, so there is nothing to
      // clear.
      if (dpos >= this.fsize)
         return;
      synchronized ( this ) {
         try {
             this.n_alloc.seek( dpos );
             this.n_alloc.writeLong( 0 );
             this.n_alloc.writeInt( -1 );
         } catch ( java.io.IOException e ) {
             Debug.logSevere(e, "allocnode_f remove failed");
         }
      }
   }



   public void flush()
   {
      // restore the file pointer to the beginning
      try {
          this.n_alloc.seek(0);
      } catch ( java.io.IOException e ) {
          Debug.logSevere(e, "allocnode_f flush failed");
      }
   }



   public void clear()
   {
   }
}
