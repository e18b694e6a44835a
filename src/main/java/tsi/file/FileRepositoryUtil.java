package tsi.file;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.server.WebServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsProjectEntryID;
import tsi.util.i18nUtil;

/**
 * Utilities for use with the file repository.
 */
public final class FileRepositoryUtil
{
	private FileRepositoryUtil() { } // static class

	/**
	 * Gets the filedata.txt file that contains the metadata for the given attachment.
	 * This file may or may not actually exist, depending on whether the attachment has
	 * been saved yet.
	 *
	 * @param project The space
	 * @param entryNumber
	 * @param attachmentNumber
	 * @return File
	 */
	public static final File getFileDataFile(Project_ project, int entryNumber, int attachmentNumber)
	{
		return getFileDataFile(getAttachmentDirectory(project, entryNumber, attachmentNumber));
	}

	/**
	 * Gets the filedata.txt file that contains the metadata for the given attachment.
	 * This file may or may not actually exist, depending on whether the attachment has
	 * been saved yet.
	 *
	 * @param attachmentId The ID of the attachment whose metadata is meant
	 * @return File
	 */
	public static final File getFileDataFile(TractionId_ attachmentId)
	{
		Objects.requireNonNull(attachmentId, "attachment ID");

		// type 2 identifies an attachment ID
		if (attachmentId.getType() == 2)
		{
			return getFileDataFile(attachmentId.project(), attachmentId.getEntry(), attachmentId.getId());
		}
		else throw new IllegalArgumentException();
	}

	/**
	 * Gets the filedata.txt file that contains the metadata for the given attachment.
	 *
	 * @param entryId The ID of the entry that has the attachment
	 * @param attachmentNumber
	 * @return File
	 */
	public static final File getFileDataFile(TractionId_ entryId, int attachmentNumber)
	{
		return getFileDataFile(entryId.project(), entryId.getEntry(), attachmentNumber);
	}

	/**
	 * Gets the path, relative to the attachments folder, to the directory containing attachments for the entry from
	 * which the specified remapped attachment ID originated.
	 * @param originalId The ID of the attachment prior to remapping, in case it's in the process of being remapped (for import).
	 * @return The path
	 */
	public static final String getEntryAttachmentDirectorySubPathFromOriginalId(TractionId_ originalId)
	{
		return getEntryDirectorySubPath(originalId.project(), originalId.entry());
	}

	/**
	 * Gets the path, relative to the attachments folder, to the directory that contains all attachments for the identified entry.
	 * @param project The space
	 * @param entryNumber The entry number
	 * @return a String
	 * @throws IllegalArgumentException if the entry number is negative
	 */
	public static final String getEntryDirectorySubPath(Project_ project, int entryNumber)
	{
		// Project part and entry number are joined with the platform separator. For example, space
		// "abc" and entry 5 give "abc" + separator + "5".
		if (entryNumber < 0) throw new IllegalArgumentException("Entry number cannot be negative.");

		return getProjectPathPart(project) +
			File.separator + entryNumber;
	}

	/**
	 * Gets the path, relative to the attachments folder, to the directory that contains the identified attachment.
	 * @param project
	 * @param entryNumber
	 * @param aNumber
	 * @return a String
	 */
	public static final String getAttachmentDirectorySubPath(Project_ project, int entryNumber, int aNumber)
	{
		return getEntryDirectorySubPath(project, entryNumber) +
			File.separator + getAttachmentContainingDirectoryName(aNumber);
	}

	/**
	 * Gets the File object representing the directory that contains the identified attachment.
	 *
	 * @param project
	 * @param entryNumber The entry number
	 * @param aNumber The attachment number
	 * @return File
	 */
	public static final File getAttachmentDirectory(Project_ project, int entryNumber, int aNumber)
	{
		return JavaFileUtil.getDescendant(Engine.journal.getAttachmentsDirectory(), getProjectPathPart(project),
			getEntryDirectoryName(entryNumber), getAttachmentContainingDirectoryName(aNumber));
	}

