/*
 * Resolves file document IDs of the form type, colon, path into files, display names, URLs, read
 * checks and project IDs. Each public operation first parses the ID with parseDocumentId. The
 * result is either a FileIdParseResult, holding the path and any project found from it, or an
 * InvalidDocumentIdParseResult, which refuses to load and reports nothing. The public method then
 * delegates to that result. Parsing rejects IDs without a colon, paths under /db/share/ other than
 * the share root, and paths below a valid project's attachment folder.
 * getGenericFileTypeDocumentId goes the other way, building "f" IDs from paths.
 */
package com.bralatix.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractFileInternal;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

public final class FileType extends AbstractFileType
{
	/**
	 * Outcome of parsing a document ID, so that each public method can delegate without checking
	 * validity itself.
	 */
	private static interface DocumentIdParseResult
	{
		public boolean isValid();
		public Project getProject();
		public File getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException;
		public String getUrl(Context context, TractionUrlGenerator urlgen);
		public String getDisplayName(Context context);
		public boolean checkReadQ(TractionSecurityManager_ security);
	}
	
	/**
	 * Result for an ID whose path passed parseDocumentId; project is null for paths outside
	 * /share/ and /db/attachments/ or when no project was found.
	 */
	private static final class FileIdParseResult implements DocumentIdParseResult
	{
		private final String documentId;
		private final Project project;
		private final String path;
		
		private FileIdParseResult(String documentId, Project project, String path)
		{
			this.documentId = documentId;
			this.project = project;
			this.path = path;
		}

		@Override
		public final boolean isValid()
		{
			return true;
		}
		
		@Override
		public final Project getProject()
		{
			return project;
		}

		@Override
		public final File getDocument(CJournalRequest jrequest, SearchResult<?> result) throws AuthenticationException, DocumentLoadFailedException
		{
			return jrequest.getContext().getJournal().getFile(path, jrequest, result);
		}
		
