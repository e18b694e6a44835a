/*
 * Turns file paths into document IDs and parses such IDs back into objects that hold the path and,
 * where the path names one, the owning project. Every static helper and override goes through
 * parseDocumentId, which yields either a ValidFileId or an InvalidFileId. Loading, URL building,
 * display names and read checks are then delegated to that object, so an unusable ID gives null,
 * false or an exception rather than a lookup. The path prefix decides both the project and whether
 * the ID is accepted.
 */
package com.bralatix.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.search.AbstractDocumentId;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractFileInternal;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * DocumentType implementation for files.
 */
public final class FileType extends AbstractFileType
{
    public static abstract class FileDocumentId extends AbstractDocumentId
    {
        protected FileDocumentId(String documentId, String invalidMessage)
        {
            super(documentId, invalidMessage);
        }
        
        @Override
        public final DocumentType getType()
        {
            return DocumentType.fileType();
        }

        /**
         * The project may be null for a valid ID whose path is not under a project area;
         * getProjectId maps null to -1.
         */
        public abstract Project getProject();
        public abstract String getUrlPath();
        
        public abstract File getDocument(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException;
        
        public abstract String getUrl(Context context, TractionUrlGenerator urlgen);

        public abstract boolean checkReadQ(TractionSecurityManager_ sman);

        public abstract String getDisplayName(Context context);
    }
    
    public static final AbstractFileType.FileDocumentId getGenericFileTypeDocumentId(String path)
    {
        // The path test is strict: anything other than true, including a failed check, yields the
        // shared invalid ID.
        if (AbstractFileType.checkLooksLikePathQ(path) != true) {
            return AbstractFileType.FileDocumentId.INVALID;
        }
        // For example "/share/docs/" becomes "/share/docs", while "/", "/db/share/" and
        // "/db/attachments/" keep their slash (see shouldRemoveTrailingSlashForIdComponent).
        if (StringUtil.endsWith(path, '/') && shouldRemoveTrailingSlashForIdComponent(path)) {
            path = path.substring(0, path.length() - 1);
        }
        return new AbstractFileType.FileDocumentId(getDocumentId("f", path), DocumentType.fileType());
    }
    
    /**
     * Returns the path represented by the given document ID. Does not perform
     * any validation to ensure that this is the path for an existing file.
     * 
     * @param documentId documentId
     * @return the path encoded in the given document ID, or null if there is none
     */
    public static final String getPath(String documentId)
    {
        if (documentId == null)
            return null;
        
        // Only the first colon separates the type from the path, so a path that contains colons
        // survives intact; "x:/share/a:b" yields "/share/a:b".
        int colon = documentId.indexOf(':');
        if (colon == -1)
            return null;
        
        return documentId.substring(colon+1);
    }
    
    public static final String getDocumentIdForUrl(String type, String requestedUrl)
    {
        return getDocumentId(type, requestedUrl);
    }
    
    public static final boolean checkReadQ(TractionSecurityManager_ sman, String documentId)
    {
        return parseDocumentId(documentId).checkReadQ(sman);
    }
    
    public static final String getUrl(Context context, TractionUrlGenerator urlgen, String documentId)
    {
        return parseDocumentId(documentId).getUrl(context, urlgen);
    }
    
    public static final FileDocumentId parseDocumentId(String documentId)
    {
        String filePath = getPath(documentId);
        if (filePath == null)
            return new InvalidFileId(documentId, "The ID '" + documentId + "' could not be resolved to a file.");
        // Only the bare "/db/share/" root is accepted under this prefix; any deeper path such as
        // "/db/share/a" is rejected.
        if ((filePath.startsWith("/db/share/")) && (filePath.equals("/db/share/") != true))
            return new InvalidFileId(documentId, "The ID '" + documentId + "' could not be resolved to a file.");
        
        Project project = null;
        if (filePath.startsWith("/share/"))
            project = AbstractFileInternal.getProjectFromFilePath(filePath, new StringBuilder());
        else if ((filePath.startsWith("/db/attachments/")) && (filePath.equals("/db/attachments/") != true))
        {
            StringBuilder remainder = new StringBuilder();
            // The remainder receives whatever follows the project part of the path after the
            // attachments prefix.
            project = AbstractFileInternal.getProject(filePath.substring("/db/attachments/".length()), remainder);
            
            String remainingPath = remainder.toString();
            
            // An attachments ID is accepted only when it stops at the project folder, with an
            // empty remainder or just "/", or when no valid project was resolved; a deeper path
            // under a valid project is rejected.
            if ((project != null) && (project.isValid()) && (remainingPath.isEmpty() != true) && (remainingPath.equals("/") != true))
            {
                return new InvalidFileId(documentId, "The ID '" + documentId + "' could not be resolved to a file.");
            }
        }
        
        // Paths under any other prefix are accepted with a null project.
        return new ValidFileId(documentId, project, filePath);
    }
    
