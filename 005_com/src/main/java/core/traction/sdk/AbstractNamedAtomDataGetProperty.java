package core.traction.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyLoader;

import core.traction.journal.atom.data.NamedAtomDataInterpreter;

/**
 * Hides the internals of NamedAtomDataInterpreter from having it in the
 * external API of the various key atom interfaces.
 *
 * @param <N> the type of interpreter for the corresponding atom data.
 */
public abstract class AbstractNamedAtomDataGetProperty<N extends NamedAtomDataInterpreter<?, ?>>
		implements
			GetProperty
{

	/**
	 * Reads go through the properties with defaults applied. getLocals is the only path that
	 * exposes values without defaults.
	 */
	protected final N dataInterpreter;

	protected AbstractNamedAtomDataGetProperty(final N dataInterpreter)
	{
		this.dataInterpreter = dataInterpreter;
	}

	@Override
	public final String getProperty(final String name)
	{
		return dataInterpreter.getPropertiesWithDefaults().getProperty(name);
	}

	@Override
	public final String[] getPropertyNames()
	{
		return dataInterpreter.getPropertiesWithDefaults().getPropertyNames();
	}

	@Override
	public final <T> T getProperty(final String propName, final PropertyLoader<? extends T> loader, final boolean mayUseCache)
	{
		return dataInterpreter.getPropertiesWithDefaults().getProperty(propName, loader, mayUseCache);
	}

	@Override
	public final GetProperty getLocals()
	{
		return dataInterpreter.getPropertiesNoDefaults();
	}

	@Override
	public final GetProperty getDefaults()
	{
		return dataInterpreter.getPropertiesWithDefaults().getDefaults();
	}

}
