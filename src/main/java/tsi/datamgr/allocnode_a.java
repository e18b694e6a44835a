/*
 * Keeps an in-memory copy of a file of fixed 12-byte records, each a long offset and an int length
 * indexed by node id, and writes changed records back on flush. The constructor either loads every
 * record from the file or, on rebuild, starts with usedsize empty entries that are all marked
 * dirty. put and remove update the arrays and add the id to dirtyList, and flush writes only those
 * ids, each at id*12. A length of -1 marks an empty slot, and get returns null for it.
 */
package tsi.datamgr;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

public class allocnode_a implements allocnode
{

   private static final int DISK_NODE_SIZE = 12;
   private BufferedRandomAccessFile n_alloc;
   private java.util.Set<Integer> dirtyList;
   private long offset[];
   private int len[];


   public allocnode_a( int usedsize, boolean rebuild, BufferedRandomAccessFile allocf )
   {
      n_alloc = allocf;
      dirtyList = new java.util.HashSet<Integer>();

      if ( rebuild == true )
      {
         offset = new long[usedsize];
         len = new int[usedsize];
         for ( int i = 0; i < usedsize; i++ )
         {
            len[i] = -1;
            dirtyList.add( i );
         }
         return;
      }
      try
      {
         int num = (int) ( n_alloc.length() / DISK_NODE_SIZE );
         offset = new long[num];
         len = new int[num];
         n_alloc.seek( 0 );
         for ( int i = 0; i < num; i++ )
         {
            offset[i] = n_alloc.readLong();
            len[i] = n_alloc.readInt();
         }
      }
      catch ( java.io.IOException e )
      {
         throw new RuntimeException( e );
      }

   }

   public void put( int pos, Object o )
   {
      synchronized ( this )
      {
         if ( pos >= offset.length )
         {
            // Grows to about ten percent past the requested position; for example pos 100 gives
            // 101*11/10 = 111 slots. Each new slot is written to the file at once as an empty
            // record with offset 0 and length -1.
            int newsize = (pos + 1) * 11 / 10;
            long noffset[] = new long[newsize];
            System.arraycopy( offset, 0, noffset, 0, offset.length );
            offset = noffset;

            int nlen[] = new int[newsize];

            System.arraycopy( len, 0, nlen, 0, len.length );
            for ( int j = len.length; j < newsize; j++ )
            {
               nlen[j] = -1;

               try
               {
                  n_alloc.seek( j * DISK_NODE_SIZE );
                  n_alloc.writeLong( noffset[j] );
                  n_alloc.writeInt( nlen[j] );
               }
               catch ( java.io.IOException e )
               {}
            }
            len = nlen;
         }
         // The node's own id picks the slot, and the change reaches the file only at the next
         // flush.
         node n = (node) o;
         offset[n.id] = n.offset;
         len[n.id] = n.length;
         dirtyList.add( n.id );
      }
   }

   public synchronized Object get( int pos )
   {
      if ( pos >= offset.length )
      {
         return null;
      }
      if ( len[pos] < 0 )
      {
         return null;
      }
      return new node( len[pos], offset[pos], pos );
   }

   public void remove( Object o )
   {
      node n = (node) o;
      if ( n.id >= offset.length )
      {
         return;
      }

      synchronized ( this )
      {
         // Offset 0 with length -1 is the empty record, so get returns null for this id from now
         // on.
         len[n.id] = -1;
         offset[n.id] = 0;
         dirtyList.add( n.id );
      }
   }


   public void flush()
   {
      synchronized ( this )
      {
         try
         {
            for ( Integer in : dirtyList )
            {
               int i = in;
               n_alloc.seek( i * DISK_NODE_SIZE );
               n_alloc.writeLong( offset[i] );
               n_alloc.writeInt( len[i] );
            }
            // Rewinds the file pointer to the start once the dirty records are written.
            n_alloc.seek( 0 );

            dirtyList.clear();

            dirtyList = new java.util.HashSet<Integer>();
         }
         catch ( java.io.IOException e )
         {}
      }
   }


   public void clear()
   {
      synchronized ( this )
      {
         offset = null;
         len = null;
         dirtyList.clear();
         dirtyList = new java.util.HashSet<Integer>();
      }
   }
}
