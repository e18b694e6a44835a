/*
 * A forwarding section whose delegate is fixed once at construction.
 */
package com.bralatix.sdk.view;

public class StaticForwardingSection extends ForwardingSection
{
	private final Section delegate;

	public StaticForwardingSection( Section delegate )
	{
		this.delegate = delegate;
	}

	@Override
	protected final Section delegate()
	{
		return delegate;
	}
}
