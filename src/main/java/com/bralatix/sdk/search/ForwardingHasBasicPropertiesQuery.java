package com.bralatix.sdk.search;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * <p>Implementation of {@link HasBasicPropertiesQuery} that simply forwards requests to some
 * delegate implementation. This implementation is useful for instrumenting the behavior of a
 * query.</p>
 * 
 * @param <T> The object type returned as results.
 * @param <M> Enumeration of names for the properties of the type to use for matching text.
 */
public abstract class ForwardingHasBasicPropertiesQuery<T extends HasBasicProperties, M> extends ForwardingSimpleSearchQuery implements HasBasicPropertiesQuery<T, M> {
	/**
	 * Narrows the delegate type so every forwarded call reaches the extra query methods without a
	 * cast.
	 */
	@Override
	@Nonnull
	protected abstract HasBasicPropertiesQuery<T,M> delegate();
	
	/**
	 * Each method forwards unchanged; subclasses override single methods to observe or alter one
	 * value.
	 */
	@Override
	public ActiveStatusFilter getStatusFilter() {
		return delegate().getStatusFilter();
	}

	@Override
	public boolean canAdministerOnly() {
		return delegate().canAdministerOnly();
	}

	@Override
	public Predicate<? super T> getCustomFilter() {
		return delegate().getCustomFilter();
	}

	@Override
	public Set<M> getMatchFields() {
		return delegate().getMatchFields();
	}

	@Override
	public String getAltText() {
		return delegate().getAltText();
	}
}
