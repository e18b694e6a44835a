/*
 * Attaches one file to the request builder that an enclosing request tag made current. It finds
 * the builder, gets the file from the subclass, and hands both to the subclass's applyFile,
 * logging a failure at each step instead of throwing.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractHttpBrowserSendFile extends Tag
{
	
	/** 
	* Creates a new <code>AbstractHttpBrowserSendFile</code>
	* instance.
	*/
	public AbstractHttpBrowserSendFile(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	public final void eval(Scope scope, PrintWriter out)
	{
		//this has to currently exist
		HttpRequestBuilder<?> builder = scope.getCurrent(HttpRequestBuilder.class);
		// Without a current builder the tag only logs a warning and does nothing, so it must be
		// nested inside a request tag.
		if (builder == null)
		{
			logMissingObjectWarning(scope,HttpRequestBuilder.class);
			return;
		}
		
		//get the file
		FileInfo file;
		try
		{
			file = getFileInfo(scope);
		}
		catch (IOException | RuntimeException e)
		{
			onFailed(scope, e, FailureMode.ERROR, "Failed to retrieve a file");
			return;
		}
		
		//apply the file to the request
		if (file != null)
		{
			// Reached only for a non-null file; a null from getFileInfo adds nothing and logs
			// nothing.
			try
			{
				applyFile(scope, builder, file);
			}
			catch (RuntimeException e)
			{
				onFailed(scope, e, FailureMode.ERROR, "Failed to apply file "+file);
			}
		}
	}
	
	
	protected abstract FileInfo getFileInfo(Scope scope) throws IOException;
	
	
	protected abstract void applyFile(Scope scope, HttpRequestBuilder<?> builder, FileInfo file);

}
