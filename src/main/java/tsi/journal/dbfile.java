package tsi.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import tsi.datamgr.datafile;
import tsi.datamgr.datamgr;
import tsi.datamgr.datammap;
import tsi.meta;

/**
 * File-backed journal driver: the journal lives in Journal.db under pathtodb, and its lock flag is
 * the first byte of Journal.st beside it. Each getJournalFd call returns a separate dbfile with
 * its own descriptor, which must be released with freeJournalFd.
 */
public class dbfile extends dbdriver
{

    public static final String Journal = "Journal";
    public static final String DBEXT = ".db";
    static final String DBST = ".st";

    String pathtodb;
    String JournalFname;
    String JournalSt;

    public static int getOpenJournalDriverFdCount()
    {
        return stacknode.ht.size();
    }/*end getOpenJournalDriverFdCount()*/

    public static void debugJournalLogOpenFds()
    {
        if (Debug.journal.enabled()) {
            stacknode.logOpenJournalFdsWithStackTraces();
        }/*end if journal debug enabled*/
    }/*end debugJournalLogOpenFds()*/

    @Override
    public String construct_dbpath(String name, String ext)
    {
        // A null pathtodb is only logged; the path is still built and starts with "null".
        if (pathtodb == null)
        {
            Debug.err.println("FAIL IN CONSTRUCTDB");
        }

        return construct_dbpath(pathtodb, name, ext);
    }

    private String construct_dbpath(String dir, String name, String ext)
    {
        return dir + File.separator + name + ext;
    }

    public dbfile(String path)
    {
        pathtodb = path; // normal initial constructor
        // For path "/data" and the default separator this gives "/data/Journal.db" and
        // "/data/Journal.st".
        JournalFname = construct_dbpath(Journal, DBEXT);
        JournalSt = construct_dbpath(Journal, DBST);
    }

    /**
     * pathtodb, JournalFname and JournalSt are copied from the original.
     */
    private dbfile(dbfile original, BufferedRandomAccessFile rw)
    {
        pathtodb = original.pathtodb;
        JournalFname = original.JournalFname; // copy constructor when we need new file descriptor
        JournalSt = original.JournalSt;
        baf = rw;
    }

    @Override
    public String toString()
    {
        return "TSIDB file driver ["+Objects.toString(baf, "?")+"]";
    }

    @Override
    public void setPos(long pos) throws IOException
    {
        baf.seek(pos);
    }

    /**
     * This method gets a new file descriptor to the Journal, read/write or
     * read-only.
     */
    @Override
    public dbdriver getJournalFd(boolean readwrite) throws IOException
    {
        // The new driver opens its own file, so its file pointer is independent of this driver and
        // of other descriptors.
        dbfile ndb = new dbfile(this, new BufferedRandomAccessFile(
            JournalFname, readwrite ? "rw" : "r"));
        ndb.active.set(true);
        // Tracked until freeJournalFd; getOpenJournalDriverFdCount counts entries not yet freed.
        stacknode.track(ndb);
        return ndb;
    }

    @Override
    public void freeJournalFd()
    {
        // Untracking sits in finally so the tracking table is cleared even when closing throws.
        active.set(false);
        try {
            if (baf != null)
            {
                closeSafe(baf);
                baf = null;
            }
        } finally {
            stacknode.untrack(this);
        }
    }

    /**
     * Write an entry to the end of the dbfile. The msgPos is unused in case
     * of a dbfile.
     *
     * @param msgPos unused
     * @param s the entry to write
     * @return the position the entry was written at
     */
    @Override
    public long writeEntry(long msgPos, servio s) throws IOException
    {
        // Always appends: the position is taken from the current length, so two drivers writing to
        // the same file can both get the same position if they interleave.
        long pos = baf.length();
        baf.seek(pos);
        baf.write(s.getData());
        // The global final position is the length after this write, which is the start of the next
        // entry.
        meta.setfinalMsgPos(baf.length());
        return pos;
    }

    /**
     * Write to the .st Journal status file to lock the DB.
     */
    @Override
    public void lockDb() throws IOException
    {
        try (BufferedRandomAccessFile st = new BufferedRandomAccessFile(
            JournalSt, "rw")) {
            // Only the first byte is written, so the file keeps any later bytes and the lock state
            // is whatever byte sits at offset 0.
            st.writeByte('1'); // lock it
        }
    }

    @Override
    public void unlockDb() throws IOException
    {
        try (BufferedRandomAccessFile st = new BufferedRandomAccessFile(
            JournalSt, "rw")) {
            st.writeByte('0'); // unlock it
        }
    }

