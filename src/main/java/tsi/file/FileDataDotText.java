package tsi.file;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.ForwardingFileInfo;
import com.bralatix.sdk.file.ForwardingIFileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.util.SimpleLocalFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.MimeTypeManager;

/**
 * An {@link IFileData} instance for which the underlying representation is unimportant, and is
 * generally immutable in its own right. This implementation is not intended to be cached, because
 * in practice, the underlying {@link IFileData file data} is cached and expires at a clock which is
 * not tied to this object's reference state.
 */
public final class FileDataDotText extends ForwardingIFileData implements IFileData
{
	/**
	 * Written in place of an empty description, so that the serialized line is never blank.
	 */
	private static final String EMPTY_VALUE = "__[empty]__";

	/**
	 * The underlying file data of this object.
	 */
	private final FileData fileData;

	// ---
	// ---
	// ---  Create

	/**
	 * Returns an instance backed by a copy of {@code sourceFileData}.
	 * <p>
	 * The public {@link #equals(Object)} implementation checks only the file resource path,
	 * regardless of description and content type values.
	 

	@param sourceFileData The file data to copy.
	

	@return See description.
	 */
	public static final FileDataDotText createInstance(IFileData sourceFileData)
	{
		return new FileDataDotText(FileData.createCopy(sourceFileData));
	}

	/**
	 * Parses attachment metadata serialized by {@link #write(PrintWriter)}, which consists of:
	 * <ul>
	 * <li><i>file_name</i> <code>\n</code>
	 * <li><i>content_type</i> <code>\n</code>
	 * <li>{@link JavaFileUtil#platformIndependentPath(String) platform independent} <i>containing_directory_path</i> <code>\n</code>
	 * <li><i>attachment_number</i> <code>\n</code>
	 * <li><i>is_reference_to_persisted_file</i> <code>\n</code>
	 * <li><i>description</i> <code>\n</code>
	 * <li><i>content_location</i> 
	 * </ul>
	 * <p>
	 * Each of the <i>properties</i> are terminated by <code>\n</code>, and
	 * the <code>\n</code> characters in <i>description</i> are 
	 * {@linkplain StringEscapeUtil#escapeMultipleCharacters(String, String) escaped}.
	 * null values are represented by an empty line.
	 

	@param fileContents The attachment metadata, serialized per the {@link #write(PrintWriter)}
					format.
	

	@return A file data instance.
	
	@throws IllegalArgumentException If the data could not be parsed, as for broken / invalid data.
	@see    #createInstance(IFileData)
	 */
	public static final FileDataDotText createInstanceFromFileDataSerialization(
			String fileContents)
	{
		try {

			// Delimiters come back as tokens, so an empty field shows up as a bare "\n" and
			// consecutive lines stay aligned.
			StringTokenizer st = new StringTokenizer(fileContents, "\n", true);

			FileData metadata = new FileData();

			populateMetadata(st, metadata);

			FileDataDotText ret = new FileDataDotText(metadata);

			// This overrides the stored flag: any file in a drafts directory is treated as not
			// persisted.
			metadata.setReferenceToPersistedFile(!ret.isTempFile());

			return ret;
		}
		catch (NoSuchElementException e)
		{
			Debug.file.println("Invalid attachment metadata: ", fileContents);
			// Too few lines means a truncated record, reported as IllegalArgumentException with
			// the original exception kept as the cause.
			throw new IllegalArgumentException("Not enough tokens", e);
		}
		catch (RuntimeException e)
		{
			Debug.file.println("Invalid attachment metadata: ", fileContents);
			throw e;
		}
	}//createInstanceFromFileDataSerialization(String fileContents)

	private static final void populateMetadata(StringTokenizer st, FileData metadata)
	{
		metadata.setFilename(getNextTokenSkipBlankLine(st));
		metadata.setContentType(getNextTokenSkipBlankLine(st));
		metadata.setFileResourcePath(JavaFileUtil.platformSpecificPath(getNextTokenSkipBlankLine(st)));

		String numberToken = getNextTokenSkipBlankLine(st);

		try {

			metadata.setNumber(Integer.valueOf(numberToken));
		} catch (NumberFormatException e) {

			throw new IllegalArgumentException("Invalid attachment number token " + numberToken, e);
		}
		metadata.setReferenceToPersistedFile(Boolean.valueOf(getNextTokenSkipBlankLine(st)));

		// The description and content location are optional, so older shorter records still parse.
		if (st.hasMoreTokens() == true)
		{
			// This reverses the escaping that write applies, turning the two characters \n and \r
			// back into newlines and carriage returns.
			metadata.setDescription(StringUtil.findReplace(StringUtil.findReplace(
					getNextTokenSkipBlankLine(st), "\\n", "\n"), "\\r", "\r"));
			if (st.hasMoreTokens() == true)
			{
				metadata.setContentLocation(getNextTokenSkipBlankLine(st));
			}
		} else {

			//set description to "" if the record has no description field
			metadata.setDescription("");
		}
	}

