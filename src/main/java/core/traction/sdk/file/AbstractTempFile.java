/*
 * Base temp file that manages one layered output chain and any number of tracked input streams
 * over data that subclasses open, move, save, rename and delete. The output can be taken as a raw
 * stream, a TractionOutputStream or a UTF-8 PrintWriter, and the writer and traction stream wrap
 * the stream from getOutputStream. When the real stream closes, a callback clears the cached
 * writer, traction stream and raw stream, so the next request opens a fresh chain. Lifecycle
 * methods such as move, save and changeLocalFileName flush and close the streams before handing
 * off to the subclass hooks.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.InputStreamTracker;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.atom.User_;
import core.traction.sdk.util.TempFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import tsi.admin.ServerAdmin;
import tsi.file.TempFileServable;
import tsi.http.Servable;
import tsi.io.TsiOutputStream;

public abstract class AbstractTempFile extends TempFile {
	
	/**
	 * Each wrapper is registered against this file through CleanupTargetWrapper.create, and at
	 * most one of these three output forms is normally in use at a time.
	 */
	private JavaUtil.CleanupTargetWrapper<OutputStream> currentOutput;
	private JavaUtil.CleanupTargetWrapper<TractionOutputStream> currentTractionOutput;
	private JavaUtil.CleanupTargetWrapper<PrintWriter> currentPrintWriter;
	/**
	 * Created lazily by inputStreams() and set back to null by closeInput, so a null value means
	 * no input stream has been opened since the last close.
	 */
	private JavaUtil.CleanupTargetWrapper<InputStreamTracker> inputStreams;
	private final boolean enforceFileSizeLimit;
	
	/**
	 * Declared to return an exception but always throws it, so callers can write "throw
	 * alreadyReturned(...)" and the compiler treats that line as a throw.
	 */
	private static final IllegalStateException alreadyReturned(String name) {
		throw new IllegalStateException(name + " already returned.");
	}
	
	public AbstractTempFile(IFileData metadata, boolean enforceFileSizeLimit) {
		super(metadata);
		this.enforceFileSizeLimit = enforceFileSizeLimit;
	}
	
	/**
	 * This is a utility method, primarily for exception messages and
	 * log/debug output.
	 * 
	 * @return An identifier for the implementation being represented
	 */
	protected abstract String getToStringIdentifier();
	
	/**
	 * Produces text such as "MyTempFile:{report.csv - abc}", where the part after the dash comes
	 * from the subclass identifier.
	 */
	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getClass().getSimpleName());
		ret.append(":{");
		ret.append(getFilename());
		ret.append(" - ");
		ret.append(getToStringIdentifier());
		ret.append("}");
		
		return ret.toString();
	}
	
	/**
	 * Only the outermost layer is flushed, because the writer and the traction stream sit on top
	 * of the raw stream.
	 */
	@Override
	public final void flush() throws IOException {
		if (currentPrintWriter != null) {
			currentPrintWriter.get().flush();
		} else if (currentTractionOutput != null) {
			currentTractionOutput.get().flush();
		} else if (currentOutput != null) {
			currentOutput.get().flush();
		}
	}
	
	/**
	 * Inputs are closed before output, and pending output is flushed before the close. If closing
	 * the output throws an IOException, that exception wins and an earlier runtime error is
	 * attached as suppressed. A later runtime error is attached to the first one instead.
	 */
	@Override
	public final void close() throws IOException {
		RuntimeException firstError = null;
		
		try {
			closeInput();
		} catch (RuntimeException e) {
			firstError = e;
		}
		
		flushOutputQuietly();
		
		try {
			closeOutput();
		} catch (IOException e) {
			if (firstError != null) {
				e.addSuppressed(firstError);
			}
			
			throw e;
		} catch (RuntimeException e) {
			if (firstError != null) {
				firstError.addSuppressed(e);
				throw firstError;
			}
			
			throw e;
		}
		
		if (firstError != null) {
			throw firstError;
		}
	}
	
	private final void closeInput() {
		if (inputStreams != null) {
			inputStreams.close();
			inputStreams = null;
		}
	}
	
	/**
	 * Closing the outermost layer reaches the real stream, and that fires onBeforeCloseRealOutput,
	 * which clears the cached fields.
	 */
	private final void closeOutput() throws IOException {
		if (currentPrintWriter != null) {
			currentPrintWriter.close();
		} else if (currentTractionOutput != null) {
			currentTractionOutput.close();
		} else if (currentOutput != null) {
			currentOutput.close();
		}
	}
	
	/**
	 * MessageException is dropped silently, and other failures are logged so that close can go on.
	 */
	private final void flushOutputQuietly() {
		try {
			flush();
		} catch (MessageException ignored) {
		} catch (IOException | RuntimeException e) {
			Debug.logWarning(Debug.io, e,
				"Unexpected issue flushing output for " + this);
		}
	}
	
	private final void closeOutputQuietly() {
		try {
			closeOutput();
		} catch (MessageException ignored) {
		} catch (IOException | RuntimeException e) {
			Debug.logWarning(Debug.io, e, "Temporary file output close error");
		}
	}
	
	@Override
	public final String getFormattedSize() {
		return AbstractFile.getFormattedSize(getByteSize());
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}
	
	@Override
	public final InputStream getInputStream() throws IOException {
		// The output check runs only for the first input stream, so further readers can be opened
		// while earlier ones are still open.
		if (!inputStreams().hasAnyStreams()) {
			checkNoOutputStreamX();
		}
		
		return inputStreams().createTrackedStream(this::createInputStream);
	}
	
	@Override
	public final BufferedReader getReader(Charset charset) throws IOException {
		// If charset is null, the file's own charset is used.
		return IOUtil.getBufferedReader(getInputStream(),
			ObjectsUtil.defaultIfNull(charset, this::getCharset));
	}
	
	@Override
	public final OutputStream getOutputStream() throws IOException {
		// A writer or traction stream already wraps this stream, so handing out the raw stream too
		// would let writes go around the buffered layers.
		checkNoPrintWriterX();
		checkNoTractionOutputStreamX();
		if (currentOutput == null) {
			// An open input stream only triggers a warning; the output stream is still created.
			checkNoInputStreamQ();
			this.currentOutput = JavaUtil.CleanupTargetWrapper.create(
				this, createOutputStream());
		}
		
		return currentOutput.get();
	}
	
	@Override
	public final TractionOutputStream getTractionOutputStream()
		throws IOException
	{
		// The traction stream is built on getOutputStream, so it throws when a raw stream was
		// already handed out directly, and it never shares a raw stream with a PrintWriter.
		if (currentTractionOutput == null) {
			checkNoOutputStreamX();
			this.currentTractionOutput =
				JavaUtil.CleanupTargetWrapper.create(
					this, new TsiOutputStream(getOutputStream()));
		}
		
		return currentTractionOutput.get();
	}
	
	@Override
	public final PrintWriter getUtf8PrintWriter() throws IOException {
		if (currentPrintWriter == null) {
			checkNoTractionOutputStreamX();
			checkNoOutputStreamX();
			this.currentPrintWriter = JavaUtil.CleanupTargetWrapper.create(
				this,
				SingleThreadPrintWriter.createUtf8Instance(getOutputStream()));
		}
		
		return currentPrintWriter.get();
	}
	
	@Override
	public final void move(File destination) throws IOException {
		// The file is closed so that the data is complete and no handles remain open before the
		// subclass moves it.
		close();
		doMove(getMoveDestination(destination));
	}
	
	@Override
	public final boolean delete() {
		// Cleanup errors are swallowed here, so that only a failure of doDelete itself gives
		// false.
		closeInput();
		closeOutputQuietly();
		
		try {
			doDelete();
			return true;
		} catch (IOException e) {
			Debug.logWarning(
				Debug.file, e, "Failed to delete temporary file " + this);
			
			return false;
		}
	}
	
	/**
	 * Implemented in subclasses to move this temporary file to the
	 * destination specified.
	 */
	protected abstract void doMove(File destination) throws IOException;
	
	@Override
	public final void save() throws IOException {
		// The explicit flush lets flush errors reach the caller, whereas a later close error is
		// only logged before doSave runs.
		flush();
		closeOutputQuietly();
		doSave();
	}
	
	public final Servable getServable() throws FileNotFoundException {
		if (exists()) {
			return new TempFileServable(this);
		} else {
			throw new FileNotFoundException(
				"This temporary file could not be found.");
		}
	}
	
	public final User_ getApparentOwner() {
		return TempFileUtil.getTempFileOwner(
			JavaFileUtil.stripPath(metadata.getFileResourcePath()));
	}
	
	public final boolean canBeClaimed(Context context) {
		// Compares the owner derived from the stored file name with the current user.
		if (getApparentOwner().equals(context.getUser())) {
			return true;
		} else {
			return false;
		}
	}
	
	public final String getTempFileName() {
		return JavaFileUtil.stripPath(metadata.getFileResourcePath());
	}
	
	public final void changeLocalFileName(String fileName) throws IOException {
		flush();
		// The close is needed so that the subclass can rename the file without open streams on it.
		close();
		doChangeLocalFileName(fileName);
	}
	
	protected abstract void doSave() throws IOException;
	protected abstract void doDelete() throws IOException;
	protected abstract void doChangeLocalFileName(String fileName)
		throws IOException;
	
	/**
	 * Implemented in subclasses to open the underlying data for reading.
	 */
	protected abstract InputStream createRealInputStream() throws IOException;
	
	/**
	 * Implemented in subclasses to open the underlying data for writing.
	 */
	protected abstract OutputStream createRealOutputStream() throws IOException;
	
	/**
	 * Called after the real output stream has closed and the cached output fields have been
	 * cleared.
	 */
	protected abstract void onRealOutputStreamClosed();
	
	private final InputStreamTracker inputStreams() {
		if (inputStreams == null) {
			inputStreams = JavaUtil.CleanupTargetWrapper.create(this,
				new InputStreamTracker(toString()));
		}
		
		return inputStreams.get();
	}
	
	private final InputStream createInputStream() throws IOException {
		InputStream input = createRealInputStream();
		
		try {
			Debug.io.println("Opened InputStream for ", this);
			
			// If wrapping fails, the raw stream is closed below, because the caller never received
			// it.
			input = IOUtil.getTrackedInputStream(input, toString());

			return input;
		} catch (RuntimeException | Error e) {
			/*
			 * The stream was never handed out, so closing it is NOT the
			 * caller's responsibility
			 */
			IOUtil.close(input);
			throw e;
		}
	}
	
	
	private final OutputStream createOutputStream() throws IOException {
		OutputStream output = createRealOutputStream();
		
		try {
			// The chain is built from the inside out: real stream, size limit, tracking, then
			// close notification. Writes therefore pass through the limit before they reach the
			// real stream.
			output = IOUtil.getSizeLimitingOutputStream(
				output, getSizeLimit());

			Debug.io.println("Opened OutputStream for ", this);
			
			output = IOUtil.getTrackedOutputStream(
				output, this.toString());
			
			// The close callbacks clear this object's output state whenever any layer closes the
			// real stream.
			return IOUtil.getCloseNotifyingOutputStream(output,
				this::onBeforeCloseRealOutput, this::onAfterCloseRealOutput);
		} catch (RuntimeException | Error e) {
			/*
			 * NOT the caller's responsibility
			 */
			IOUtil.close(output);
			throw e;
		}
	}
	
	/**
	 * Called just before the actual output stream for this file is closed.
	 * Flushes and forgets the writers and streams layered on top of it.
	 */
	private final void onBeforeCloseRealOutput() {
		if (currentPrintWriter != null) {
			currentPrintWriter.get().flush();
			currentPrintWriter = null;
		}
		
		if (currentTractionOutput != null) {
			IOUtil.flush(currentTractionOutput.get());
			currentTractionOutput = null;
		}
		
		// Clearing these fields lets a later getOutputStream, getTractionOutputStream or
		// getUtf8PrintWriter call build a new chain instead of returning a closed one.
		currentOutput = null;
	}
	
	/**
	 * Called after the actual output stream for this file is closed.
	 */
	private final void onAfterCloseRealOutput() {
		Debug.io.println("Closed real OutputStream for ", this);
		
		onRealOutputStreamClosed();
	}
	
	
	/**
	 * Returns -1 when the limit is not enforced; otherwise it returns the server's maximum upload
	 * size in bytes.
	 */
	public final long getSizeLimit() {
		if (enforceFileSizeLimit) {
			return ServerAdmin.getServerDataInterpreter().
					getMaxUploadFileSizeBytes();
		} else {
			return -1;
		}
	}
	
	private final void checkNoInputStreamX() throws IllegalStateException {
		// The null check comes first so that this method does not create the tracker as a side
		// effect.
		if (inputStreams != null && inputStreams().hasAnyStreams()) {
			throw alreadyReturned("InputStream");
		}
	}
	
	private final void checkNoPrintWriterX() throws IllegalStateException {
		if (currentPrintWriter != null) {
			throw alreadyReturned("PrintWriter");
		}
	}
	
	private final void checkNoTractionOutputStreamX()
		throws IllegalStateException
	{
		if (currentTractionOutput != null) {
			throw alreadyReturned("TractionOutputStream");
		}
	}
	
	private final void checkNoOutputStreamX() throws IllegalStateException {
		if (currentOutput != null) {
			throw alreadyReturned("OutputStream");
		}
	}
	
	/**
	 * Only logs a warning; the returned flag is for callers that want to branch on it.
	 */
	private final boolean checkNoInputStreamQ() {
		if (inputStreams != null && inputStreams.get().hasAnyStreams()) {
			Debug.logWarning(
				"Creating an OutputStream for " + this
				+ " with an InputStream still open.");
			
			return false;
		} else {
			return true;
		}
	}
	
	private final boolean checkNoOutputStreamQ() {
		if (currentOutput != null) {
			Debug.logWarning(
				"Creating an InputStream for " + this
				+ " with an OutputStream still open.");
			
			return false;
		} else {
			return true;
		}
	}
}
