package tsi.sdk.data;

import com.bralatix.sdk.props.GetPutProperty;

import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Fills values per field, then one finish call after all fields are supplied.
 */
public interface ValuesSource extends BiConsumer<String, GetPutProperty> {
	/**
	 * Supplies the values for a specified field.
	 */
	@Override void accept(String fieldKey, GetPutProperty values);

	/**
	 * Called once the fields have been processed, to handle any interdependencies
	 * that wouldn't get handled per field.
	 */
	void finish(Set<String> fieldKeysProcessed, GetPutProperty values);
}
