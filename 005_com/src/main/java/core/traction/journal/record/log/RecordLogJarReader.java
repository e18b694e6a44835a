package core.traction.journal.record.log;

import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.UnmarshallingJarInputStream;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.Record;
import core.traction.journal.record.Records;
import core.traction.util.journal.TsiDbReader;
import core.traction.util.journal.TsiDbReaderData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.jar.JarEntry;

/**
 * An instance of this class will read record JAR files such as those created by
 * <code>RecordLogJarWriter</code>. The JAR file is specified at construction
 * time, and the instance will iterate over the records in the JAR file as would
 * have been provided at write-time by a <code>RecordLogJarWriter</code> that
 * was using that same JAR file as its destination.
 * <p>
 * Multiple instances can iterate over the same JAR file concurrently, provided
 * the file still exists. JAR files should be treated as immutable data for the
 * purpose of iterating over their records.</p>
 */
public final class RecordLogJarReader extends RecordLog
{
    /** always available; the file represented by this instance. */
    private final File                   jarFile;

    /** the raw input stream of the JAR file. */
    private final FileInputStream        fis;

    /** the JAR input stream over {@link #fis}. */
    private final UnmarshallingJarInputStream jis;

    /** one batch at a time. */
    private Iterator<Record>             currentBatch;

    /** next record that will be returned by {@link next()}. */
    private Record                       next;

    /** the stats read from the JAR file, if any. */
    private RecordLogStats               stats;

    /**
     * Set by the first entry scanned, like stats: a loaded TsiDbReaderData if that entry was a
     * data file, otherwise an empty one. Stays null only if the JAR has no entries.
     */
    private TsiDbReaderData              readerData;

    /**
     * Creates a new instance of <code>RecordLogJarReader</code> for the given
     * JAR file. If the file does not exist, then an exception is thrown.
     * 
     * @param jarFilePath must not be <code>null</code>.
     * @throws RuntimeException if the file passed in is a directory or does not
     *             exist.
     */
    public RecordLogJarReader(final String jarFilePath)
    {
        this(new File(jarFilePath));
    }


    /**
     * Creates a new instance of <code>RecordLogJarReader</code> for the given
     * JAR file. If the file does not exist, then an exception is thrown.
     * 
     * @param jarFile must not be <code>null</code>.
     * @throws RuntimeException if the file passed in is a directory or does not
     *             exist.
     */
    public RecordLogJarReader(final File jarFile)
    {
        this.jarFile = jarFile;

        // The existence and directory checks run before any stream is opened, so a bad path fails
        // without leaving a file handle open.
        if (!jarFile.exists())
        {
            throw new RuntimeException("The file '" + jarFile.getPath() + "' does not exist!");
        }

        else if (jarFile.isDirectory())
        {
            throw new RuntimeException("The file '" + jarFile.getPath() + "' is a directory!");
        }

        
        // findFirst runs inside this try so that an IOException while opening the stream is logged
        // and the stream closed before rethrowing. Deserialization failures inside findFirst
        // arrive as RuntimeExceptions and are not caught here.
        try
        {
            fis = new FileInputStream(jarFile);
            jis = new UnmarshallingJarInputStream(fis);
            findFirst();
        }

        catch (IOException ioe)
        {
            Debug.log.println("Unexpected problem initializing a JAR input stream for '"+jarFile.getPath()+"':");
            ioe.printStackTrace(Debug.log);
            // Either stream may still be null at this point; close() tolerates a null jis and
            // hands fis to FileUtil.close.
            close();
            throw new RuntimeException(ioe);
        }
    }


