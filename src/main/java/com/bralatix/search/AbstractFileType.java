/*
 * Base search document type for files, plus static helpers that map a File or a path to a
 * FileDocumentId by handing off to AttachmentType, ProjectShareType or FileType. The File-based
 * helpers all test the same cases in the same order: attachment, entry share folder, project share
 * folder, then a generic file id. Their variants differ only in which AttachmentType method they
 * call, for requests, a request mode, the search index, draft mode or notifications.
 * FileDocumentId carries an id and a type, and it works out its display name from the type on
 * first use.
 */
package com.bralatix.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFileType extends DocumentType
{
	/**
	 * Validity rests on a non-null id alone. INVALID also has a null type, so getDisplayId on it
	 * reaches type with nothing to call on.
	 */
	public static final class FileDocumentId
	{
		public static final FileDocumentId INVALID
				= new FileDocumentId(null, null, null);
		
		private final String id;
		private final DocumentType type;
		/**
		 * Not final, because getDisplayId fills it on demand; a display id given to the
		 * constructor skips that lookup.
		 */
		private String displayId;
		
		FileDocumentId(String id, DocumentType type)
		{
			this(id, type, null);
		}
		
		FileDocumentId(String id, DocumentType type, String displayId)
		{
			this.id = id;
			this.type = type;
			this.displayId = displayId; 
		}
		
		public final boolean isValid()
		{
			return (id != null);
		}
		
		public final String getId()
		{
			return id;
		}
		
		public final DocumentType getType()
		{
			return type;
		}
		
		/**
		 * Asks the type for the display name on the first call and caches it, so later calls
		 * ignore the context argument. A null answer is not cached, so the next call asks again.
		 */
		public final String getDisplayId(Context context)
		{
			if (displayId == null)
			{
				displayId = type.getDocumentDisplayName(context, id);
			}
			
			return displayId;
		}
	}

	
	/**
	 * The checks run in order and the first match wins: an Attachment never reaches the folder
	 * checks, and a file that is in both an entry share and a project share folder gets the entry
	 * share id.
	 */
	public static final FileDocumentId getDocumentIdForAnyFile(File file)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentId(attachment);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentId(file, file.getEntryTractionId());
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			// The result is returned without an isValid check, so unlike
			// getDocumentIdForAnyFilePath this branch has no generic fallback.
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	public static final FileDocumentId getDocumentIdForRequest(File file)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentIdForRequest(attachment);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentIdForRequest(file, file.getEntryTractionId());
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	/**
	 * Same dispatch as the one-argument form; mode reaches only the attachment and entry share
	 * helpers, and project share and generic ids do not use it.
	 */
	public static final FileDocumentId getDocumentIdForRequest(File file,
		Document.RequestMode mode)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentIdForRequest(attachment, mode);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentIdForRequest(file, file.getEntryTractionId(), mode);
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	public static final FileDocumentId getDocumentIdForSearchIndex(File file)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentIdForSearchIndex(attachment);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentIdForSearchIndex(file, file.getEntryTractionId());
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	/**
	 * draftMode is passed only to the attachment and entry share helpers; the other two branches
	 * match getDocumentIdForSearchIndex(File).
	 */
	public static final FileDocumentId getDocumentIdForSearchIndex(File file, boolean draftMode)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentIdForSearchIndex(attachment, draftMode);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentIdForSearchIndex(file, file.getEntryTractionId(), draftMode);
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	public static final FileDocumentId getFileDocumentIdForNotification(File file)
	{
		if (file instanceof Attachment attachment)
		{
			return AttachmentType.getAttachmentDocumentIdForNotification(attachment);
		}
		
		if (file.isOrIsInEntryShareFolder())
		{
			return AttachmentType.getEntryShareDocumentIdForNotification(file, file.getEntryTractionId());
		}
		
		if (file.isOrIsInProjectShareFolder())
		{
			return ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
		}
		
		return FileType.getGenericFileTypeDocumentId(file.getPath());
	}
	
	public static final FileDocumentId getDocumentIdForAnyFilePath(String filePath)
	{
		// order of these helpers is important.
		FileDocumentId result = AttachmentType
			.tryToGetAttachmentTypeDocumentIdForFilePath(filePath);
		
		// Each parser's result is tested with isValid. A path that matches neither the attachment
		// nor the project share parser gets the generic file id.
		if (result.isValid())
		{
			return result;
		}
		
		result = ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(filePath);
		
		if (result.isValid())
		{
			return result;
		}
		
		return FileType.getGenericFileTypeDocumentId(filePath);
	}
	
	/**
	 * True only for a non-blank string whose first character is '/': "/a/b" passes, while "a/b", "
	 * /a" and "   " fail. The blank check comes first, so charAt(0) is never reached on an empty
	 * or null string.
	 */
	protected static final boolean checkLooksLikePathQ(String filePath)
	{
		if (StringUtils.isBlank(filePath))
		{
			return false;
		}
		
		if (filePath.charAt(0) != '/')
		{
			return false;
		}
		
		return true;
	}
	
	public AbstractFileType(Configuration configuration)
	{
		super(configuration);
	}
	
	/**
	 * Reads the "family" property from this type's configuration, with "file" as the default value
	 * passed to loadString.
	 */
	@Override
	public final String getFamily()
	{
		return SimpleProperties.loadString(getConfiguration(), "family", "file");
	}
}
