package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * Adds a file as an upload to the current HTTP request builder. By default,
 * the current file of the scope is uploaded.
 */
public final class HttpBrowserRequestUpload extends AbstractHttpBrowserRequestUpload {
	/**
	 * Set up on configuration.
	 */
	private volatile DefaultFileInfoRetrievalStrategy fileInfo;

	/**
	 * Constructor.
	 */
	public HttpBrowserRequestUpload() {
		// nothing to do
	}

	// Tag methods ------------------------------------------------------------
	@Override
	public final void setConfiguration( Configuration config ) {
		super.setConfiguration( config );
		// File content defaults to FILE mode, uploading the scope's current file. The strategy is
		// null until setConfiguration has run.
		this.fileInfo = DefaultFileInfoRetrievalStrategy.createInstance( this, DefaultFileInfoRetrievalStrategy.Mode.FILE );
	}

	@Override
	protected final FileInfo getFileInfo( Scope scope ) throws IOException {
		return this.fileInfo.getFileInfo( scope );
	}
}//end HttpBrowserRequestUpload
