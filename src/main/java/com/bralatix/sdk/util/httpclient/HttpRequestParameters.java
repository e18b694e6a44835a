package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.GetProperties;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

public final class HttpRequestParameters {

	/**
	 * Implementation of {@link PropStore} that lets you iterate through all values for all parameters
	 */
	private final class AllValuesPropStore extends AbstractGetProperty implements PropStore, GetProperties<String> {
		
		private AllValuesPropStore() {
			super();
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will return a space-separated list (" ") of all
		 * values for the specified name.
		 */
		@Override
		public final String getProperty(String name) {
			List<String> values = parameters.get(name);
			
			// get on a ListMultimap never returns null; an absent name gives an empty list, hence
			// null here.
			return switch(values.size()) {
				case 0 -> null;
				case 1 -> {
					yield values.getFirst();
				}
				// Values are joined with a single space, so "a" and "b" give "a b"; a value
				// containing spaces cannot be told apart afterwards.
				default -> StringUtil.join(values, ' ');
			};
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will replace all values for {@code name} with {@code value}.
		 */
		@Override
		public final void putProperty(String name, String value) {
			// The list returned by get is a live view, so clearing and adding through it changes
			// the multimap directly.
			List<String> list = parameters.get(name);
			list.clear();
			list.add(value);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will call {@link ListMultimap#removeAll(Object)}.
		 */
		@Override
		public final void removeProperty(String name) {
			parameters.removeAll(name);
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will call {@link ListMultimap#clear()} and always return {@code true}.
		 */
		@Override
		public final boolean clearLocalProperties() {
			parameters.clear();
			return true;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method has the same effect as {@link ListMultimap#put(Object, Object)}.
		 */
		@Override
		public final void appendToListProperty(String name, String value) {
			// Adding through the live list appends one more value after the existing ones.
			parameters.get(name).add(value);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getProperties(String name, Collection<? super String> list) {
			return list.addAll(parameters.get(name));	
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
	}
	
	/**
	 * Implementation of {@link GetProperty} that retrieves the first value associated with the parameter name.
	 */
	private final class FirstValueGetProperty extends AbstractGetProperty {
		
		private FirstValueGetProperty() {
			super();
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will return the first value for the {@code name} parameter if it exists;
		 * otherwise it returns {@code null}.
		 */
		@Override
		public final String getProperty(String name) {
			List<String> values = parameters.get(name);
			
			return switch(values.size()) {
				case 0 -> null;
				default -> {
					yield values.getFirst();
				}
			};
		}
	}
	
	public static final HttpRequestParameters createInstance() {
		return new HttpRequestParameters();
	}
	
	private abstract class AbstractGetProperty implements GetProperty {

		/**
		 * {@inheritDoc}
		 * <p>
		 * In this implementation, this method will return a non-modifiable view of the current parameter names.
		 * Changes to the parameters will be reflected in the set.
		 */
		@Override
		public final Set<String> getPropertyNames() {
			// The view tracks later changes, so iterating it while parameters are changed can
			// fail.
			return Collections.unmodifiableSet(parameters.keySet());
		}
	}
	
	/**
	 * Non-{@code null} parameters container.
	 */
	private final ListMultimap<String, String> parameters = ArrayListMultimap.create();

	private HttpRequestParameters() {}
	
	/**
	 * Returns the current state of the parameters as a {@link PropStore}
	 */
	public final PropStore asPropStore() {
		return new AllValuesPropStore();
	}
	
	/**
	 * Returns the current state of the first value only of each parameter as a {@link GetProperty}
	 */
	public final GetProperty firstValueAsGetProperty() {
		return new FirstValueGetProperty();
	}
	
	public final String getQueryString() {
		return UrlUtil.getQueryString(parameters);
	}
	
	public final String getQueryStringForUri() {
		return UrlUtil.getQueryStringForUri(parameters);
	}
	
	public final void forEach(BiConsumer<? super String, ? super String> callback) {
		// Each name is visited once, with its values in insertion order, so duplicates are sent in
		// the order they were added.
		parameters.asMap().forEach((key, value) -> value.forEach(v -> callback.accept(key, v)));
	}
	
	public final boolean isEmpty() {
		return parameters.isEmpty();
	}
}