	/**
	 * Possibly consolidate or centralize this?
	 *
	 * @param entryNumber
	 * @return String
	 */
	private static final String getEntryDirectoryName(int entryNumber)
	{
		// A negative entry number throws here, but a negative attachment number below only logs a
		// warning and still produces a path.
		if (entryNumber < 0) throw new IllegalArgumentException("Invalid entry number " + entryNumber + ".");

		return String.valueOf(entryNumber);
	}

	/**
	 * Get the folder name where would ultimately contain this attachment.
	 * Folder is named after the attachment number.
	 *
	 * @param aNumber The attachment number
	 * @return String
	 */
	private static final String getAttachmentContainingDirectoryName(int aNumber)
	{
		// The warning is logged and the number is still used as the directory name, so "-1"
		// becomes a real path segment.
		if (aNumber < 0) Debug.logWarning(Debug.file, new IllegalArgumentException("Attachment number should not be negative."), "Attachment number " + aNumber + "?");

		return String.valueOf(aNumber);
	}

	/**
	 * Gets the {@link File} for the file represented by the specified object.
	 *
	 * @param attachmentMetadata The attachment metadata
	 * @return File, possibly null
	 */
	public static final File getAttachmentFile(IFileData attachmentMetadata)
	{
		if (attachmentMetadata == null) return null;

		return getAttachmentFile(attachmentMetadata.getFileResourcePath());
	}

	/**
	 * Gets the {@link File} for the file located at the specified path.
	 *
	 * @param path The path to a file relative to the system's attachments directory.
	 * @return File, possibly null
	 */
	public static final File getAttachmentFile(String path)
	{
		// A blank path returns null instead of resolving to the attachments directory itself.
		if (StringUtils.isBlank(path)) return null;

		return new File(Engine.journal.getAttachmentsDirectory(), path);
	}

	public static final String getAttachmentPathFromURL(String urlPath,
		String filePath)
	{
		// The prefix is "db/attachments/" with no leading slash, so it matches URL paths whose
		// leading slash was already removed. The space segment at index 0 after the prefix is the
		// part that gets converted.
		String convertedFilePath = convertProjectToSafeFileName(
			urlPath, "/db/attachments/".substring(1), 0, "/", File.separator);

		// When the space cannot be resolved, the given file path is returned unchanged.
		if (convertedFilePath == null) return filePath;

		return convertedFilePath;
	}

	/**
	 * Gets an attachment file (ending in filedata.txt for example), for which a URL
	 * is available, and for which a matching file path is available, but something
	 * is amiss with the attachment storage data (for instance, that it is stored with
	 * a non-sanitized path).
	 *
	 * @param urlPath The URL path to this attachment's folder.
	 * @param filePath The file path to the attachment.
	 */
	public static final String getWarpedAttachmentFilePath(String urlPath,
		String filePath, NamedLogWriter log)
	{
		log.println("warped(0) ", urlPath, " -> ", filePath);

		// The leading character of urlPath is dropped to line it up with the slash-less prefix
		// above.
		String warpedPath = FileRepositoryUtil.getAttachmentPathFromURL(
			urlPath.substring(1), filePath);

		filePath = WebServer.getRealPath(warpedPath);

		log.println("warped(1) ", urlPath, " -> ", filePath);

		File test = new File(filePath);

		// Each fallback runs only when the previous candidate does not exist on disk. The second
		// fallback forces metadata lookup even for Basic Latin paths.
		if (!test.exists())
		{
			warpedPath = FileRepositoryUtil.getSafeAttachmentPath(warpedPath);
			filePath = WebServer.getRealPath(warpedPath);

			log.println("warped(2) ", urlPath, " -> ", filePath);
		}

		test = new File(filePath);

		if (!test.exists())
		{
			warpedPath = FileRepositoryUtil.getSafeAttachmentPath(warpedPath, true);
			filePath = WebServer.getRealPath(warpedPath);

			log.println("warped(3) ", urlPath, " -> ", filePath);
		}

		return filePath;
	}

