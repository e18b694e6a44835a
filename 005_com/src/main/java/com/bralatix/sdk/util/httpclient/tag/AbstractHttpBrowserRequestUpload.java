package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

/**
 * Adds a file as an {@link HttpRequestBuilder#addUpload(FileInfo) upload} to
 * the current HTTP request builder.
 */
public abstract class AbstractHttpBrowserRequestUpload extends AbstractHttpBrowserSendFile {
	// Tag methods ------------------------------------------------------------
	@Override
	protected final void applyFile( Scope scope, HttpRequestBuilder<?> builder, FileInfo fileInfo ) {
		// Unlike the entity, uploads accumulate: each evaluation adds one more file to the same
		// builder.
		builder.addUpload( fileInfo );
	}
}//end AbstractHttpBrowserRequestUpload
