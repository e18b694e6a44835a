/*
 * Collects an HTTP method, an http or https URI, headers, parameters, an optional entity and a set
 * of uploads, then hands them to a pluggable Factory that builds a request object for a particular
 * HTTP library. createInstance checks the method against the factory and the URI scheme before any
 * builder exists. After that, callers change the live header collection, the parameter store,
 * setEntity and addUpload, and createRequest turns the current state into a request. The default
 * factory builds Apache HttpClient 5 classic requests: parameters go into the query for GET-like
 * methods and into a URL-encoded or multipart body for POST, PUT, PATCH and DELETE. The nested
 * providers expose the current builder's headers and parameters to tags as property views.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigAndPropStoreProvider;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.tag.AbstractCurrentRequestBuilderProvider;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpTrace;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.MultipartPartBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;

/**
 * <tt>HttpRequestBuilder</tt> instances can be used to set up and create
 * requests.
 *
 */
@Beta
public final class HttpRequestBuilder<R> implements AutoCloseable {

  //
  // Inner classes.
  //

  // Creates the actual request objects for a particular HTTP library.
  public static interface Factory<R> {
    /**
     * createInstance throws a ConfigurationException for any method for which this returns false,
     * so no builder exists for a rejected method.
     */
    public boolean isAllowed(String method);

    // For methods that send a form (e.g., POST), a multipart format is used
    // if an entity or uploads are passed in.
    public R createRequest(String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters params, FileInfo entity, Collection<? extends FileInfo> uploads);
  }

  /**
   * Base for the header views. Subclasses hold the builder's own header collection rather than a
   * copy, so reads always see the current headers.
   */
  private static abstract class AbstractHeadersGetProperty implements GetProperty {
    protected final HttpHeaderCollection headers;

    protected AbstractHeadersGetProperty(HttpHeaderCollection headers) {
      this.headers = headers;
    }

    @Override
    public final String[] getPropertyNames() {
      // Header names are deduplicated, so a header present three times is listed once.
      return headers.all().stream()
              .map(HttpHeaderCollection.Header::getName)
              .distinct()
              .toArray(String[]::new);
    }
  }

  /**
   * Read-only view that resolves each header name to the first value of that header only.
   */
  private static final class FirstHeader extends AbstractHeadersGetProperty {

    private FirstHeader(HttpHeaderCollection headers) {
      super(headers);
    }

    @Override
    public final String getProperty(String name) {
      return getFirstHeaderValue(name);
    }

    public final String getFirstHeaderValue(String name) {
      return headers.getFirstValue(name);
    }
  }

  /**
   * Read/write view over the live header collection. getProperty joins every value of a header
   * with single spaces, so two Accept headers "a" and "b" read as "a b".
   */
  private static final class AllHeaders extends AbstractHeadersGetProperty implements PropStore {

    private AllHeaders(HttpHeaderCollection headers) {
      super(headers);
    }

    @Override
    public final String getProperty(String name) {
      return getHeaderValues(name);
    }

    @Override
    public final void putProperties(GetProperty source, Collection<?> exceptions) {
      // When the source is another AllHeaders, its raw headers are copied one by one, so repeated
      // values stay separate instead of being read back as one joined string.
      if (source instanceof AllHeaders otherHeaders) {
        setAllHeaders(otherHeaders.headers, exceptions);
      } else if (source == null) {
        return;
      } else {
        // For any other source, each non-excepted name is written with putProperty, which sets a
        // single value through headers.set.
        Stream<String> propNames = Arrays.stream(source.getPropertyNames());

        if (!CollectionsUtil.isNullOrEmpty(exceptions)) {
          propNames = propNames
                  .filter(propName -> !exceptions.contains(propName));
        }

        propNames.forEach((String propName) ->
                          {
                            putProperty(propName, source.getProperty(propName));
                          });
      }
    }

    @Override
    public final void putProperty(String name, String value) {
      headers.set(name, value);
    }

    @Override
    public final void removeProperty(String name) {
      headers.clear(name);
    }

    @Override
    public final boolean clearLocalProperties() {
      // All names are gathered into a set before clearing, so each distinct header is cleared
      // exactly once.
      Set<String> names = headers.all().stream()
              .map(HttpHeaderCollection.Header::getName)
              .collect(Collectors.toSet());

      for (String name : names) {
        headers.clear(name);
      }

      // Always reports true.
      return true;
    }

    @Override
    public final void appendToListProperty(String name, String value) {
      // A null value is ignored and leaves the header unchanged.
      if (value != null) {
        headers.add(name, value);
      }
    }

