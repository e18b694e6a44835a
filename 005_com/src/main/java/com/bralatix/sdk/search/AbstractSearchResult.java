package com.bralatix.sdk.search;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.Transformer;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements methods common to all implementations of search result.
 *
 * @param  <R> Type of the raw result.
 * @see #createSearchResultGetProperty()
 * @see #getFirstFieldValue(String)
 * @see #getThumbnailPreviewIconFromEngine(CJournalRequest)
 *
 */
public abstract class AbstractSearchResult<R> implements SearchResult<R> {

    /**
     * Default icon for result thumbnail previews when no thumbnail is available.
     *
     * @see #getThumbnailPreview(CJournalRequest)
     */
    public static final Icon NO_THUMBNAIL_PREVIEW = new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT_THUMBNAIL));

    /**
     * (Generic) property name for the Traction document ID.
     */
    private static final String PROP_NAME_ID = "_id";

    /**
     * (Generic) property name for the fully qualified external document ID, if the document is external.
     */
    private static final String PROP_NAME_FQID = "_fqid";

    /**
     * (Generic) property name for the "proxied" document ID.
     */
    private static final String PROP_NAME_PROXYID = "_proxyid";

    /**
     * (Generic) property name for the "is external" flag.
     */
    private static final String PROP_NAME_EXTERNAL = "_external";

    /**
     * (Generic) property name for the flag that indicates whether a thumbnail preview is available or not.
     */
    private static final String PROP_NAME_THUMBNAIL_PREVIEW_AVAILBLE = "_thumbnail_preview_available";

    /**
     * (Generic) property name for the thumbnail preview URL.
     */
    private static final String PROP_NAME_THUMBNAIL_PREVIEW_URL = "_thumbnail_preview_url";

    /**
     * (Generic) property name for the flag that indicates whether a native preview is available or not.
     */
    private static final String PROP_NAME_NATIVE_PREVIEW_AVAILBLE = "_native_preview_available";

    /**
     * (Generic) property name for the native preview URL.
     */
    private static final String PROP_NAME_NATIVE_PREVIEW_URL = "_native_preview_url";

    /**
     * (Generic) property name for the HTML snippet.
     */
    private static final String PROP_NAME_SNIPPET_HTML = "_snippet_html";

    /**
     * (Generic) property name for the text snippet.
     */
    private static final String PROP_NAME_SNIPPET_TEXT = "_snippet_text";

    /**
     * Converts a snippet to HTML-safe text while keeping its <code>&lt;b&gt;...&lt;/b&gt;</code> bolding.
     *
     * @param snippetHtmlFromResult A snippet string, which <em>theoretically</em> could also be a
     *                              string of partial HTML. These snippets are typically returned from
     *                              an external engine and may contain <code>&lt;b&gt;...&lt;/b&gt;</code>.
     *
     * @return An HTML-safe string.
     *
     */
    protected static final String getHtmlSafeSnippet(String snippetHtmlFromResult) {
        // The b tags are swapped for plain-text markers so the HTML-to-text pass keeps them; the
        // markers are restored afterwards, so a snippet that already holds "~~b~~" or "!!b!!" also
        // comes out bolded.
        String htmlSafeSnippet = StringUtils.replaceEach(snippetHtmlFromResult, new String[] { "<b>", "</b>" }, new String[] { "~~b~~", "!!b!!" });
        // After this pass any other markup in the snippet is reduced to text, so the only tags
        // left in the result are the restored b tags.
        htmlSafeSnippet = Transformer.htmlToTextOnlyForHtml().transform(htmlSafeSnippet);
        // Restoring happens only after the transform, because restoring earlier would let the
        // transform strip the bolding again.
        htmlSafeSnippet = StringUtils.replaceEach(htmlSafeSnippet, new String[] { "~~b~~", "!!b!!" }, new String[] { "<b>", "</b>" });
        return htmlSafeSnippet;
    }

    /**
     * Traction context.
     *
     */
    protected final Context context;

    /**
     * Implicit result from the engine.
     */
    protected final R rawResult;

    /**
     * Lazy-loaded GetProperty view object.
     *
     * @see #searchResultGetProperty()
     */
    private AbstractSearchResultGetProperty cachedGetProp;

    /**
     * Lazy-loaded thumbnail preview icon.
     *
     * @see #getThumbnailPreview(CJournalRequest)
     */
    private Icon thumbnailPreview;

    /**
     * @param context Traction context.
     * @param rawResult search engine-provided raw result.
     */
    public AbstractSearchResult(Context context, R rawResult) {
        // Both fields are final and dereferenced without checks later, so null is rejected here
        // rather than failing at first use.
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(rawResult, "raw result");
        this.context = context;
        this.rawResult = rawResult;
    }

    @Override
    public String toString() {
        // This calls getDocumentId and the abstract getFirstFieldValue, so toString depends on
        // subclass state and should not be used before a subclass constructor finishes.
        return this.getClass().getName() + ":" + this.getDocumentId() + ":{" + rawResultToString() + "}";
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Getter for the implicit {@link SearchResult} result.
     *
     * @return Implicit result.
     */
    public final R getRawResult() {
        return rawResult;
    }

    /**
     * Creates a string that represents the raw search result returned from the search engine, for debugging.
     *
     * @return A string representation of the raw search result.
     */
    public final String rawResultToString() {
        // The field names "documentid" and "title" are looked up as raw engine fields, so a
        // missing field prints as "null" instead of failing.
        String summary = "documentid:" + getFirstFieldValue("documentid") + " - title:" + getFirstFieldValue("title");
        return summary;
    }

    /**
     * The {@link AbstractSearchResultGetProperty} implementation for this instance.
     * <p>
     * Subclasses have to implement {@link #createSearchResultGetProperty()}. The call to this method
     * is guaranteed to be lazy-loaded; the {@link AbstractSearchResultGetProperty} instance will only be
     * generated when this method is called, and will be cached for use by future calls.
     *
     * @return Property getter for this instance.
     */
    @Override
    public final GetProperty asGetProperty() {
        // The same cached instance is returned on every call, so state held by the property view
        // lasts as long as this result.
        return searchResultGetProperty();
    }

    /**
     * @see SearchResult#getThumbnailPreview(CJournalRequest)
     */
    @Override
    public final Icon getThumbnailPreview(CJournalRequest jrequest) {
        // We cache the thumbnail preview so that it is only retrieved from the engine once.
        if (thumbnailPreview == null) {
            // A sentinel is cached when the engine has no previews, so later calls skip the engine
            // check as well as the lookup.
            if (getEngine().hasThumbnailPreviews()) {
                // If the engine returns null here, the field stays null and the lookup runs again
                // on the next call; only NO_THUMBNAIL_PREVIEW stops repeated lookups.
                thumbnailPreview = getThumbnailPreviewIconFromEngine(jrequest);
            } else {
                thumbnailPreview = NO_THUMBNAIL_PREVIEW;
            }
        }
        // The sentinel is compared by reference, so only this shared constant means "no preview";
        // an equal icon built elsewhere would be returned to callers.
        if (thumbnailPreview == NO_THUMBNAIL_PREVIEW) {
            // Always return null. This acts as the contract between the getter and the setter of the thumbnailPreview field:
            // null means "hasn't been looked up previous" and NO_THUMBNAIL_PREVIEW means "looked up previously, no preview exists".
            // This use of internal flag prevents us from doing a lookup each time if there isn't a preview available.
            return null;
        } else {
            return thumbnailPreview;
        }
    }

    /**
     * Null-safe {@link #getFirstFieldValue(String)} that always returns {@link String}.
     *
     * @param name name of the search result property. Cannot be <code>null</code>.
     * @return string value of the first result property value (dates as milliseconds), or
     *         <code>null</code> if there's no value associated with this field/property
     *
     * @see #getFirstFieldValue(String)
     */
    public final String getFirstFieldValueConvertedToString(String name) {
        Object firstValue = getFirstFieldValue(name);
        // Dates become epoch milliseconds, for example a Date at one second past the epoch gives
        // "1000", rather than the locale-dependent Date.toString.
        if (firstValue instanceof Date) {
            return String.valueOf(((Date) firstValue).getTime());
        }
        // A missing value stays null instead of turning into the string "null".
        return Objects.toString(firstValue, null);
    }

    /**
     * Gets the thumbnail preview for this result, using the context's default journal request.
     *
     * @return The thumbnail preview icon, or <code>null</code> if there's none.
     *
     * @see #getThumbnailPreview(CJournalRequest)
     */
    public final Icon getThumbnailPreview() {
        // This delegates to the cached lookup, so the journal request only matters on the first
        // call that reaches the engine.
        return getThumbnailPreview(context.getDefaultJournalRequest());
    }

    /**
     * Gets the native preview URL for this result.
     *
     * @return A string URL.
     *
     * @see #getNativePreviewUrl(UrlGenerator)
     */
    public final String getNativePreviewUrl() {
        return getNativePreviewUrl(context.getCurrentScope().getCurrentUrlGenerator());
    }

    /**
     * Lazily creates and caches the {@link AbstractSearchResultGetProperty} for this result.
     *
     * @return Property getter for this instance.
     */
    private final AbstractSearchResultGetProperty searchResultGetProperty() {
        // This lazy creation is unsynchronized, so two threads may each build a property view;
        // only one is kept.
        if (cachedGetProp == null) {
            cachedGetProp = createSearchResultGetProperty();
        }
        return cachedGetProp;
    }

    /**
     * Creates the {@link AbstractSearchResultGetProperty} instance for this result.
     * <p>
     * This method is called lazily from {@link #searchResultGetProperty()}.
     *
     * @return Property getter for this instance.
     *
     * @see #searchResultGetProperty()
     */
    protected abstract AbstractSearchResultGetProperty createSearchResultGetProperty();

    /**
     * Returns a single field value from the search result, without regard to whether there
     * are other values for that field in the search result.
     * <p>
     * For results with multiple values for a single field, this method shall return only the first value.
     * Further, if the field is "multi-valued" (such that multiple values were specified/indexed at the time of indexing)
     * but <em>only one value</em> actually exists at the time of searching, that single field value is returned.
     *
     * @param name search result field name. Cannot be <code>null</code>.
     * @return first result field value of the name, or <code>null</code> if there's no field value associated with this name.
     */
    @SuppressWarnings("javadoc")
    protected abstract Object getFirstFieldValue(String name);

    /**
     * Generates the thumbnail preview icon from the underlying engine.
     * <p>
     * This method is called lazily from {@link #getThumbnailPreview(CJournalRequest)}.
     *
     * @param jrequest {@link CJournalRequest} context, used to retrieve thumbnail preview.
     * @return Instance of {@link Icon}.
     */
    protected abstract Icon getThumbnailPreviewIconFromEngine(CJournalRequest jrequest);

    /**
     * The "generic" implementation (protected inner class) of the {@link GetProperty}
     * callback for an of {@link SearchResult} implementation.
     */
    protected abstract class AbstractSearchResultGetProperty implements GetProperty {

        @Override
        public final String getProperty(String name) {
            // A null name gives null rather than reaching the switch, where a null String would
            // throw.
            if (name == null) {
                return null;
            }
            switch (name) {
                // For an external document this property is null on purpose; its identity is
                // available only through the fully qualified "_fqid".
                case PROP_NAME_ID:
                    // We will only return the Traction document ID
                    // (the plain/non-fully-qualified ID) for non-external documents.
                    if (isExternal()) {
                        return null;
                    }
                    return getTractionDocumentId();
                case PROP_NAME_FQID:
                    return getDocumentId();
                case PROP_NAME_PROXYID:
                    return getProxyId();
                case PROP_NAME_EXTERNAL:
                    return NativeTypeConversion.booleanToString(isExternal());
                case PROP_NAME_THUMBNAIL_PREVIEW_AVAILBLE:
                    // Asking for availability already loads and caches the thumbnail, so the URL
                    // property that follows reuses it.
                    if (getThumbnailPreview() == null) {
                        return NativeTypeConversion.booleanToString(false);
                    } else {
                        return NativeTypeConversion.booleanToString(true);
                    }
                case PROP_NAME_THUMBNAIL_PREVIEW_URL:
                    Icon thumbnailPreview = getThumbnailPreview();
                    if (thumbnailPreview == null) {
                        // This shouldn't happen, because the calling code should be checking
                        // PROP_NAME_THUMBNAIL_PREVIEW_AVAILABLE first. However, it may not.
                        return null;
                    }
                    // The URL generator comes from the context's current URL, not from the scope
                    // generator used for native previews.
                    return thumbnailPreview.getImageURL(context.getUrl().getUrlGenerator());
                case PROP_NAME_NATIVE_PREVIEW_AVAILBLE:
                    // Availability is worked out by building the full native preview URL, so this
                    // costs as much as asking for the URL itself.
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
                    // Any name not in the reserved underscore set goes to the raw result fields,
                    // so a raw field named like "_id" can never be read here.
                    return getFirstFieldValueConvertedToString(name);
            }
        }

        @Override
        public final String[] getPropertyNames() {
            // A LinkedHashSet keeps engine field order first and drops a reserved name that the
            // engine also reports.
            Set<String> fieldNames = new LinkedHashSet<>();
            fieldNames.addAll(getFieldNames());
            // Only the identity properties are listed; the preview and snippet properties can be
            // read but are left out of the names.
            fieldNames.addAll(Arrays.asList(PROP_NAME_ID, PROP_NAME_FQID, PROP_NAME_PROXYID, PROP_NAME_EXTERNAL));
            String[] ret = new String[fieldNames.size()];
            fieldNames.toArray(ret);
            return ret;
        }

        /**
         * Gets the first field value from the top-level search result (the first value of the first search result field that matches {@code name}.)
         *
         * @param name field name.
         *
         * @return the object from the matching search result, or <code>null</code> if there is no field that matches {@code name}.
         */
        public final Object getFirstFieldValue(String name) {
            // The outer-class qualifier is needed, because an unqualified call would resolve to
            // this same method and recurse forever.
            return AbstractSearchResult.this.getFirstFieldValue(name);
        }

        /**
         * Gets the set of result field names exposed to clients using {@link #getFirstFieldValue(String)}.
         *
         * @return set of names.
         */
        public abstract Set<String> getFieldNames();
    }

}