	public static final String getSafeAttachmentPath(String path)
	{
		return getSafeAttachmentPath(path, false);
	}

	public static final String getSafeAttachmentPath(String path,
		boolean assumeUnsafe)
	{
		try
		{
			// A path made only of Basic Latin characters is returned as is unless assumeUnsafe is
			// set.
			if (i18nUtil.isBasicLatin(path) && (!assumeUnsafe))
				return path;

			String[] parts = path.split(StringEscapeUtil.
					escapeChars(File.separator, '\\'));

			// Only a path with exactly six separator-split parts is rewritten. Index 2 is the
			// space, 3 the entry and 4 the attachment number. For example,
			// "db/attachments/space/12/3/name" splits into six parts.
			if (parts.length > 6)
			{
				Debug.file.println("Not warping path ", path);
				return path;
			}
			else if (parts.length == 6)
			{
				try
				{
					Project_ p = Engine.atoms.getProjectFromIdOrName(parts[2]);
					int entry = Integer.parseInt(parts[3]);
					int id = Integer.parseInt(parts[4]);

					FileDataDotText fd = FileRepositoryUtil.findAttachmentMetadata(
						p, entry, id);

					if (fd == null) return path;

					String pathfile = JavaFileUtil.stripPath(path);

					// The path is rewritten only when its last component matches either the stored
					// filename or the resource path's last component. Otherwise it falls through
					// and the original path is returned.
					if (pathfile.equals(JavaFileUtil.stripPath(fd.getFilename()))
						|| pathfile.equals(JavaFileUtil.stripPath(fd.getFileResourcePath())))
					{
						return JavaFileUtil.platformSpecificPath(
							"db/attachments/" + fd.getFileResourcePath());
					}
				}
				catch (NumberFormatException e)
				{
					Debug.logWarning(Debug.file, e, "Failed to find number in expected position of attachment path " + path);
					return path;
				}
			}
			else return path;
		}
		catch (RuntimeException e)
		{
			Debug.logWarning(Debug.file, e, "Unable to determine a safe attachment path for " + path);
		}

		return path;
	}

	public static final FileDataDotText findAttachmentMetadata(RsProjectEntryID pei)
	{
		// Returns null rather than throwing when no ID is given.
		if (pei == null) return null;

		FileDataDotText ret = findAttachmentMetadata(Engine.atoms.getProject(
			pei.projectName), pei.entry, pei.id);

		return ret;
	}

	/**
	 * Gets the attachment metadata for the given attachment.
	 *
	 * @param attachId The ID of the attachment
	 * @return FileDataDotText, possibly null
	 */
	public static final FileDataDotText findAttachmentMetadata(TractionId_ attachId)
	{
		if (attachId == null)
		{
			Debug.logWarning(Debug.file, new NullPointerException("attachment ID"), "No attachment to look up");
			return null;
		}
		if (!attachId.isValid())
		{
			Debug.logWarning(Debug.file, new IllegalArgumentException("Invalid attachment ID"), "Can't look up invalid attachment (" + attachId + ")");
			return null;
		}
		if (attachId.getType() != 2)
		{
			Debug.logWarning(Debug.file, new IllegalArgumentException(attachId.getType() + " != 2"), "This is not an attachment ID (" + attachId + ")");
			return null;
		}

		return FileRepositoryUtil.findAttachmentMetadata(attachId.project(),
			attachId.getEntry(), attachId.getId());
	}

