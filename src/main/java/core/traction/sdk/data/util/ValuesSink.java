package core.traction.sdk.data.util;

import com.bralatix.sdk.props.GetProperty2;

import java.util.Collection;

/**
 * Provides the ability to handle a collection of values.
 */
public interface ValuesSink {

	/**
	 * Acquires values of given key from given container.
	 * 
	 * @param key key of value to acquire.
	 * @param values container from which to acquire the value.
	 * @return true if handled (required key did map to a value).
	 */
	public boolean handle(String key, GetProperty2 values);

	/**
	 * Acquires 'other' values from container.
	 * (Values not part of the provided set of keys, for instance).
	 * 
	 * @param keys keys of present values.
	 * @param values container from which to acquire the values.
	 */
	public void handleOther(Collection<String> keys, GetProperty2 values);
}
