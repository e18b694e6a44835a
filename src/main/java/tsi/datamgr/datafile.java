package tsi.datamgr;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import tsi.journal.dbdriver;

/**
 Data file manager that reads and writes its blocks through a
 BufferedRandomAccessFile, as an alternative to the memory mapped
 {@link datammap}.
*/


public class
datafile
extends datamgr
{
    /** Factor used to expand allocated size.
        As data grows in existing blocks, they will occasionally be
        reallocated.  Blocks are reallocated to satisfy blocksize *
        ExpansionFactor.
     */

	private float ExpansionFactor = 2;

	private static final String MAP_EXT = ".map";
	private static final String DATA_EXT = ".data";

	private BufferedRandomAccessFile data, map_a, map_f;

    // Size of each block we capture.  The data file expands by this
    // amount when necessary.

	private int AllocUnit = 100000;

	private TreeSet<freenode> unused;
	private allocnode used;
	private dbdriver iodriver;
	private boolean free_needs_writing;


    /**
     Create or open a data file.
     @param iod    dbdriver created by your application.
     @param mapfile   Base path to the name of the map file.  ".data"
     and ".map" will be appended to the file name as the data file and
     map file.

     @param rebuild  If true, all files will be erased before opening.
     I.e. this will create a new datafile.

     @param sequential   If true, use a sequential index for
     processing.  If false, use a hash table lookup.  A negative
     inisize_a selects the allocnode_f sequential index.
    */

	public 
    datafile(dbdriver iod, String mapfile, boolean rebuild, 
             boolean sequential, int inisize_a, int inisize_f)
    throws IOException
    {
        // Each free block is stored on disk as an int length followed by a long offset, 4 + 8 = 12
        // bytes, which is how the free map is sized when read back.
        int DISK_NODE_SIZE = 12;  // int len, long off

		iodriver = iod;
    
		String datafname = iodriver.construct_dbpath(mapfile, DATA_EXT);
		String mapfname_a = iodriver.construct_dbpath(mapfile, MAP_EXT);
		String mapfname_f = iodriver.construct_dbpath(mapfile, "_f.map");

		unused = new TreeSet<freenode>();

		// A rebuild deletes the data file and both map files, so every later open below starts
		// from empty files.
		if (rebuild) {	
			File f =  new File(datafname);  f.delete();
			f =  new File(mapfname_a); f.delete();
			f =  new File(mapfname_f); f.delete();

			free_needs_writing = true;
		} else
			free_needs_writing = false;

        try {
            map_a = new BufferedRandomAccessFile(mapfname_a, "rw");
            map_f = new BufferedRandomAccessFile(mapfname_f, "rw");
        } catch (FileNotFoundException e) {
            System.err.println("Not found");
            if (map_a != null) map_a.close();
            throw e;
        }
        
        try {
        // A negative inisize_a picks allocnode_f only in sequential mode; the hash index takes
        // inisize_a as given.
        if (sequential) {
			if (inisize_a >= 0)
				used = new allocnode_a(inisize_a, rebuild, map_a);
			else
				used = new allocnode_f(inisize_a, rebuild, map_a);
		} else
			used = new allocnode_h(inisize_a, rebuild, map_a);

		// Reset after the index is built, so a rebuild alone does not force the free map to be
		// rewritten.
		free_needs_writing = false;

		// The loop bound comes from the file length, but reading stops early at the -1 length that
		// flush() writes after the last entry.
		int num = (int)(map_f.length() / DISK_NODE_SIZE);
		for (int i = 0; i < num; i++) {
			int ilen = map_f.readInt();
			if (ilen < 0) break; // end marker written by flush()
			long loff = map_f.readLong();
			unused.add(new freenode(ilen, loff));
		}

		// The data file is opened last, after both maps have been read.
		data = new BufferedRandomAccessFile(datafname, "rw");
        } catch (IOException | RuntimeException e) {
            map_a.close();
            map_f.close();
            throw e;
        }
    }

    /*
      Consolidate the freed-up memory by looking at the used and freed
      lists and recombining nodes.
    */

	private void 
    consolidate(node cur)
    {
		boolean foundfree;

		// Only a free block that ends exactly where cur starts is merged, and the scan repeats
		// until none is left; a free block that follows cur is not merged here.
		do {
			foundfree = false;
        
			Iterator<freenode> it = unused.iterator();
			while (it.hasNext()) {
				freenode fn = it.next();
        
				// Removing fn from the set while iterating is only valid because the loop breaks
				// at once and a new iterator is taken.
				if (fn.offset + fn.length == cur.offset) {
					unused.remove(fn);

					cur.length += fn.length;
					cur.offset = fn.offset;
					foundfree = true;
					break;
				}
			}
		} while (foundfree);

		// The merged region goes back into the set as one free block; cur itself is left changed
		// in length and offset.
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
	*/

	protected boolean
	inUse(int key)
	{
		node cur = (node)used.get(key);
		return (cur != null);
	}

    /**
       Set the expansion factor.  Default is 2.  See ExpansionFactor.
     */

    protected void
    setExpansionFactor(double ex)
    {
        // Factors below 1.0 are raised to 1.0, so a block is never given less than its requested
        // size.
        if (ex < 1.0) ex = 1.0;
        ExpansionFactor = (float) ex;
    }
    

	/**
	   Flush the map file.
	*/
	
	protected void
    flush()
    throws IOException
    {
		data.seek(0);

		// The index map is flushed on every call, while the free map is rewritten only when it has
		// changed.
		used.flush();

		if (free_needs_writing) {
			map_f.seek(0);
        
			Iterator<freenode> it = unused.iterator();
			while (it.hasNext()) {
				freenode fn = it.next();
        
				// Entries come out in TreeSet order, shortest length first; the constructor
				// rebuilds the same set from them.
				map_f.writeInt(fn.length);
				map_f.writeLong(fn.offset);
			}

			free_needs_writing = false;

			// A -1 length marks the end, so leftover entries from a longer earlier free map are
			// ignored on reading.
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

		// The search below uses the exact size plus the 4-byte count, while a new or split block
		// gets the larger newsize.
		totalsize += 4;  // add 4 for the object count.

		node n = null, nnode = null;
		boolean found = false;

		// The set is ordered by length, then offset, so the first entry of this tail is the
		// smallest free block of at least totalsize bytes.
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
          No free block is big enough: extend the data file by at least
          AllocUnit and use the new space.
 		*/

		if (!found) {
			int szalloc = AllocUnit;
			// if it's not big enough (e.g. large single alloc), over-allocate

			if (szalloc < newsize) szalloc = newsize + AllocUnit;

			// The new free block starts at the old end of the file.
			fn = new freenode(szalloc, data.length());
			data.setLength(data.length() + szalloc);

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
    
		// The result is only recorded in the index; callers look the node up again with
		// used.get().
		used.put(n.id, n);
		free_needs_writing = true;

		return null;
	}

	/* see datamgr doc */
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
			data.seek(cur.offset);
			// Only the 4-byte count at the start of the block is buffered here.
			data.filbuf(4);

			num_current_alloc = data.readInt();
			// Without append, the old items are overwritten, so the needed size counts only the
			// new items.
			if (!append) num_current_alloc = 0;

			int totalsz = (count + num_current_alloc) * itemsize;

			// The 4 covers the count stored ahead of the items.
			if (totalsz + 4 > cur.length) {
				byte buf[] = null;
            
				if (append) { // save in memory, move it, then rewrite it
					// The whole old block is copied, so the rewritten data includes the old count
					// and every old item.
					buf = new byte[cur.length];
					data.seek(cur.offset); data.read(buf);
				}

				// must realloc.
				free(cur.id);
				alloc(cur.id, totalsz);
				cur = (node)used.get(key);

				if (append) { // write back the block.
					data.seek(cur.offset);
					data.write(buf);
					buf = null;
				}
			}
		}

		// Write the key data.

		data.seek(cur.offset);
    
		if (append) {
			data.writeInt(num_current_alloc + count);

			// skip any current alloc

			data.seek(cur.offset + 4 + itemsize * num_current_alloc);

		} else
			data.writeInt(count);
		
		// The handler writes the items through this object's put methods at the current file
		// position.
		dh.writeBlock(this, count, dhhint);

		free_needs_writing = true;
    }

	/* see datamgr doc */
	protected void
    read(dataHandler dh, int key, Object dhhint)
    throws IOException
    {
		node cur = (node)used.get(key);

		// If it doesn't exist, we're done.
		if (cur == null) {
			return;
		}

		data.seek(cur.offset);
		// The whole block is buffered before the handler reads it, including any unused space at
		// its end.
		data.filbuf(cur.length);

		int num = data.readInt();

		dh.readBlock(this, num, dhhint);
    }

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

		data.seek(cur.offset);
		data.filbuf(4);
		int num = data.readInt();

		// A start equal to the count gives an amount of zero; only a start past the count returns
		// without reading.
		if (start > num) return;

		int amt = count;
		// Worked example: with 10 items stored, start 8 and count 5 read 2 items.
		if (start + count > num) {
			amt = num - start;
		}

		// Item start lies 4 bytes past the block start plus start * itemsize.
		data.seek(cur.offset + 4 + (start * itemsize));
		data.filbuf(amt * itemsize);
		dh.readBlock(this, amt, dhhint);
    }

	protected int
    getCount(dataHandler dh, int key)
    throws IOException
    {
		node cur = (node)used.get(key);

		if (cur == null) {
			return -1;
		}

		data.seek(cur.offset);
		data.filbuf(4);
		return data.readInt();
	}

    /**
     Seek to a position in file. Use this to obtain a file pointer at
     which the data file can be written.
    */
    
    public void
    seek(int key)
    throws IOException
    {
		// An unknown key leaves the file position where it was.
		node cur = (node)used.get(key);

		// If it doesn't exist, we're done.

		if (cur == null) {
			return;
		}

		data.seek(cur.offset);
    }

    /**
     Return the data file's BufferedRandomAccessFile.
     */

    public BufferedRandomAccessFile
    getBRAF()
    {
        return data;
    }

	/* see datamgr doc */
	protected void
    free(int key)
    throws IOException
    {
		// A node built from the key alone is used so the lookup matches on id.
		node key_node = new node(key);

		node cur = (node)used.get(key_node.id);

		if (cur != null) {
			// Removing the node from the index before merging keeps the index and the free set
			// apart.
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
		// flush() runs first so both maps are written before the files are closed.
		flush();
		data.close();

		used.clear();
		used = null;
        
		map_a.close();

		unused.clear();
		unused = null;
		map_f.close();
    }

    static void
    main(String argv[])
    throws IOException
    {
    }

    String
    construct_dbpath(String fname, String extension)
    {
        // The extension is appended directly to the given name, with no separator.
        return fname + extension;
    }

    public void
    putLong(long v)
    throws IOException
    {
        // The put and get methods read and write at the current file position, which seek(key) or
        // the methods above set.
        data.writeLong(v);
    }

    public void
    putInt(int v)
    throws IOException
    {
        data.writeInt(v);
    }

    public void
    putShort(short v)
    throws IOException
    {
        data.writeShort(v);
    }

    public void
    put(byte v)
    throws IOException
    {
        data.write(v);
    }

    public long
    getLong()
    throws IOException
    {
        return data.readLong();
    }

    public int
    getInt()
    throws IOException
    {
        return data.readInt();
    }

    public short 
    getShort()
    throws IOException
    {
        return data.readShort();
    }

    public void
    get(byte[] b)
    throws IOException
    {
        data.read(b);
    }
}