	/**
	 * Gets the attachment metadata for the given attachment.
	 *
	 * @param project The space scoping
	 * @param entryNumber The entry number
	 * @param attachmentNumber
	 * @return FileDataDotText, possibly null
	 */
	public static final FileDataDotText findAttachmentMetadata(Project_ project, int entryNumber, int attachmentNumber)
	{
		// Null, invalid or negative-entry inputs log a warning and return null. A negative
		// attachment number only warns, and the lookup still proceeds.
		if (project == null)
		{
			Debug.logWarning(Debug.file, new NullPointerException("project"), "No space scoping was given to find filedata.txt");
			return null;
		}
		else if (!project.isValid())
		{
			Debug.logWarning(Debug.file, new IllegalArgumentException("invalid project"), "Can't find filedata.txt with invalid project");
			return null;
		}
		else if (entryNumber < 0)
		{
			Debug.logWarning(Debug.file, new IllegalArgumentException(entryNumber + " < 0"), "Can't find filedata.txt for negative entry number (" + entryNumber + ")");
			return null;
		}
		else if (attachmentNumber < 0)
		{
			Debug.logWarning(Debug.file, new IllegalArgumentException("Attachment number should not be negative."), "Unlikely to find filedata.txt for negative attachment number (" + attachmentNumber + ")");
		}

		final File fileDataFile = getFileDataFile(project, entryNumber, attachmentNumber);

		try
		{
			// Files.readString reports a missing file as NoSuchFileException, an IOException, so
			// it reaches the second catch and not the java.io FileNotFoundException one.
			return FileDataDotText.createInstanceFromFileDataSerialization(Files.readString(fileDataFile.toPath(), StandardCharsets.UTF_8));
		}
		catch (FileNotFoundException e)
		{
			Debug.logWarning(Debug.file, e, "The requested attachment metadata file " + fileDataFile + " does not exist");
		}
		catch (IOException e)
		{
			Debug.logWarning(Debug.file, e, "The requested attachment metadata file " + fileDataFile + " could not be read");
		}
		catch (RuntimeException e)
		{
			Debug.logWarning(Debug.file, e, "There was an unexpected problem processing the contents of the attachment metadata file " + fileDataFile);
		}

		return null;
	}

	public static boolean saveAttachmentLink(Project_ project, int entryNumber,
		int attachmentNumber, int originalEntryNumber, String currentName)
	{
		// attachment number same as that of original.

		FileDataDotText fileDataDotText = findAttachmentMetadata(project,
			originalEntryNumber, attachmentNumber);

		if (fileDataDotText == null)
		{
			Debug.file.println("saveAttachmentLink(): null FileDataDotText");
			return false;
		}

		File attachmentDirectory = getFileDataFile(project, entryNumber,
			attachmentNumber).getParentFile();

		try
		{
			Files.createDirectories(attachmentDirectory.toPath());
		}
		catch (IOException e)
		{
			Debug.logError(e, "Failed to create directory for saveAttachmentLink");
			return false;
		}

		// The copied metadata is marked as a reference to the already persisted file, not a new
		// copy of it.
		fileDataDotText.setReferenceToPersistedFile(true);
		fileDataDotText.setNumber(attachmentNumber);

		if (currentName != null)
		{
			fileDataDotText.setFilename(currentName);
			// Only the last component of the resource path is replaced. The original directory is
			// kept, so the link still points at the original stored file.
			fileDataDotText.setFileResourcePath(JavaFileUtil.stripLastPathComponent(
				fileDataDotText.getFileResourcePath()) + currentName);
		}

		return FileRepositoryUtil.saveFileData(fileDataDotText,
			FileRepositoryUtil.getFileDataFile(attachmentDirectory));
	}

	/**
	 * Saves the metadata for an attachment.
	 *
	 * @param attachmentMetadata The attachment metadata
	 * @param fileDataDotTextFile The destination file
	 * @return boolean - true if the metadata was saved
	 */
	public static final boolean saveFileData(FileDataDotText attachmentMetadata,
		File fileDataDotTextFile)
	{
		// The parent directories are created first, because the writer would fail on a missing
		// directory.
		final File directory = fileDataDotTextFile.getParentFile();

		try
		{
			Files.createDirectories(directory.toPath());
		}
		catch (IOException | RuntimeException e)
		{
			Debug.logError(e, "Failed to create attachment metadata parent directory " + directory);
			return false;
		}

		try (PrintWriter out = JavaFileUtil.getBufferedUtf8PrintWriter(fileDataDotTextFile))
		{
			attachmentMetadata.write(out);
			out.flush();

			return true;
		}
		catch (IOException e)
		{
			Debug.logError(e, "Failed to save attachment metadata " + attachmentMetadata + " to " + fileDataDotTextFile);
			return false;
		}
	}