    @Override
    public final int commitChanges(AdminRecord rec) {
      // Every write already goes straight to the header collection, so there is nothing left to
      // commit and the count is 0.
      return 0;
    }

    public final String getHeaderValues(String name) {
      // A null name gives null. A name with no matching header gives the empty string, because
      // joining an empty stream yields "".
      if (name == null) {
        return null;
      } else {
        return headers.all().stream()
                .filter(h -> name.equals(h.getName()))
                .map(HttpHeaderCollection.Header::getValue)
                .collect(Collectors.joining(" "));
      }
    }

    public final void setAllHeaders(HttpHeaderCollection source, Collection<?> exceptions) {
      // Tracks which names have already been copied during this call.
      Set<String> set = new HashSet<>();

      for (var header : source.all()) {
        String name = header.getName();

        // exceptions may be null, in which case every header is copied.
        if (exceptions != null && exceptions.contains(name)) {
          continue;
        }

        // The first value of a header replaces any existing values; later
        // values are added.
        if (set.add(name)) {
          headers.set(header);
        } else {
          headers.add(header);
        }
      }
    }
  }

  /**
   * Exposes the current builder's parameters as a writable store and, through getConfig, as a
   * read-only view. Both return null when getBuilder finds no builder for the tag and scope.
   */
  public static final class ParametersProvider extends AbstractCurrentRequestBuilderProvider
          implements ConfigAndPropStoreProvider {
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
      PropStore paramsStore = getPropertyStore(tag, scope);

      if (paramsStore == null) {
        return null;
      } else {
        return paramsStore.toReadOnly();
      }
    }

