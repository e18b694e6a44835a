package tsi.datamgr;

import java.io.IOException;
import java.util.Date;

/**
   Base class for data manager objects used to store objects of various
   size and address them using a "handle" or integer key.

   At the most basic level, they allocate space with a specific key and
   they allow you read, write or free memory as necessary.

   The methods here do nothing; derived classes such as {@link
   datafile} and {@link datammap} implement them.
*/


abstract public class
datamgr
{
	/**
	   Write an object of a specific size into the specified key.
	   @param dh A dataHandler or derived class which handles the I/O.
	   @param key Integer key to use.
	   @param num Number of sub-items.
	   @param itemsize Size of each sub-item.
	   @param dhhint dataHandler-specific hint
	   (for instance, class pointer, etc.)  May be null.
	   @param append append data to existing entry?
	*/

	void
    write(dataHandler<?> dh, int key, int num, int itemsize, Object dhhint, boolean append)
    throws IOException
    {
    }

	/**
	   Read an object.
	   @param dh A dataHandler or derived class which handles the I/O.
	   @param key The key to read
	   @param dhhint This is a dataHandler-specific hint
	   (for instance, class pointer, etc.)  May be null.
	*/

	void
    read(dataHandler<?> dh, int key, Object dhhint)
    throws IOException
    {
    }


	/**
	   Read a number of sub-items from the key's object, starting at
	   a particular position
	   @param dh A dataHandler or derived class which handles the I/O.
	   @param key The key to read
	   @param itemsize The size of each item
	   @param start The starting item
	   @param count The count of the items.
	   @param dhhint This is a dataHandler-specific hint
	   (for instance, class pointer, etc.)  May be null.
	*/

	void
    readat(dataHandler<?> dh, int key, int itemsize, 
           int start, int count, Object dhhint)
    throws IOException
    {
    }

	/**
	 * @param key The key index to get the count for
	 * @return The count for this key or -1 if it doesn't exist
     * @param dh A dataHandler or derived class which handles the I/O.
	 */
	int
    getCount(dataHandler<?> dh, int key)
    throws IOException
    {
		// -1 stands for a key that does not exist.
		return -1;
	}

	/**
	 *
	 * Convenience function to allow setting of the allocation
     * expansion factor.  The ExpansionFactor is the amount of extra
     * free space allocated for a block as it is expanded so that the
     * amount of reallocation activity is reduced.  The default is 2,
     * meaning a block that needs to grow by 100 bytes will have 200
     * allocated.  A value of 1.0 will mean no extra bytes will be
     * allocated.
	 */

	void setExpansionFactor(double ex)
    {
	}

	/**
	 * Flush unwritten information to disk.  Implemented differently
     * for different backing stores.
     */

	void flush()
    throws IOException
    {
	}

	/**
	   Make the backing store writable, where an implementation
       needs it.
     */

    void
    makeRW()
    throws IOException
    {
    }

    /**
       Seek to a position in file.  Use this before doing any
       combinations of putInt, write, putShort, etc because the state
       of the file will be mutable during processing and you'll have to
       determine an appropriate file offset for the new data.

       @param key The key to use as a starting point to seek.  The key
       location will give the location of the data file to use.
    */
    
    public void
    seek(int key)
    throws IOException
    {
    }


	/**
	   Free a key and its associated data.  Make sure that you flush()
       the datamgr so that the change reaches the map files.

       @param key  The key to free.
    */
    
	void
    free(int key)
    throws IOException
    {
    }

	/**
	 * Close the datamgr.  Implementations need not respond to
     * further requests
	 */

	void
    close()
    throws IOException
    {
	}
    
    /**
       Set a lock.  Implementations hand this object to dm.lockfn()
       together with the hint.
   
       @param dm  The datamgr object to use.
    
       @param dhhint The hint to lock with.
    */

	void
    lock(datamgr dm, Object dhhint)
    throws IOException
    {
    }

    /**
     * lock() in datafile and datammap calls this on the datamgr passed in, handing itself and the
     * key; the base version does nothing.
     */
    public void lockfn(datamgr dm, Object dhhint)
        throws IOException 
    { }

    /**
       Put a value into the file at the current offset.
     */

    public void
    putLong(long l)
    throws IOException
    {
    }

    public void
    putInt(int v)
    throws IOException
    {
    }

    public void
    putShort(short v)
    throws IOException
    {
    }

    public void
    put(byte v)
    throws IOException
    {
    }

    public long
    getLong()
    throws IOException
    {
        // The base versions return -1 as a placeholder value, since nothing is read.
        return -1;
    }

    public int
    getInt()
    throws IOException
    {
        return -1;
    }

    public short
    getShort()
    throws IOException
    {
        return -1;
    }

    public void
    get(byte[] b)
    throws IOException
    {
    }

    /**
     * The date is stored as one long of milliseconds from getTime(), so it takes 8 bytes in the
     * file.
     */
    public final Date getDate()
        throws IOException {
        return new Date(getLong());
    }

    public final void putDate(Date d)
        throws IOException {
        // Written at the current position like putLong(), so it must be read back with getDate()
        // at the same place.
        putLong(d.getTime());
    }
};
