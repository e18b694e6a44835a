/*
 * Manages the temporary draft files of a journal, kept as flat files in the journal's default
 * draft directory. New files are created there with File.createTempFile, and callers' paths are
 * mapped back to them by their file name. Cleanup builds a snapshot of the names that the private
 * draft manager still references and optionally adds a last-modified cut-off. It then counts or
 * deletes every other file. One cleanup run can be scheduled for server start from cleanup.
 */
package tsi.file;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileType;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.SingleServerStartedEventListener;
import core.traction.journal.atom.User_;
import core.traction.journal.file.AbstractFileFactory;
import core.traction.journal.file.SimplestTemporaryFileStats;
import core.traction.journal.file.TemporaryFilesStats;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.util.task.RequestTaskService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.util.i18nUtil;

public class TsiDbFileFactory<J extends AbstractSingleFolderJournalInfo<J>> extends AbstractFileFactory<J> {

	/**
	 * Taken once at construction, while isTempFile and getTempFiles ask journalInfo for the
	 * default draft directory again on each call.
	 */
	private final File tempDirectory;

	public static final <J extends AbstractSingleFolderJournalInfo<J>> TsiDbFileFactory<J> createInstance(final J journalInfo) {
		return new TsiDbFileFactory<>(journalInfo);
	}

	/**
	 * Builds journalPath, separator, "drafts" and the rest of the path after the "/db/drafts"
	 * prefix. For example "/db/drafts/42-a.tmp" with separator "\" gives journalPath +
	 * "\drafts\42-a.tmp".
	 */
	public static final String getTempFilePath(final String journalPath, final String relativePathToTempFile, final String fileSeparator) {
		final String ret = journalPath
				+ fileSeparator
				+ "drafts"
				+ getTempFileDraftsRelativeUrl(relativePathToTempFile, fileSeparator);
		Debug.fileservlet.println("modified outgoing drafts dir ", ret);
		return ret;
	}

	private static final String getTempFileDraftsRelativeUrl(final String filePath, final String fileSeparator) {
		// Cuts off as many leading characters as "/db/drafts" has, without checking that the path
		// starts with it, so callers must pass a path under that prefix.
		final String relativePath = filePath.substring ("/db/drafts".length());
		if (fileSeparator.equals("/")) return relativePath;
		return Strings.CS.replace(relativePath, "/", fileSeparator);
	}

	/**
	 * Totals are kept in a BigInteger so that summing many large file lengths cannot overflow; the
	 * count is a plain int.
	 */
	private static final class OrdinaryDiskFileStatisticsCounter implements Consumer<File> {

		private int count = 0;
		private BigInteger totalByteSize = BigInteger.ZERO;

		@Override
		public final void accept(final File file) {
			this.count++;
			this.totalByteSize = this.totalByteSize.add(BigInteger.valueOf(file.length()));
		}

		public final FileCollectionStats getStats() {
			return new ComputedFileCollectionStats(0, this.count, this.totalByteSize);
		}
	}

	private final class DeleteUnreferencedTempFilesOnStartupListener
			extends SingleServerStartedEventListener {

		@Override
		protected final void onServerStarted() {
			// The cleanup runs on a separate thread as the journal's super user, so server start
			// does not wait for it.
			RequestTaskService.enqueueInSeparateThreadAsUser(
					TsiDbFileFactory.this.journalInfo.atoms().getSuperUser(),
					new DeleteUnreferencedTempRequestTask());

		}

	}

	private final class DeleteUnreferencedTempRequestTask implements Consumer<Context> {

		@Override
		public final void accept(final Context context)
		{
			try
			{

				// With zero days the cut-off is the current time, so every unreferenced file not
				// modified after now is deleted. Failures, including runtime ones, reach the catch
				// below as IOException.
				final FileCollectionStats stats =
						deleteUnreferencedTempFiles(context, 0, TimeUnit.DAYS);
				Debug.logInfo(
						"Temporary file cleanup: deleted unreferenced/orphaned temporary files ("
						+ stats.getSizeSummary() + ")");

			} catch (final IOException e) {
				Debug.logError(e, "Temporary file cleanup: failed to unreferenced/orphaned temporary files");
			}
		}
	}

	private TsiDbFileFactory(final J journalInfo) {
		super(journalInfo);
		this.tempDirectory = journalInfo.getDefaultDraftDirectory();
	}