	/**
	 * Returns a default attachment instance for a missing attachment, using {@code info}'s
	 * {@link AttachmentInfo#getTractionId() ID} to calculate the attachment directory.
	 

	@param info The simple attachment info to create the file data of.
	

	@return See description.
	 */
	public static final FileDataDotText createDefaultForMissingAttachment(AttachmentInfo info)
	{
		FileData metadata = new FileData();

		metadata.setFilename(info.getFilename());
		metadata.setContentType(MimeTypeManager.getMimeType(metadata.getFilename(), null));
		metadata.setFileResourcePath(FileRepositoryUtil.getAttachmentDirectoryForFileData(info.getTractionId()).getPath());
		metadata.setNumber(info.getTractionId().getId());
		metadata.setReferenceToPersistedFile(true);

		return new FileDataDotText(metadata);
	}

	private static final String getNextTokenSkipBlankLine(StringTokenizer st)
	{
		String token = getNextToken(st);
		if (token.equals("\n"))
		{
			// A bare delimiter means the field was empty, and the delimiter is its own terminator.
			return "";
		}
		else
		{
			//move past the line terminator
			st.nextToken();
			return token;
		}
	}

	/**
	 * Returns the next token, giving an empty string for the literal {@code null} string and
	 * for the empty value marker.
	 

	@param st The token sequence to return the {@link StringTokenizer#nextToken() next token}
			  of.
	

	@return The next token in the sequence. Null values are given as an empty string.
	 */
	private static final String getNextToken(StringTokenizer st)
	{
		String token = st.nextToken();
		// The literal "null" and the empty marker both read back as an empty string, so a real
		// value equal to either can't be stored.
		if (   "null".equals(token)
			|| EMPTY_VALUE.equals(token))
		{
			return "";
		}
		else
		{
			return token;
		}
	}

	/**
	 * Returns the directory path without leading and trailing separators; for persistent files,
	 * the leading project part is replaced by the project's safe path part.
	 

	@param localDirectoryPath The {@link #getLocalAttachmentFile() local attachment file's}
								parent directory path.
	 * @param isTempFile If the file is a temporary file, in which case the name should be
	 * 					transient.
	@return See description.
	 */
	public static final String getFakeDirectoryPathUTF8(String localDirectoryPath,
			boolean isTempFile)
	{
		String adjustedPath = JavaFileUtil.removeLeadingAndTrailingSeparators(localDirectoryPath);

		if (isTempFile == true)
		{
			return adjustedPath;
		}

		adjustedPath = getFakeDirectoryPathUTF8ForPersistentFile(adjustedPath);

		if (Debug.file.enabled() == true)
		{
			Debug.file.println("getFakePathUTF8: ", localDirectoryPath, " => ", adjustedPath);
		}
		return adjustedPath;
	}

	private static final String getFakeDirectoryPathUTF8ForPersistentFile(String localDirectoryPath)
	{

		final int len = StringUtils.length(localDirectoryPath);

		if (len == 0)
		{
			return localDirectoryPath;
		}

		// A path of length 0 or 1 is returned unchanged.
		if (len <= 1)
		{
			return localDirectoryPath;
		}


		Path path             = new File(localDirectoryPath).toPath();
		// The first path element is taken to be a project name or ID.
		Path root             = path.getName(0);
		String projectNameOrId = root.toString();

		Project_ project = Engine.atoms.getProjectFromIdOrName(projectNameOrId);

		if (project.isValid() == false)
		{
			return localDirectoryPath;
		}

		final String safeProjectNameOrId = FileRepositoryUtil.getProjectPathPart(project);

		//the path already starts with the safe project part
		if (safeProjectNameOrId.equals(projectNameOrId) == true)
		{
			return localDirectoryPath;
		}

		int nameCount = path.getNameCount();

		if (nameCount == 1)
		{

			return safeProjectNameOrId;
		}

		// Only the first element changes. For example, "Old Name/a/b" becomes "<safe part>/a/b".
		return Path.of(safeProjectNameOrId).resolve(path.subpath(1, path.getNameCount())).toString();


	}

	// ---
	// ---
	// ---  ActualFileInfo

	/**
	 * Implementation of {@link FileInfo#getURL(TractionUrlGenerator)} and {@link
	 * FileInfo#getDirectURL(TractionUrlGenerator)}, which delegate all other method calls to the
	 * resolved {@linkplain #getLocalAttachmentFile() local attachment file}.
	 */
	private final class ActualFileInfo extends ForwardingFileInfo
	{
		@Override
		protected final FileInfo delegate()
		{
			return simple;
		}

		/**
		 * Returns {@link #getDirectURL(TractionUrlGenerator)}.
		 

		@return See description.
		 */
		@Override
		public final String getURL(TractionUrlGenerator urlgen)
		{
			return getDirectURL(urlgen);
		}

		@Override
		public final String getDirectURL(TractionUrlGenerator urlgen)
		{
			return TractionUrlGenerator.fullyQualify(urlgen, BasicFileRepositoryUtil
					.getAttachmentURL(FileDataDotText.this));
		}

		private final SimpleLocalFileInfo simple;

