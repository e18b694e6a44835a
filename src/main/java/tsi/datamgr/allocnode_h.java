/*
 * Maps sparse integer ids to slots in a dense table of offset and length pairs, and persists that
 * table to a file holding a 4-byte count followed by 20-byte records. The high and low 16 bits of
 * an id index the two-level rnid2idx array, and the value found there is the slot in offset and
 * len, taken from the idxcnt counter the first time the id is set. put and remove go through
 * setval and add the id to dirtyList, and flush writes each dirty record at its slot. The
 * constructor reads the records back to rebuild the same map.
 */
package tsi.datamgr;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

public class allocnode_h implements allocnode
{

   private static final int LEN_OF_IDXCOUNT = 4;
   private static final int DISK_NODE_SIZE = 20;
   private BufferedRandomAccessFile n_alloc;
   private java.util.Set<Integer> dirtyList;
   private int rnid2idx[][];
   private int idxcnt;
   private long offset[];
   private int len[];
   private static final int INIT_PADDING = 400;

   public allocnode_h( int usedsize, boolean rebuild, BufferedRandomAccessFile allocf )
   {
      n_alloc = allocf;
      dirtyList = new java.util.HashSet<Integer>();
      rnid2idx = new int[1][];
      rnid2idx[0] = new int[1];
      rnid2idx[0][0] = -1;
      idxcnt = 0;
      if ( rebuild == true )
      {
         offset = new long[usedsize];
         len = new int[usedsize];
         for ( int i = 0; i < usedsize; i++ )
         {
            offset[i] = -1;
            len[i] = -1;
         }
         return;
      }

      try {
          n_alloc.seek(0);
          int newidxcnt = n_alloc.readInt(); // Read the number of valid entries
          // num is the number of records; for example a 404-byte file holds (404-4)/20 = 20. The
          // arrays get INIT_PADDING spare slots beyond that.
          int num = (int) ((n_alloc.length() - LEN_OF_IDXCOUNT) / DISK_NODE_SIZE);
          offset = new long[num + INIT_PADDING];
          len = new int[num + INIT_PADDING];
          for (int i = 0; i < num; i++) {
            long offv = n_alloc.readLong();
            int lenv = n_alloc.readInt();
            int val = n_alloc.readInt();
            // Each record stores its slot number. Putting it into idxcnt just before setval makes
            // the fresh id take exactly that slot, because setval hands out idxcnt++ to an
            // unmapped id. The header count replaces it afterwards.
            idxcnt = n_alloc.readInt();
            setval(val, offv, lenv);
          }
          idxcnt = newidxcnt;
          if (newidxcnt != num)
              System.err.println("Error in idxcnt != num");
      } catch (java.io.IOException e) {
          // A read failure before the arrays exist leaves offset null, so the tables start with
          // INIT_PADDING slots.
          if (offset == null) {
              offset = new long[INIT_PADDING];
              len = new int[INIT_PADDING];
          }
      }
   }

   public void put( int pos, Object o )
   {
      node n = (node) o;
      synchronized ( this )
      {
         setval( n.id, n.offset, n.length );
         dirtyList.add( n.id );
      }
   }

   public Object get( int pos )
   {
      return this.getval( pos );
   }

   public void remove( Object o )
   {
      node n = (node) o;
      synchronized ( this )
      {
         setval( n.id, -1, -1 );
         dirtyList.add( n.id );
      }
   }


   private int get_pj_from_id( int id )
   {
      // For example, id 0x00030005 gives high part 3 and low part 5.
      return ( (id >> 16) & 0xFFFF );
   }
   
   private int get_off_from_id( int id )
   {
      return ( ( id ) & 0xFFFF );
   }
   
   private Object getval( int pos )
   {
      int pjid = get_pj_from_id( pos );
      int targ = get_off_from_id( pos );
     
      try
      {
         // An id that was never set maps to -1, so len[-1] throws and the result is null. The same
         // happens for an id whose parts fall outside rnid2idx.
         int off = rnid2idx[pjid][targ];
         if ( len[off] < 0 )
         {
            return null;
         }
         return new node( len[off], offset[off], pos );
      }
      catch ( ArrayIndexOutOfBoundsException e )
      {
         return null;
      }
   }

   void setval( int id, long offsetv, int lenv )
   {
      int pjid = get_pj_from_id( id );
      int targ = get_off_from_id( id );

      // Missing outer rows are added along with spare rows of ten -1 entries each; a row that is
      // too short grows to targ+20 entries.
      if ( pjid >= rnid2idx.length )
      {
         int newsize = pjid + 3;
         int noffset[][] = new int[newsize][];

         System.arraycopy( rnid2idx, 0, noffset, 0, rnid2idx.length );

         for ( int i = rnid2idx.length; i < newsize; i++ )
         {
            noffset[i] = new int[10];
            for ( int j = 0; j < noffset[i].length; j++ )
            {
               noffset[i][j] = -1;
            }
         }
         rnid2idx = noffset;
      }
      if ( targ >= rnid2idx[pjid].length )
      {
         int newsize = targ + 20;
         int noffset[] = new int[newsize];

         System.arraycopy( rnid2idx[pjid], 0, noffset, 0, rnid2idx[pjid].length );

         for ( int i = rnid2idx[pjid].length; i < newsize; i++ )
         {
            noffset[i] = -1;
         }
         rnid2idx[pjid] = noffset;
      }
      int off = 0;
      // An id seen for the first time takes the next dense slot. A known id keeps its slot,
      // including one removed with -1 values.
      if ( (off = rnid2idx[pjid][targ] ) < 0 )
      {
         off = idxcnt++;
         rnid2idx[pjid][targ] = off;
      }

      if ( off >= offset.length )
      {
         int newsize = (off + 1) * 11 / 10;
         long noffset[] = new long[newsize];
         System.arraycopy( offset, 0, noffset, 0, offset.length );
         offset = noffset;

         int nlen[] = new int[newsize];

         System.arraycopy( len, 0, nlen, 0, len.length );
         for ( int j = len.length; j < newsize; j++ )
         {
            nlen[j] = -1;
         }
         len = nlen;
      }
      offset[off] = offsetv;
      len[off] = lenv;
   }

   public void flush()
   {
      synchronized ( this )
      {
         try
         {
            for ( Integer in : dirtyList )
            {
               int id = in;
               int pjid = get_pj_from_id( id );
               int targ = get_off_from_id( id );
               int off = rnid2idx[pjid][targ];
               // Records are placed by slot, not by id; for example slot 2 is written at 2*20+4 =
               // 44.
               n_alloc.seek( off * DISK_NODE_SIZE + LEN_OF_IDXCOUNT );
               n_alloc.writeLong( offset[off] );
               n_alloc.writeInt( len[off] );
               n_alloc.writeInt( id ); // store the id
               n_alloc.writeInt( off ); // store its physical address
            }
            n_alloc.seek( 0 );
            n_alloc.writeInt( idxcnt );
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
      // Only the values are reset: rnid2idx and idxcnt keep their mappings, so an id gets its old
      // slot back on the next put.
      for ( int i = 0; i < offset.length; i++ )
      {
         offset[i] = -1;
         len[i] = -1;
      }
      dirtyList.clear();
      dirtyList = new java.util.HashSet<Integer>();
   }
}
