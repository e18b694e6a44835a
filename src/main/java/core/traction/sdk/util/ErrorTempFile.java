package core.traction.sdk.util;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;

import core.traction.sdk.file.AbstractTempFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

/**
 * A temp file for situations when things go wrong with initial file initialization.
 * Its metadata carries an error message; every operation that needs a real file fails.
 */
public final class ErrorTempFile
extends
	AbstractTempFile
{
	/**
	 * A path that never names a real file, so callers always see a non-existent temp file.
	 */
	private final static String TEMP_FILE_PATH_NON_EXISTENT = "no-such-file.tmp";
	
	private final String errorMessage;
	
	public ErrorTempFile(FileData errorMetadata) {
		// The error metadata becomes this file's metadata; only its error message is kept in a
		// separate field.
		super(errorMetadata, true);
		errorMessage = errorMetadata.getErrorMessage();
	}
	/**
	 * Two error files are equal when both the error message and the filename match; either may be
	 * null.
	 */
	public final boolean equals(Object o) {
		if (!(o instanceof ErrorTempFile))
			return false;
		
		ErrorTempFile other = (ErrorTempFile)o;
		if (!Objects.equals(errorMessage, other.errorMessage))
			return false;
		if (!Objects.equals(getFilename(), other.getFilename()))
			return false;
		
		return true;
	}
	public final int hashCode() {
		return Objects.hash(errorMessage, getFilename());
	}
	protected final String getToStringIdentifier() {
		return "Error: " + errorMessage;
	}
	public final boolean isValid() {
		return false;
	}
	public final String getErrorMessage() {
		return errorMessage;
	}
	public final boolean exists() {
		return false;
	}
	public final String getTempFilePath() {
		return TEMP_FILE_PATH_NON_EXISTENT;
	}
	public final Date getLastModified() {
		return null;
	}
	public final long getByteSize() {
		return 0;
	}
	public final String getDirectURL(TractionUrlGenerator fileGetServletUrlGenerator) {
		return null;
	}
	/**
	 * Every operation that needs real bytes fails with FileNotFoundException, and the error
	 * message is carried in its text.
	 */
	protected final void doMove(File targetFile) throws IOException {
		throw fileNotFoundException();
	}
	// This does nothing -- getTempFilePath() doesn't point to an existing physical file!
	protected final void doDelete() {
	}
	protected final void doSave() throws IOException {
		throw fileNotFoundException();
	}
	protected final InputStream createRealInputStream() throws IOException {
		throw fileNotFoundException();
	}
	protected final OutputStream createRealOutputStream() throws IOException {
		throw fileNotFoundException();
	}
	/**
	 * No output stream can be created, so there is nothing to handle on close.
	 */
	protected final void onRealOutputStreamClosed() {
	}
	// Generate an exception to throw for all the methods that need to do something actual
	private final FileNotFoundException fileNotFoundException() {
		return new FileNotFoundException("This temporary file doesn't exist. (" + errorMessage + ")");
	}
	protected final void doChangeLocalFileName(String oldPhysicalFileAbsPath) throws IOException {
		throw fileNotFoundException();
	}
}
