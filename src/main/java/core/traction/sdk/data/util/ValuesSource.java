package core.traction.sdk.data.util;

import com.bralatix.sdk.props.PropStore2;

import java.util.Collection;

/**
 * Provides the ability to populate a container with values.
 */
public interface ValuesSource {

	/**
	 * Populates the value of given key into the container.
	 * 
	 * @param key key of value to populate.
	 * @param formStore container to be populated.
	 * @return true if handled (required key did map to a value).
	 */
	public boolean handle(String key, PropStore2 formStore);

	/**
	 * Provides 'other' values from the source.
	 * (Values not part of the provided set of keys, for instance).
	 * 
	 * @param keys keys of valid source elements.
	 * @param formStore container to be populated.
	 */
	public void handleOther(Collection<String> keys, PropStore2 formStore);
}