	@Override
	public final AbstractTempFile getExistingTempFile(final IFileData metadata) {

		// Files that are already persisted have no temp file; a null result also means the
		// resource path does not resolve into the draft directory.
		if (metadata.isReferenceToPersistedFile()) return null;

		final String tempFilePath = metadata.getFileResourcePath();

		final File requestedLocalFile = getRequestedLocalTempFile(tempFilePath);

		if (requestedLocalFile == null) return null;

		// ensureValidFilename is applied to the copy, not to the caller's metadata.
		final FileData useMetadata = FileData.createCopy(metadata);
		useMetadata.ensureValidFilename();
		return JournalDirectoryTempFile.createInstance(useMetadata, false);
	}

	@Override
	protected final JournalDirectoryTempFile createNewTempFile(
		final InputStream contents, final FileData metadata,
		final boolean enforceFileSizeLimit, final User_ owner,final String requestedPrefix,
		final String requestedExtension)
		throws IOException
	{
		// The empty file is created before anything is written, which fixes its unique name. The
		// resource path is set from it, so a null contents leaves an empty temp file.
		final File realTempFile = createRealTempFile(metadata,owner,requestedPrefix,requestedExtension);

		try {
			metadata.setFileResourcePath(realTempFile.getPath());
			if (contents != null)
			try (final OutputStream out =
					JavaFileUtil.getBufferedTrackedOutputStream(realTempFile))
			{
				TempFileUtil.populateTempFile(contents, metadata, enforceFileSizeLimit, out);
				out.flush();
			}
			return JournalDirectoryTempFile.createInstance(metadata, enforceFileSizeLimit);

		} catch(final IOException | RuntimeException e) {
			JavaFileUtil.deleteOrDeleteOnExit(realTempFile);
			throw e;
		}
	}

	@Override
	public final String getTempFilePath(final String relativePathToTempFile) {
		return getTempFilePath(
				this.journalInfo.getPath(), relativePathToTempFile, File.separator);
	}

	@Override
	public final boolean isTempFilePath(final String filePath) {
		if (StringUtils.isBlank(filePath)) return false;

		return isTempFile(new File(filePath));
	}

	/**
	 * Only direct children of the draft directory count; nested paths do not. A missing file is
	 * not a directory, so it can still pass.
	 */
	private final boolean isTempFile(final File file) {
		if(file == null || file.isDirectory()) return false;

		final File parent = file.getParentFile();
		if(parent == null) return false;

		if(!JavaFileUtil.areSameFiles(parent,
				this.journalInfo.getDefaultDraftDirectory()))
		{
			return false;
		}
		return true;
	}

	private final User_ getTempFileOwner(final File file) {

		if(!isTempFile(file)) return null;

		// For example "17-x9.tmp" gives the prefix "17". A name without a dash has no owner.
		final String fileName = file.getName();
		final int dash = fileName.indexOf('-');

		if(dash == -1) {
			return null;
		}

		// the part of the file name before the first dash is the owner's user id
		final String prefix = fileName.substring(0, dash);

		final User_ owner = this.journalInfo.atoms().getUser(
				NativeTypeConversion.stringToInt(prefix,Integer.MIN_VALUE));

		// A prefix that does not parse or names an unknown user yields null, so
		// deleteTempFileIfAllowed will not delete the file.
		if(owner.isValid()) return owner;

		return null;
	}

	@Override
	public final AbstractTempFile importTempFile(final TempFileRecord record)
		throws IOException
	{
		// The record's temp name becomes the on-disk name inside the draft directory. The copy is
		// finished and both streams are closed before the file is looked up again by path.
		final File fileOnDisk = getTempFileOnDiskForFileName(record.tempName);
		try (final InputStream input = record.file.getFileInfo().getInputStream();
			final OutputStream output = JavaFileUtil.getBufferedOutputStream(fileOnDisk))
		{
			IOUtil.copyToEOF(input, output);
		}
		final AbstractTempFile ret =
				getExistingTempFileForKnownTempFilePath(fileOnDisk.getPath());
		ret.setFilename(record.file.name);
		ret.setDescription(record.file.desc);

		return ret;
	}

