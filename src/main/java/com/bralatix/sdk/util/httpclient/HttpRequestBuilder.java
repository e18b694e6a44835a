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
 * Used to build requests.
 * 
 * Not thread-safe.
 * 
 * @param <R> the type of the request
 */

@Beta
public final class HttpRequestBuilder<R> implements AutoCloseable { 

	/**
	 * Factory used to create the request from a builder.
	 * 
	 * @param <R> the type of the request
	 */
	public interface Factory<R> {
		
		/**
		 * Checks if the method is allowed by this factory.
		 * 
		 * @param method the upper-cased, non-{@code null} HTTP method name 
		 * @return {@code true} if {@code method} is allowed; {@code false} otherwise
		 */
		public abstract boolean isAllowed(String method);
		
		/**
		 * Creates a request.
		 * 
		 * @param method the upper-cased, non-{@code null} HTTP method name 
		 * @param uri the non-{@code null} URI
		 * @param headers the non-{@code null} header collection
		 * @param parameters the non-{@code null} parameters
		 * @param entityResource the file containing the bytes to use as the entity
		 * @param uploads the non-{@code null} files to upload
		 * @return the created request
		 */
		public abstract R createRequest(String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters parameters, FileInfo entityResource, Collection<? extends FileInfo> uploads);
	}
	
	/**
	 * Partial implementation of {@link GetProperty} to implement retrieval of header names.
	 */
	private static abstract class AbstractHeadersGetProperty implements GetProperty {

		/**
		 * The non-{@code null} headers.
		 */
		protected final HttpHeaderCollection headers;
		
