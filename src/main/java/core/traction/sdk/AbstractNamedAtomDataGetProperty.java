/*
 * Exposes a named atom data interpreter's properties through the GetProperty interface by
 * forwarding each call to the interpreter. Every read goes through the view that includes
 * defaults, except getLocals, which returns the view without defaults.
 */
package core.traction.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyLoader;

import core.traction.journal.atom.data.NamedAtomDataInterpreter;

import java.util.Set;

/**
 *	Bridge from a {@link NamedAtomDataInterpreter} to the
 *	{@link GetProperty} interface.
 */
public abstract class AbstractNamedAtomDataGetProperty<N extends NamedAtomDataInterpreter<?, ?>> implements GetProperty {

	protected final N dataInterpreter;

	protected AbstractNamedAtomDataGetProperty(N dataInterpreter) {
		this.dataInterpreter = dataInterpreter;
	}

	@Override
	public final String getProperty(String name) {
		return dataInterpreter.getPropertiesWithDefaults().getProperty(name);
	}

	@Override
	public final Set<String> getPropertyNames() {
		return dataInterpreter.getPropertiesWithDefaults().getPropertyNames();
	}

	/**
	 * The loader and the cache flag are passed through unchanged, so any caching is done by the
	 * defaults-merged view.
	 */
	@Override
	public final <T> T getProperty(String propName, PropertyLoader<? extends T> loader, boolean mayUseCache) {
		return dataInterpreter.getPropertiesWithDefaults().getProperty(propName, loader, mayUseCache);
	}

	@Override
	public final GetProperty getLocals() {
		return dataInterpreter.getPropertiesNoDefaults();
	}

	/**
	 * Taken from the defaults-merged view rather than asked of the interpreter directly.
	 */
	@Override
	public final GetProperty getDefaults() {
		return dataInterpreter.getPropertiesWithDefaults().getDefaults();
	}
}
