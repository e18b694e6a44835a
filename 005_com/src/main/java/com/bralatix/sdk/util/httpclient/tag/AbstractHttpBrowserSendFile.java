package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sends a {@link FileInfo} to the {@link HttpRequestBuilder} current at the
 * time of evaluation. Which file to send is determined by implementations.
 */
public abstract class AbstractHttpBrowserSendFile extends Tag {
	// Tag methods ------------------------------------------------------------
	@Override
	public final void eval( Scope scope, PrintWriter out ) {
		// Without a current builder, the tag warns and does nothing, and no file is retrieved or
		// created.
		HttpRequestBuilder<?> builder = scope.getCurrent( HttpRequestBuilder.class );
		if( builder == null ) {
			logMissingObjectWarning( scope, HttpRequestBuilder.class );
			return;
		}

		final FileInfo fileInfo;
		// Retrieval failures are reported through onFailed with ERROR mode instead of propagating
		// out of eval.
		try {
			fileInfo = getFileInfo( scope );
		} catch( IOException | RuntimeException e ) {
			onFailed( scope, e, FailureMode.ERROR, "Failed to retrieve a file" );
			return;
		}

		// A null file is a quiet no-op, not a failure.
		if( fileInfo == null ) {
			// nothing to send
			return;
		}

		try {
			// A failure while applying the file is also reported rather than thrown; the builder
			// may then be partly changed.
			applyFile( scope, builder, fileInfo );
		} catch( RuntimeException e ) {
			onFailed( scope, e, FailureMode.ERROR, "Failed to apply file " + fileInfo );
		}
	}

	/**
	 * @param scope
	 * @return the file to send, or {@code null} if there is none.
	 * @throws IOException
	 * @throws RuntimeException
	 */
	protected abstract FileInfo getFileInfo( Scope scope ) throws IOException;

	/**
	 * Called once a file has been retrieved successfully.
	 * 
	 * @param scope
	 * @param builder
	 * @param fileInfo
	 */
	protected abstract void applyFile( Scope scope, HttpRequestBuilder<?> builder, FileInfo fileInfo );
}//end AbstractHttpBrowserSendFile
