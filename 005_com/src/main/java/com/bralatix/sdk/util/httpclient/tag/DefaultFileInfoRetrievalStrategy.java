package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Retrieves a {@link FileInfo} in a default way.
 * 
 * @see #getFileInfo(Scope)
 */
public final class DefaultFileInfoRetrievalStrategy {
	/**
	 * In which way to get the contents. If {@link #INLINE}, the contents is
	 * written from the tag's child tags; if {@link #FILE}, the current file is
	 * used.
	 */
	public enum Mode {
		/**
		 * INLINE writes the child tags' output into a new temp file; FILE takes the scope's
		 * current file, which may be null.
		 */
		INLINE,
		FILE;
	}//end Mode

	private static final String ATTR_MODE         = "mode";

	private static final String ATTR_FILE_NAME    = "fileName";
	private static final String ATTR_CONTENT_TYPE = "contentType";

	private final Tag           tag;
	private final Mode          defaultMode;

	/**
	 * See {@link #createInstance(Tag, Mode)}
	 * 
	 * @param tag
	 * @return a new instance
	 */
	public final static DefaultFileInfoRetrievalStrategy createInstance( Tag tag ) {
		return createInstance( tag, DefaultFileInfoRetrievalStrategy.Mode.FILE );
	}

	/**
	 * Static factory for this class. If the evaluation mode attribute is
	 * missing or unknown, the given default mode is used.
	 * 
	 * @param tag
	 * @param defaultMode
	 *            will be used if the mode attribute is either not defined, or
	 *            unknown; {@link Mode#FILE} if {@code null}.
	 * @return a new instance
	 */
	public final static DefaultFileInfoRetrievalStrategy createInstance( Tag tag, Mode defaultMode ) {
		Objects.requireNonNull( tag, "Tag" );
		// A null default mode falls back to FILE, so defaultMode is never null after construction.
		return new DefaultFileInfoRetrievalStrategy( tag, ObjectUtils.defaultIfNull( defaultMode, DefaultFileInfoRetrievalStrategy.Mode.FILE ) );
	}

	// constructors -----------------------------------------------------------
	/**
	 * Constructor.
	 * 
	 * @param tag
	 * @param defaultMode
	 */
	private DefaultFileInfoRetrievalStrategy( Tag tag, Mode defaultMode ) {
		this.tag = tag;
		this.defaultMode = defaultMode;
	}

	// other methods ----------------------------------------------------------
	/**
	 * @param scope
	 * @return either the tag's body as a temporary file, or the current file.
	 *         The return value depends on the value of the {@link #ATTR_MODE}
	 *         attribute, or on the default for this instance.
	 * @throws IOException
	 *             if setting up a temporary file failed
	 * @throws RuntimeException
	 *             if there was a problem to be logged
	 */
	public final FileInfo getFileInfo( Scope scope ) throws IOException {
		return switch( this.getMode( scope ) ) {
		case INLINE -> this.getFileInfoInline( scope );
		// The scope's current file may be null, and the caller then sends nothing.
		case FILE -> scope.getCurrentFile();
		};
	}

	private final Mode getMode( Scope scope ) {
		// falls back to the default mode if the attribute is missing or unknown:
		return ObjectsUtil.enumFromString( Mode.class, this.tag.getAttributeValue( ATTR_MODE, scope ), this.defaultMode );
	}

	private final TempFile getFileInfoInline( Scope scope ) throws IOException {
		// The temp file starts empty, and its name and content type are fixed before anything is
		// written.
		final TempFile temp = scope.getContext().getSdkFactory().createNewTransientTempFile( scope.getContext(), InputStream.nullInputStream(), getMetadata( scope ), Debug.httpclient );
		try {
			this.writeToTempFile( scope, temp );
			return temp;
		} catch( IOException | RuntimeException e ) {
			// The temp file is deleted on any failure, so a partly written file never escapes; the
			// exception is rethrown unchanged.
			temp.delete();
			throw e;
		}
	}

	private final void writeToTempFile( Scope scope, final TempFile temp ) throws IOException {
		Scope newScope = scope.create( this.tag );
		// Resources close in reverse order: the writer is flushed and closed before the previous
		// current scope is restored.
		try (final Resource changeScope = Tag.changeCurrentScope( newScope ); final PrintWriter tempOut = temp.getUtf8PrintWriter()) {
			this.tag.evalChildren( newScope, tempOut );
		}

		// persist the written contents:
		temp.save();
	}

	private final FileData getMetadata( Scope scope ) {
		FileData filedata = FileData.createFromFileNameAndContentType( this.getFileName( scope ), this.getContentType( scope ) );

		// the contents is written inline, so make sure the file name is usable:
		filedata.ensureValidFilename();

		return filedata;
	}

	private final String getFileName( Scope scope ) {
		return this.tag.getAttributeValue( ATTR_FILE_NAME, scope );
	}

	private final String getContentType( Scope scope ) {
		return this.tag.getAttributeValue( ATTR_CONTENT_TYPE, scope );
	}
}//end DefaultFileInfoRetrievalStrategy
