/*
 * Adds a retrieved file to the current request builder as an upload. The parent class finds the
 * builder and the file and reports errors, while the entity-set variant replaces the request body
 * instead.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

public abstract class AbstractHttpBrowserRequestUpload extends AbstractHttpBrowserSendFile
{

	/** 
	* Creates a new <code>AbstractHttpBrowserRequestUpload</code>
	* instance.
	*/
	public AbstractHttpBrowserRequestUpload(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	protected final void applyFile(Scope scope, HttpRequestBuilder<?> builder, FileInfo file)
	{
		builder.addUpload(file);
	}
	
}
