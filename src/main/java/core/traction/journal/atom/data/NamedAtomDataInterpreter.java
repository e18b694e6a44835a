package core.traction.journal.atom.data;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

import java.util.List;

import tsi.sdk.props.PropertyTable;

/**
 * Interprets the properties of a {@linkplain NamedAtomData} with id type &lt;I&gt;.
 */
public abstract class NamedAtomDataInterpreter<I, D extends NamedAtomData<I>>
{
	protected static final PropertyTable createSinglePropertyTable(String propName, PropEditingInterface editor)
	{
		return new PropertyTable().add(propName, editor);
	}

	protected final D data;

	protected final GetProperty readOnlyWithDefaults;

	/**
	 * @param data never null
	 * @param readOnlyWithDefaults cannot be modified/saved, never null.
	 */
	protected NamedAtomDataInterpreter(D data, GetProperty readOnlyWithDefaults)
	{
		this.data = data;
		this.readOnlyWithDefaults = readOnlyWithDefaults;
		// Logs the full defaulted property set on the props debug channel whenever an interpreter
		// is created.
		Debug.props.println(this, " properties: ", readOnlyWithDefaults);
	}

	public final I getId()
	{
		return data.getId();
	}

	public final boolean isActive()
	{
		return data.isActive();
	}

	/**
	 * You can only save changes against the properties without default values!
	 * @return the current properties without default values, never null.
	 */
	public final GetProperty getPropertiesNoDefaults()
	{
		return data.getProperties();
	}

	/**
	 * Use this method to get default values and typed property store.
	 * <p>
	 * NOTE: You may not save any changes against this properties in the data interpreter!
	 * @return never null
	 */
	public final GetProperty getPropertiesWithDefaults()
	{
		return readOnlyWithDefaults;
	}

	public abstract PropStore getPropStoreForReadWrite(UserContext adminUserContext);

	/**
	 * Reads from the defaulted store, so the returned list includes default entries; it is
	 * read-only data, not something to save back.
	 */
	protected final <T extends ComplexProperty> List<T> getXmlTagPropertyList2ComplexPropertyList(String name, Class<T> type)
	{
		return XMLTagPropertyList.toComplexPropertyList(getPropertiesWithDefaults().getNamespace(name), type).getList();
	}
}
