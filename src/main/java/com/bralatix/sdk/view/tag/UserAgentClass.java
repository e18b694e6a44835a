/*
 * Writes a space-separated list of css classes describing the request's user agent: its name, an
 * optional configured class, then one supported or unsupported class per feature flag read from
 * the agent's properties.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out css classes for this page's user agent: "ua-" plus the
 * user agent name, the configured useragent_class if any, and a
 * "ua-feature" or "ua-no-feature" class for each supported feature.
 */
public class UserAgentClass
		extends Tag {

	public UserAgentClass(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		UserAgent ua = scope.getContext().getUserAgent();
		out.print("ua-");
		out.print(ua.getName());
		String useragent_class =
			SimpleProperties.loadTrimmedOrNull(ua, "useragent_class");

		if (useragent_class != null) {
			out.print(' ');
			out.print(useragent_class);
		}
		// Missing flags default to false except fileapi and fileinput, so an agent with no
		// properties named x prints ua-x ua-no-richtext ua-fileapi ua-fileinput ua-no-pos-fixed
		// ua-no-touch ua-no-rotation ua-no-animation.
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_tinymce", false), "richtext");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_html5_file_api", true), "fileapi");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_fileinput", true), "fileinput");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_position_fixed_bottom", false), "pos-fixed");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_touch", false), "touch");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_rotation", false), "rotation");
		addFeatureClass(out, SimpleProperties.loadBoolean(ua, "supports_animation", false), "animation");
	}

	/**
	 * Each class carries its own leading space, keeping the output separated after the name.
	 */
	private void addFeatureClass(PrintWriter out, boolean isSupported, String feature) {
		if(isSupported) {
			out.print(" ua-");
		} else {
			out.print(" ua-no-");
		}
		out.print(feature);
	}

}
