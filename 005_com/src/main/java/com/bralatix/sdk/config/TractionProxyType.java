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

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A proxy handler for documents from Traction search engines.
 */
public final class TractionProxyType extends ProxyType {

	/**
	 * The name of this proxy type.
	 */
	public static final String NAME = "traction";

	/**
	 * The prefix for proxy IDs from this type of proxy.
	 */
	public static final String PROXY_ID_PREFIX = "traction://";

	/**
	 * Gets the proxy ID for the specified Traction search engine document ID.
	 * Entry and attachment document IDs are first reduced to their canonical
	 * form.
	 *
	 * @param tractionDocId The Traction document ID to map to a proxy ID.
	 * @return The (canonical) document ID with the proxy ID prefix.
	 */
	public static final String getProxyIdForTractionDocumentId(String tractionDocId) {
		// A null ID fails fast here; the document type name is derived from the ID itself, and
		// ServerConfiguration must already be initialized.
		Objects.requireNonNull(tractionDocId, "document ID");
		SearchFactory search = ServerConfiguration.getInstance().getSearchFactory();
		DocumentType docType = search.getDocumentType(DocumentType.getDocumentTypeName(tractionDocId));
		String proxyId;
		// Entry IDs go through EntryType.getCanonicalEntryId; unknown types, including a null
		// docType, reach the last branch and keep the ID as given.
		if (docType instanceof EntryType) {
			proxyId = EntryType.getCanonicalEntryId(tractionDocId);
		} else if (docType instanceof AttachmentType) {
			AbstractFileType.FileDocumentId fileDocId = AttachmentType.getCanonicalAttachmentId(tractionDocId);
			// When no canonical attachment ID can be derived, the raw ID is kept.
			if (fileDocId == null) {
				proxyId = tractionDocId;
			} else {
				proxyId = fileDocId.getId();
			}
		} else {
			proxyId = tractionDocId;
		}
		return PROXY_ID_PREFIX + proxyId;
	}

	/**
	 * Gets the stored Traction document ID for the specified proxy ID, if the
	 * provided proxy ID is formatted for this type of proxy handler. Without
	 * applying special processing on the input, the proxy ID is the same as the
	 * document ID, with the exception of the prefix.
	 * 
	 * @param proxyId The proxy ID to map to a Traction document ID.
	 * @return The Traction search engine document ID, or {@code null} if unknown.
	 */
	public static final String getTractionDocumentIdFromProxyId(String proxyId) {
		if (StringUtils.isEmpty(proxyId)) {
			return null;
		}
		if (proxyId.startsWith(PROXY_ID_PREFIX)) {
			return proxyId.substring(PROXY_ID_PREFIX.length());
		}
		return null;
	}

	@Override
	public String getUrlForProxyId(Context context, String proxyId) {
		String objectId = getTractionDocumentIdFromProxyId(proxyId);
		if (objectId == null) {
			return null;
		}
		// Document types that cannot be resolved from the ID give no URL.
		DocumentType docType = DocumentType.getDocumentTypeFromDocumentId(objectId);
		if (docType == null) {
			return null;
		}
		// Entries are matched by family name rather than by class, and need a valid TractionId to
		// build a single-entry link.
		if ("entry".equals(docType.getFamily())) {
			TractionId tid = EntryType.getTractionId(context, objectId);
			if (tid != null && tid.isValid()) {
				return context.getUrl().getUrlGenerator().singleEntry(tid);
			}
			return null;
		}
		// The remaining types pick a URL builder by class; any other type gives null.
		return switch (docType) {
		case AttachmentType attachment -> AttachmentType.getDirectUrl(context, context.getUrl().getUrlGenerator(), objectId);
		case ProjectShareType share -> ProjectShareType.getUrl(context, context.getUrl().getUrlGenerator(), objectId);
		case FileType file -> FileType.getUrl(context, context.getUrl().getUrlGenerator(), objectId);
		default -> null;
		};
	}

	@Override
	public String getProxyIdForUrl(Context context, String url) {
		TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
		// The loop body runs once, with i equal to 1; only URLs starting with the fully qualified
		// root are considered, and the text after the root becomes a TractionUrl for the private
		// overload.
		for (int i = 1; i < 2; ++ i) {
			urlGen = urlGen.setFullyQualifyMode(i);
			String rootUrl = urlGen.fullyQualify("/");
			if (url.startsWith(rootUrl)) {
				return getProxyIdForUrl(context, context.getSdkFactory().createUrl(
					url.substring(rootUrl.length()), context));
			}
		}
		return null;
	}

	private String getProxyIdForUrl(Context context, TractionUrl url) {
		return null;
	}

