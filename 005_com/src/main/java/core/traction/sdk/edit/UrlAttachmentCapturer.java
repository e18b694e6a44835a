/*
 * Finds URLs to capture as attachments for a new content entry, fetches or decodes them, and
 * records what was captured in the entry's "auto_capture" block store. captureAll drives the flow.
 * getURIs merges explicitly requested URIs from the options with URLs a transformer extracts from
 * the entry's content. It then drops URIs with ineligible schemes or that match an existing
 * attachment. Each http(s) URI that passes the capture test is downloaded, and each data URI is
 * decoded into a new attachment. The configuration setters go through mutableOptions, and
 * setAutoCaptureProperties appends the captured URLs and attachment numbers to the stored lists.
 */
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

public final class UrlAttachmentCapturer {

  public static final void setAutoCaptureProperties(
      GetPutProperty autoCaptureProps,
      Collection<? extends TempFile> newlyCaptured) {
    // Data URLs are dropped before recording, so only fetched URLs appear in the stored lists; if
    // nothing remains, the properties are left untouched.
    newlyCaptured = newlyCaptured
        .stream()
        .filter(f -> !UrlUtil.isDataUrl(f.getContentLocation()))
        .toList();

    if (newlyCaptured.isEmpty()) {
      return;
    }

    // The two joined strings stay parallel: the Nth URL matches the Nth attachment number, both in
    // the order of the given collection.
    final String newlyCapturedUrlsStr =
        StringUtil.join(
            newlyCaptured.stream().map(TempFile::getContentLocation).iterator(),
            ',');

    final String newlyCapturedAttachmentNumbersStr =
        StringUtil.join(newlyCaptured.stream().map(TempFile::getNumber).iterator(), ',');

    String urlsPropertyValue =
        SimpleProperties.loadString(autoCaptureProps, "urls", "");

    String attachmentNumbersPropertyValue =
        SimpleProperties.loadString(autoCaptureProps, "attachment_numbers", "");

    // Only the urls value decides between replacing and appending, so an existing
    // attachment_numbers value is overwritten when urls is blank. Example: stored urls "u1" with
    // numbers "3", plus captured u2 numbered 4, gives "u1,u2" and "3,4".
    if (StringUtils.isBlank(urlsPropertyValue)) {
      urlsPropertyValue = newlyCapturedUrlsStr;
      attachmentNumbersPropertyValue = newlyCapturedAttachmentNumbersStr;

    } else {
      urlsPropertyValue = urlsPropertyValue + "," + newlyCapturedUrlsStr;
      attachmentNumbersPropertyValue = attachmentNumbersPropertyValue + "," +
          newlyCapturedAttachmentNumbersStr;
    }

    autoCaptureProps.putProperty("urls", urlsPropertyValue);
    autoCaptureProps.putProperty("attachment_numbers", attachmentNumbersPropertyValue);
  }

  /**
   * Downloads the URI with the context's browser after setting the credentials for it, naming the
   * file from fileNumber, e.g. 7 gives "attachment-7". Returns null when reading the response body
   * throws or yields nothing; otherwise the file is stamped with fileNumber. The file is not added
   * to any entry here.
   */
  public static final TempFile captureHttpURI(
      Context context, URI uri, HttpCredentials credentials, int fileNumber) {

    final HttpBrowser browser =
        context.getWebBrowser();

    browser.setCredentials(uri, credentials);

    final HttpResult<TempFile> result =
        browser.download(
            HttpUtil.createSimpleGETRequest(uri),
            context,
            "attachment-" + NativeTypeConversion.intToString(fileNumber),
            false,
            Debug.edit);

    TempFile tempFile;
    try {
      tempFile = result.getResponseBody();

    } catch (Exception e) {
      Debug.logWarning(
          Debug.edit,
          e,
          "Failed to capture the contents of the resource at URL '" + uri + "'");
      return null;
    }

    if (tempFile == null) {
      return null;
    }

    tempFile.setNumber(fileNumber);
    return tempFile;
  }