    /**
     * Finds the next JarEntry in the JAR file that contains a non-empty record
     * batch and initializes {@link currentBatch}.
     * <p>
     * Any lack of ability to deserialize any one batch of Records in a contained
     * record file in a JarEntry will be reported at {@link Debug#log} but not
     * considered to be fatal.</p>
     * 
     * @return <code>true</code> if a new record batch was found, and
     *         {@link currentBatch} is now set to the contained batch of Records
     *         to iterate; <code>false</code> if there are no entries left in
     *         the JAR file.
     */
    private final boolean findNextNonEmptyBatch()
    {
        try
        {
            // Entries are read strictly in order from one stream. Each loader below consumes the
            // current entry's bytes from jis, so an entry cannot be revisited once the next one is
            // requested.
            for (JarEntry entry = jis.getNextJarEntry(); entry != null; entry = jis.getNextJarEntry())
            {
                // Only the first entry can be stats or data. Both checks latch their field to
                // non-null on the first entry, so later entries always fall through to being read
                // as record batches. A JAR whose first entry is the data file therefore gets empty
                // stats and no loaded readerData.
                if (entryWasStats(entry) || entryWasData(entry))
                {
                    continue;
                }
                else if (entryContainedBatch(entry))
                {
                    return true;
                }
            }
    
            return false;
        }
        catch (Exception e)
        {
            Debug.log.println("Unexpected problem finding the next non-empty record batch in the JAR file '"+this.jarFile.getPath()+"':");
            e.printStackTrace(Debug.log);
            // RuntimeExceptions are rethrown unchanged so callers see the original type. Checked
            // exceptions are wrapped.
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }



    /**
     * @return TRUE if the given entry was the stats file, which has now been
     *         loaded, thus this entry should not be read as a record batch.
     */
    private final boolean entryWasStats(final JarEntry entry) throws Exception
    {
        // Once stats is non-null, this check is skipped for every later entry.
        if (stats != null)
        {
            return false;
        }

        if (!RecordLogJarWriter.isStatsFile(entry.getName()))
        {
            // The first entry was not a stats file, so stats are marked empty. RecordLogProcessor
            // then reports progress as "Unknown" rather than dividing by a zero total.
            stats = RecordLogStats.emptyInstance();
            return false;
        }

        // The reader wraps jis, which is scoped to the current entry; the reader is not closed, so
        // the JAR stream stays open.
        stats = RecordLogStats.xml.load(new InputStreamReader(new BufferedInputStream(jis), "UTF-8"), Debug.log);

        return true;
    }


    /**
     * @return TRUE if the given entry was a TsiDbReaderData file, which has now
     *         been loaded, thus this entry should not be read as a record batch.
     */
    private final boolean entryWasData(final JarEntry entry) throws IOException
    {
        if (readerData != null)
        {
            return false;
        }

        if (!TsiDbReader.isDataFile(entry.getName()))
        {
            // A plain instance, not null, latches the check so it runs only on the first entry.
            readerData = new TsiDbReaderData();
            return false;
        }

        readerData = TsiDbReaderData.xml.load(new InputStreamReader(new BufferedInputStream(jis), "UTF-8"), Debug.log);

        return true;
    }


    /**
     * Populates {@link currentBatch} for the given JarEntry.
     * 
     * @return <code>true</code> if the given JarEntry is non-null and
     *         contained at least one <code>Record</code>; otherwise,
     *         <code>false</code>.
     */
    private final boolean entryContainedBatch(final JarEntry entry)
            throws Exception
    {
        // Directory entries carry no bytes to deserialize.
        if (entry.isDirectory())
        {
            return false;
        }

        final Records records = getRecords(entry);

        // A null from the loader is treated as a bad batch: it is logged and skipped, and
        // iteration moves on instead of failing.
        if (records == null)
        {
            Debug.log.println("There was a problem deserializing the Records in "+entry.getName()+" in the file "+this.jarFile.getPath());
            return false;
        }

        final Iterator<Record> candidate = records.iterator();

        // Empty batches are skipped so that currentBatch always has at least one record when this
        // method returns true.
        if (candidate.hasNext())
        {
            currentBatch = candidate;
            return true;
        }

        // else this batch is empty; try next entry
        return false;
    }


    /**
     * Reads a batch of Records from the given JarEntry.
     * 
     * @return a batch of Records.
     */
    private final Records getRecords(final JarEntry entry) throws Exception
    {
        // The entry parameter is unused; the loader reads whatever entry jis is currently
        // positioned on.
        return Records.xml.load(new InputStreamReader(new BufferedInputStream(jis), "UTF-8"), Debug.log);
    }


    /** called once at the end of the constructor. */
    private final void findFirst()
    {
        if (findNextNonEmptyBatch())
        {
            // This prefetch makes hasNext a simple null test. If there is no batch at all, next
            // stays null.
            next = currentBatch.next();
        }
    }


    /** called at the end of {@link next()} to look for the next Record. */
    private final void findNext()
    {
        // When the current batch runs out, advancing to the next batch also consumes later JAR
        // entries. A non-empty batch is guaranteed, so the currentBatch.next() below cannot fail.
        if (!currentBatch.hasNext() && !findNextNonEmptyBatch())
        {
            next = null; // there are no more records left to return
        }

        else
        {
            next = currentBatch.next();
        }
    }


    /**
     * Closes the JAR file.
     */
    @Override
    public final void close()
    {
        FileUtil.close(fis);
        if (jis != null)
        {
            // reallyClose is used, not close, because this reader owns the JAR stream.
            jis.reallyClose();
        }
    }


    /**
     * @return TRUE if there are still undeserialized records in the JAR file;
     *         otherwise, FALSE is returned, if this instance has reached EOF.
     */
    @Override
    public final boolean hasNext()
    {
        return (next != null);
    }


    /**
     * @return the next unseen record in the JAR file.
     */
    @Override
    public final Record next()
    {
        // Returns the prefetched record, then prefetches the next one. Once the records run out,
        // this keeps returning null instead of throwing.
        final Record ret = next;
        findNext();
        return ret;
    }


    /**
     * Not supported.
     */
    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * @return the stats read from the JAR file, if its first entry was a stats
     *         file; otherwise, an empty instance, or <code>null</code> if the
     *         JAR file had no entries.
     */
    @Override
    public final RecordLogStats getStats()
    {
        return stats;
    }


    /**
     * @return the path of this instance's JAR file.
     */
    @Override
    public final String getLocation()
    {
        return jarFile.getPath();
    }
}