    @Override
    public final PropStore getPropertyStore(Tag tag, Scope scope) {
      HttpRequestBuilder<?> builder = getBuilder(tag, scope);
      return builder == null ? null : builder.getParameters().asPropStore();
    }
  }

  /**
   * Read-only parameter view that getConfig builds from the parameters' firstValueAsGetProperty.
   * It is null when there is no current builder.
   */
  public static final class FirstParameterProvider extends AbstractCurrentRequestBuilderProvider
          implements ConfigProvider {
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
      HttpRequestBuilder<?> builder = getBuilder(tag, scope);
      return builder == null ? null : builder.getParameters().firstValueAsGetProperty();
    }
  }

  /**
   * Each call wraps the builder's live headers in a new AllHeaders, so writes through the store
   * change the headers of later requests. getConfig returns a read-only view over the same
   * wrapper.
   */
  public static final class HeadersProvider extends AbstractCurrentRequestBuilderProvider
          implements ConfigAndPropStoreProvider {
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
      PropStore headersStore = getPropertyStore(tag, scope);

      if (headersStore == null) {
        return null;
      } else {
        return headersStore.toReadOnly();
      }
    }

    @Override
    public final PropStore getPropertyStore(Tag tag, Scope scope) {
      HttpRequestBuilder<?> builder = getBuilder(tag, scope);
      return builder == null ? null : new AllHeaders(builder.getHeaders());
    }
  }

  /**
   * Read-only view giving the first value of each header of the current builder, or null when
   * there is no builder.
   */
  public static final class FirstHeaderProvider extends AbstractCurrentRequestBuilderProvider
          implements ConfigProvider {
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
      HttpRequestBuilder<?> builder = getBuilder(tag, scope);
      return builder == null ? null : new FirstHeader(builder.getHeaders());
    }
  }


  //
  // Static items.
  //

  public static final Factory<ClassicHttpRequest> DEFAULT_FACTORY = new Factory<>() {
    // Merges the parameters into the URI first, then picks the Apache request class. A malformed
    // merged URI surfaces as a ConfigurationException.
    private static final ClassicHttpRequest createRequest(String method, URI uri, HttpRequestParameters parameters) {
      try {
        uri = getUri(method, uri, parameters);
      } catch (URISyntaxException use) {
        // Rethrow as runtime exception.
        throw new ConfigurationException(use);
      }

      // Method names match exactly and by case, so "get" falls to the default branch. isAllowed
      // accepts the same eight names, so a method that passed createInstance never reaches the
      // throw.
      return switch (method) {
        case "GET" -> new HttpGet(uri);
        case "POST" -> new HttpPost(uri);
        case "HEAD" -> new HttpHead(uri);
        case "PUT" -> new HttpPut(uri);
        case "PATCH" -> new HttpPatch(uri);
        case "DELETE" -> new HttpDelete(uri);
        case "OPTIONS" -> new HttpOptions(uri);
        case "TRACE" -> new HttpTrace(uri);
        default -> throw new ConfigurationException("Unknown method '" + method + "'.");
      };
    }

    // These four methods carry the parameters in the body, so getUri leaves their URI untouched
    // and getEntity always builds a body for them.
    private static final boolean shouldSendForm(String method) {
      return switch (method) {
        case "POST", "PUT", "PATCH", "DELETE" -> true;
        default -> false;
      };
    }

    private static final URI getUri(String method, URI uri, HttpRequestParameters parameters) throws URISyntaxException {
      return switch (method) {
        case "POST", "PUT", "PATCH", "DELETE" -> uri;
        // The URI is rebuilt from its raw parts so the merged query can replace the old one while
        // scheme, authority, path and fragment stay the same, escapes included.
        default -> {
          String query = getQueryString(uri, parameters);
          yield new URI((uri.getScheme() == null ? "" : uri.getScheme() + ":")
              + (uri.getRawAuthority() == null ? "" : "//" + uri.getRawAuthority())
              + (uri.getRawPath() == null ? "" : uri.getRawPath())
              + (query == null ? "" : "?" + query)
              + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
        }
      };

    }

    private static final String getQueryString(URI uri, HttpRequestParameters parameters) throws URISyntaxException {
      // With no parameters the original raw query is returned as it is, including null when the
      // URI has none.
      if (parameters.isEmpty()) {
        return uri.getRawQuery();
      } else {
        // The parameter query passes through the URI constructor so that illegal characters get
        // quoted, and getRawQuery returns that escaped form. UrlUtil then joins it with any
        // existing raw query.
        String paramsQuery = new URI(null, null, null, parameters.getQueryStringForUri(), null).getRawQuery();
        return UrlUtil.getJoinedQueryStringParts(Arrays.asList(uri.getRawQuery(), paramsQuery).iterator());
      }
    }

    private static final HttpEntity getEntity(String method, HttpRequestParameters parameters, FileInfo entityResource, Collection<? extends FileInfo> uploads) {
      // The entity resource, if any, comes first and the uploads follow in their iteration order.
      // The builder's LinkedHashSet keeps that order equal to the order of insertion.
      List<FileInfo2ContentBody> resources = new ArrayList<>();

      if (entityResource != null) {
        resources.add(FileInfo2ContentBody.createInstance(entityResource));
      }

      if (uploads != null) {
        uploads.stream()
                .map(FileInfo2ContentBody::createInstance)
                .forEach(resources::add);
      }

      // Body methods always get an entity: a URL-encoded form of the parameters when there are no
      // resources (even if there are no parameters), otherwise a multipart body.
      if (shouldSendForm(method)) {
        if (resources.isEmpty()) {
          return getFormEntity(parameters);
        } else {
          return getMultipartEntity(parameters, resources);
        }
      } else {
        // Other methods get no body without resources. With exactly one resource, it is sent as
        // the raw body. With two or more, a multipart body is used, which also holds the
        // parameters as text parts besides the query.
        return switch (resources.size()) {
          case 0 -> null;
          case 1 -> resources.getFirst().asEntity();
          default -> getMultipartEntity(parameters, resources);
        };
      }
    }

    private static final UrlEncodedFormEntity getFormEntity(HttpRequestParameters parameters) {
      List<NameValuePair> nameValuePairs = getNameValuePairs(parameters);
      return new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
    }

    private static final List<NameValuePair> getNameValuePairs(HttpRequestParameters parameters) {
      List<NameValuePair> nameValuePairs = new ArrayList<>();
      parameters.forEach((String name, String value) -> nameValuePairs.add(new BasicNameValuePair(name, value)));
      return nameValuePairs;
    }

    // Encodes all parameters into one text body of type application/x-www-form-urlencoded with
    // UTF-8.
    private static final ContentBody getFormContentBody(HttpRequestParameters parameters) {
      return new StringBody(
              WWWFormCodec.format(getNameValuePairs(parameters), StandardCharsets.UTF_8),
              ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
    }

    // Uses UTF-8 and LEGACY multipart mode. Parameter text parts are added before the resource
    // parts, so form fields come before files in the body.
    private static final HttpEntity getMultipartEntity(HttpRequestParameters parameters, List<FileInfo2ContentBody> resources) {
      MultipartEntityBuilder builder = MultipartEntityBuilder.create()
              .setCharset(StandardCharsets.UTF_8)
              .setMode(HttpMultipartMode.LEGACY);

      if (!parameters.isEmpty()) {
        addFormParts(parameters, builder);
      }

      // Each resource becomes its own part, in the order of the resources list.
      resources.stream().map(MultipartPartBuilder::create).map(MultipartPartBuilder::build).forEach(builder::addPart);

      HttpEntity entity = builder.build();
      return entity;
    }

    private static final void addFormParts(HttpRequestParameters parameters, MultipartEntityBuilder builder) {
      // Each parameter value becomes a text/plain UTF-8 part, and a repeated parameter name
      // produces repeated parts.
      parameters.forEach((String name, String value) -> builder.addTextBody(name, value,
                                                                            ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
    }

    @Override
    public final boolean isAllowed(String method) {
      return switch (method) {
        case "GET", "POST", "HEAD", "PUT", "DELETE", "PATCH", "OPTIONS", "TRACE" -> true;
        default -> false;
      };
    }

    @Override
    public final ClassicHttpRequest createRequest(String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters parameters, FileInfo entityResource, Collection<? extends FileInfo> uploads) {
      // The URI and request class are fixed first, then headers are copied, then the body is
      // attached.
      ClassicHttpRequest req = createRequest(method, uri, parameters);

      // Same rule as setAllHeaders: the first occurrence of a name is set and later ones are
      // added, so every value of a repeated header reaches the request in order.
      Set<String> set = new HashSet<>();

      for (HttpHeaderCollection.Header header : headers.all()) {
        String name = header.getName();

        if (set.add(name)) {
          req.setHeader(name, header.getValue());
        } else {
          req.addHeader(name, header.getValue());
        }
      }

      HttpEntity entity = getEntity(method, parameters, entityResource, uploads);

      if (entity != null) {
        // When no entity is built, the request is left without a body.
        req.setEntity(entity);
      }

      return req;
    }
  };

  public static final HttpRequestBuilder<ClassicHttpRequest> createDefaultInstance(String method, URI uri) {
    // Shortcut that uses the Apache HttpClient 5 factory.
    return createInstance(DEFAULT_FACTORY, method, uri);
  }

  public static final <R> HttpRequestBuilder<R> createInstance(Factory<R> factory, String method, URI uri) {
    // Method and URI must not be null, and the method must pass the factory's isAllowed check
    // before the scheme is examined.
    Objects.requireNonNull(method, "method");
    Objects.requireNonNull(uri, "URI");

    if (!factory.isAllowed(method)) {
      throw new ConfigurationException(method + " is not allowed.");
    }

    // The scheme check ignores case, so "HTTPS" is accepted. A relative URI with no scheme is
    // rejected.
    final String scheme = uri.getScheme();

    if (scheme == null) {
      throw new ConfigurationException(uri + " has no scheme.");
    } else if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
      throw new ConfigurationException(uri + " is not an HTTP or HTTPS URI.");
    }

    // Each builder starts with its own empty headers and parameters, no entity and no uploads.
    return new HttpRequestBuilder<>(
            factory,
            method,
            uri,
            HttpHeaderCollection.createEmptyInstance(),
            HttpRequestParameters.createInstance());
  }


  //
  // Instance members.
  //

  private final Factory<R> factory;
  private final String method;
  private final URI uri;
  // The parameters are kept separate from the URI and are turned into query
  // string parameters or form data when the request is created.
  private final HttpHeaderCollection headers;
  private final HttpRequestParameters params;
  // An optional payload, often a file. It's not handled by this class but is
  // passed to the factory when the request is being created.
  private FileInfo entity;

  // Initialized here so it's never null.
  private final Set<FileInfo> uploads = new LinkedHashSet<>();


  //
  // Constructors.
  //

  private HttpRequestBuilder(Factory<R> factory, String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters params) {
    // The builder stores these references directly. Factory, method, URI, headers and parameters
    // stay fixed for the builder's lifetime.
    this.factory = factory;
    this.method = method;
    this.uri = uri;
    this.headers = headers;
    this.params = params;
  }


  //
  // Context.
  //

  @Override
  public final void close() {
    // Does nothing.
  }


  //
  // Getters / setters.
  //

  public final String getMethod() {
    return method;
  }

  public final URI getUri() {
    return uri;
  }

  public final HttpHeaderCollection getHeaders() {
    // Returns the live collection: changes made through it show up in every later createRequest
    // call and in the header providers.
    return headers;
  }

  public final HttpRequestParameters getParameters() {
    // Returns the live parameters, so changes go into the query or body of every request created
    // afterwards.
    return params;
  }


  //
  // Methods.
  //

  public final R createRequest() {
    // Can be called repeatedly. Each call passes the state as it is at that moment, including the
    // uploads set itself and an entity that may be null.
    return factory.createRequest(method, uri, headers, params, entity, uploads);
  }

  public final void setEntity(FileInfo entity) {
    // Passing null removes the entity from later requests.
    this.entity = entity;
  }

  public final void addUpload(FileInfo file) {
    // Uploads are kept in insertion order, and an upload that is equal to one already added is
    // kept only once.
    uploads.add(file);
  }
}
