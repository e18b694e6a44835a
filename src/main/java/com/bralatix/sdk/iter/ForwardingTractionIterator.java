package com.bralatix.sdk.iter;

import com.google.common.annotations.Beta;

/** Iterator that forwards all methods to a returned {@link TractionIterator}, analogous to {@link ForwardingIterator}.
 */
@Beta
public abstract class ForwardingTractionIterator<T> extends ForwardingIterator<T> implements TractionIterator<T> {
	/** The delegate Iterator used to back this iterator. */
	@Override
	protected abstract TractionIterator<? extends T> delegate();
	
	//////////////
	// TRACTION //
	//////////////
	
	@Override
	public void reset() {
		// Traction-specific calls are forwarded too, since ForwardingIterator only covers the
		// plain iterator methods.
		delegate().reset();
	}
	
	@Override
	public int size() {
		return delegate().size();
	}
}