  /**
   * Builds the filter used by getURIs: a URI passes only if its scheme is http, https or data
   * (ignoring case) and it is not in seen. Ineligible schemes, including a missing one, are
   * logged; already-seen URIs are dropped silently.
   */
  private static final Predicate<URI> allowCandidateURI(Set<URI> seen) {
    return uri -> {
      final String scheme = uri.getScheme();
      if (!StringUtils.equalsAnyIgnoreCase(
          scheme,
          "https",
          "http",
          "data")) {
        Debug.edit.println(
            "Not automatically capturing ",
            SnippetUtil.truncatedToString(uri, 100, "[... truncated]"),
            " because ",
            scheme,
            " is not eligible.");

        return false;

      } else if (seen.contains(uri)) {
        return false;

      } else {
        return true;
      }
    };
  }

  private static final Transformer getFindUrlsInContentTransformer() {
    return Transformer.getTransformer("autocapture_xf");
  }

  /**
   * Starts as EMPTY and is never null, because setOptions maps null back to EMPTY.
   */
  private NewContentEntry.AutomaticAttachmentCaptureOptions options;

  /**
   * Created lazily by shouldCaptureHttp and reused for later URIs.
   */
  private ExternalResourceCaptureTest captureTester;

  public UrlAttachmentCapturer() {
    options = NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY;
  }

  public final void setOptions(NewContentEntry.AutomaticAttachmentCaptureOptions options) {
    this.options = Objects.requireNonNullElse(options, NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY);
  }

  /**
   * Replaces EMPTY or any options of another type with a new mutable instance. Settings held by
   * the replaced options do not carry over, so calling a setter after setOptions with a different
   * options type discards those options.
   */
  private final ClassicMutableAutomaticAttachmentCaptureOptions mutableOptions() {

    if (options == NewContentEntry.AutomaticAttachmentCaptureOptions.EMPTY ||
        !(options instanceof ClassicMutableAutomaticAttachmentCaptureOptions)) {
      options = new ClassicMutableAutomaticAttachmentCaptureOptions();
    }

    return (ClassicMutableAutomaticAttachmentCaptureOptions) options;
  }

  public final void setBaseUrl(String baseUrlSpec) {
    mutableOptions().setBaseURI(baseUrlSpec);
  }

  /**
   * Reading the base URI uses the current options as they are, without replacing them; only the
   * mutable options carry a base URI.
   */
  public final URI getBaseURI() {
    return (options instanceof ClassicMutableAutomaticAttachmentCaptureOptions)
        ? ((ClassicMutableAutomaticAttachmentCaptureOptions) options).getBaseURI() : null;
  }

  public final void setCredentials(HttpCredentials credentials) {
    mutableOptions().setCredentails(credentials);
  }

  public final void setUrls(List<String> urls) {
    mutableOptions().setURIs(urls);
  }

  /**
   * Handles each candidate URI in the order getURIs yields it and keeps only captures that
   * produced a file. The collected list is then recorded, and an empty list leaves the stored
   * properties unchanged.
   */
  public final void captureAll(AbstractNewContentEntry_<?> newEntry) {
    final List<TempFile> captured = new ArrayList<>();
    for (URI uri : getURIs(newEntry)) {
      var scheme = uri.getScheme();

      if (StringUtils.isBlank(scheme)) {
        /* Not possible but just in case */
        continue;
      }

      // Lowercased so the switch matches schemes such as "HTTPS", which the candidate filter
      // accepts without regard to case.
      scheme = scheme.trim().toLowerCase();
      switch (scheme) {
      case "https":
      case "http":
        if (shouldCaptureHttp(newEntry.getContext(), uri)) {
          CollectionsUtil.addIfNotNull(captureHttpURI(newEntry, uri), captured);
        }

        break;

      case "data":
        CollectionsUtil.addIfNotNull(captureDataURI(newEntry, uri), captured);
        break;

      default:
        Debug.logWarning(
            Debug.edit,
            new TractionRuntimeException(
                "Unsupported URI scheme " +
                    scheme +
                    " should not have been a candidate for automatic capture."),
            "Not automatically capturing " +
                SnippetUtil.truncate(uri.toString(), 100, "[... truncated]"));
        break;
      }
    }

    setAutoCaptureProperties(newEntry.getBlockStore("auto_capture"), captured);
  }

