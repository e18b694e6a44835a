/*
 * Adds the scope's current file to the enclosing request as an upload, because the strategy
 * defaults to FILE mode. A mode attribute naming INLINE uploads the tag body as a temp file
 * instead.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class HttpBrowserRequestUpload extends AbstractHttpBrowserRequestUpload
{
	private final DefaultFileInfoRetrievalStrategy fileInfo;
	
	
	/** 
	* Creates a new <code>HttpBrowserRequestUpload</code>
	* instance.
	*/
	public HttpBrowserRequestUpload(Configuration config)
	{
		super(config);
		
		fileInfo = DefaultFileInfoRetrievalStrategy.createInstance(this,DefaultFileInfoRetrievalStrategy.Mode.FILE);
	}
	
	
	@Override
	protected final FileInfo getFileInfo(Scope scope) throws IOException
	{
		return fileInfo.getFileInfo(scope);
	}
	
}
