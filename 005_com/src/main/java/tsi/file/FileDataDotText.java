/*
 * Wraps a FileData and delegates to it, adding a line-based text form: write emits seven
 * newline-terminated fields (filename, content type, resource path, number, persisted flag,
 * description, content location), and createInstanceFromFileDataSerialization reads the same
 * layout back. Equality and hash depend only on the file resource path. The local attachment file
 * comes from FileRepositoryUtil, and it counts as temp when its parent directory is named
 * "drafts". That temp test decides the persisted flag after parsing and whether
 * getFakeDirectoryPathUTF8 rewrites the leading project segment.
 */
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
 * FileData whose attachment metadata is stored as line-based text.
 */
@SuppressWarnings("deprecation")
public final class

FileDataDotText
extends ForwardingIFileData
implements IFileData
{
	public static final FileDataDotText
	createInstance( IFileData sourceFileData )
	{
		return new FileDataDotText( FileData.createCopy( sourceFileData ) );
	}

	public static final FileDataDotText  createInstanceFromFileDataSerialization( String fileContents )
	{
		final FileData  metadata;
		final FileDataDotText  ret;

		try {
			StringTokenizer st;

			// Delimiters are returned as tokens, so a blank line shows up as a bare "\n" token:
			// "a\n\nb\n" yields "a", "\n", "\n", "b", "\n".
			st = new StringTokenizer( fileContents,"\n",true );
			metadata = new FileData();
			populateMetadata( st,metadata );
			ret = new FileDataDotText( metadata );
			// The persisted flag read from the text is replaced here: it is true unless the local
			// file lies in a "drafts" directory. isTempFile needs the resource path, so this must
			// run after populateMetadata.
			metadata.setReferenceToPersistedFile( !ret.isTempFile() );

			return ret;
		} catch ( NoSuchElementException e ) {
			Debug.file.println( "Invalid attachment metadata: ",fileContents );
			throw new IllegalArgumentException( "Not enough tokens",e );
		} catch ( RuntimeException e ) {
			Debug.file.println( "Invalid attachment metadata: ",fileContents );
			throw e;
		}
	}

	private static final void  populateMetadata( StringTokenizer st,FileData  metadata )
	{
		// The first five fields are required in this order. Description and content location are
		// optional and read only while tokens remain.
		metadata.setFilename( getNextTokenSkipBlankLine( st ) );
		metadata.setContentType( getNextTokenSkipBlankLine( st ) );
		metadata.setFileResourcePath( JavaFileUtil.platformSpecificPath(getNextTokenSkipBlankLine( st )) );

		{
			String  numberToken;

			numberToken = getNextTokenSkipBlankLine( st );
			try {
				metadata.setNumber( Integer.valueOf( numberToken ) );
			} catch ( NumberFormatException e ) {
				throw new IllegalArgumentException( "Invalid attachment number token " + numberToken,e );
			}
		}

		metadata.setReferenceToPersistedFile( Boolean.valueOf( getNextTokenSkipBlankLine( st ) ) );
		if( st.hasMoreTokens() ) {
			// Turns the two-character sequences backslash-n and backslash-r back into real line
			// breaks, matching the escaping done by write.
			metadata.setDescription( StringUtil.findReplace( StringUtil.findReplace( getNextTokenSkipBlankLine( st ),"\\n","\n" ),"\\r","\r" ) );
			if( st.hasMoreTokens() ) {
				metadata.setContentLocation( getNextTokenSkipBlankLine( st ) );
			}
		} else {
			// With nothing after the persisted flag, the description becomes "" and the content
			// location is left unset.
			metadata.setDescription( "" );
		}
	}

	/**
	 * Creates a ".attachment"-style source file representing a missing attachment.
	 *
	 * @param info
	 *   The attachment information for the missing attachment.
	 *
	 * @return
	 *   A ".attachment"-style source file representing the missing attachment.
	 */
	public static final FileDataDotText
	createDefaultForMissingAttachment( AttachmentInfo info )
	{
		// A missing attachment is described from its AttachmentInfo alone. The content type is
		// guessed from the filename, the resource path is the attachment directory for its id, and
		// it is marked persisted.
		final FileData  metadata;

		metadata = new FileData();
		metadata.setFilename( info.getFilename() );
		metadata.setContentType( MimeTypeManager.getMimeType( metadata.getFilename(),null ) );

		metadata.setFileResourcePath( FileRepositoryUtil.getAttachmentDirectoryForFileData( info.getTractionId() ).getPath() );
		metadata.setNumber( info.getTractionId().getId() );
		metadata.setReferenceToPersistedFile( true );

		return( new FileDataDotText( metadata ) );
	}

	private static final String
	getNextTokenSkipBlankLine( StringTokenizer st )
	{
		String token;

		token = getNextToken( st );

		// A bare "\n" means an empty line; its delimiter is already consumed, so "" is returned
		// without reading further.
		if( token.equals( "\n" ) )
			return "";

		// Consumes the newline after the value. A last value with no newline makes this throw
		// NoSuchElementException.
		st.nextToken();

		return token;
	}

	private static final String
	getNextToken( StringTokenizer st )
	{
		String token;

		token = st.nextToken();

		// write prints null fields as "null" and blank descriptions as EMPTY_VALUE, so both read
		// back as "". A filename that is literally "null" also becomes "".
		if( "null".equals( token ) || EMPTY_VALUE.equals( token ) )
			return ( "" );

		return( token );
	}

	public static final String
	getFakeDirectoryPathUTF8( String localDirectoryPath,boolean isTempFile )
	{
		String  adjustedPath;

		// Temp paths come back only with their outer separators removed, so "/drafts/x/" gives
		// "drafts/x".
		adjustedPath = JavaFileUtil.removeLeadingAndTrailingSeparators( localDirectoryPath );
		if( isTempFile )
			return( adjustedPath);

		adjustedPath = getFakeDirectoryPathUTF8ForPersistentFile( adjustedPath );

		if( Debug.file.enabled() ) {
			Debug.file.println( "getFakePathUTF8: ",localDirectoryPath," => ",adjustedPath );
		}

		return( adjustedPath );
	}

	private static final String
	getFakeDirectoryPathUTF8ForPersistentFile( String               localDirectoryPath )
	{
		int                      len;

		len = StringUtils.length( localDirectoryPath );
		if( len == 0 )
			return( localDirectoryPath );

		// Empty and one-character paths are returned unchanged.
		if( len <= 1 ) {
			return( localDirectoryPath );
		}

		Path   path;
		Path   root;
		String projectNameOrId;

		path = new File( localDirectoryPath ).toPath();
		// The first segment names the project, because the leading separator was already stripped:
		// for "Proj/sub" it is "Proj".
		root = path.getName( 0 );
		projectNameOrId = root.toString();

		{
			Project_ project;

			project = Engine.atoms.getProjectFromIdOrName( projectNameOrId );
			// If no valid project matches that segment, the path is left as it is.
			if( project.isValid() == false ) {
				return( localDirectoryPath );
			}
			String   safeProjectNameOrId;

			safeProjectNameOrId = FileRepositoryUtil.getProjectPathPart( project );
			if( safeProjectNameOrId.equals(projectNameOrId) ) {
				// This covers the case that it already is the safe id.
				return( localDirectoryPath );
			}

			{
				int    nameCount;

				nameCount = path.getNameCount();
				// A path that is only the project segment becomes just the project path part.
				if( nameCount == 1 ) {
					return( safeProjectNameOrId );
				}

				Path   remaining;

				// The remaining segments are kept and joined under the project path part: if that
				// part is "P", "Proj/a/b" becomes "P/a/b".
				remaining = path.subpath( 1,path.getNameCount() );

				return( Path.of(safeProjectNameOrId).resolve(remaining).toString() );
			}
		}
	}

	/**
	 * FileInfo that delegates to a SimpleLocalFileInfo but answers both URL methods with the
	 * attachment URL of the enclosing instance.
	 */
	private final class

	ActualFileInfo
	extends ForwardingFileInfo
	{
		private ActualFileInfo( SimpleLocalFileInfo simple )
		{
			this.simple = simple;
		}

		@Override
		protected final FileInfo  delegate()
		{
			return simple;
		}

		@Override
		public final String
		getURL( TractionUrlGenerator urlgen )
		{
			return getDirectURL( urlgen );
		}

		@Override
		public final String
		getDirectURL( TractionUrlGenerator urlgen )
		{
			return TractionUrlGenerator.fullyQualify( urlgen,BasicFileRepositoryUtil.getAttachmentURL( FileDataDotText.this ) );
		}

		private final SimpleLocalFileInfo   simple;
	}

	/* Private constructor */
	private FileDataDotText( FileData fileData )
	{
		this.fileData = fileData;
	}

	@Override
	protected final IFileData  delegate()
	{
		return fileData;
	}

	@Override
	public final String  toString()
	{
		return fileData.toString();
	}

	@Override
	public final boolean
	equals( Object other )
	{
		// Any IFileData with an equal resource path counts as equal, even another implementation.
		// Two null paths are also equal.
		if( other instanceof IFileData ) {
			IFileData  otherFileData;

			otherFileData = (IFileData)other;
			if( Objects.equals( getFileResourcePath(),otherFileData.getFileResourcePath() ) )
				return true;
		}

		return false;
	}

	@Override
	public final int
	hashCode()
	{
		// Only the resource path is hashed, keeping this consistent with equals.
		return Objects.hash( getFileResourcePath() );
	}

	@Override
	public final String
	getFilename()
	{
		// The directory part is stripped once and cached, so later filename changes on the
		// delegate are not seen.
		if( fileName == null ) {
			fileName = JavaFileUtil.stripPath( super.getFilename() );
		}

		return( fileName );
	}

	public final boolean
	isTempFile()
	{
		final File         localFile;
		final File         containingDirectory;

		localFile = getLocalAttachmentFile();

		if( localFile == null ) {
			return( false );
		}

		containingDirectory = localFile.getParentFile();
		// Example: a local file ".../drafts/a.bin" is temp; ".../files/a.bin" is not, and neither
		// is a null file.
		if( (containingDirectory != null) && "drafts".equals( containingDirectory.getName() ) ) {
			return( true );
		}

		return( false );
	}

	public final String  getFakeContainingDirectoryPathUTF8( )
	{
		// stripFile takes the directory part of the resource path, which is then adjusted
		// according to whether the file is temp.
		return( getFakeDirectoryPathUTF8( JavaFileUtil.stripFile( getFileResourcePath() ),isTempFile() ) );
	}

	public String  getFakeNameUTF8( )
	{
		return( getFilename() );
	}

	public final void  write( File file ) throws IOException
	{
		try( PrintWriter out = JavaFileUtil.getBufferedUtf8PrintWriter( file ) ) {
			write( out );
			out.flush();
		}
	}

	public final void
	write( java.io.PrintWriter pw )
	{
		pw.print( getFilename() );
		pw.print( "\n" );
		pw.print( getContentType() );
		pw.print( "\n" );
		// Paths are written platform-independent and read back with platformSpecificPath, so the
		// text moves between systems.
		pw.print( JavaFileUtil.platformIndependentPath(getFileResourcePath()) );
		pw.print( "\n" );
		pw.print( getNumber() );
		pw.print( "\n" );
		pw.print( isReferenceToPersistedFile() );
		pw.print( "\n" );
		// Line breaks are escaped so the description stays on one line. A blank description is
		// written as EMPTY_VALUE instead of an empty line.
		pw.print( StringUtils.defaultIfBlank( StringEscapeUtil.escapeMultipleCharacters( getDescription(),"\n\r" ),EMPTY_VALUE ) );
		pw.print( "\n" );
		// A null content location is written as an empty line, which reads back as "".
		pw.print( StringUtils.defaultString( getContentLocation() ) );
		pw.print( "\n" );
	}

	public final File
	getLocalAttachmentFile()
	{
		return FileRepositoryUtil.getAttachmentFile( this );
	}

	public final FileInfo
	asFileInfo()
	{
		return new ActualFileInfo( SimpleLocalFileInfo.createInstance( getLocalAttachmentFile(),this, Icon.ImageResourceType.CONTENT ) );
	}

	private             String fileName = null;
	private final FileData      fileData;

	private static final String EMPTY_VALUE = "__[empty]__";
}