  /**
   * The tester is built from the context passed on the first call and reused afterwards, even if
   * later calls pass a different context.
   */
  private final boolean shouldCaptureHttp(Context context, URI uri) {
    if (captureTester == null) {
      captureTester = ExternalResourceCaptureTest.createInstance(context, Debug.edit);
    }
    return captureTester.test(uri);
  }

  /**
   * Unescapes the found text with HtmlUtil and resolves it against the base URI, which is null
   * unless mutable options set one.
   */
  private final URI foundURLToURI(String urlSpec) {
    return UrlUtil.toURISafe(getBaseURI(), HtmlUtil.getClassicTextHtml(urlSpec));
  }

  private final Iterable<URI> getURIs(AbstractNewContentEntry_<?> newEntry) {

    // Copied into a LinkedHashSet so duplicates in the requested list collapse while their order
    // is kept.
    Set<URI> explicitlyRequestedURIs = new LinkedHashSet<>(options.getURIs());

    final String fromTransformer;
    try {
      fromTransformer =
          getFindUrlsInContentTransformer().transform(newEntry.getContent());

    } catch (RuntimeException e) {
      Debug.logWarning(
          e,
          "Unexpected error attempting to enumerate URLs for automatic attachment capture");
      // If the transformer fails, nothing is captured, not even explicitly requested URIs.
      return List.of();
    }

    Set<URI> foundURIs = new LinkedHashSet<>();
    // Splits the comma-separated transformer output and converts each piece through foundURLToURI.
    NativeTypeConversion.string2list(fromTransformer, foundURIs, true, this::foundURLToURI, ",");

    Set<URI> seen = new LinkedHashSet<>();

    // Collects URIs already represented by attachments, both as content-ID URLs and as content
    // locations, so they are not captured again; a value that cannot be parsed is logged and
    // skipped.
    for (FileData f : newEntry.getAttachments()) {

      String contentId = f.getContentId();
      if (StringUtils.isNotBlank(contentId)) {
        try {
          seen.add(URI.create(UrlUtil.getContentIdUrl(contentId)));
        } catch (RuntimeException e) {
          Debug.logWarning(
              Debug.edit,
              e,
              "Failed to create a URI for content ID '" + contentId + "' for " + f);
        }
      }

      String contentLocation = f.getContentLocation();
      if (StringUtils.isNotBlank(contentLocation)) {
        try {
          seen.add(URI.create(contentLocation));
        } catch (RuntimeException e) {
          Debug.logWarning(
              Debug.edit,
              e,
              "Failed to create a URI for content location URI '" +
                  contentLocation +
                  "' for " +
                  f);
        }
      }
    }

    Set<URI> useURIs = new LinkedHashSet<>();

    final Predicate<URI> allowed = allowCandidateURI(seen);

    // Explicitly requested URIs go first, then found ones; the set drops a found URI equal to a
    // requested one.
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

  /**
   * Uses the per-URI credentials from the options and the entry's next attachment number, and
   * attaches the file to the entry only if the download produced one.
   */
  private final TempFile captureHttpURI(AbstractNewContentEntry_<?> newEntry, URI uri) {
    TempFile captured = captureHttpURI(
        newEntry.ctx, uri, options.getCredentials(uri), newEntry.getNextAttachmentNumber());

    if (captured != null) {
      newEntry.addAttachment(captured);
    }
    return captured;
  }

  /**
   * Decodes the data URI into a new attachment named from the entry's next number. A failure
   * yields null and is logged with only a short prefix of the URI, which can be very long.
   */
  private final TempFile captureDataURI(AbstractNewContentEntry_<?> newEntry, URI dataURI) {
    try {
      return UrlUtil.addNewAttachmentFromDataURI(
          newEntry,
          dataURI,
          "attachment-" + newEntry.getNextAttachmentNumber(),
          true);

    } catch (AttachmentFailedException | RuntimeException e) {
      Debug.logWarning(
          Debug.edit,
          e,
          "Failed to capture data URI " +
              SnippetUtil.truncate(dataURI.toString(), 35, "") +
              " as an attachment");
      return null;
    }
  }
}
