package core.traction.sdk.edit;

import com.bralatix.sdk.AttachmentFailedException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.ClassicMutableAutomaticAttachmentCaptureOptions;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.util.ExternalResourceCaptureTest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Supports the automatic attachment capture behavior for posts to traction.
 * It can be configured to capture "data:" URI's found in
 * the content, followed by web resources accessed over the HTTP or
 * HTTPS scheme, where the latter is subject to configuration of
 * ExternalResourceCaptureTest.
 * 
 * @see ExternalResourceCaptureTest
 */
public final class UrlAttachmentCapturer {

    /**
     * Sets the properties created by the auto capture for the given set
     * of newly captures.
     */
    public static final void setAutoCaptureProperties(GetPutProperty autoCaptureProps, Collection<?extends TempFile> newlyCaptured) {

        // We only store non-data: URI original locations in properties.
        newlyCaptured = newlyCaptured.stream()
                .filter(f -> !UrlUtil.isDataUrl(f.getContentLocation()))
                .toList();
        
        // Returning here leaves both properties untouched, so a run that captured only data: URIs
        // or nothing at all never writes empty values.
        if (newlyCaptured.isEmpty()) {
            // nothing to do, if there's nothing newly captured.
            return;
        }
        
        String newlyCapturedUrlsStr = StringUtil.join(newlyCaptured.stream().map(TempFile::getContentLocation).iterator(), ',');
        String newlyCapturedAttachmentNumbersStr = StringUtil.join(newlyCaptured.stream().map(TempFile::getNumber).iterator(), ',');
        
        // load the properties as if they already existed
        String urlsPropertyValue = SimpleProperties.loadString(autoCaptureProps, "urls", "");
        String attachmentNumbersPropertyValue = SimpleProperties.loadString(autoCaptureProps, "attachment_numbers", "");
        
        // The two properties are treated as a pair: the URL value alone decides whether to replace
        // or append, so both stay the same length only if they were written together.
        if (StringUtils.isBlank(urlsPropertyValue)) {
            
            // technically, this could be either blank or null, so we honor either
            // by setting it to a non-empty value (non-null by construction) if it's blank
            urlsPropertyValue = newlyCapturedUrlsStr;
            attachmentNumbersPropertyValue= newlyCapturedAttachmentNumbersStr;
            
        } else {
            
            // otherwise, append to an existing value
            urlsPropertyValue += "," + newlyCapturedUrlsStr;
            // Appending keeps earlier captures, so repeated runs accumulate entries in order
            // rather than overwriting them.
            attachmentNumbersPropertyValue += "," + newlyCapturedAttachmentNumbersStr;
        }
        
        // now store the concatenated values
        autoCaptureProps.putProperty("urls", urlsPropertyValue);
        autoCaptureProps.putProperty("attachment_numbers", attachmentNumbersPropertyValue);
    }

    /**
     * Captures using an HTTP GET a URI using the given credentials
     * to authenticate it.
     */
    public static final TempFile captureHttpURI(Context context, URI uri, HttpCredentials credentials, int fileNumber) {
        
        HttpBrowser browser = context.getWebBrowser();
        // Credentials are set for this URI on the context's browser before the download.
        browser.setCredentials(uri, credentials);

        HttpResult<TempFile> result = browser.download(
                HttpUtil.createSimpleGETRequest(uri),
                context,
                "attachment-" + NativeTypeConversion.intToString(fileNumber),
                false,
                Debug.edit
        );
        
        
        // A failure to read the response body is logged and reported as a null result, the same as
        // a missing body, so callers only ever have to check for null.
        TempFile tempFile = null;
        try {
            tempFile = result.getResponseBody();
        } catch (Exception e) {
            Debug.logWarning(Debug.edit, e, "Failed to capture the contents of the resource at URL '" + uri + "'");
            return null;
        }

        if (tempFile == null) {
            // failed to download
            return null;
        }
        
        // successfully downloaded
        tempFile.setNumber(fileNumber);
        // The number is set only on success, so a failed download consumes no attachment number
        // here.
        return tempFile;    
    }
    
    /**
     * Generates a predicate that will accept a URI if it is an http or https URL
     * or a data: URI and it is not already in the given seen set of URIs.
     * Unsupported schemes are logged.
     */
    private static final Predicate<URI> allowCandidateURI(Set<URI> seen) {   
        // The returned predicate reads the seen set at test time, so URIs added to it after
        // creation are also rejected.
        return uri -> {
            // we only download/inline http(s) URL's that we haven't already seen.
            String scheme = uri.getScheme();

            // this may not be possible from regex enumeration of URL's, 
            // but this is trying to consider extending this method to use for a variety 
            // of access, such as in the case of images and potential support of 
            // ftp: or file: URI's.
            if (!Strings.CI.equalsAny(scheme, new CharSequence[]{"https", "http", "data"})) {
                // The URI is truncated to 100 characters in the log because data: URIs can be very
                // large.
                Debug.edit.println("Not automatically capturing ",
                        SnippetUtil.truncatedToString(uri, 100, "[... truncated]"), " because ", scheme, " is not eligible.");
                return false;
            }

            if (seen.contains(uri)) {
                return false;
            }

            return true;
        };
    }

