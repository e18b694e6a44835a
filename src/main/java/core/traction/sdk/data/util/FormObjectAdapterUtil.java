package core.traction.sdk.data.util;

import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;

public final class FormObjectAdapterUtil {
	/**
	 * Populates the form given by values keys
	 * (populated from source).
	 * 
	 * @param source mapping of form values.
	 * @param keys list of elements to be populated.
	 * @param formStore container of form values to populate.
	 */
	public static final void populateForm(ValuesSource source, Collection<String> keys, PropStore2 formStore) {
		// Each key is offered to source in iteration order; an unhandled key is only logged, not
		// treated as an error.
		for (String key : keys) {
			if (!source.handle(key, formStore)) {
				Debug.forms.println("populateForm: Form key " + key + " was not handled in (could be handled specially elsewhere).");
			}
		}
		// Called once after all keys, with the full key collection, whether or not each key was
		// handled.
		source.handleOther(keys, formStore);
	}

	/**
	 * Acquires the values provided by the form given by
	 * keys (thus updating source values) from the given
	 * property values store.
	 * 
	 * @param source mapping of form values.
	 * @param keys list of elements to be acquired.
	 * @param values container holding the values to be read.
	 */
	public static final void readForm(ValuesSink source, Collection<String> keys, GetProperty2 values) {
		for (String key : keys) {
			if (!source.handle(key, values)) {
				Debug.forms.println("readForm: Form key " + key + " was not handled in (could be handled specially elsewhere).");
			}
		}
		// Same contract as populateForm: runs once after the per-key pass, even when keys is
		// empty.
		source.handleOther(keys, values);
	}
}
