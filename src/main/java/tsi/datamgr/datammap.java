package tsi.datamgr;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import tsi.journal.dbdriver;

/**
   Memory mapped data file manager.

   <p>if you experience any problems with forcing the memory map to
   disk, set init_flags to MMAP_CANTFLUSH.

   @see #init_flags
*/


public class
datammap
extends datamgr
{
	private float ExpansionFactor = 2;

	private static final String MAP_EXT = ".map";
	private static final String DATA_EXT = ".data";
	private BufferedRandomAccessFile map_a, map_f;
	private String datafname;
	private RandomAccessFile datara;
	private FileChannel datafc;
	private MappedByteBuffer datamb;
	private int AllocUnit = 100000;
	/**
	 * Below this size the data file doubles each time it grows; above it, growth is by
	 * CapAllocSize.
	 */
	private long FileSizeCapStart = 1000000000L;  // about 1gb
	/**
	 * One fifth of the cap, 200000000 bytes per step once the file passes the cap.
	 */
	private int CapAllocSize = (int)(FileSizeCapStart / 5);

	private TreeSet<freenode> unused;
	private allocnode used;
	private dbdriver iodriver;
    private boolean free_needs_writing;

    /**
       Initialization flags.  These are set prior to creating
       datammap files.

       <ul>
       <li> MMAP_CANTFLUSH : the mapped buffer is not forced to disk
       in flush().
       </ul>
    */

    public static int init_flags = 0;
    
    /** Memory-mapped file cannot be flushed; flush() skips forcing
        the mapped buffer.  */

    public static final int MMAP_CANTFLUSH = 0x1;


    /**
       Create or open a memory-mapped data file.
       @param iod        The dbdriver object created by the
       application.
       @param inmapname   Base path to the name of the map file.  ".data"
       and ".map" will be appended to the file name as the data file and
       map file.

       @param rebuild  If true, all files will be erased before opening.
       I.e. this will create a new datamap.

       @param sequential   If true, use a sequential index for
       processing.  If false, use a hash table lookup.
    */

	public 
    datammap(dbdriver iod, String inmapname, boolean rebuild, 
             boolean sequential, int inisize_a, int inisize_f)
    throws IOException
    {
        int DISK_NODE_SIZE = 12;  // int len, long off

		iodriver = iod;
    
		datafname = iodriver.construct_dbpath(inmapname, DATA_EXT);
		String mapfname_a = iodriver.construct_dbpath(inmapname, MAP_EXT);
		String mapfname_f = iodriver.construct_dbpath(inmapname, "_f.map");

		unused = new TreeSet<freenode>();

		if (rebuild) {	
			File f =  new File(datafname);  f.delete();
			f =  new File(mapfname_a); f.delete();
			f =  new File(mapfname_f); f.delete();            
			free_needs_writing = true;
		} else
			free_needs_writing = false;

        map_a = new BufferedRandomAccessFile(mapfname_a, "rw");
        map_f = new BufferedRandomAccessFile(mapfname_f, "rw");
        
        if (sequential) {
            // Unlike datafile, sequential mode always uses allocnode_a, whatever the sign of
            // inisize_a.
            used = new allocnode_a(inisize_a, rebuild, map_a);
        } else {
            used = new allocnode_h(inisize_a, rebuild, map_a);
		}

		free_needs_writing = false;

		// Entries are 12 bytes each; reading stops at the -1 marker flush() writes.
		int num = (int)(map_f.length() / DISK_NODE_SIZE);
        
		for (int i = 0; i < num; i++) {
			int ilen = map_f.readInt();
			if (ilen < 0) break; // end marker written by flush()
			long loff = map_f.readLong();
			unused.add(new freenode(ilen, loff));
		}

        // The data file must be mapped before alloc() below, which writes through the mapped
        // buffer.
        resopen();

		if (rebuild) { 
            // Give the new, empty data file an initial size by
            // allocating a block and freeing it again.

            alloc(1, 250000 - AllocUnit - 4);
            // Freeing at once leaves the grown file as one free block for later keys.
            free(1); // will be recreated when needed
  			free_needs_writing = true;
  
  			flush();
		}

    }

    private void
    resopen()
    throws IOException
    {
		// The mapping covers the file's size at the time it is opened, so it has to be redone
		// after the file grows.
		datara = new RandomAccessFile(datafname, "rw");
		
		datafc = datara.getChannel();
        
		datamb = datafc.map(FileChannel.MapMode.READ_WRITE,
                            0, datafc.size());
    }

    private void
    resclose()
    throws IOException
    {
		datamb.force();

		// Closing the channel and the file does not unmap the buffer; datamb must be replaced
		// before further use.
		datafc.close(); // requires explicit close.
		datara.close();
	}

    /*
      Consolidate the freed-up memory by looking at the used and freed
      lists and recombining nodes.
    */

	private void 
    consolidate(node cur)
    {
		boolean foundfree;

		do {
			foundfree = false;
        
			Iterator<freenode> it = unused.iterator();
			while (it.hasNext()) {
				freenode fn = it.next();
        
				if (fn.offset + fn.length == cur.offset) {
					unused.remove(fn);
					cur.length += fn.length;
					cur.offset = fn.offset;
					foundfree = true;
					break;
				}
			}
		} while (foundfree);

		unused.add(new freenode(cur.length, cur.offset));
	}

	/* inherit doc */
	protected void
    lock(datamgr dm, Object key)
    throws IOException
    {
        dm.lockfn(this, key);
    }

	/**
	   Return true if a key is in use.
	   @param key The key to look up.
	   @return true if the key is currently in use
	*/

	protected boolean
	inUse(int key)
	{
		node cur = (node)used.get(key);
		return (cur != null);
	}

    /**
       Set the expansion factor.  Default is 2.  See ExpansionFactor.
	   @param ex The amount to expand a block by.
       @see #ExpansionFactor
     */

    protected void
    setExpansionFactor(double ex)
    {
        if (ex < 1.0) ex = 1.0;
        ExpansionFactor = (float) ex;
    }
    

	/**
	   Flush the memory map file.
	   @exception IOException file error
	*/
	
	protected void
    flush()
    throws IOException
    {
        // Forcing the mapped buffer is skipped when MMAP_CANTFLUSH is set.

        if ((init_flags & MMAP_CANTFLUSH) == 0)
            datamb.force();

		used.flush();
    
		if (free_needs_writing) {
			map_f.seek(0);
        
			Iterator<freenode> it = unused.iterator();
			while (it.hasNext()) {
				freenode fn = it.next();
        
				map_f.writeInt(fn.length);
				map_f.writeLong(fn.offset);
			}

			free_needs_writing = false;
			map_f.writeInt(-1);
			map_f.seek(0);
		}
	}

	private node
    alloc(int key, int totalsize)
    throws IOException
    {
		boolean moved = false;

		/*  Fudge around the actual requested size in case the object
            grows slightly.  This way we get a more efficient initial
            storage of the key.
        */
 
        int newsize = (int)(totalsize * ExpansionFactor + 0.5) + 4;
		totalsize += 4;  // add 4 for the object count.

		node n = null, nnode = null;
		boolean found = false;

		// The first entry of this tail is the smallest free block of at least totalsize bytes, as
		// the set orders by length first.
		SortedSet<freenode> ss = unused.tailSet(new freenode(totalsize, (long)0));
		freenode fn = null;

		try {
			fn  = ss.first();
			unused.remove(fn);
			found = true;
		} catch (NoSuchElementException e) {
			found = false;
		}
		
		/*
          No free block is big enough: extend the data file and remap it.
          Below FileSizeCapStart the file doubles; above it, it grows
          by CapAllocSize.
 		*/
        

		if (!found) {
			long alen = datara.length();
			int szalloc;
            
			if (alen > FileSizeCapStart) {
				Debug.journal.println("Large file.  alen: " + alen + " totalsize: " + totalsize);
				szalloc= CapAllocSize;
			} else {
				// Below the cap the file grows by its own length, doubling in size.
				szalloc = (int)alen;
			}
            
			// if alloc size is too small, expand it.

			if (szalloc < newsize) szalloc = (int)(newsize * ExpansionFactor + 0.5) + 4;

			fn = new freenode(szalloc, alen);
			datara.setLength(alen + szalloc);
			// After setLength the old mapping does not reach the new space, so the file is closed
			// and mapped again.
			resclose(); resopen(); // here the mb must be remapped.

			moved = true;
		} 
		
		// found it.  put it in the allocated.  Try splitting to minimize waste

		if (fn.length > newsize && fn.length - newsize > 32) {
			nnode = new node(newsize, fn.offset, key);
			fn.offset += newsize;
			fn.length -= newsize;

			unused.add(fn);
			n = nnode;
		} else {
			n = new node(fn.length, fn.offset, key);
		}

		// now set the count to 0, since alloc'ing the object ensures
        // that we can use the other put() methods without putInt(0);

		datamb.position((int)n.offset);
		// Every new block starts with a count of 0, so the count can be read before any items are
		// written.
		datamb.putInt(0);
   
		used.put(n.id, n);
		free_needs_writing = true;
		return null;
	}

	/* inherit doc */
	protected void
    write(dataHandler dh, int key, int count, int itemsize,
          Object dhhint, boolean append)
    throws IOException
    {
		node cur = (node)used.get(key);
		int num_current_alloc = 0;

		// If it doesn't exist, create it and store it.

		if (cur == null) {
			alloc(key, count * itemsize);
			cur = (node)used.get(key);
			num_current_alloc = 0;
		} else {
			datamb.position((int)cur.offset);
			num_current_alloc = datamb.getInt();
			if (!append) num_current_alloc = 0;

			int totalsz = (count + num_current_alloc) * itemsize;

			if (totalsz + 4 > cur.length) {
				byte buf[] = null;
            
				if (append) { // save in memory, move it, then rewrite it
					// The whole old block, count included, is kept in memory while the space is
					// freed and allocated again.
					buf = new byte[cur.length];

					datamb.position((int)cur.offset);
					datamb.get(buf);
				}

				// must realloc.
				free(cur.id);
				alloc(cur.id, totalsz);
				cur = (node)used.get(key);

				if (append) { // write back the block.
					datamb.position((int)cur.offset);
					datamb.put(buf);
					buf = null;
				}
			}
		}

		// Write the key data.

		datamb.position((int)cur.offset);
    
		if (append) {
			datamb.putInt(num_current_alloc + count);

			// skip current allocation
			
			datamb.position((int)(cur.offset + 4 + itemsize * num_current_alloc));
		} else
			datamb.putInt(count);
		
		dh.writeBlock(this, count, dhhint);

		free_needs_writing = true;
    }

	/* inherit doc */
	protected void
    read(dataHandler dh, int key, Object dhhint)
    throws IOException
    {
		node cur = (node)used.get(key);

		// If it doesn't exist, we're done.
		if (cur == null) {
			return;
		}

		datamb.position((int)cur.offset);
		int num = datamb.getInt();

		dh.readBlock(this, num, dhhint);
    }

	/* inherit doc */
	protected void
    readat(dataHandler dh, int key, int itemsize,
           int start, int count, Object dhhint)
    throws IOException
    {
		node cur = (node)used.get(key);

		// If it doesn't exist, we're done.
		if (cur == null) {
			return;
		}

		datamb.position((int)cur.offset);
		int num = datamb.getInt();

		// A start equal to the count gives an amount of zero; only a start past the count returns.
		if (start > num) return;

		int amt = count;
		if (start + count > num) {
			amt = num - start;
		}

		// Unlike datafile, nothing is buffered; the handler reads straight from the mapped buffer
		// at this position.
		datamb.position((int)cur.offset + 4 + (start * itemsize));
        
		dh.readBlock(this, amt, dhhint);
    }

	/* inherit doc */
	protected int
    getCount(dataHandler dh, int key)
    throws IOException
    {
		node cur = (node)used.get(key);

		if (cur == null) {
			return -1;
		}

		datamb.position((int)cur.offset);
		return datamb.getInt();
	}

    /**
     Seek to a position in file. Use this to obtain a file pointer at
     which the data file can be written.  This also sets the mapped
     byte buffer position, so that the putLong(), etc methods can work
     properly.
    */
    
    public void
    seek(int key)
    throws IOException
    {
		node cur = (node)used.get(key);

		// If it doesn't exist, we're done.

		if (cur == null) {
			Debug.err.println("datammap:seek to invalid position " + key);
			return;
		}

        // Both the file pointer and the buffer position are set, since putLong() and the like go
        // through the buffer.
        datara.seek(cur.offset);
        datamb.position((int)cur.offset);
    }

	/* see datamgr doc */
	protected void
    free(int key)
    throws IOException
    {
		node key_node = new node(key);

		node cur = (node)used.get(key_node.id);

		if (cur != null) {
			used.remove(cur);
			consolidate(cur);

			free_needs_writing = true;
		} 
    }

	/* see datamgr doc */
	protected void
    close()
    throws IOException
    {
		// The index and free maps are written by flush() before the data file is closed.
		flush();
		// resclose() forces the buffer to disk whatever init_flags says.
		resclose(); // datamb is written.
		used.clear();
		used = null;
		map_a.close();
		unused.clear();
		unused = null;
		map_f.close();
    }

    String
    construct_dbpath(String fname, String extension)
    {
        return fname + extension;
    }

    static void
    main(String argv[])
    throws IOException
    {
    }

    /** inherit doc */
    public void
    putLong(long v)
    {
        datamb.putLong(v);
    }

    /** inherit doc */
    public void
    putInt(int v)
    {
        datamb.putInt(v);
    }

    /** inherit doc */
    public void
    putShort(short v)
    {
        datamb.putShort(v);
    }

    /** inherit doc */
    public void
    put(byte v)
    {
        datamb.put(v);
    }

    /** inherit doc */
    public long
    getLong()
    {
        return datamb.getLong();
    }

    /** inherit doc */
    public int
    getInt()
    {
        return datamb.getInt();
    }

    /** inherit doc */
    public short 
    getShort()
    {
        return datamb.getShort();
    }

    /** inherit doc */
    public void
    get(byte[] b)
    {
        datamb.get(b);
    }
}