	@Override
	public final TemporaryFilesStats getTemporaryFilesStats(final Context context) {

		final OrdinaryDiskFileStatisticsCounter referencedCounter =
				new OrdinaryDiskFileStatisticsCounter();

		final OrdinaryDiskFileStatisticsCounter unreferencedCounter =
				new OrdinaryDiskFileStatisticsCounter();

		// The referenced-name set is read once here and reused for every file, so each file lands
		// in exactly one of the two counters.
		final Predicate<File> unreferencedFilter = getUnreferencedTempFileFilter(context);

		getTempFiles().forEach(tempFile -> {
			if(unreferencedFilter.test(tempFile)) {
				unreferencedCounter.accept(tempFile);
			} else {
				referencedCounter.accept(tempFile);
			}
		});

		return new SimplestTemporaryFileStats(referencedCounter.getStats(), unreferencedCounter.getStats());
	}

	@Override
	public final FileCollectionStats deleteUnreferencedTempFiles(
		final Context context, final Date cutOffDate) throws IOException
	{
		try {

			final OrdinaryDiskFileStatisticsCounter counter =
					new OrdinaryDiskFileStatisticsCounter();

			getUnreferencedTempFiles(context, cutOffDate)
					.forEach(counter.andThen(JavaFileUtil::deleteOrDeleteOnExit));

			return counter.getStats();

		} catch (final RuntimeException e) {
			// Runtime failures, including the wrapped IOException from reading referenced names,
			// are reported to callers as IOException.
			throw new IOException(e);
		}
	}

	@Override
	public final FileCollectionStats deleteUnreferencedTempFiles(
		final Context context, final int maxAgeInDays, final TimeUnit unit)
		throws IOException
	{
		final Calendar calendarForMaxAge =
				DateFormats.getGregorianCalendar(TimeZone.getDefault());

		// Subtracts calendar days in the default time zone. For example, 7 gives a cut-off exactly
		// seven days before now.
		calendarForMaxAge.add(Calendar.DATE, -maxAgeInDays);

		final Date  cutOffDate =  calendarForMaxAge.getTime();

		return deleteUnreferencedTempFiles(context, cutOffDate);
	}

	@Override
	public final Iterator<String> getTempFileNames() {
		return getTempFiles().stream().map(File::getName).iterator();
	}

	@Override
	public final void cleanup(final double journalLastRunWith) {
		// Registration happens only on an engine whose type is normal; the listener then triggers
		// the task after server start.
		if (journalLastRunWith < 6.23 && Engine.traction.getType().isNormal()) {
			// Schedule automatic drafts cleanup only when upgrading from version < 6.23
			Debug.logInfo("Enqueueing automatic temporary file cleanup task.");
			Engine.events.register(new DeleteUnreferencedTempFilesOnStartupListener());
		}
	}

	public final File getRequestedLocalTempFile(String requestedTempFilePath) {
		if (StringUtils.isBlank(requestedTempFilePath)) return null;

		requestedTempFilePath = JavaFileUtil.platformSpecificPath(requestedTempFilePath);

		// Matches the draft directory's name as one path segment anywhere in the path, not its
		// full location. For a directory named "drafts" the segment is "/drafts/" on Unix.
		final String tempDirectorySpec = File.separator + this.tempDirectory.getName() + File.separator;

		final int tempDirIdx = requestedTempFilePath.indexOf(tempDirectorySpec);

		if (tempDirIdx == -1) return null;

		// For example "/j/drafts/17-a.tmp" gives "17-a.tmp". The returned File is built whether or
		// not it exists.
		final String tempFileName = requestedTempFilePath.substring(tempDirIdx + tempDirectorySpec.length());

		// Anything after a further separator would name a subfolder, which is not a temp file, so
		// it is rejected.
		if (StringUtils.isBlank(tempFileName) || tempFileName.contains(File.separator)) return null;

		return new File(this.tempDirectory, tempFileName);
	}




	@Deprecated
	public final String getDraftPathByName(final String username) {
		return getTempDirectoryPath() + File.separator + username + File.separator;
	}

	@Deprecated
	public final String getDraftPathByNameOrId(final User_ user) {
		// A folder named after the user wins when it exists; otherwise the id-based folder path is
		// returned without checking it.
		final String pathByName = getDraftPathByName(user.getName());
		final File namefile = new File(pathByName);
		if (namefile.exists())
			return pathByName;
		return getDraftPath (user);
	}

	@Deprecated
	public final String getDraftPath(final User_ user) {
		return getDraftPath(user.getId());
	}

