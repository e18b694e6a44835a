/*
 * Moves RSS/Atom feed submission records from a "feeds" folder under the current journal directory
 * into a FeedStore built on the auxiliary database. doMigrationIfNecessary first checks that the
 * journal is a TsiDbJournalInfo and that the folder exists and is not empty, deleting it when
 * empty. It then builds the store and runs the instance migration while holding a lock on
 * FeedManager_.class. Each subfolder is one feed whose folder name is the feed id: its serialized
 * state file is read and each submitted entry whose guid is not yet in the store is saved. Finally
 * the folder gets a ".migrated" suffix so that later checks no longer find it.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.sdk.feed.FeedState_;

/**
 * Utility class that supports the following migration:
 * 
 * RSS/Atom feeds originally used a filesystem-based data storage mechanism.
 * Feed data is now held in tables in the auxiliary database. This class
 * migrates data from the old filestore to the new tables.
 */
public class FeedMigrator
{
	private static final String FEEDS_DIR = "feeds";
	/**
	 * Used as the glob for newDirectoryStream; with no wildcard characters it matches only a child
	 * with exactly this name.
	 */
	private static final String STATE_FILE = "state.data";

	private final FeedStore store;

	private static final File feedsDirectory()
	{
		final TsiDbJournalInfo currentJournal = TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
		return new File(currentJournal.getDirectory(), FEEDS_DIR);
	}

