package core.traction.journal.atom.data;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.props.GetProperty;

import java.util.UUID;

/**
 * Basic data for an object that could be represented as an atom.
 *
 * @param <I> the type of id used by this atom data
 */
public abstract class NamedAtomData<I> implements HasBasicProperties
{
	protected final I id;
	/**
	 * Volatile because subclasses may replace the name after construction while other threads read
	 * it.
	 */
	protected volatile String name;
	protected final UUID uuid;

	/**
	 * @param id never null
	 * @param name null or not blank
	 */
	protected NamedAtomData(I id, String name, UUID uuid)
	{
		this.id = id;
		this.name = name;
		this.uuid = uuid;
	}

	public final I getId()
	{
		return id;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	@Override
	public final UUID getUuid()
	{
		return uuid;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public abstract boolean isActive();

	/**
	 * Defaults here suit normal writable data; subclasses override them for read-only sources.
	 */
	public boolean isReadOnly()
	{
		return false;
	}

	public boolean hasModifiableProperties()
	{
		return true;
	}

	/**
	 * Does not return any default properties.
	 * @return never null
	 */
	public abstract GetProperty getProperties();

	@Override
	public abstract String getDisplayName();

	@Override
	public String toString()
	{
		return getClass().getName() + ": " + id + ":" + name;
	}
}
