package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * An eval tag that traverses files present in a given folder
 *
 */
public class FilesTraverse extends Tag {

	public static final String ATTR_URL = "url";
	public static final String VAR_FILE_COUNT = "current.File.count";

    /**
     * Evaluates the tag body once per traversed file, counts the files from 1, and gathers their
     * stats. IOExceptions are collected so the traversal can continue.
     */
    protected class EachFile implements Consumer<File> {
		private final Scope scope;
		private final PrintWriter out;
		private int currentCount;
		private IOException evalIOException;
		/**
		 * This is the file stats builder for files in a particular directory.
		 */
		private final ComputedFileCollectionStats.Builder statsBuilder = ComputedFileCollectionStats.builder();
			
		public EachFile(Scope scope, PrintWriter out) {
			this.scope = scope;
			this.out = out;
		}

		@Override
		public final void accept(File file) {
			this.currentCount++;
			this.statsBuilder.accept(file);
			try {
				evalChildrenForFile(this.scope, this.out, file, this.currentCount);
			} catch (IOException e) {
				this.addIOException(e);
			}
			// Flushing after each file sends output as the traversal proceeds.
			this.out.flush();
		}

		private final void addIOException(IOException e) {
			// The first exception is kept and later ones are attached as suppressed, so none is
			// lost.
			if (this.evalIOException == null) {
				this.evalIOException = e;
			} else {
				this.evalIOException.addSuppressed(e);
			}
		}
		
		public final void throwIOExceptionFromEvaluation() throws IOException {
			if (this.evalIOException != null) {
				throw this.evalIOException;
			}
		}
	}


	public FilesTraverse(Configuration config) {
		super(config);
	}
	
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
    	String dirpath = this.getDirectoryPath(scope);
    	if (dirpath != null) {
    		this.traverse(scope, out, dirpath);
		}
    }

	private final void evalChildrenForFile(Scope scope, PrintWriter out, File file, int currentCount) throws IOException {
		FileTag.setCurrentFile(scope, file);
		// Count is 1-based and available as current.File.count.
		scope.putIntProperty(VAR_FILE_COUNT, currentCount);
		this.modifyScopeForFile(scope, file, currentCount);
		this.evalChildren(scope, out);
	}

	/**
	 * Retrieves the file path from SDL script
	 * @param scope Current scope object
	 * @return File Path 
	 */
	protected String getDirectoryPath(Scope scope) {
		return this.getAttributeValue(ATTR_URL, scope);
	}

	/**
	 * Traverses files present in a given folder
	 * @param scope Current scope object
	 * @param out PrintWriter object
	 * @param dirpath Directory path
	 * @throws IOException
	 */
	protected void traverse(Scope scope, PrintWriter out, String dirpath) throws IOException {
		// A child scope keeps the per-file variables from leaking into the caller's scope.
		EachFile each = new EachFile(scope.create(this), out);
		FileUtil.safelyTraverseChildren(scope.getContext(), dirpath, each);
    	// Collected IOExceptions are rethrown only after the whole traversal has finished.
    	each.throwIOExceptionFromEvaluation();
	}

	/**
	 * Modifies {@link Scope} to include iterated {@link File}.
	 * 
	 * @param scope
	 *        current scope.
	 * @param file
	 *        iterated file.
	 * @param currentCount
	 *        current iteration count.
	 */
	protected void modifyScopeForFile(Scope scope, File file, int currentCount) {
		return;
	}

}