	/**
	 * Synchronized on the class so two callers cannot both pass the check and migrate the same
	 * folder at once.
	 */
	public static final synchronized void doMigrationIfNecessary()
	{
		if (needsMigration())
			doMigration();
	}
	/**
	 * Returns true only for a TsiDbJournalInfo journal whose feeds folder exists and has content;
	 * an empty folder is deleted here as a side effect.
	 */
	private static final boolean needsMigration()
	{
		// No local journal? Then don't do anything.
		if (!(ServerAdmin.getJournalInfo() instanceof TsiDbJournalInfo))
			return false;

		final File feedsDir = feedsDirectory();
		if (feedsDir.exists())
		{
			if (JavaFileUtil.isEmptyDirectory(feedsDir))
			{
				// Nothing in it. Delete silently and don't do anything else.
				JavaFileUtil.deleteOrDeleteOnExit(feedsDir);
				return false;
			}

			// Otherwise, the directory exists and (presumably) needs to be migrated.
			return true;
		}

		return false;
	}
	private static final void doMigration()
	{
		Debug.logImportantInfo("Migrating RSS/Atom feed data.");

		Debug.logImportantInfo("- Creating database tables...");
		final FeedStore store = FeedStore.createStore(Engine.journal.getAuxiliaryJdbcVal());
		final FeedMigrator mig = new FeedMigrator(store);
		mig.migrate();
	}
	private static final void renameFeedDir(final File feedsDir)
	{
		// For example, <journal>/feeds becomes <journal>/feeds.migrated in the same parent folder.
		final File renamedFeedsDir = new File(feedsDir.getParent(), feedsDir.getName() + ".migrated");
		try
		{
			// renameTo reports failure by returning false, so it is turned into an exception and
			// logged by the catch below; nothing is rethrown, so the folder stays and the next
			// start migrates it again.
			if (!feedsDir.renameTo(renamedFeedsDir))
				throw new TractionRuntimeException("Rename failed (reason unspecified)");
		}
		catch (final Exception e)
		{
			Debug.logError(e, "Failed to rename feeds directory " + feedsDir + " to " + renamedFeedsDir);
		}
	}
	/**
	 * The feed id comes from the feed folder name, not from the old record; fqid, guid and entry
	 * date are copied unchanged.
	 */
	private static final FeedEntryRecord_ convertEntry(final String feedId, final tsi.sdk.feed.FeedEntryRecord_ old)
	{
		final FeedEntryRecord_ rec = new FeedEntryRecord_();
		rec.feedId = feedId;
		rec.fqid = old.fqid;
		rec.guid = old.guid;
		rec.feedEntryDate = old.feedEntryDate;
		return rec;
	}
	private static final File getStateFile(final File feedDirectory)
	{
		// Looks up the state file through a filtered directory stream.
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(feedDirectory.toPath(), STATE_FILE))
		{
			final Iterator<Path> pathsIter = paths.iterator();
			if (pathsIter.hasNext())
				return pathsIter.next().toFile();
		}
		catch (final IOException | SecurityException e)
		{
			Debug.logError(e, "Failed to retrieve children of feed directory " + feedDirectory);
		}
		// Reached when no child matches or the listing fails; the caller treats null as "no state
		// data".
		return null;
	}
	private static final HashMap<String, FeedSettings_> getFeedSettings()
	{
		final HashMap<String, FeedSettings_> feedId2Settings = new HashMap<>();
		// If two settings share an id, the one loaded last wins.
		for (final FeedSettings_ feedSettings : core.traction.sdk.feed.FeedListSetting.load())
			feedId2Settings.put(feedSettings.getId(), feedSettings);
		return feedId2Settings;
	}

	/**
	 * Deserializes and returns the state object in the passed file. If any
	 * exception occurs or the file doesn't exist, an error is logged and null
	 * is returned.
	 */
	private static final FeedState_ getState(final File file)
	{
		try (InputStream input = JavaFileUtil.getBufferedInputStream(file))
		{
			final ObjectInputStream ois = new ObjectInputStream(input);
			return (FeedState_)ois.readObject();
		}
		catch (final Exception e)
		{
			Debug.logError(e, "Failed to load feed state file " + file + " for migration (see log for details).");
			return null;
		}
	}

	//
	// Instance methods.
	//
	protected FeedMigrator(final FeedStore store)
	{
		this.store = store;
	}
	private final void migrate()
	{
		// Serializes the migration with FeedManager_.
		synchronized (FeedManager_.class)
		{
			migrateImpl();
		}
	}
	private final void migrateImpl()
	{
		final File feedsDir = feedsDirectory();
		final File[] feeds = JavaFileUtil.listDirs(feedsDir);
		final HashMap<String, FeedSettings_> feedId2Settings = getFeedSettings();

		for (final File feed : feeds)
		{
			final File stateFile = getStateFile(feed);
			// A feed without a usable state file is skipped with a warning and does not stop the
			// rest.
			if (stateFile == null || !stateFile.exists())
			{
				Debug.logWarning(Debug.feed, "No state data found for feed " + feed.getName());
				continue;
			}

			final FeedState_ state = getState(stateFile);
			if (state == null)
				Debug.logWarning(Debug.feed, new NullPointerException(), "State data could not be loaded for feed " + feed.getName());
			else
				processState(feed.getName(), state, feedId2Settings.get(feed.getName()));
		}

		// Runs even when some feeds were skipped or failed to load, so their data is left only in
		// the renamed folder.
		renameFeedDir(feedsDir);
	}
	private final void processState(final String feedId, final FeedState_ state, final FeedSettings_ feedSettings)
	{
		final Collection<tsi.sdk.feed.FeedEntryRecord_> entries = state.getSubmitted().values();
		final int totalEntries = entries.size();
		Debug.logImportantInfo(" - Migrating feed " + feedId + " - " + (feedSettings == null ? "(unknown URL)" : feedSettings.getUrl()) + " (" + totalEntries + " submitted feed entries)...");

		int entriesSoFar = 0;
		final NumberFormat pctFmt = new DecimalFormat("#.##%");
		for (final tsi.sdk.feed.FeedEntryRecord_ record : entries)
		{
			++entriesSoFar;
			// Skipping guids already in the store means a rerun after an incomplete migration does
			// not save duplicates.
			if (!store.wasSubmitted(record.guid))
				store.saveSubmitted(convertEntry(feedId, record));
			// Progress is printed every 1,000 entries, e.g. 1000 of 3000 gives "33.33%"; with zero
			// entries the loop never runs, so no division by zero occurs.
			if ((entriesSoFar % 1_000) == 0)
				Debug.log.println(" - Feed " + feedId + " " + pctFmt.format((double)entriesSoFar / (double)totalEntries) + " processed.");
		}
	}
}
