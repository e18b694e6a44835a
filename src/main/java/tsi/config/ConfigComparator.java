/*
 * Orders configured elements by display name, ignoring case, then breaks ties by name, also
 * ignoring case.
 */
package tsi.config;

import com.bralatix.sdk.ConfiguredElement;

import java.util.Comparator;

public class ConfigComparator<C extends ConfiguredElement>
implements Comparator<C>{

	public int
	compare
	(
		C e1,
		C e2
	)
	{
		int ret;

		ret = String.CASE_INSENSITIVE_ORDER.compare
			(e1.getDisplayName(), e2.getDisplayName());

		if (ret != 0)
		{
			return ret;
		}

		ret = String.CASE_INSENSITIVE_ORDER.compare(e1.getName(), e2.getName());

		return ret;
	}

}
