/*
 * Presents a LogoImageProperty as a Logo by forwarding the link, text and image getters straight
 * to the wrapped property on each call, so nothing is cached here.
 */
package core.traction.sdk;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Logo;

import tsi.sdk.props.LogoImageProperty;

/**
 * Adapts {@link LogoImageProperty} to {@link Logo}.
 * 
 * @see LogoFromLogoImageProperty#getInstance(LogoImageProperty)
 */
public final class LogoFromLogoImageProperty implements Logo {
	
	/**
	 * Each call builds a new adapter that holds the given property reference as is.
	 */
	public static final LogoFromLogoImageProperty getInstance(
			LogoImageProperty prop) {
		return new LogoFromLogoImageProperty(prop);
	}

	private LogoFromLogoImageProperty(
			LogoImageProperty prop) {
		this.prop = prop;
	}

	private final LogoImageProperty prop;

	@Override
	public final String getLink() {
		return prop.getLink();
	}

	@Override
	public final String getText() {
		return prop.getText();
	}

	@Override
	public final Icon getImage() {
		return prop.getIcon();
	}
}