    /**
     * Returns true unless the path is the root or lies under the "/db/share/" or
     * "/db/attachments/" areas, whose IDs keep the trailing slash.
     */
    private static final boolean shouldRemoveTrailingSlashForIdComponent(String path) {
        if (   path.equals("/") != true
            && path.startsWith("/db/share/") != true
            && path.startsWith("/db/attachments/") != true
        ) {
            return true;
        }
        return false;
    }
    
    public FileType(Configuration config)
    {
        super(config);
    }
    
    @Override
    public final FileDocumentId getIdObject(String documentId)
    {
        return parseDocumentId(documentId);
    }
    
    /**
     * Returns the document ID for the given file.
     * 
     * @param file file for which to produce a document ID
     * 
     * @return the document ID for the given file
     */
    public final String getFileDocumentId(File file)
    {
        // The prefix is this type's getName() rather than a fixed letter.
        return DocumentType.getDocumentId(getName(), file.getPath());
    }

    @Override
    public final File getDocument(CJournalRequest jrequest, String documentId) throws AuthenticationException, DocumentLoadFailedException
    {
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(documentId, "document ID");

        // An unparseable ID makes the InvalidFileId throw UnrecognizedDocumentIdException here.
        return parseDocumentId(documentId).getDocument(jrequest);
    }

    @Override
    public final File getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws AuthenticationException, DocumentLoadFailedException
    {
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(searchResult, "search result");
        return jrequest.getContext().getJournal().getFile(searchResult, jrequest);
    }

    @Override
    public String getDocumentDisplayName(Context context, String documentId)
    {
        return parseDocumentId(documentId).getDisplayName(context);
    }

    @Override
    public int getProjectId(String documentId)
    {
        // Unparseable IDs and paths outside a project area both give a null project, and so -1.
        Project project = parseDocumentId(documentId).getProject();
        if (project == null)
            return -1;
        else
            return project.getId();
    }
    
    private static final class ValidFileId extends FileDocumentId
    {
        private final Project project;
        private final String path;
        
        private ValidFileId(String documentId, Project project, String path)
        {
            super(documentId, null);
            this.project = project;
            this.path = path;
        }
        
        @Override
        public final Project getProject()
        {
            return project;
        }

        @Override
        public final String getUrlPath()
        {
            return path;
        }

        @Override
        public final File getDocument(CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException
        {
            return jrequest.getContext().getJournal().getFile(path, jrequest);
        }

        @Override
        public final String getDisplayName(Context context)
        {
            // The raw document ID is shown instead of the path whenever the caller may not read
            // the file.
            if (checkReadQ((TractionSecurityManager_)context.getSecurityManager()))
                return path;
            else
                return documentId;
        }
        
        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen)
        {
            try
            {
                // The file is loaded with a fresh journal request from the context; any failure to
                // load or build the URL is logged and turned into null.
                return getDocument(context.createCleanJournalRequest()).getURL(urlgen);
            }
            catch (Exception e)
            {
                Debug.logWarning(Debug.sdk, e, "Can't get URL for " + path + " (" + documentId + ")");
                
                return null;
            }
        }

        @Override
        public final boolean checkReadQ(TractionSecurityManager_ sman)
        {
            // Project access is checked first, so a caller without project access is refused
            // before the file permission is consulted; a null project skips this step.
            if (project != null)
            {
                if (sman.checkAccessQ(project) != true)
                    return false;
            }
            
            return sman.checkFileQ(path, Permission.READ);
        }
    }
    
    private static final class InvalidFileId extends FileDocumentId
    {
        private InvalidFileId(String documentId, String message)
        {
            super(documentId, message);
        }

        @Override
        public final File getDocument(CJournalRequest jrequest) throws DocumentLoadFailedException
        {
            // errorMessage carries the message given at parse time, naming the unresolved ID.
            throw new UnrecognizedDocumentIdException(errorMessage);
        }
        
        @Override
        public final Project getProject()
        {
            return null;
        }

        @Override
        public final String getUrlPath()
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
        public final boolean checkReadQ(TractionSecurityManager_ sman)
        {
            // An invalid ID never grants read access, so display names and URLs for it never
            // reveal a path.
            return false;
        }
    }
}
