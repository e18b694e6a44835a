package tsi.draft;

import com.bralatix.sdk.util.JAXBCodec;

import core.traction.journal.record.PrivateDraftRecord;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every field is bound by JAXB, so both maps are written as XML through the shared XML codec.
 */
@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SerializableFormState
{
	public static final JAXBCodec< SerializableFormState > XML = JAXBCodec.forClassArray(new Class[]{ SerializableFormState.class});
	
	/** the form properties to save */
	public Map< String, String > properties;

	/** the saved form values */
	public Map< String, String > values;

	/**
	 * @param formProperties
	 * @param savedValues
	 * @return an instance based on copies of the given values
	 */
	public static final SerializableFormState newInstance (final Map< String, String > formProperties,
			final Map< String, String > savedValues)
	{
		// Copies both maps so later changes by the caller do not alter the saved state; a null map
		// fails here.
		return new SerializableFormState( new HashMap< String, String >( formProperties),
				new HashMap< String, String >( savedValues));
	}

	/**
	 * @param draft
	 * @return an instance based on the given values
	 */
	public static final SerializableFormState newInstance (final PrivateDraftRecord draft)
	{
		// Keeps the record's own map references without copying, so changes to either side are
		// shared.
		return new SerializableFormState( draft.getFormProperties(), draft.getSavedValues());
	}

	/** no-arg constructor for JAXB */
	public SerializableFormState ()
	{
	}

	/**
	 * @param formProperties
	 * @param savedValues
	 */
	private SerializableFormState (final Map< String, String > formProperties,
			final Map< String, String > savedValues)
	{
		this.properties = formProperties;
		this.values = savedValues;
	}

	/**
	 * @return the string version
	 */
	public final String getSerialization ()
	{
		// Builds an XML string of the current properties and values through the shared codec.
		return XML.save(this);
	}
}