	@Deprecated
	public final String getDraftPath(final int userId) {
		return getTempDirectoryPath() + File.separator + i18nUtil.userid2filename(userId) + File.separator;
	}


	public final void deleteTempFileIfAllowed(final Context context, final String tempFileName) {
		final File tempFile = getTempFileOnDiskForFileName(tempFileName);

		// getTempFileOwner returns null for non-temp or unowned names, and equals on null is
		// false, so only the owning user deletes.
		if (context.getUser().equals(getTempFileOwner(tempFile))) {
			Debug.drafts.println("Deleting temp file " + tempFile + " along with associated draft.");
			JavaFileUtil.deleteOrDeleteOnExit(tempFile);
		}
	}

	public final void deleteTempFile(final String tempFileName, final LongConsumer fileSizes) {
		final File tempFile = getTempFileOnDiskForFileName(tempFileName);
		// The size is read before deletion. A failing consumer only logs a warning and the file is
		// still deleted.
		if (fileSizes != null) {
			try {
				fileSizes.accept(tempFile.length());
			} catch (final Exception e) {
				Debug.logWarning(Debug.drafts, e, "Failed to get the size of the file " + tempFile);
			}
		}
		Debug.drafts.println("Deleting temp file " + tempFile + " along with associated draft.");
		JavaFileUtil.deleteOrDeleteOnExit(tempFile);
	}

	public File getTempDirectory() {
		return this.tempDirectory;
	}

	public String getTempDirectoryPath() {
		return this.tempDirectory.getPath();
	}

	public File getTempFileOnDiskForFileName(final String tempFileName) {
		return new File(this.tempDirectory, JavaFileUtil.stripPath(tempFileName));
	}

	public String fqTempFilePath(final String tempFileName) {
		return getTempFileOnDiskForFileName(tempFileName).getPath();
	}

	private final File createRealTempFile(final FileData metadata, final User_ owner,
			final String requestedPrefix, final String requestedExtension)
			throws IOException
	{
		// File.createTempFile inserts a random part between prefix and suffix and creates the file
		// atomically. It rejects prefixes shorter than three characters.
		return File.createTempFile(TempFileUtil.getTempFileNamePrefix(owner, requestedPrefix),
				  "." + TempFileUtil.getTempFileNameExtension(requestedExtension, metadata),
				  getTempDirectory());
	}

	private final List<File> getTempFiles() {
		final File[] children = this.journalInfo.getDefaultDraftDirectory()
				.listFiles(FileType.FILE.asFileFilter());

		// listFiles returns null when the directory is missing or unreadable; this becomes an
		// empty list, so cleanup then does nothing.
		if (children == null) return Collections.emptyList();

		return Arrays.asList(children);
	}

	private final Stream<File> getUnreferencedTempFiles(final Context context, final Date cutOffDate) {
		return getTempFiles().stream().filter(getTempFileFilter(context, cutOffDate));
	}

	private final Predicate<File> getTempFileFilter(final Context context, final Date cutOffDate) {

		final Predicate<File> unreferencedOnly = getUnreferencedTempFileFilter(context);
		final Predicate<File> olderThanOnly = getNewerThanTempFileFilter(cutOffDate);

		// The age test runs first, so the referenced lookup is done only for old enough files. A
		// null cut-off checks references alone.
		if(olderThanOnly != null) return olderThanOnly.and(unreferencedOnly);

		return unreferencedOnly;
	}

	private final Predicate<File> getNewerThanTempFileFilter(final Date cutOffDate) {

		if(cutOffDate == null) return null;

		final long cutOffDateRaw = cutOffDate.getTime();

		return tempFile -> {
		// Accepts files modified at or before the cut-off. lastModified is 0 for a file that has
		// vanished, so such a file passes.
		if(tempFile.lastModified() > cutOffDateRaw) return false;

			return true;
		};

	}


	private final Predicate<File> getUnreferencedTempFileFilter(final Context context) {
		final Set<String> referenced;
		try {
			referenced = this.journalInfo.privateDraftManager()
					.getAllReferencedTempFileNames();

		} catch (final IOException e) {
			// Wrapped so the failure can leave this method, which is declared without IOException.
			throw new TractionRuntimeException(e);
		}

		return tempFile -> {
			// Compares bare file names, matching how getTempFileNames reports them.
			if(referenced.contains(tempFile.getName())) return false;

			return true;
		};
	}

}
