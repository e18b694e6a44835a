/*
 * Defines the abstract base for journal drivers. Subclasses supply file access through baf:
 * positioning, locating entries, writing entries, locking, creating journals, building paths and
 * data managers. The base class supplies shared pieces. closeSafe closes a resource and logs any
 * failure instead of throwing. The active flag starts false and is read through isActive. A
 * read-write status is computed by the subclass's checkReadWrite and cached for a minute. close
 * delegates to freeJournalFd.
 */
package tsi.journal;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.JournalDriver;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.ServerAdmin;
import tsi.datamgr.datamgr;

public abstract class dbdriver
implements JournalDriver
{

	/**
	 * Any exception from close is logged and swallowed, including the NullPointerException raised
	 * when resource is null, so callers can continue their cleanup.
	 */
	protected static final void closeSafe(AutoCloseable resource)
	{
		try {
			resource.close();
		} catch (Exception e) {
			Debug.logError(e, "Unexpected error attempting to close the journal file descriptor " + ObjectsUtil.safeToString(resource, "(?)"));
		}
	}

	/**
	 * This is the open journal file that setPos positions and the subclass read and write methods
	 * use.
	 */
	public BufferedRandomAccessFile baf;

	/**
	 * Position BufferedRandomAccessFile at specified journal location.
	 */
	public abstract void setPos(long loc) throws IOException;

	public abstract dbdriver getJournalFd(boolean forWrite) throws IOException;

	public abstract long writeEntry(long xprojid, servio msg) throws IOException;

	public abstract void lockDb() throws IOException;

	public abstract void unlockDb() throws IOException;

	public abstract boolean isLocked() throws IOException;

	public abstract dbdriver createJournal(String name) throws IOException;

	public abstract long seekNextEntry(long location, long type) throws IOException;

	public abstract long getfinalMsgPos() throws IOException;

	public abstract BufferedRandomAccessFile getBRAF(String dbname, String mode) throws IOException;

	public abstract String construct_dbpath(String type, String fname) throws IOException;

	/**
	 * Starts false; only subclasses can change it, and isActive reports it.
	 */
	protected final AtomicBoolean active = new AtomicBoolean(false);

	/*
	 * read/write state, rechecked at most every 60 seconds
	 */
	private final Supplier<Boolean> readWrite = Suppliers.memoizeWithExpiration(this::checkReadWrite, 60, TimeUnit.SECONDS);

	/**
	 * The first call runs checkReadWrite, and later calls within 60 seconds return that cached
	 * result, so a change in writability can go unseen for up to a minute.
	 */
	public final boolean isJournalRW()
	{
		// check to see if writable, one minute cached
		return readWrite.get();
	}

	/**
	 * Invoked through the memoizing supplier, so it runs at most once per 60-second window rather
	 * than on every isJournalRW call.
	 */
	protected abstract boolean checkReadWrite();

	/**
	 * The property is read on every call, not cached, so a changed server setting takes effect
	 * immediately.
	 */
	protected final boolean ignoreReadOnly()
	{
		// server property "ignorereadonly"
		return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getBooleanProperty("ignorereadonly");
	}

	public abstract boolean isExistingJournal() throws IOException;

	public abstract datamgr getDataManager(int projid, String dbver, boolean humanReadable, boolean destructive, int maxEntries, int rsdepth) throws IOException;

	public final boolean isActive()
	{
		return active.get();
	}

	/**
	 * Final, so subclasses customize closing only through freeJournalFd.
	 */
	@Override
	public final void close() {
        freeJournalFd();
    }

    protected abstract void freeJournalFd();

}
