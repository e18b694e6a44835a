package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for the search document types. A document ID is the type name, a colon, and a type-local
 * ID.
 */
@SDL(tag = "documenttype")
public abstract class DocumentType extends ConfiguredElement
{
    /**
     * Each lookup goes through the current server configuration, so results follow whichever
     * search factory is configured now.
     */
    static final SearchFactory searchFactory()
    {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    public static final DocumentType entryType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_ENTRY);
    }

    public static final DocumentType commentType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_COMMENT);
    }

    public static final DocumentType emailType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_EMAIL);
    }

    public static final DocumentType attachmentType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_ATTACHMENT);
    }

    public static final DocumentType fileType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_FILE);
    }

    public static final DocumentType projectShareType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_PROJECT_SHARE);
    }

    public static final DocumentType pageNameType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_PAGE_NAME);
    }

    public static final DocumentType pageNameOperationType()
    {
        return searchFactory().getDocumentType(TYPE_NAME_PAGE_NAME_OPERATION);
    }

    /**
     * For example, "e" and "1234" give "e:1234". No check is made that the local ID is free of
     * colons.
     */
    public static final String getDocumentId(String typeName, String typeLocalId)
    {
        return typeName + DOCUMENT_ID_FIELD_DELIMITER + typeLocalId;
    }

    /**
     * Extracts the document type name from a document ID, assuming the standard "{type}:{local_id}" format.
     *
     * @param documentId The document ID to interrogate.
     * @return The portion of the ID representing the type name, or null if this is an invalid document ID.
     */
    public static final String getDocumentTypeName(String documentId)
    {
        if(StringUtils.isBlank(documentId))
        {
            return null;
        }

        // The first colon splits the ID, so "a:1:2" gives the type "a". An ID that starts with a
        // colon gives an empty type name.
        int colon = documentId.indexOf(DOCUMENT_ID_FIELD_DELIMITER);
        if(colon != -1)
        {
            return documentId.substring(0, colon);
        }

        return null;
    }

    /**
     * Retrieves the document type for a particular document ID from the search factory.
     *
     * @param documentId The ID of the Document you are trying to resolve the type of.
     * @return The DocumentType for the appropriate type, or null if no type could be determined based on the name.
     */
    public static final DocumentType getDocumentTypeFromDocumentId(String documentId)
    {
        if(documentId == null)
        {
            return null;
        }

        String typeName = getDocumentTypeName(documentId);
        // Catches the empty type name from an ID that starts with a colon, as well as IDs with no
        // colon at all.
        if(StringUtils.isBlank(typeName))
        {
            Debug.logWarning("No type name could be extracted from the document ID " + documentId);
            return null;
        }

        DocumentType type = ServerConfiguration.getInstance().getSearchFactory().getDocumentType(typeName);

        if(type == null)
        {
            Debug.logWarning("The type name " + typeName + " from the document ID " + documentId + " did not seem to refer to a known document type.");
            return null;
        }

        return type;
    }

    /**
     * File, page name and page-name operation types are not included in this list.
     */
    public static final List<DocumentType> getBuiltInDocumentTypesForExternalSearch()
    {
        return Arrays.asList(entryType(), commentType(), attachmentType(), emailType(), projectShareType());
    }

    public DocumentType(Configuration config)
    {
        super(config);
    }

    /**
     * Returns a {@link DocumentId} object for the given document ID, based on this {@link DocumentType}.
     *
     * @param documentId The document ID to convert.
     * @return A {@link DocumentId} instance representing the document ID.
     */
    public abstract DocumentId getIdObject(String documentId);

    /**
     * Retrieves the {@link Document} corresponding to the given document ID.
     *
     * @param jrequest The journal request information to use for the document lookup.
     * @param documentId The fully qualified ID of the document. (e.g. "e:1234".)
     * @return The {@link Document} instance.
     * @throws DocumentLoadFailedException If there was some problem retrieving the document.
     * @throws AuthenticationException If the user could not log in during this operation.
     */
    @SDL(ignore = true)
    public abstract Document getDocument(CJournalRequest jrequest, String documentId) throws DocumentLoadFailedException, AuthenticationException;

    /**
     * Retrieves the {@link Document} corresponding to the document ID represented by the given {@link SearchResult} object.
     *
     * @param jrequest The journal request information to use for the document lookup.
     * @param searchResult The search hit information containing the fully qualified ID of the document. (e.g. "e:1234".)
     * @return The {@link Document} instance.
     * @throws DocumentLoadFailedException If there was some problem retrieving the document.
     * @throws AuthenticationException If the user could not log in during this operation.
     */
    @SDL(ignore = true)
    public abstract Document getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws DocumentLoadFailedException, AuthenticationException;

    @SDL(ignore = true)
    public abstract String getDocumentDisplayName(Context context, String documentId);

    @SDL(ignore = true)
    public abstract int getProjectId(String documentId);

    /**
     * Uses the configured "family" property and defaults to the entry family when it is not set.
     */
    public String getFamily()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_FAMILY, DEFAULT_FAMILY);
    }

    /**
     * Compares against the family name exactly, so any other configured value is neither the file
     * family nor the entry family.
     */
    @SDL(excludePaths = "entry.documenttype,file.documenttype,attachment.documenttype")
    public boolean isFileFamily()
    {
        if(FAMILY_NAME_FILE.equals(getFamily()))
        {
            return true;
        }

        return false;
    }

    @SDL(excludePaths = "entry.documenttype,file.documenttype,attachment.documenttype")
    public boolean isEntryFamily()
    {
        if(FAMILY_NAME_ENTRY.equals(getFamily()))
        {
            return true;
        }

        return false;
    }

    /*
     * Fallback type for document IDs whose type could not be resolved.
     */
    public static final DocumentType NONE = new DocumentType(SimpleProperties.getEmptyConfiguration("none"))
    {
        @Override
        public final DocumentId getIdObject(String documentId)
        {
            return DocumentId.createInstanceForInvalidType(documentId, "No type could be resolved for the document ID."); // known invalid ID
        }

        @Override
        public final Document getDocument(CJournalRequest jrequest, String documentId) throws DocumentLoadFailedException
        {
            throw new UnrecognizedDocumentIdException("No type could be resolved for the document ID.");
        }

        @Override
        public final Document getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws DocumentLoadFailedException
        {
            throw new UnrecognizedDocumentIdException("No type could be resolved for the document ID.");
        }

        @Override
        public final String getDocumentDisplayName(Context context, String documentId)
        {
            return documentId; // fall back on the ID
        }

        @Override
        public final int getProjectId(String documentId)
        {
            // -1 means there is no project.
            return -1;
        }
    };

    public static final String TYPE_NAME_ENTRY = "e";
    public static final String TYPE_NAME_COMMENT = "c";
    public static final String TYPE_NAME_EMAIL = "m";
    public static final String TYPE_NAME_ATTACHMENT = "a";
    public static final String TYPE_NAME_FILE = "f";
    public static final String TYPE_NAME_PROJECT_SHARE = "p";
    public static final String TYPE_NAME_PAGE_NAME = "n";
    public static final String TYPE_NAME_PAGE_NAME_OPERATION = "o";

    // Connecting the document type and the local document ID -- e.g. "e:1234"
    public static final char DOCUMENT_ID_FIELD_DELIMITER = ':';

    public static final String PROP_NAME_FAMILY = "family";
    public static final String FAMILY_NAME_ENTRY = "entry";
    public static final String FAMILY_NAME_FILE = "file";
    public static final String DEFAULT_FAMILY = FAMILY_NAME_ENTRY;
}
