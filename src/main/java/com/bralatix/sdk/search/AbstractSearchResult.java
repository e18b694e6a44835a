/*
 * Wraps a raw search-engine result of type R with a Context and exposes it both as a SearchResult
 * and as a GetProperty view. Property lookups go through one inner view, created by the subclass
 * on first use and then reused. That view answers reserved underscore-prefixed names from this
 * result's own methods and hands every other name to the subclass's getFirstFieldValue. The
 * thumbnail preview and the parsed document-id details are worked out on first request and kept in
 * fields, so later calls reuse them.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.Transformer;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSearchResult<R>
        implements SearchResult<R> {

    /**
     * Marker value meaning that no thumbnail preview is available.
     */
    public static final Icon NO_THUMBNAIL_PREVIEW =
            new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT_THUMBNAIL));

    /**
     * Reserved property names are matched before any field lookup, so a raw field stored under one
     * of these names cannot be read through getProperty.
     */
    private static final String PROP_NAME_ID = "_id";
    private static final String PROP_NAME_FQID = "_fqid";
    private static final String PROP_NAME_PROXYID = "_proxyid";
    private static final String PROP_NAME_EXTERNAL = "_external";
    private static final String PROP_NAME_THUMBNAIL_PREVIEW_AVAILBLE = "_thumbnail_preview_available";
    private static final String PROP_NAME_THUMBNAIL_PREVIEW_URL = "_thumbnail_preview_url";
    private static final String PROP_NAME_NATIVE_PREVIEW_AVAILBLE = "_native_preview_available";
    private static final String PROP_NAME_NATIVE_PREVIEW_URL = "_native_preview_url";
    private static final String PROP_NAME_SNIPPET_HTML = "_snippet_html";
    private static final String PROP_NAME_SNIPPET_TEXT = "_snippet_text";

    /**
     * Subclasses only supply getFieldNames; getProperty and getPropertyNames are final, so
     * reserved names resolve the same way for every subclass.
     */
    protected abstract class AbstractSearchResultGetProperty
            implements GetProperty {
        @Override
        public final String getProperty(String name) {
            if (name == null) {
                return null;
            }
            switch (name) {
                case PROP_NAME_ID:
                    // For an external result the plain id is withheld as null, while _fqid still
                    // returns getDocumentId().
                    if (isExternal()) {
                        return null;
                    } else {
                        return getTractionDocumentId();
                    }
                case PROP_NAME_FQID:
                    return getDocumentId();
                case PROP_NAME_PROXYID:
                    return getProxyId();
                case PROP_NAME_EXTERNAL:
                    return NativeTypeConversion.booleanToString(isExternal());
                case PROP_NAME_THUMBNAIL_PREVIEW_AVAILBLE:
                    // Calling the no-argument getThumbnailPreview here uses the context's default
                    // journal request, and on first use it may fetch the icon from the engine and
                    // cache it.
                    if (getThumbnailPreview() == null) {
                        return NativeTypeConversion.booleanToString(false);
                    } else {
                        return NativeTypeConversion.booleanToString(true);
                    }
                case PROP_NAME_THUMBNAIL_PREVIEW_URL:
                    Icon thumbnailPreview = getThumbnailPreview();
                    if (thumbnailPreview == null) {
                        return null;
                    } else {
                        // The URL is built with the generator from the context's URL, whereas the
                        // native preview URL uses the current scope's generator.
                        return thumbnailPreview.getImageURL(getContext().getUrl().getUrlGenerator());
                    }
                case PROP_NAME_NATIVE_PREVIEW_AVAILBLE:
                    if (getNativePreviewUrl() == null) {
                        return NativeTypeConversion.booleanToString(false);
                    } else {
                        return NativeTypeConversion.booleanToString(true);
                    }
                case PROP_NAME_NATIVE_PREVIEW_URL:
                    return getNativePreviewUrl();
                case PROP_NAME_SNIPPET_HTML:
                    return getSnippetHtml();
                case PROP_NAME_SNIPPET_TEXT:
                    return getSnippetText();
                default:
                    // Any unreserved name, such as "title", falls through to the first raw field
                    // value as a string, so a Date field comes back as epoch milliseconds.
                    return getFirstFieldValueConvertedToString(name);
            }
        }

        @Override
        public final Set<String> getPropertyNames() {
            // Only four reserved names are listed here; the preview and snippet names are answered
            // by getProperty but not listed. Sets.union returns a live view over the set that
            // getFieldNames returns.
            return Sets.union(
                    this.getFieldNames(),
                    ImmutableSet.of(
                            PROP_NAME_ID,
                            PROP_NAME_FQID,
                            PROP_NAME_PROXYID,
                            PROP_NAME_EXTERNAL
                    ));
        }

        public abstract Set<String> getFieldNames();

        /**
         * Gives callers holding only the view access to the outer class's protected
         * getFirstFieldValue.
         */
        public final Object getFirstFieldValue(String name) {
            return AbstractSearchResult.this.getFirstFieldValue(name);
        }
    }

    /**
     * Example: "<b>x</b> & y" becomes "~~b~~x!!b!! & y", is run through the HTML-to-text
     * transformer, and then gets its bold tags back. The placeholders must pass through the
     * transform unchanged for this to work, and any text already containing "~~b~~" or "!!b!!" is
     * turned into bold tags as well.
     */
    protected final static String getHtmlSafeSnippet(String snippetHtmlFromResult) {
        // keep bold tags, convert everything else to html-safe text

        // replace bold tags with placeholders
        String htmlSafe = StringUtils.replaceEach(
                snippetHtmlFromResult,
                new String[]{
                        "<b>",
                        "</b>"},
                new String[]{
                        "~~b~~",
                        "!!b!!"});

        // regenerate html-safe encodings
        htmlSafe = Transformer.htmlToTextOnlyForHtml().transform(htmlSafe);

        // reinsert bold tags
        htmlSafe = StringUtils.replaceEach(
                htmlSafe,
                new String[]{
                        "~~b~~",
                        "!!b!!"},
                new String[]{
                        "<b>",
                        "</b>"});

        return htmlSafe;
    }

    protected final Context context;
    protected final R rawResult;
    /**
     * Created on the first asGetProperty call and reused afterwards, so every caller shares one
     * view instance.
     */
    private AbstractSearchResult<R>.AbstractSearchResultGetProperty cachedGetProp;

    protected abstract Object getFirstFieldValue(String fieldName);

    protected abstract AbstractSearchResult<R>.AbstractSearchResultGetProperty createSearchResultGetProperty();

    /**
     * Retrieves a preview image for this search result from the search engine, if one is available.
     *
     * @param currentJrequest the current journal request used for the search operation
     * @return an {@link Icon} or null.
     */
    protected abstract Icon getThumbnailPreviewIconFromEngine(CJournalRequest currentJrequest);

    /**
     * Both arguments are required; a null throws NullPointerException with the message "Context"
     * or "raw result".
     */
    public AbstractSearchResult(Context context, R rawResult) {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(rawResult, "raw result");
        this.context = context;
        this.rawResult = rawResult;
    }

    @Override
    public String toString() {
        // Besides getDocumentId, this reads the subclass's "documentid" and "title" fields, so it
        // only works once field access works.
        return getClass().getName() + ":" + getDocumentId() + ":{" + rawResultToString() + "}";
    }

    @Override
    public final Context getContext() {
        return context;
    }

    public final R getRawResult() {
        return this.rawResult;
    }

    public final String rawResultToString() {
        return SearchFilter.createEncoding("documentid", getFirstFieldValue("documentid")) + " - " +
                SearchFilter.createEncoding("title", getFirstFieldValue("title"));
    }

    @Override
    public final GetProperty asGetProperty() {
        return this.searchResultGetProperty();
    }

    /**
     * Parses the traction document id lazily. When no type matches, it caches DocumentType.NONE so
     * the lookup is not repeated, and getType then reports null.
     */
    private final class TractionDocIdInfo {
        private DocumentType type;
        private DocumentId idObject;

        public final DocumentType getType() {
            DocumentType useType = type();
            if (useType == DocumentType.NONE) {
                return null;
            }

            return useType;
        }

        public final DocumentId getIdObject() {
            return idObject();
        }

        private final DocumentType type() {
            if (type == null) {
                // getIfNull swaps a null lookup result for NONE. This keeps a null field meaning
                // only "not yet computed".
                type = ObjectUtils.getIfNull(DocumentType.getDocumentTypeFromDocumentId(id()), DocumentType.NONE);
            }

            return type;
        }

        private final DocumentId idObject() {
            if (idObject == null) {
                // NONE is also asked for an id object. If the result is null, it is computed again
                // on every call.
                idObject = type().getIdObject(id());
            }
            return idObject;
        }

        private final String id() {
            return getTractionDocumentId();
        }
    }

    /**
     * The helper reads getTractionDocumentId only when one of its getters is called, not while the
     * instance is being built.
     */
    private final TractionDocIdInfo docIdInfo = new TractionDocIdInfo();

    @Override
    public final DocumentType getDocumentType() {
        return docIdInfo.getType();
    }

    @Override
    public final DocumentId getParsedDocumentId() {
        return docIdInfo.getIdObject();
    }

    private Icon thumbnailPreview = null;

    @Override
    public final Icon getThumbnailPreview(CJournalRequest jrequest) {
        // A null from the engine leaves the field null, so the engine is asked again on the next
        // call. The sentinel is stored only when the engine has no thumbnail previews. The first
        // non-null icon stays cached whatever jrequest later calls pass.
        if (thumbnailPreview == null) {
            if (getEngine().hasThumbnailPreviews()) {
                thumbnailPreview = getThumbnailPreviewIconFromEngine(jrequest);
            } else {
                // skip trying to get the thumbnail again on subsequent calls
                // and just return a known empty value.

                // set to the singleton instance so a null can indicate that it has not yet been set.
                thumbnailPreview = NO_THUMBNAIL_PREVIEW;
            }
        }

        // return null if this value is singleton instance for null.
        if (thumbnailPreview == NO_THUMBNAIL_PREVIEW) {
            // The comparison is by identity against the shared sentinel, so callers never see
            // NO_THUMBNAIL_PREVIEW itself.
            return null;
        } else {
            return thumbnailPreview;
        }
    }

    public final String getFirstFieldValueConvertedToString(String fieldName) {
        Object firstFieldValue = getFirstFieldValue(fieldName);

        // For example, new Date(0) yields "0". A missing field gives null, because
        // Objects.toString is given null as its default.
        if (firstFieldValue instanceof Date) {
            return String.valueOf(((Date) firstFieldValue).getTime());
        }

        return Objects.toString(firstFieldValue, null);
    }

    /**
     * This method calls {@link #getThumbnailPreview(CJournalRequest)} passing the
     * context's default {@link CJournalRequest}.
     *
     * @return The preview {@link Icon}.
     */
    public final Icon getThumbnailPreview() {
        // Because of the cache, the default request only matters if no icon has been obtained yet.
        return this.getThumbnailPreview(this.context.getDefaultJournalRequest());
    }

    /**
     * This method calls {@link #getNativePreviewUrl(UrlGenerator)} passing the
     * {@link UrlGenerator} of the context's current scope.
     *
     * @return The native preview url.
     */
    public final String getNativePreviewUrl() {
        return this.getNativePreviewUrl(this.context.getCurrentScope().getCurrentUrlGenerator());
    }

    private final AbstractSearchResult<R>.AbstractSearchResultGetProperty searchResultGetProperty() {
        // Creating the view lazily defers createSearchResultGetProperty until a property view is
        // actually requested, after subclass construction has finished.
        if (this.cachedGetProp == null) {
            this.cachedGetProp = this.createSearchResultGetProperty();
        }

        return this.cachedGetProp;
    }
}
