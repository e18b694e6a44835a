/*
 * Resolves search document IDs for files in project share folders, in both directions.
 * parseDocumentId turns an ID into one of two result objects: one holding the project and the full
 * share path, or one for an unreadable ID that carries an error message. The public static methods
 * and the overrides parse the ID again on each call and pass the work to that result.
 * tryToGetProjectShareTypeDocumentIdForFilePath goes the other way, building an ID from an
 * absolute path under "/db/share/".
 */
package com.bralatix.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.AbstractFileInternal;

import java.util.Objects;
import java.util.Set;

import tsi.sdk.TractionSecurityManager_;

public class ProjectShareType extends AbstractFileType
{

	/**
	 * The outcome of parsing one document ID. Nothing caches it, so each lookup re-parses the ID
	 * and asks this object.
	 */
	private interface DocumentIdParseResult
	{
		boolean isValid();

		Project getProject();

		File getDocument(CJournalRequest jrequest, SearchResult<?> result) throws AuthenticationException, DocumentLoadFailedException;

		String getUrl(Context context, TractionUrlGenerator urlgen);

		boolean checkReadQ(TractionSecurityManager_ security);

		String getDisplayName(Context context);

	}

	/**
	 * A parsed ID for a file under the share area. project is null only when the ID's project
	 * field is empty, and then path is the share root "/db/share/".
	 */
	private static final class ProjectShareFileIdParseResult implements DocumentIdParseResult
	{
		private final String documentId;
		private final Project project;
		private final String path;

		private ProjectShareFileIdParseResult(String documentId, Project project, String path)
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
			// A reader with access sees the file path, and anyone else sees only the raw document
			// ID, so the display name does not reveal the path.
			if (checkReadQ((TractionSecurityManager_) context.getSecurityManager()))
			{
				return path;
			}
			else
			{
				return documentId;
			}
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen)
		{
			// Loads the file through a new clean journal request. Any failure, whether
			// authentication, load or otherwise, is logged and turns into a null URL.
			try
			{
				return getDocument(context.createCleanJournalRequest(), null).getDirectURL(urlgen);
			}
			catch (Exception e)
			{
				Debug.logWarning(Debug.sdk, e, "Can't get URL for " + path + " (" + documentId + ")");
				return null;
			}
		}

		@Override
		public final boolean checkReadQ(TractionSecurityManager_ security)
		{
			// When the ID names a project, project access is checked first; read permission on the
			// path then decides.
			if (project != null && !security.checkAccessQ(project))
			{
				return false;
			}
			return security.checkFileQ(path, Permission.READ);
		}
	}

	/**
	 * Returned for any ID that fails parsing. getDocument throws with the stored message, every
	 * access check denies, and the display name is the raw ID.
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
	 * The single query type code handled here is "p".
	 */
	public static final Set<String> getSearchQueryTypes()
	{
		return ImmutableSet.of("p");
	}

	public static final String getSearchQueryTypesString()
	{
		return StringUtil.join(getSearchQueryTypes(), ',');
	}

	/**
	 * Returns INVALID for text that does not look like a path, a path outside "/db/share/", or a
	 * path whose project cannot be resolved or is not valid.
	 */
	public static final FileDocumentId tryToGetProjectShareTypeDocumentIdForFilePath(String path)
	{
		if (!checkLooksLikePathQ(path))
		{
			return FileDocumentId.INVALID;
		}
		if (!path.startsWith("/db/share/"))
		{
			return FileDocumentId.INVALID;
		}
		path.substring("/db/share/".length());
		StringBuilder remainder = new StringBuilder();
		Project project = AbstractFileInternal.getProject(path.substring("/db/share/".length()), remainder);
		if (project != null && project.isValid())
		{
			String relativePath = remainder.toString();
			// A project root maps to "/", so the ID always has a slash after the project ID, which
			// parseDocumentId requires. For example, project 12 with an empty remainder gives
			// "12/".
			if (relativePath.isEmpty())
			{
				relativePath = "/";
			}
			return new FileDocumentId(AbstractFileType.getDocumentId("p", project.getId() + relativePath), DocumentType.projectShareType());
		}
		else
		{
			return FileDocumentId.INVALID;
		}
	}

	public static final boolean checkReadQ(TractionSecurityManager_ security, String documentId)
	{
		return parseDocumentId(documentId).checkReadQ(security);
	}

	public static final String getUrl(Context context, TractionUrlGenerator urlgen, String documentId)
	{
		return parseDocumentId(documentId).getUrl(context, urlgen);
	}

	/**
	 * Trace for "x:12/docs/a.txt": the colon is at index 1 and the next slash follows "12", so
	 * projId is 12. The relative part "docs/a.txt" is then appended to project 12's decoded share
	 * URL. A missing colon, a missing slash or a non-numeric project field gives an invalid
	 * result.
	 */
	private static final DocumentIdParseResult parseDocumentId(String documentId)
	{
		int colon = documentId.indexOf(':');
		if (colon == -1)
		{
			return new InvalidDocumentIdParseResult(documentId, "The ID '" + documentId + "' is missing the document ID field delimiter.");
		}
		int slash = documentId.indexOf('/', colon + 1);
		if (slash == -1)
		{
			return new InvalidDocumentIdParseResult(documentId, "The ID '" + documentId + "' could not be resolved to a space share file.");
		}
		String prefix = documentId.substring(colon + 1, slash);
		if (prefix.isEmpty())
		{
			// An empty project field, as in "x:/", means the share root with no project, so the
			// project checks are skipped.
			return new ProjectShareFileIdParseResult(documentId, null, "/db/share/");
		}
		// -1 is the fallback for text that is not a number, so a literal project field of "-1" is
		// also rejected.
		int projId = NativeTypeConversion.string2int(prefix, -1);
		if (projId == -1)
		{
			return new InvalidDocumentIdParseResult(documentId, "The ID '" + documentId + "' could not be resolved to a space share file.");
		}
		Project project = Engine.atoms.getProject(projId);
		if (!project.isValid())
		{
			return new InvalidDocumentIdParseResult(documentId, "The ID '" + documentId + "' could not be resolved to a space share file.");
		}
		String relativePath = documentId.substring(slash + 1);
		// The share URL is URL-decoded, so escaped characters become plain path characters before
		// the relative part is appended.
		String fullPath = UrlUtil.getUrlDecoded(project.getShareURL(null)) + relativePath;

		return new ProjectShareFileIdParseResult(documentId, project, fullPath);
	}

	@Override
	public Document getDocument(CJournalRequest jrequest, String documentId, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
	{
		// A null ID fails here at once with a named message, while getProjectId returns -1 for
		// null.
		Objects.requireNonNull(documentId, "document ID");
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
		if (documentId == null)
		{
			return -1;
		}
		Project project = parseDocumentId(documentId).getProject();
		if (project != null)
		{
			return project.getId();
		}
		else
		{
			return -1;
		}
	}
}
