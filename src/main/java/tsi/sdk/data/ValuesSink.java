package tsi.sdk.data;

import com.bralatix.sdk.props.GetProperty;

import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Receives submitted values per field, then one finish call after all fields.
 */
public interface ValuesSink extends BiConsumer<String, GetProperty> {
	/**
	 * Accepts the values for a specified field.
	 */
	@Override void accept(String fieldKey, GetProperty properties);

	/**
	 * Called once the fields have been processed, to handle any interdependencies
	 * that wouldn't get handled per field.
	 */
	void finish(Set<String> fieldKeysProcessed, GetProperty properties);
}
