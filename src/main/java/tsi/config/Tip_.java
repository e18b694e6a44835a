package tsi.config;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.view.Tip;

/**
 * Each getter asks the property source for its key on every call, and nothing is cached.
 */
public class Tip_ implements Tip {
	private final GetProperty config;
	private final String textKey;
	private final String linkKey;
	
	/**
	 * Arguments are stored unchecked, so a null config only fails once a getter runs.
	 */
	public Tip_(final GetProperty config, final String textKey, final String linkKey) {
		this.config = config;
		this.textKey = textKey;
		this.linkKey = linkKey;
	}

	@Override
	public String getText() {
		return config.getProperty(textKey);
	}

	@Override
	public String getLink() {
		return config.getProperty(linkKey);
	}
}