		@Override
		public final String getDisplayName(Context context)
		{
			// The cast requires the context's security manager to be a TractionSecurityManager_,
			// or a ClassCastException follows.
			if(checkReadQ((TractionSecurityManager_)context.getSecurityManager()))
			{
				return path;
			}
			else
			{
				return documentId; // Don't reveal the path without read access.
			}
		}
		
		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			try
			{
				// Loads the file with a fresh request and no search result; any failure, including
				// access or load errors, is logged and turned into null instead of propagating.
				return getDocument(context.createCleanJournalRequest(), null).getURL(urlgen);
			}
			catch(Exception ex)
			{
				Debug.logWarning(Debug.sdk, ex, "Can't get URL for " + path + " (" + documentId + ")");
				return null;
			}
		}
		
		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security)
		{
			// Project access is checked only when a project was found; the file read permission on
			// the path is checked in every case.
			if(project != null && !security.checkAccessQ(project)) return false;
			
			return security.checkFileQ(path, Permission.READ);
		}
	}
	
	/**
	 * Used for IDs that can't be resolved: getDocument throws UnrecognizedDocumentIdException with
	 * the message built in parseDocumentId, getDisplayName echoes the raw ID, and the rest return
	 * null or false.
	 */
	private static final class InvalidDocumentIdParseResult implements DocumentIdParseResult
	{
		private final String documentId;
		private final String errorMessage;
		
		private InvalidDocumentIdParseResult(String documentId, String errorMessage)
		{
			this.documentId = documentId;
			this.errorMessage = errorMessage;
		}

		@Override
		public final File getDocument(CJournalRequest jrequest, SearchResult<?> result) throws DocumentLoadFailedException
		{
			throw new UnrecognizedDocumentIdException(errorMessage);
		}
		
		@Override
		public final boolean isValid()
		{
			return false;
		}
		
		@Override
		public final Project getProject()
		{
			return null;
		}
		
		@Override
		public final String getDisplayName(Context context)
		{
			return documentId;
		}
		
		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			return null;
		}
		
		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security)
		{
			return false;
		}
		
	}
	
	/**
	 * Returns FileDocumentId.INVALID when checkLooksLikePathQ refuses the path; otherwise the ID
	 * always uses type "f".
	 */
	public static final AbstractFileType.FileDocumentId getGenericFileTypeDocumentId(String path)
	{
		if(!checkLooksLikePathQ(path))
		{
			return AbstractFileType.FileDocumentId.INVALID;
		}
		
		// A trailing slash is stripped unless the path is exempt, so "/docs/" and "/docs" give the
		// same ID.
		if(path.charAt(path.length() - 1) == '/')
		{
			if(shouldRemoveTrailingSlashForIdComponent(path))
			{
				path = path.substring(0, path.length() - 1);
			}
		}
		return new AbstractFileType.FileDocumentId(getDocumentId("f", path), DocumentType.fileType());
	}
	
	/**
	 * Returns the virtual path for the given file ID.
	 * 
	 * @return the path, or null if the ID is null or has no colon
	 */
	public static final String getPath(String documentId)
	{
		if(documentId == null) return null;
		int colon = documentId.indexOf(':');
		// Everything after the first colon is the path, so "f:/a:b" yields "/a:b".
		if(colon == -1) return null;
		
		return documentId.substring(colon + 1);
	}
	
	public static final String getDocumentIdForUrl(String typeName, String requestedUrl)
	{
        return getDocumentId(typeName, requestedUrl);
	}
	
	public static final boolean checkReadQ(TractionSecurityManager_ security, String documentId)
	{
		return parseDocumentId(documentId).checkReadQ(security);
	}
	
	public static final String getUrl(Context context, TractionUrlGenerator urlgen, String documentId)
	{
        return parseDocumentId(documentId).getUrl(context, urlgen);
	}

	private static final boolean shouldRemoveTrailingSlashForIdComponent(String path)
	{
		// Keeping the slash on "/" stops the path component from becoming empty.
		if(path.equals("/")) return false;
		
		// Paths inside the share or database attachments keep their trailing slash.
		if(path.startsWith("/db/share/")) return false;
		if(path.startsWith("/db/attachments/")) return false;
		
		return true;
	}
	
	private static final DocumentIdParseResult parseDocumentId(String documentId)
	{
		String path = getPath(documentId);
		if(path == null)
		{
			return new InvalidDocumentIdParseResult(
					documentId,
					"The ID '" + documentId + "' could not be resolved to a file.");
		}
		
		// For example "/db/share/" parses, while "/db/share/x" is rejected.
		if(path.startsWith("/db/share/") && !path.equals("/db/share/")) // Share root is a valid path, all else is not.
		{
			return new InvalidDocumentIdParseResult(
					documentId,
					"The ID '" + documentId + "' could not be resolved to a file.");
		}
		
		Project project = null;
		
		// Check project attachments.
		if(path.startsWith("/share/"))
		{
			project = AbstractFileInternal.getProjectFromFilePath(path, new StringBuilder());
		}
		else if(path.startsWith("/db/attachments/") && !path.equals("/db/attachments/"))
		{
			StringBuilder remainderBuffer = new StringBuilder();
			// The lookup sees only the text after "/db/attachments/", and remainderBuffer receives
			// what follows the project part.
			project = AbstractFileInternal.getProject(path.substring("/db/attachments/".length()), remainderBuffer);
			
			// Only a project's attachment folder itself is accepted, not paths below it.
			String remaining = remainderBuffer.toString();
			// A remainder of "" or "/" is accepted; "/sub" under a valid project is rejected. A
			// null or invalid project still yields a FileIdParseResult.
			if(project != null && project.isValid() && !remaining.isEmpty() && !remaining.equals("/"))
			{
				return new InvalidDocumentIdParseResult(
						documentId,
						"The ID '" + documentId + "' could not be resolved to a file.");
			}
		}
		
		return new FileIdParseResult(documentId, project, path);
	}

	public final String getFileDocumentId(File file)
	{
		// Uses this type's own name, unlike getGenericFileTypeDocumentId, which always uses "f".
		return getDocumentId(getName(), file.getPath());
	}

	@Override
	public Document getDocument(CJournalRequest jrequest, String documentId, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
	{
		// Null fails here, whereas the other overrides pass null on to parseDocumentId, which
		// returns an invalid result.
		Objects.requireNonNull(documentId, "attachment ID");
		return parseDocumentId(documentId).getDocument(jrequest, searchResult);
	}

	@Override
	public String getDocumentDisplayName(Context context, String documentId)
	{
		return parseDocumentId(documentId).getDisplayName(context);
	}

	@Override
	public int getProjectId(String documentId)
	{
		Project project = parseDocumentId(documentId).getProject();
		
		// -1 signals that no project could be found for the ID.
		if(project == null) return -1;
		
		return project.getId();
	}
}