    /**
     * Transformation chain for finding URLs in text to be captured
     */
    private static final Transformer getFindUrlsInContentTransformer() {
        return Transformer.getTransformer("autocapture_xf");
    }

    /** The options used for configuration in automatic capture scenarios */
    private NewContentEntry.AutomaticAttachmentCaptureOptions options = NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY;
    
    /** A test used to determine whether to capture an external URI over HTTP or HTTPS */
    private ExternalResourceCaptureTest captureTester;

    /** Sets the options used for configuration for automatic capture. */
    public final void setOptions(NewContentEntry.AutomaticAttachmentCaptureOptions options) {
        // A null argument falls back to EMPTY, so options is never null.
        this.options = Objects.requireNonNullElse(options, NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY);
    }
    
    private final ClassicMutableAutomaticAttachmentCaptureOptions mutableOptions() {
        // EMPTY is shared, so it is replaced by a fresh mutable instance before any setter runs;
        // any other non-mutable options are replaced too, and their settings are dropped.
        if (options == NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY || !(options instanceof ClassicMutableAutomaticAttachmentCaptureOptions)) {
            options = new ClassicMutableAutomaticAttachmentCaptureOptions();
        }
        
        return (ClassicMutableAutomaticAttachmentCaptureOptions)options;
    }
    
    /**
     * Sets the baseURI configuration for this instance of the capturer.
     */
    public final void setBaseUrl(String baseUrlSpec) {
        mutableOptions().setBaseURI(baseUrlSpec);
    }

    /**
     * Returns the base URI for the initiating environment, if determinable.
     */
    public final URI getBaseURI() {
        // Reading the base URI uses the current options as they are, without replacing them;
        // only the mutable options carry a base URI.
        return (options instanceof ClassicMutableAutomaticAttachmentCaptureOptions)
            ? ((ClassicMutableAutomaticAttachmentCaptureOptions)options).getBaseURI() : null;
    }

    /**
     * sets the HTTP authentication credentials for this activity.
     */
    public final void setCredentials(HttpCredentials credentials) {
        mutableOptions().setCredentails(credentials);
    }
    
    /**
     * Sets a specific list of URLs configured for capture in this activity.
     */
    public final void setUrls(List<String> urls) {
        mutableOptions().setURIs(urls);
    }

    /**
     * Executes the work of returning all the specified resources and inlining data URI's.
     * Note that inlining on apparently valid data URI's still may result in invalid download and
     * conversion to attachment.
     */
    public final void captureAll(AbstractNewContentEntry_<?> newEntry) {
        List<TempFile> captured = new ArrayList<>();

        // The URIs arrive deduplicated and already filtered, explicitly requested ones first, then
        // those found in the content.
        for (URI uri : this.getURIs(newEntry)) {
            // switch on the scheme for processing.   At the moment, this is an
            // "or else ignore" scenario.

            String scheme = uri.getScheme();
            if (StringUtils.isBlank(scheme)) {
                continue;
            }

            // The scheme is normalized so the switch matches regardless of case or surrounding
            // space.
            scheme = scheme.trim().toLowerCase();

            switch(scheme) {
                case "data"->{
                    CollectionsUtil.addIfNotNull(captureDataURI(newEntry, uri), captured);
                }
                case "http", "https"->{
                    if (shouldCaptureHttp(newEntry.getContext(), uri)) {
                        CollectionsUtil.addIfNotNull(captureHttpURI(newEntry, uri), captured);
                    }
                }
                // getURIs only admits http, https and data, so reaching this branch means the two
                // scheme checks disagree.
                default -> { 
                    // For the moment, we're logging when we encounter what we think is a bug,
                    // but it's not a bug if we've enabled other schemes.
                    Debug.logWarning(Debug.edit, 
                            // we create a fake exception since we will formally log the message below
                            // but the stack will be useful to the dev to see where the bug came from.
                            new TractionRuntimeException("Unsupported URI scheme " + scheme + " should not have been a candidate for automatic capture."), 
                            "Not automatically capturing " + SnippetUtil.truncate(uri.toString(), 100, "[... truncated]")
                   );
                }
            }
        }
        
        // add the necessary properties to note that this is from autocapture
        setAutoCaptureProperties(newEntry.getBlockStore("auto_capture"), captured);
    }
    
    /**
     * Allows access to the {@link #captureTester} that determines whether an HTTP(S)
     * resource should be automatically captured.
     */
    private final boolean shouldCaptureHttp(Context context, URI uri) {
        // The tester is created lazily on the first HTTP(S) URI and then reused for every later
        // one on this instance.
        if (captureTester == null) {
            captureTester = ExternalResourceCaptureTest.createInstance(context, Debug.edit);
        }
        
        return captureTester.test(uri);
    }