		/**
		 * @param simple The local file info to delegate to.
		 */
		private ActualFileInfo(SimpleLocalFileInfo simple)
		{
			this.simple = simple;
		}
	}//ActualFileInfo extends ForwardingFileInfo

	// ---
	// ---
	// ---  Public API

	/**
	 * Constructs an instance.
	 

	@param fileData The non-null file data to encapsulate by this instance.
	 */
	private FileDataDotText(FileData fileData)
	{
		this.fileData = fileData;
	}

	@Override
	protected final IFileData delegate()
	{
		return fileData;
	}

	/**
	 * Returns the string form of the underling {@link IFileData} object.
	 

	@return See description.
	 */
	@Override
	public final String toString()
	{
		return fileData.toString();
	}

	@Override
	public final boolean equals(Object other)
	{
		// Equality uses only the resource path, so it holds with any IFileData. The other object's
		// equals may not agree in return.
		if (other instanceof IFileData)
		{
			IFileData otherFileData = (IFileData) other;

			if (Objects.equals(getFileResourcePath(), otherFileData.getFileResourcePath()))
			{
				return true;
			}

			return false;
		}

		return false;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(getFileResourcePath());
	}

	// ---
	// --- Overrides
	/**
	 * See {@link AttachmentInfo#getFilename()}. This implementation guarantees that any returned
	 * from this method provides only a base filename (i.e. a possible {@linkplain
	 * JavaFileUtil#stripPath(String) path} is stripped), since this information is
	 * persisted as properties data, and attackers could provide malicious values such as file paths
	 * that cause circumvention attacks.
	 

	@return This attachment's original name, with no path (it is known as the <i>filename</i>).
	 */

	private String fileName = null;

	@Override
	public final String getFilename()
	{
		if(fileName == null)
		{
			// The stripped name is cached on first use; the underlying file data holds the name
			// unchanged.
			fileName = JavaFileUtil.stripPath(super.getFilename());
		}

		return fileName;
	}

	// ---
	// --- FileDataDotText
	/**
	 * Determines whether or not the file is a temporary file, i.e. lies in a "drafts" directory.
	 

	@return self-explanatory
	 */
	public final boolean isTempFile()
	{
		final File localFile = getLocalAttachmentFile();

		if (localFile == null)
		{
			return false;
		}

		File containingDirectory = localFile.getParentFile();

		// Only the immediate parent directory's name is checked, so a file nested deeper under a
		// drafts directory does not count.
		if (containingDirectory != null && "drafts".equals(containingDirectory.getName()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the synthetic path of the directory containing this attachment, as calculated by
	 * {@link #getFakeDirectoryPathUTF8(String, boolean)}.
	 

	@return See description.
	
	@see #getLocalAttachmentFile()
	 */
	public final String getFakeContainingDirectoryPathUTF8()
	{
		return getFakeDirectoryPathUTF8(JavaFileUtil.stripLastPathComponent(getFileResourcePath()),
										isTempFile());
	}

	public String getFakeNameUTF8()
	{
		return getFilename();
	}

	/**
	 * Writes the serialized properties of this instance.
	 

	@param file The file to write the serialization form of this object into.
	

	@throws IOException If there was an error while writing data.
	
	@see #createInstanceFromFileDataSerialization(String)
	 */
	public final void write(File file) throws IOException
	{
		try (PrintWriter out = JavaFileUtil.getBufferedUtf8PrintWriter(file))
		{
			write(out);
			out.flush();
		}
	}

	public final void write(PrintWriter pw)
	{

		pw.print(getFilename());
		pw.print("\n");
		pw.print(getContentType());
		pw.print("\n");

		String attachmentPath = getFileResourcePath();

		pw.print(JavaFileUtil.platformIndependentPath(attachmentPath));
		pw.print("\n");
		pw.print(getNumber());
		pw.print("\n");
		pw.print(isReferenceToPersistedFile());
		pw.print("\n");
		// Newlines are escaped so the description stays on one line, and a blank description
		// becomes the marker so that its line is never empty.
		pw.print(StringUtils.defaultIfBlank(StringEscapeUtil.escapeMultipleCharacters(
		    StringUtils.defaultString(getDescription()), "\n\r"), EMPTY_VALUE));
		pw.print("\n");
		// A null content location is written as an empty line, which reads back as "".
		pw.print(StringUtils.defaultString(getContentLocation()));
		pw.print("\n");
	}

	/**
	 * Returns the actual physical file corresponding to this attachment data.
	 

	@return The underlying attachment file, or {@code null} if there is none.
	 */
	public final File getLocalAttachmentFile()
	{
		return FileRepositoryUtil.getAttachmentFile(this);
	}

	/**
	 * Returns this object as a file info whose URLs are attachment URLs.
	 

	@return See description.
	 */
	public final FileInfo asFileInfo()
	{
		return new ActualFileInfo(SimpleLocalFileInfo.createInstance(getLocalAttachmentFile(), this,
				Icon.ImageResourceType.CONTENT));
	}
}//FileDataDotText
