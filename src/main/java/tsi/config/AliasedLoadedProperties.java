/*
 * Exposes another loaded property set under an alias name and forwards everything else to it. It
 * reports itself as an alias of the wrapped set's name.
 */
package tsi.config;

public final class AliasedLoadedProperties extends ForwardingLoadedProperties
{

	public AliasedLoadedProperties(final String alias, final LoadedProperties impl)
	{
		this.alias = alias;
		loaded = impl;
	}

	@Override
	public final String getName()
	{
		return alias;
	}

	@Override
	public final boolean isAlias()
	{
		return true;
	}

	@Override
	public final String getAliasFor()
	{
		return loaded.getName();
	}

	/**
	 * Inheritance must go on the aliased target, so this always throws.
	 */
	@Override
	public final void addInherited(final LoadedProperties properties)
	{
		throw new UnsupportedOperationException("No inheritance should/can be applied to properties loaded from an alias.");
	}

	@Override
	protected LoadedProperties delegate()
	{
		return loaded;
	}

	private final String alias;

	private final LoadedProperties loaded;

}