		/**
		 * Creates a new instance.
		 * 
		 * @param headers the non-{@code null} headers
		 */
		protected AbstractHeadersGetProperty(HttpHeaderCollection headers) {
			this.headers = headers;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will return a new set of the current header names,
		 * in the order they first appear.
		 */
		@Override
		public final Set<String> getPropertyNames() {
			// LinkedHashSet keeps each name once, in the order of its first header.
			return headers.all().stream().map(HttpHeaderCollection.Header::getName).collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}
	
	/**
	 * Implementation of {@link GetProperty} to retrieve the first occurrence of a particular header.
	 */
	private static final class FirstHeader extends AbstractHeadersGetProperty {

		/**
		 * Creates a new instance.
		 * 
		 * @param headers the non-{@code null} headers
		 */
		private FirstHeader(HttpHeaderCollection headers) {
			super(headers);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String getProperty(String name) {
			return getFirstHeaderValue(name);
		}

		/**
		 * Returns the value of the first header with the specified name.
		 * Returns {@code null} if there is no such header.
		 * 
		 * @param name the non-{@code null}, lower-cased header name
		 * @return the value of the first header with the name, or {@code null} if there is none
		 */
		public final String getFirstHeaderValue(String name) {
			return headers.getFirstValue(name);
		}
	}

	/**
	 * Implementation of {@link PropStore} to map to the headers as they appear in the builder.
	 * Changes to the headers will be reflected in the property store.
	 */
	private static final class AllHeaders extends AbstractHeadersGetProperty implements PropStore {

		/**
		 * Creates a new instance.
		 * 
		 * @param headers the non-{@code null} headers
		 */
		private AllHeaders(HttpHeaderCollection headers) {
			super(headers);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will return a space (" ") separated string of
		 * all values for the specified name.
		 */
		@Override
		public final String getProperty(String name) {
			return getHeaderValues(name);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, if {@code source} is another header store, the first header with a
		 * particular name replaces all existing values as if via {@link HttpHeaderCollection#set}, and
		 * subsequent headers with the same name are added as if via {@link HttpHeaderCollection#add}.
		 * Otherwise each property is copied via {@link #putProperty(String, String)}.
		 */
		@Override
		public final void putProperties(GetProperty source, Collection<?> exceptions) {		
			// Copying from another header store keeps repeated headers; the generic path below
			// would collapse them to one value each.
			if(source instanceof AllHeaders) {
				AllHeaders otherHeaders = (AllHeaders)source;
				setAllHeaders(otherHeaders.headers, exceptions);
				return;
			} else if(source == null) {
				return;
			}
			
			Stream<String> propNames = source.getPropertyNames().stream();
			if(!CollectionsUtil.isNullOrEmpty(exceptions)) {
				propNames = propNames.filter(propName -> !exceptions.contains(propName));
			}
			
			// Each name goes through putProperty, which sets rather than adds, so a source's
			// multi-value property becomes a single header.
			propNames.forEach(propName -> putProperty(propName, source.getProperty(propName)));
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation will call {@link HttpHeaderCollection#set(String, String)}.
		 */
		@Override
		public final void putProperty(String name, String value) {
			headers.set(name, value);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will call {@link HttpHeaderCollection#clear(String)}.
		 */
		@Override
		public final void removeProperty(String name) {
			headers.clear(name);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will call {@link HttpHeaderCollection#clear(String)}
		 * for every header and always returns {@code true}.
		 */
		@Override
		public final boolean clearLocalProperties() {
			// Names are gathered first because clearing while streaming over all() could change
			// what is being iterated.
			Set<String> names = headers.all().stream()
				.map(HttpHeaderCollection.Header::getName)
				.collect(Collectors.toSet());
			
			names.forEach(headers::clear);
			
			return true;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will call {@link HttpHeaderCollection#add(String, String)}
		 * and ignore {@code value} if it is {@code null}.
		 */
		@Override
		public final void appendToListProperty(String name, String value) {
			if(value != null) {
				headers.add(name, value);
			}
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation does nothing and always returns {@code 0}.
		 */
		@Override
		public final int commitChanges(AdminRecord rec) {
			return 0;
		}		

		/**
		 * Returns a string of all header values for a given header name.
		 * Values are separated by " ".
		 * Returns {@code null} if {@code name} is {@code null}, and an empty string if there are no such headers.
		 * 
		 * @param name the non-{@code null}, lower-cased header name
		 * @return the values of all headers with the name, joined together.
		 */
		public final String getHeaderValues(String name) {
			if(name == null) {
				return null;
			}
			
			// No matching headers join to an empty string, never null.
			return headers.all()
				.stream()
				.filter(h -> name.equals(h.getName()))
				.map(HttpHeaderCollection.Header::getValue)
				.collect(Collectors.joining(" "));
		}

		/**
		 * Copies the headers from {@code source}.
		 * The first header found with a particular name replaces any previous values via
		 * {@link HttpHeaderCollection#set}; all later occurrences are added via
		 * {@link HttpHeaderCollection#add}.
		 * 
		 * @param source the source headers
		 * @param exceptions the names of headers not to copy, or {@code null}
		 */
		public final void setAllHeaders(HttpHeaderCollection source, Collection<?> exceptions) {
			Set<String> set = new HashSet<>();

			source.all().forEach(header -> {
				String name = header.getName();
				if(exceptions != null && exceptions.contains(name)) {
					return;
				}
				// The first occurrence of a name in the source replaces existing values in this
				// store; later ones are appended.
				if(set.add(name)) {
					headers.set(header);
				} else {
					headers.add(header);
				}
			});
		}
	}

	/**
	 * Implementation of {@link PropStore} to retrieve and modify all values of the request parameters.
	 * Used to provide the data for manipulation via tags.
	 */
	public static final class ParametersProvider extends AbstractCurrentRequestBuilderProvider implements ConfigAndPropStoreProvider {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final GetProperty getConfig(Tag tag, Scope scope) {
			PropStore paramsStore = getPropertyStore(tag, scope);
			if(paramsStore == null) {
				return null;
			}
			
			// The tag layer reads through a read-only view of the same live parameters.
			return paramsStore.toReadOnly();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final PropStore getPropertyStore(Tag tag, Scope scope) {
			HttpRequestBuilder<?> builder = getBuilder(tag, scope);
			if(builder == null) {
				return null;
			} else {
				return builder.getParameters().asPropStore();
			}
		}
	}

	/**
	 * Implementation of {@link GetProperty} to retrieve request parameters by their first occurrence.
	 */
	public static final class FirstParameterProvider extends AbstractCurrentRequestBuilderProvider implements ConfigProvider {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final GetProperty getConfig(Tag tag, Scope scope) {
			HttpRequestBuilder<?> builder = getBuilder(tag, scope);
			if(builder == null) {
				return null;
			} else {
				return builder.getParameters().firstValueAsGetProperty();
			}
		}
	}

	/**
	 * Implementation of {@link PropStore} to retrieve request headers.
	 * Used to provide the data for manipulation via tags.
	 */
	public static final class HeadersProvider extends AbstractCurrentRequestBuilderProvider implements ConfigAndPropStoreProvider {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final GetProperty getConfig(Tag tag, Scope scope) {
			PropStore headersStore = getPropertyStore(tag, scope);
			if(headersStore == null) {
				return null;
			}
			
			return headersStore.toReadOnly();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final PropStore getPropertyStore(Tag tag, Scope scope) {
			HttpRequestBuilder<?> builder = getBuilder(tag, scope);
			if(builder == null) {
				return null;
			} else {
				// A new store wraps the builder's live headers each call, so writes through it
				// change the request.
				return new AllHeaders(builder.getHeaders());
			}
		}
	}

	/**
	 * Implementation of {@link GetProperty} to retrieve request headers by their first occurrence.
	 * Used to provide the data for manipulation via tags.
	 */
	public static final class FirstHeaderProvider extends AbstractCurrentRequestBuilderProvider implements ConfigProvider {
			
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final GetProperty getConfig(Tag tag, Scope scope) {
			HttpRequestBuilder<?> builder = getBuilder(tag, scope);
			if(builder == null) {
				return null;
			} else {
				return new FirstHeader(builder.getHeaders());
			}
		}
	}

	/**
	 * The default factory.
	 */
	public static final Factory<ClassicHttpRequest> DEFAULT_FACTORY = new Factory<ClassicHttpRequest>() {
		
		// GET, HEAD, OPTIONS and TRACE carry the parameters in the query string, so the URI is
		// rebuilt here before the request object exists; a malformed result surfaces as a
		// ConfigurationException rather than a checked exception.
		private static final ClassicHttpRequest createRequest(String method, URI uri, HttpRequestParameters parameters) {
			try {
				uri = getUri(method, uri, parameters);
			} catch(URISyntaxException e) {
				throw new ConfigurationException(e);
			}
			
			return switch(method) {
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

		private static final boolean shouldSendForm(String method) {
			// these methods send the parameters in the body instead of the query string
			return switch(method) {
				case "POST", "PUT", "PATCH", "DELETE" -> true;
				default -> false;
			};
		}
        
        private static final URI getUri(String method, URI uri, HttpRequestParameters parameters) throws URISyntaxException {
        	return switch(method) {
				// Body-carrying methods keep the URI untouched because their parameters go into
				// the form or multipart entity instead; this list must stay in step with
				// shouldSendForm, or parameters would be sent twice or dropped.
				case "POST", "PUT", "PATCH", "DELETE" -> uri;
				default -> {
					StringBuilder sb = new StringBuilder();
					if(uri.getScheme() != null) {
						sb.append(uri.getScheme()).append(':');
					}
					if(uri.getRawAuthority() != null) {
						sb.append("//").append(uri.getRawAuthority());
					}
					if(uri.getRawPath() != null) {
						sb.append(uri.getRawPath());
					}
					String query = getQueryString(uri, parameters);
					if(query != null) {
						sb.append('?').append(query);
					}
					if(uri.getRawFragment() != null) {
						sb.append('#').append(uri.getRawFragment());
					}
					yield new URI(sb.toString());
				}
			};
        }
		
		private static final String getQueryString(URI uri, HttpRequestParameters parameters) {
			if(parameters.isEmpty()) {
				return uri.getRawQuery();
			} else {
				// The existing query comes first and the builder's parameters follow, so "?a=1"
				// plus parameter b=2 yields "a=1" joined with "b=2"; the query may be null when
				// the URI has none.
				try {
					String paramsQuery = new URI(null, null, null, parameters.getQueryStringForUri(), null).getRawQuery();
					return UrlUtil.getJoinedQueryStringParts(Arrays.asList(uri.getRawQuery(), paramsQuery).iterator());
				} catch(URISyntaxException e) {
					throw new ConfigurationException(e);
				}
			}
		}

		private static final HttpEntity getEntity(String method, HttpRequestParameters parameters, FileInfo entityResource, Collection<? extends FileInfo> uploads) {
			// The explicit entity file, when set, is added first so it becomes the first part of
			// any multipart body.
			List<FileInfo2ContentBody> resources = new ArrayList<>();
			if(entityResource != null) {
				resources.add(FileInfo2ContentBody.createInstance(entityResource));
			}
			
			if(uploads != null) {
				uploads.stream()
					.map(FileInfo2ContentBody::createInstance)
					.forEach(resources::add);
			}
			
			// Body methods always get an entity: a plain form body when there are no files,
			// otherwise multipart so the parameters travel alongside the files.
			if(shouldSendForm(method)) {
				if(resources.isEmpty()) {
					return getFormEntity(parameters);
				} else {
					return getMultipartEntity(parameters, resources);
				}
			} else {
				// For query-string methods parameters are already in the URI, so a single file
				// becomes the raw body; with two or more files multipart is needed, and it carries
				// the parameters again as form parts.
				return switch(resources.size()) {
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
			
			parameters.forEach((name, value) -> nameValuePairs.add(new BasicNameValuePair(name, value)));
			
			return nameValuePairs;
		}
		
		private static final ContentBody getFormContentBody(HttpRequestParameters parameters) {
			return new StringBody(
				WWWFormCodec.format(getNameValuePairs(parameters), StandardCharsets.UTF_8),
				ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8)
			);
		}
		
		private static final HttpEntity getMultipartEntity(HttpRequestParameters parameters, List<FileInfo2ContentBody> resources) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setCharset(StandardCharsets.UTF_8)
				.setMode(HttpMultipartMode.LEGACY);
			
			// Skipping empty parameters avoids adding no parts; files are added after the text
			// parts, keeping form fields ahead of uploads.
			if(!parameters.isEmpty()) {
				addFormParts(parameters, builder);
			}
			
			resources.stream()
				.map(MultipartPartBuilder::create)
				.map(MultipartPartBuilder::build)
				.forEach(builder::addPart);

			return builder.build();
		}
		
		private static final void addFormParts(HttpRequestParameters parameters, MultipartEntityBuilder builder) {
			parameters.forEach(
				(name, value) -> builder.addTextBody(name, value, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
			);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final boolean isAllowed(String method) {
			// Only these eight names pass; the check is case-sensitive, so callers must pass the
			// method upper-cased.
			return switch(method) {
				case "GET", "POST", "HEAD", "PUT", "DELETE", "PATCH", "OPTIONS", "TRACE" -> true;
				default -> false;
			};
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final ClassicHttpRequest createRequest(String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters parameters, FileInfo entityResource, Collection<? extends FileInfo> uploads) {
			ClassicHttpRequest req = createRequest(method, uri, parameters);
			// The first header of each name replaces anything the request already has; later ones
			// with the same name are appended, so repeated headers keep their order and all
			// values.
			Set<String> set = new HashSet<>();
			headers.all().forEach(header -> {
				String name = header.getName();
				if(set.add(name)) {
					req.setHeader(name, header.getValue());
				} else {
					req.addHeader(name, header.getValue());
				}
			});
			
			HttpEntity entity = getEntity(method, parameters, entityResource, uploads);
			// Query-string methods with no files produce no entity, and the request is left
			// without one.
			if(entity != null) {
				req.setEntity(entity);
			}
			
			return req;
		}
	};
	
	/**
	 * Creates a new default instance.
	 * 
	 * @param method the upper-cased, non-{@code null} HTTP method name 
	 * @param uri the non-{@code null} URI
	 * @return a new builder
	 */
	public static final HttpRequestBuilder<ClassicHttpRequest> createDefaultInstance(String method, URI uri) {
		return createInstance(DEFAULT_FACTORY, method, uri);
	}
	
	/**
	 * Creates a new instance.
	 * 
	 * @param <R> the type of the request
	 * @param factory the non-{@code null} factory
	 * @param method the upper-cased, non-{@code null} HTTP method name 
	 * @param uri the non-{@code null} URI
	 * @return a new builder
	 */
	public static final <R> HttpRequestBuilder<R> createInstance(Factory<R> factory, String method, URI uri) {
		// The nulls are rejected before the factory sees the method, since isAllowed expects a
		// non-null name.
		Objects.requireNonNull(method, "method");
		Objects.requireNonNull(uri, "URI");
		
		// Checking here makes createRequest's unknown-method branch unreachable for the default
		// factory.
		if(!factory.isAllowed(method)) {
			throw new ConfigurationException(method + " is not allowed.");
		}
		
		// Only absolute http or https URIs are accepted, in any letter case; a relative URI has no
		// scheme and fails here.
		String scheme = uri.getScheme();
		if(scheme == null) {
			throw new ConfigurationException(uri + " has no scheme.");
		} else if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new ConfigurationException(uri + " is not an HTTP or HTTPS URI.");
		}
				
		return new HttpRequestBuilder<>(factory, method, uri, HttpHeaderCollection.createEmptyInstance(), HttpRequestParameters.createInstance());
	}

	/**
	 * Non-{@code null} factory.
	 */
	private final Factory<R> factory;

	/**
	 * Non-{@code null}, upper-cased method.
	 */
	private final String method;
	
	/**
	 * Non-{@code null} URI.
	 */
	private final URI uri;
	
	/**
	 * Non-{@code null} headers.
	 */
	private final HttpHeaderCollection headers;

	/**
	 * Non-{@code null} parameters.
	 */
	private final HttpRequestParameters params;
	
	/**
	 * The file whose bytes are used as the request entity, or {@code null}.
	 */
	private FileInfo entity;
	
	/**
	 * Insertion-ordered set: uploads keep the order they were added in, and adding the same file
	 * twice has no effect.
	 */
	private final Set<FileInfo> uploads = new LinkedHashSet<>();
		
	private HttpRequestBuilder(Factory<R> factory, String method, URI uri, HttpHeaderCollection headers, HttpRequestParameters params) {
		this.factory = factory;
		this.method = method;
		this.uri = uri;
		this.headers = headers;
		this.params = params;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void close() {
			    
		// nothing to release
	}
	
	/**
	 * Returns the non-{@code null}, upper-cased method.
	 */
	public final String getMethod() {
		return method;
	}
	
	/**
	 * Returns the non-{@code null} URI.
	 */
	public final URI getUri() {
		return uri;
	}
	
	/**
	 * Returns the non-{@code null} headers
	 */
	public final HttpHeaderCollection getHeaders() {
		return headers;
	}
	
	/**
	 * Returns the non-{@code null} parameters.
	 */
	public final HttpRequestParameters getParameters() {
		return params;
	}

	/**
	 * Creates a new request.
	 * 
	 * @return a new request
	 */
	public final R createRequest() {
		// The live header, parameter and upload objects are passed, so later changes to the
		// builder change what the next call produces.
		return factory.createRequest(method, uri, headers, params, entity, uploads);
	}

	/**
	 * Sets the entity for the request.
	 * 
	 * @param entity the entity to use
	 */
	public final void setEntity(FileInfo entity) {
		this.entity = entity;
	}
	
	/**
	 * Adds an upload.
	 * 
	 * @param file the upload to add
	 */
	public final void addUpload(FileInfo file) {
		uploads.add(file);
	}
}