    /**
     * Converts a URL string to a resolved URI (resolved by the {@link #getBaseURI()})
     */
    private final URI foundURLToURI(String urlSpec) {
        
        // we have to try and fix up the incoming found URL string because it definitely can
        // have &amp; and possibly other items which might cause us not to be able to parse it as a URI,
        // so let's try to normalize it.
        
        return UrlUtil.toURISafe(getBaseURI(), HtmlUtil.getClassicTextHtml(urlSpec));
    }

    /**
     * Enumerates the list of URIs, explicitly requested and found in content
     * previously transformed extracting URLs.
     * 
     * The results are enumerated in the following way:
     * 
     * <ol>
     *     <li>The explicitly requested URIs from the options</li>
     *     <li>URIs found in the post content</li>
     * </ol>
     * 
     * URIs already present as attachments, or with unsupported schemes, are skipped.
     */
    private final Iterable<URI> getURIs(AbstractNewContentEntry_<?> newEntry) {
        
        // first, check the explicitly provided URI's
        
        Set<URI> explicitlyRequestedURIs = new LinkedHashSet<>(options.getURIs());
        
        // we run the transformation that matches candidate URL's in the entry content
        
        String fromTransformer;
        try {
            // If the transformer fails, nothing is captured at all, including explicitly requested
            // URIs.
            fromTransformer = getFindUrlsInContentTransformer().transform(newEntry.getContent());
        } catch (RuntimeException e) {
            Debug.logWarning(e, "Unexpected error attempting to enumerate URLs for automatic attachment capture");
            return List.of();
        }
        
        Set<URI> foundURIs = new LinkedHashSet<>();
        // Each comma-separated match is unescaped and resolved against the base URI; the set drops
        // duplicates while keeping first-seen order.
        NativeTypeConversion.string2list(fromTransformer, foundURIs, true, this::foundURLToURI, ",");
        
        // now make a pretend set of URI's we've "seen", because we don't want to 
        // wind up downloading too much.
        
        Set<URI> seen = new LinkedHashSet<>();
        
        // find the embedded attachment links in the content for the entry,
        // these will have "cid:" URL's
        for (FileData f : newEntry.getAttachments()) {
            
            // Existing attachments are registered as seen by both their cid: URL and their content
            // location, so neither form is captured again.
            String contentId = f.getContentId();
            if (StringUtils.isNotBlank(contentId)) {
                
                try {
                    seen.add(URI.create(UrlUtil.getContentIdUrl(contentId)));
                } catch (RuntimeException e) {
                    Debug.logWarning(Debug.edit, e, "Failed to create a URI for content ID '" + contentId + "' for " + f);
                }
            }
            
            String contentLocation = f.getContentLocation();
            if (StringUtils.isNotBlank(contentLocation)) {
                
                // it's not clear if this could happen in a legit situation.  However, because
                // it could be a file:, it would be nice if we wouldn't be re-downloading things.
                
                try {
                    seen.add(URI.create(contentLocation));
                } catch (RuntimeException e) {
                    Debug.logWarning(Debug.edit, e, "Failed to create a URI for content location URI '" + contentLocation + "' for " + f);
                }
            }
        }
        
        // now, we can choose what we want to do with URL's to be captured.  We
        // could re-download stuff that we already have in some references, but
        // we don't.
        
        Set<URI> useURIs = new LinkedHashSet<>();
        
        // Both sources pass through the same predicate, and useURIs keeps the first occurrence, so
        // explicit requests come before content matches.
        Predicate<URI> allowed = allowCandidateURI(seen);
        
        // now, feed the ones which are allowable and un-seen.
        
        explicitlyRequestedURIs
            .stream()
            .filter(allowed)
            .forEach(useURIs::add);
        
        foundURIs
            .stream()
            .filter(allowed)
            .forEach(useURIs::add);
        
        return useURIs;
    }
    
    private final TempFile captureHttpURI(AbstractNewContentEntry_<?> newEntry, URI uri) {
        // The next attachment number is read before the download and the file is added right away,
        // so the next capture gets the next number.
        TempFile captured = captureHttpURI(newEntry.ctx, uri, options.getCredentials(uri), newEntry.getNextAttachmentNumber());
        
        // going ahead and adding the attachment now that it's downloaded.
        if (captured != null) {
            newEntry.addAttachment(captured);
        }
        
        return captured;
    }
    
    private final TempFile captureDataURI(AbstractNewContentEntry_<?> newEntry, URI dataURI) {
        TempFile captured;
        
        try {
            captured = UrlUtil.addNewAttachmentFromDataURI(
                    newEntry,
                    dataURI,
                    "attachment-" + newEntry.getNextAttachmentNumber(),
                    true);
        } catch (AttachmentFailedException | RuntimeException e) {
            
            // Any failure is logged and turned into null; only the first 35 characters of the URI
            // are logged, which keeps the payload out of the log.
            captured = null;
            // only a truncated prefix of the data URI is logged
            Debug.logWarning(Debug.edit, e, 
                    "Failed to capture data URI " + SnippetUtil.truncate(dataURI.toString(), 35, "") + " as an attachment"
            );
        }
        
        return captured;
    }
}
