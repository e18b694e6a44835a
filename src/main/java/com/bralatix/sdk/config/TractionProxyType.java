package com.bralatix.sdk.config;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.search.AbstractFileType;
import com.bralatix.search.AttachmentType;
import com.bralatix.search.EntryType;
import com.bralatix.search.FileType;
import com.bralatix.search.ProjectShareType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class TractionProxyType
    extends ProxyType
{
    public static final String NAME = "traction";

    /**
     * The proxy ID prefix for Traction resources, in the form {@code traction://indexEntryId}.
     */
    public static final String PROXY_ID_PREFIX = NAME + "://";

    /**
     * Generate a proxy ID for the given Traction document ID.
     *
     * @param documentId the Traction document ID; may not {@code null}.
     * @return the proxy ID.
     */
    public static final String getProxyIdForTractionDocumentId(String documentId)
    {
        // A null ID fails here with a NullPointerException naming "document ID", before any
        // lookup.
        Objects.requireNonNull(documentId, "document ID");

        // Relies on ServerConfiguration.init having run; getInstance returns null before that.
        SearchFactory search = ServerConfiguration.getInstance().getSearchFactory();
        // The type name is taken from the ID itself, and the search factory may return null for
        // it; a null type fails both instanceof tests and ends in the else branch.
        DocumentType type = search.getDocumentType(DocumentType.getDocumentTypeName(documentId));

        String canonicalDocId;
        // Entry and attachment IDs are reduced to their canonical form before the prefix is added;
        // any other or unknown type keeps the ID exactly as given.
        if (type instanceof EntryType)
        {
            canonicalDocId = EntryType.getCanonicalEntryId(documentId);
        }
        else if (type instanceof AttachmentType)
        {
            AbstractFileType.FileDocumentId id = AttachmentType.getCanonicalAttachmentId(documentId);
            // When no canonical attachment ID can be derived, the raw ID is used rather than
            // failing.
            canonicalDocId = (id == null) ? documentId : id.getId();
        }
        else
        {
            canonicalDocId = documentId;
        }

        return PROXY_ID_PREFIX + canonicalDocId;
    }

    /**
     * Extract the Traction document ID from the given Traction proxy ID.
     *
     * @param proxyId the traction proxy ID; may be {@code null}.
     * @return the Traction document ID, or {@code null} if the given ID is not a Traction proxy ID.
     */
    public static final String getTractionDocumentIdFromProxyId(String proxyId)
    {
        // Null and empty input both give null, the same answer as a non-Traction ID.
        if (StringUtils.isEmpty(proxyId))
        {
            return null;
        }

        if (proxyId.startsWith(PROXY_ID_PREFIX))
        {
            return proxyId.substring(PROXY_ID_PREFIX.length());
        }

        return null;
    }

    /**
     * Create a new {@code TractionProxyType}.
     */
    public TractionProxyType(Configuration config)
    {
        super(config);
    }

    @Override
    public final String getUrlForProxyId(Context context, String proxyId)
    {
        // Non-Traction proxy IDs, and IDs whose document type cannot be resolved, give no URL.
        String document = getTractionDocumentIdFromProxyId(proxyId);
        if (document == null) { return null; }

        DocumentType type = DocumentType.getDocumentTypeFromDocumentId(document);
        if (type == null) { return null; }

        // Entries are resolved to a TractionId and linked as a single entry; an unresolved or
        // invalid TractionId falls through to the final null.
        if ("entry".equals(type.getFamily()))
        {
            TractionId tractionId = EntryType.getTractionId(context, document);
            if (tractionId != null && tractionId.isValid())
            {
                return context.getUrl().getUrlGenerator().singleEntry(tractionId);
            }
        }
        else
        {
            // Each non-entry family has its own URL builder; any type other than these three gives
            // null.
            return switch (type)
            {
                case AttachmentType attachmentType -> AttachmentType.getDirectUrl(context, context.getUrl().getUrlGenerator(), document);
                case ProjectShareType projectShareType -> ProjectShareType.getUrl(context, context.getUrl().getUrlGenerator(), document);
                case FileType fileType -> FileType.getUrl(context, context.getUrl().getUrlGenerator(), document);
                default -> null;
            };
        }

        return null;
    }

    @Override
    public final String getProxyIdForUrl(Context context, String url)
    {
        // Strips the server's fully qualified root from the URL and hands the remaining path, as a
        // TractionUrl, to the private overload; a URL outside that root gives null.
        TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
        for (int fqMode = 1; fqMode < 2; ++fqMode)
        {
            urlGen = urlGen.setFullyQualifyMode(fqMode);
            String urlRoot = urlGen.fullyQualify("/");

            if (url.startsWith(urlRoot))
            {
                return getProxyIdForUrl(context, context.getSdkFactory().createUrl(url.substring(urlRoot.length())));
            }
        }

        return null;
    }

    @Override
    public final boolean claimsProxyId(Context context, String proxyId)
    {
        // Only the prefix is checked, so an ID is claimed even if its document no longer exists.
        if (proxyId == null) { return false; }

        if (proxyId.startsWith(PROXY_ID_PREFIX)) { return true; }

        return false;
    }

    @Override
    public final boolean claimsUrl(Context context, String url)
    {
        TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
        for (int fqMode = 1; fqMode < 2; ++fqMode)
        {
            urlGen = urlGen.setFullyQualifyMode(fqMode);
            String urlRoot = urlGen.fullyQualify("/");

            if (url.startsWith(urlRoot)) { return false; }
        }
        return false;
    }

    @Override
    public final boolean claimsDocumentId(Context context, SearchEngine engine, String documentId)
    {
        // Every document that the connector does not mark as external belongs to this type.
        return !engine.getSearchConnector().isDocumentExternal(documentId);
    }

    @Override
    public final String getProxyIdForDocumentId(Context context, SearchEngine engine, String documentId)
    {
        SearchConnector connector = engine.getSearchConnector();
        // External IDs are used unchanged as proxy IDs. Internal IDs lose their collection part
        // before the prefix is added, and getDocumentIdForProxyId reverses this by adding it back.
        return (connector.isDocumentExternal(documentId))
                ? documentId
                : getProxyIdForTractionDocumentId(connector.removeCollectionFromId(documentId));
    }

    @Override
    public final String getDocumentIdForProxyId(Context context, SearchEngine engine, String proxyId)
    {
        String docId = getTractionDocumentIdFromProxyId(proxyId);
        // Anything without the prefix, including null, is returned unchanged, which matches the
        // pass-through of external IDs.
        return (docId == null) ? proxyId : engine.getSearchConnector().addCollectionToId(docId);
    }

    @Override
    public final String getPermissions(Context context, String proxyId)
    {
        String document = getTractionDocumentIdFromProxyId(proxyId);
        // The empty string means no permissions: a non-Traction ID, a document that failed to
        // load, or a type other than Entry or File.
        if (document == null) { return ""; }

        return switch (getDocument(context, document))
        {
            case Entry entry -> entry.getPermissions().getEncoding();
            case File file -> file.getPermissions().getEncoding();
            // The null case is needed because getDocument returns null when loading fails; without
            // it the switch would throw.
            case null, default -> "";
        };
    }

    @Override
    public final Map<String,String> getRegionTokenAttributes(Context context, String proxyId)
    {
        String document = getTractionDocumentIdFromProxyId(proxyId);
        // Only files produce attributes; every other case returns an empty immutable map.
        if (document == null) { return Collections.emptyMap(); }

        Document doc = getDocument(context, document);
        if (doc == null) { return Collections.emptyMap(); }

        if (doc instanceof File file)
        {
            Map<String,String> fileAttrs = new HashMap<>();

            // Directories get a trailing slash, so "docs" becomes "docs/", and "dir" is always set
            // to true or false.
            String path = file.getDisplayURL(null);
            boolean isDir = file.isDirectory();
            if (isDir)
            {
                path = Strings.CS.appendIfMissing(path, "/");
                fileAttrs.put("dir", NativeTypeConversion.booleanToString(true));
            }
            else { fileAttrs.put("dir", NativeTypeConversion.booleanToString(false)); }
            fileAttrs.put("pT", path);

            // The description is stored only when it contains non-whitespace text.
            String desc = file.getDescription();
            if (StringUtils.isNotBlank(desc))
            {
                fileAttrs.put("pD", desc);
            }

            // The action name depends on the directory flag; if no such action is configured, no
            // action properties are added.
            ViewActionDisplay describe = ServerConfiguration.getInstance().getViewFactory()
                .getViewActionDisplay(context, isDir ? "DescribeFolder" : "DescribeFile");
            if (describe != null)
            {
                // The scope handle is closed when the block exits, including on an exception, so
                // the file is current only while the action properties are read.
                try (Resource scopeChange = setUpScope(context, file))
                {
                    // The action properties under the desc_a prefix are copied only when the tool
                    // mode is nonzero and the GWT action is used.
                    if ((describe.showToolMode() != 0) && describe.getUseGwtAction())
                    {
                        SimpleProperties.asPutProperty(fileAttrs)
                            .putAllProperties(describe.getGwtActionProperties().getPrefix("desc_a"));
                    }
                }
            }

            return fileAttrs;
        }

        return Collections.emptyMap();
    }

    @Override
    public final boolean isLicensed(Context context)
    {
        // This proxy type never depends on a license check.
        return true;
    }

    private final Document getDocument(Context context, String documentId)
    {
        // Reuses the document already in scope when its ID matches, which avoids a journal load.
        Document fromScope = Entries.getCurrentDocument(context.getCurrentScope());
        if ((fromScope != null) && fromScope.getDocumentId().equals(documentId)) { return fromScope; }

        try
        {
            return context.getJournal().getDocument(documentId, context.getDefaultJournalRequest());
        }
        catch (AuthenticationException | DocumentLoadFailedException dlfe)
        {
            // Authentication and load failures are logged at info level and turned into null,
            // which callers read as "nothing known".
            Debug.logInfo(Debug.proxies, dlfe, "Unable to load document ID '" + documentId + "' to attempt to determine a proxy ID");
            return null;
        }
    }

    private final String getProxyIdForUrl(Context context, TractionUrl url)
    {
        return null;
    }

    /**
     * Create a new scope and set the given file as the current file for the new scope.
     *
     * @param context the context whose current scope is used.
     * @param file the file to set as current file; may not be {@code null}.
     *
     * @return a Resource handle for the new scope.
     */
    private final Resource setUpScope(Context context, File file)
    {
        // If the file is already current, a no-op handle is returned so that closing it changes
        // nothing; otherwise a pass-through child scope with the file set is entered.
        Scope scope = context.getCurrentScope();

        if (file == scope.getCurrentFile())
        {
            return ResourceUtil.NO_OP_RESOURCE;
        }
        else
        {
            Scope newScope = scope.create(new PassThroughTag());
            FileTag.setCurrentFile(newScope, file);
            return  context.changeScope(newScope);
        }
    }
}
