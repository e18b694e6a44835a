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
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Chooses where a tag's file comes from, either its own body text (INLINE) or the scope's current
 * file (FILE). The mode attribute overrides the default.
 */
public final class DefaultFileInfoRetrievalStrategy
{
	public static enum Mode
	{
		/** Create a TempFile object out of the contents of the tag body. */
		INLINE,
		/** Use the current file of the current scope as the file. */
		FILE;
	}
	private static final String ATTR_MODE = "mode";
	private static final String ATTR_FILE_NAME = "fileName";
	private static final String ATTR_CONTENT_TYPE = "contentType";
	
	
	/** 
	* Returns an instance of this class (initialized with the {@link Mode#FILE} mode) for the
	* specified tag.
	* 
	* @param	tag must be non-<code>null</code>
	* 
	* @throws	NullPointerException if <code>tag</code> is <code>null</code>
	*/
	public static final DefaultFileInfoRetrievalStrategy createInstance(Tag tag)
	{
		return createInstance(tag,Mode.FILE);
	}
	
	/** 
	* Returns an instance of this class for the specified tag, initialized
	* with the specified mode.
	* 
	* @param	tag must be non-<code>null</code>
	* @param	init	if <code>null</code>, {@link Mode#FILE} is used
	* 
	* @throws	NullPointerException if <code>tag</code> is <code>null</code>
	*/
	public static final DefaultFileInfoRetrievalStrategy createInstance(Tag tag, Mode init)
	{
		Objects.requireNonNull(tag,"Tag");
		// A null mode falls back to FILE, so defaultMode is never null.
		return new DefaultFileInfoRetrievalStrategy(tag,ObjectUtils.getIfNull(init,Mode.FILE));
	}
	
	
	private final Tag tag;
	private final Mode defaultMode;
	
	
	/** Initializes this instance. */
	private DefaultFileInfoRetrievalStrategy(Tag tag, Mode defaultMode)
	{
		this.tag = tag;
		this.defaultMode = defaultMode;
	}
	
	
	public final FileInfo getFileInfo(Scope scope) throws IOException
	{
		return switch (getMode(scope))
		{
			case INLINE -> getFileInfoInline(scope);
			// This may return null when the scope has no current file, and callers treat null as
			// nothing to send.
			case FILE -> scope.getCurrentFile();
		};
	}
	
	
	/** 
	* Reads the inline text within the tag, creates a transient temp file from
	* the text, and returns it as a {@link FileInfo}.
	* 
	* @throws	IOException if the temp file could not be created or if the ensuing
	*					calls to {@link #writeToTempFile(Scope, TempFile)} or {@link TempFile#save()}
	*					throw an <code>IOException</code>
	* 
	* @throws	RuntimeException if anything else breaks
	*/
	private final TempFile getFileInfoInline(Scope scope) throws IOException
	{
		// The temp file is created before the body is written, so the metadata (name and content
		// type) comes from the attributes first.
		TempFile temp = scope
							.getContext()
							.getSdkFactory()
							.tryToCreateNewEmptyTransientTempFile(getMetadata(scope),Debug.httpclient);
		
		try
		{
			writeToTempFile(scope,temp);
		}
		catch (IOException | RuntimeException e)
		{
			// The partly written temp file is deleted before the exception is rethrown, so
			// failures don't leave orphaned temp files.
			temp.delete();
			throw e;
		}
		
		return temp;
	}
	
	
	/** Writes the inline text within the inner tag to the temp file provided. */
	private final void writeToTempFile(Scope scope, TempFile temp) throws IOException
	{
		Scope newScope = scope.create(tag);
		// The print writer is closed before save(), so all of the body text is flushed into the
		// file before it is saved.
		try (Resource changeScope = Tag.changeCurrentScope(newScope);
			PrintWriter tempOut = temp.getUtf8PrintWriter())
		{
			//dump out inline text to the file...
			tag.evalChildren(newScope,tempOut);
		}
		// This runs only when body evaluation and the writer close both succeed.
		temp.save();
	}
	
	
	private final Mode getMode(Scope scope)
	{
		// A missing or unrecognised mode value falls back to the instance's default mode.
		return ObjectsUtil.enumFromString(Mode.class,tag.getAttributeValue(ATTR_MODE,scope),defaultMode);
	}
	
	private final FileData getMetadata(Scope scope)
	{
		FileData filedata = FileData.createFromFileNameAndContentType(getFileName(scope),getContentType(scope));
		// The file name from the attribute is normalised before the temp file is created.
		filedata.ensureValidFilename();
		return filedata;
	}
	
	private final String getFileName(Scope scope)
	{
		return tag.getAttributeValue(ATTR_FILE_NAME,scope);
	}
	
	private final String getContentType(Scope scope)
	{
		return tag.getAttributeValue(ATTR_CONTENT_TYPE,scope);
	}
}