	/**
	 * Converts an absolute system file path, such as that set to an attachment's resource path, to a path relative to the system's attachments directory.
	 * If the path is not within the attachments directory, it is returned unchanged.
	 *
	 * @param path The path to the attachment's file.
	 * @return String
	 */
	public static final String getRelativeAttachmentsPath(String path)
	{
		final File attachmentsDirectory = Engine.journal.getAttachmentsDirectory();

		// relativize runs only for paths under the attachments directory. Any other path is
		// returned unchanged.
		if (JavaFileUtil.isOrIsDescendantPath(attachmentsDirectory.getPath(), path))
		{
			return attachmentsDirectory.toPath().relativize(new File(path).toPath()).toString();
		}

		return path;
	}

	/**
	 * Gets the number of bytes in the attachment file
	 * for the specified attachment metadata.
	 * @param attachmentMetadata The attachment metadata to use in computing the file's size.
	 * @return a long, zero if the metadata is null or if the file does not exist
	 */
	public static final long getSize(FileDataDotText attachmentMetadata)
	{
		if (attachmentMetadata == null) return 0;

		// Returns 0 both for null metadata and for a missing file, so an empty file and a missing
		// one cannot be told apart.
		File attachmentFile = new File(Engine.journal.getAttachmentsDirectory(), attachmentMetadata.getFileResourcePath());

		if (attachmentFile.exists()) return attachmentFile.length();
		else return 0;
	}

	public static final String convertProjectToSafeFileName(String url, String urlPrefix)
	{
		return convertProjectToSafeFileName(url, urlPrefix, 0, "/", File.separator);
	}

	/**
	 * Takes a URL and converts part of the path to a safe file name.
	 *
	 * @param url The URL
	 * @param urlPrefix An optional prefix.
	 * @param pathComponentIndexToFix - Which part of the path have the unsafe space segment.
	 * @param currentPathSeparator A String.
	 * @return A String, null if the url was rejected.
	 */
	public static final String convertProjectToSafeFileName(String url, String urlPrefix, int pathComponentIndexToFix, String currentPathSeparator, String newPathSeparator)
	{
		if (url == null) return null;

		// The prefix is stripped only when present. A null or empty prefix leaves the URL as is.
		if (!StringUtils.isEmpty(urlPrefix))
		{
			if (url.startsWith(urlPrefix))
			{
				url = url.substring(urlPrefix.length());
			}
		}

		// split takes a regular expression, so the separator must not contain regex metacharacters
		// unless it is escaped.
		final String[] urlPathComponents = url.split(currentPathSeparator);

		if (urlPathComponents.length > pathComponentIndexToFix)
		{
			final Project_ p = Engine.atoms.getProjectFromIdOrName(urlPathComponents[pathComponentIndexToFix]);

			// The space segment becomes the lowercase safe file name. An unresolvable space
			// rejects the whole URL with null.
			if (p.isValid()) urlPathComponents[pathComponentIndexToFix] = p.toSafeFileName().toLowerCase();
			else
			{
				return null;
			}

			String newPath = StringUtil.join(urlPathComponents, newPathSeparator);

			// A null prefix skips this step, but an empty prefix is still prepended, as an empty
			// string, before the separators are replaced.
			if (urlPrefix != null)
			{
				newPath = urlPrefix + newPath;
				newPath = StringUtil.findReplace(newPath, currentPathSeparator, newPathSeparator);
			}

			return newPath;
		}

		return null;
	}