	@Override
	public boolean claimsProxyId(Context context, String proxyId) {
		// A null ID is not claimed; any ID with the prefix is claimed, whether or not a document
		// exists for it.
		if (proxyId == null) {
			return false;
		}
		if (proxyId.startsWith(PROXY_ID_PREFIX)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean claimsUrl(Context context, String url) {
		TractionUrlGenerator urlGen = context.getUrl().getUrlGenerator();
		for (int i = 1; i < 2; ++ i) {
			urlGen = urlGen.setFullyQualifyMode(i);
			String rootUrl = urlGen.fullyQualify("/");
			if (url.startsWith(rootUrl)) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean claimsDocumentId(Context context, SearchEngine<?,?> engine, String documentId) {
		// Every ID that the engine's connector does not mark as external is claimed.
		SearchConnector connector = engine.getSearchConnector();
		if (connector.isDocumentExternal(documentId)) {
			return false;
		}
		return true;
	}

	@Override
	public String getProxyIdForDocumentId(Context context, SearchEngine<?,?> engine, String documentId) {
		SearchConnector connector = engine.getSearchConnector();
		// External documents keep their ID as the proxy ID; internal ones lose their collection
		// part before being canonicalized and prefixed.
		if (connector.isDocumentExternal(documentId)) {
			return documentId;
		}
		return getProxyIdForTractionDocumentId(connector.removeCollectionFromId(documentId));
	}

	@Override
	public String getDocumentIdForProxyId(Context context, SearchEngine<?,?> engine, String proxyId) {
		String tractionDocumentId = getTractionDocumentIdFromProxyId(proxyId);
		// IDs without the prefix are returned unchanged, just as external IDs pass through
		// getProxyIdForDocumentId.
		if (tractionDocumentId == null) {
			return proxyId;
		}
		SearchConnector connector = engine.getSearchConnector();
		// Adds back the collection part that getProxyIdForDocumentId removed.
		return connector.addCollectionToId(tractionDocumentId);
	}

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

	@Override
	public String getPermissions(Context context, String proxyId) {
		String docId = getTractionDocumentIdFromProxyId(proxyId);
		if (docId == null) {
			// An empty string, not null, is returned for IDs without the prefix, for documents
			// that fail to load, and for types other than Entry and File.
			return "";
		}
		return switch (getDocument(context, docId)) {
		case Entry entry -> entry.getPermissions().getEncoding();
		case File file -> file.getPermissions().getEncoding();
		// case null is needed because a pattern switch on a null selector otherwise throws
		// NullPointerException.
		case null, default -> "";
		};
	}

	@Override
	public Map<String, String> getRegionTokenAttributes(Context context, String proxyId) {
		String docId = getTractionDocumentIdFromProxyId(proxyId);
		if (docId == null) {
			return Collections.emptyMap();
		}
		Document doc = getDocument(context, docId);
		if (doc == null) {
			return Collections.emptyMap();
		}
		if (doc instanceof File file) {
			final Map<String,String> fileAttrs = new HashMap<>();
			String path = file.getDisplayURL(null);
			boolean isDir = file.isDirectory();
			if (isDir) {
				// Directory paths get a trailing slash, e.g. '/docs' becomes '/docs/', while
				// '/docs/' is left as it is.
				if (!path.endsWith("/")) {
					path = path + "/";
				}
				fileAttrs.put("dir", NativeTypeConversion.booleanToString(true));
			} else {
				fileAttrs.put("dir", NativeTypeConversion.booleanToString(false));
			}
			// pT holds the display path; pD is added only when the description is not blank.
			fileAttrs.put("pT", path);
			String desc = file.getDescription();
			if(StringUtils.isNotBlank(desc)) {
				fileAttrs.put("pD", desc);
			}

			// If there's GWT behavior available, add those properties too.
			final ViewActionDisplay describe = ServerConfiguration.getInstance().getViewFactory()
					.getViewActionDisplay(context, isDir ? "DescribeFolder" : "DescribeFile");
			if (describe != null) {
				// The file is made current in scope while describe's properties are read, and the
				// resource from setUpScope is closed when the block ends.
				try (Resource scopeChange = setUpScope(context, file)) {
					// Properties under the desc_a prefix are copied only when a tool mode is shown
					// and the GWT action is enabled.
					if (describe.showToolMode() != 0 && describe.getUseGwtAction()) {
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
	public boolean isLicensed(Context context) {
		return true; // built in Traction proxy id handler is always licensed
	}

	private final Document getDocument(Context context, String documentId) {
		// The document already current in scope is reused when its ID matches, so no journal load
		// is needed.
		Document doc = Entries.getCurrentDocument(context.getCurrentScope());
		if (doc != null && doc.getDocumentId().equals(documentId)) {
			return doc;
		}
		try {
			doc = context.getJournal().getDocument(documentId, context.getDefaultJournalRequest());
		} catch (AuthenticationException | DocumentLoadFailedException e) {
			Debug.logInfo(Debug.proxies, e,
				"Unable to load document ID '" + documentId + "' to attempt to determine a proxy ID");
			return null;
		}
		return doc;
	}

	private final Resource setUpScope(Context context, File file) {
		Scope scope = context.getCurrentScope();
		// Reference comparison: if this exact file is already current, a no-op resource is
		// returned and no nested scope is created.
		if (file == scope.getCurrentFile()) {
			return ResourceUtil.NO_OP_RESOURCE;
		}
		// A pass-through child scope holds the file, leaving the parent scope's current file as it
		// was.
		Scope newScope = scope.create(new PassThroughTag());
		FileTag.setCurrentFile(newScope, file);
		return context.changeScope(newScope);
	}
}
