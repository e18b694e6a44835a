/*
 * Holds a draft's form properties and saved values as two string maps that JAXB marshals to XML
 * through the shared XML codec. Instances are built either from copies of caller maps or from a
 * PrivateDraftRecord, and getSerialization produces the XML text.
 */
package core.traction.journal.draft;

import com.bralatix.sdk.util.JAXBCodec;

import core.traction.journal.record.PrivateDraftRecord;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.Map;

@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SerializableFormState {
	/**
	 * A single codec shared by all instances and built for this class alone.
	 */
	public static final JAXBCodec<SerializableFormState> XML = JAXBCodec.forClassArray(new Class[] { SerializableFormState.class });

	public static final SerializableFormState newInstance(Map<String, String> properties, Map<String, String> values) {
		// Copies both maps so later changes to the caller's maps don't alter this state.
		return new SerializableFormState(new HashMap<>(properties), new HashMap<>(values));
	}

	public static final SerializableFormState newInstance(PrivateDraftRecord record) {
		// Uses the maps exactly as the record returns them, without copying here.
		return new SerializableFormState(record.getFormProperties(), record.getSavedValues());
	}

	/**
	 * Public and mutable so JAXB field access can fill them when unmarshalling.
	 */
	public Map<String, String> properties;
	public Map<String, String> values;

	// For JAXB
	public SerializableFormState() {
		// Field values will be set by JAXB
	}

	private SerializableFormState(Map<String, String> properties, Map<String, String> values) {
		this.properties = properties;
		this.values = values;
	}
	
	public final String getSerialization() {
		return XML.save(this);
	}
}