	/**
	 * Gets the URL pointing to the specified attachment.
	 * @param info The information on the attachment.
	 * @return a String
	 */
	public static String getAttachmentURL(AttachmentInfo info)
	{
		if (info == null) return null;

		final TractionId id = info.getTractionId();
		final TractionId originalId = id.getOriginal();

		return getAttachmentURL(id, originalId, info.getFilename());
	}

	/**
	 * Gets the URL pointing to the specified attachment.
	 * @param id The ID of the attachment.
	 * @param originalId The original ID of the attachment. If there has been no ID remapping, this may be the same as the other parameter.
	 * @param fileName The name of the file
	 * @return a String
	 */
	public static String getAttachmentURL(TractionId id, TractionId originalId, String fileName)
	{
		final Project_ project = (Project_)originalId.getProject();

		// The entry comes from the original ID while the attachment number comes from the current
		// ID, so remapped attachments still resolve under the original entry's directory.
		return project.getAttachmentsRootURLPathName() + "/" + JavaFileUtil.platformIndependentPath(originalId.getEntry() + "/" + id.getId() + "/") + fileName;
	}

	public static String getAttachmentsPathName(String safeProjectFileName)
	{
		return "/db/attachments/" + safeProjectFileName.toLowerCase();
	}

	public static String getAttachmentsURLPathName(String safeProjectFileName)
	{
		return "/db/attachments/" + UrlUtil.getUrlEncoding(safeProjectFileName.toLowerCase());
	}

	/**
	 * Gets the directory that contains the attachment.
	 * @param attachId The attachment ID
	 */
	public static final File getAttachmentDirectoryForFileData(TractionId attachId)
	{
		return FileRepositoryUtil.getAttachmentDirectory((Project_)attachId.getProject(),
			attachId.getEntry(), attachId.getId());
	}

	/**
	 * Gets the lowercase safe file name of the space, used as the space's part of attachment paths.
	 * @param project The space
	 * @return a String
	 */
	public static final String getProjectPathPart(Project_ project)
	{
		// checkValidX is expected to throw for an invalid space, so an invalid space never reaches
		// a path.
		Objects.requireNonNull(project, "Project");
		project.checkValidX();

		return project.toSafeFileName().toLowerCase();
	}

	/**
	 * Gets the fully-qualified path to the directory that contains the data for an attachment.
	 * @param attachmentDirectoryUriPath The attachment directory URI path, without general prefixes such as <code>"/db"</code> or <code>"/attachments"</code>.
	 * The method appends a prefix of <code>"/db/attachments/"</code> to the path.
	 * @return a String
	 * @see #getFullAttachmentFileUriPath(String, String)
	 * @see #getProjectPathPart(Project_)
	 */
	public static final String getFullAttachmentDirectoryUriPath(String attachmentDirectoryUriPath)
	{
		return "/db/attachments/" + attachmentDirectoryUriPath;
	}

	/**
	 * Gets the URI path for the attachment data file by appending the file name to the given directory URI path.
	 * @param attachmentDirectoryUriPath The attachment directory URI path; a <code>"/"</code> is appended if missing.
	 * @param fileName The (decoded) name of the file
	 * @return a String
	 * @see #getProjectPathPart(Project_)
	 * @see #getFullAttachmentDirectoryUriPath(String)
	 */
	public static final String getFullAttachmentFileUriPath(String attachmentDirectoryUriPath, String fileName)
	{
		return Strings.CS.appendIfMissing(attachmentDirectoryUriPath, "/") + fileName;
	}

	/**
	 * Gets the {@link File} object that represents the
	 * <code>filedata.txt</code> file of the specified attachment directory.
	 * This method does not verify that the constructed path's file
	 * actually exists on disk.
	 * @param attachmentDirectory The directory that contains the attachment files.
	 * @return A <code>File</code>.
	 */
	static final File getFileDataFile(File attachmentDirectory)
	{
		return new File(attachmentDirectory, "filedata.txt");
	}
}