    @Override
    public boolean isLocked() throws IOException
    {
        try {
            try (BufferedRandomAccessFile st = new BufferedRandomAccessFile(
                JournalSt, "r")) {
                // Any first byte other than '0' counts as locked; an empty existing file makes
                // readByte throw rather than return.
                return st.readByte() != '0';
            }
        } catch (FileNotFoundException e) {
            // A missing status file means the DB was never locked.
            return false;
        }
    }

    /**
     * create a new Journal.db file in the given directory, and return a
     * driver for it
     *
     * @return the dbdriver for the newly created Journal.db
     */
    @Override
    public dbdriver createJournal(String dir) throws IOException
    {
        BufferedRandomAccessFile jf = new BufferedRandomAccessFile(
            construct_dbpath(dir, Journal, DBEXT), "rw");
        try
        {
            // If wrapping fails the new file handle is closed before rethrowing so the descriptor
            // does not leak; an IOException from opening needs no cleanup because nothing was
            // opened.
            return new dbfile(new dbfile(dir), jf);
        } catch (RuntimeException | Error e)
        {
            IOUtil.close(jf);
            throw e;
        }
    }

    /**
     * find the next entry in the archive at the current position when reading
     * the archive.
     *
     * @return position of next entry in the archive, or -1 at EOFpos.
     */
    @Override
    public long seekNextEntry(long off, long EOFpos) throws IOException
    {
        // The off argument is not used; the position comes from the file pointer.
        long offset = baf.getFilePointer();
        if (offset >= EOFpos)
        {
            return -1;
        }

        /* entries are separated by "FF\n"; resync if it is not just before us */
        if (offset >= 3)
        {
            // Under 3 bytes in, there is no room for a separator before us, so no check is made.
            baf.seek(offset - 3);
            byte c0 = baf.readByte();
            byte c1 = baf.readByte();
            byte c2 = baf.readByte();

            if (c0 != 'F' || c1 != 'F' || c2 != '\n')
            {
                Debug.err.println("Entry is offset.  Trying to resync(" + (offset - 3) + ")....");

                // Scans forward byte by byte until "FF\n" is read; readByte throws at end of file
                // if no separator follows. The returned offset is the position after the resync.
                do
                {
                    if (baf.readByte() != 'F')
                    {
                        continue;
                    }

                    if (baf.readByte() != 'F')
                    {
                        continue;
                    }

                    if (baf.readByte() != '\n')
                    {
                        continue;
                    }

                    break;
                } while (true);
                offset = baf.getFilePointer();
            }
        }

        return offset;
    }

    @Override
    public long getfinalMsgPos() throws IOException
    {
        return baf.length();
    }

    @Override
    public BufferedRandomAccessFile getBRAF(String filename, String ext) throws IOException
    {
        return new BufferedRandomAccessFile(construct_dbpath(filename, ext), "rw");
    }

    @Override
    protected final boolean checkReadWrite()
    {
        // When read-only checks are ignored, the journal is always treated as writable.
        if( ignoreReadOnly() ) {
            return true;
        }
        try
        {
            File f = getJournalFile();
            if (!f.exists())
            {
                // A missing journal counts as writable, since it can still be created.
                return true;
            }
            return f.canWrite();
        } catch (RuntimeException e)
        {
            Debug.logSevere(e, "Unexpected failure attempting to check for permission to write to " + Journal + DBEXT + ".");
            return false;
        }
    }/*end checkReadWrite()*/

    @Override
    public boolean isExistingJournal() throws IOException
    {
        return getJournalFile().exists();
    }

    private final File getJournalFile()
    {
        return new File(JournalFname);
    }/*end getJournalFile()*/

    @Override
    public datamgr getDataManager(
        int type, String mapfile, boolean rebuild,
        boolean sequential, int usedsize, int unusedsize
    ) throws IOException
    {
        switch (type) {
            case 1:
                return new datammap(this, mapfile, rebuild, sequential, usedsize, unusedsize);
            case 2:
                // Sequential data files are given -1 for both sizes, so usedsize and unusedsize
                // are ignored there.
                if (sequential) {
                    return new datafile(this, mapfile, rebuild, sequential, -1, -1);
                } else {
                    return new datafile(this, mapfile, rebuild, sequential, usedsize, unusedsize);
                }
            default:
                throw new IllegalArgumentException("Unknown datahandle type" + type);
        }
    }

}
