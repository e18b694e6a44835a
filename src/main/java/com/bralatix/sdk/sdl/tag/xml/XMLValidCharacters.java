package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Ensures that restricted characters and/or discouraged characters are not
 * output to the text stream.
 *
 */
public class XMLValidCharacters extends Tag {

	public XMLValidCharacters(Configuration config) {
		super(config);
	}

	public static final String ATTR_AVOID_DISCOURAGED = "avoiddiscouraged";
	public static final String ATTR_AVOID_RESTRICTED = "avoidrestricted";

	@Override
	final public void eval(Scope scope, PrintWriter out) throws IOException {
		// Both checks default to true when the attribute is missing or unparsable.
		boolean avoidDiscouragedCharacters = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AVOID_DISCOURAGED, scope), true);
		boolean avoidRestrictedCharacters = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AVOID_RESTRICTED, scope), true);

		// Child output is routed through a filtering writer built on out, so only the body is
		// filtered and any writing after this tag is not.
		PrintWriter newOut = SingleThreadPrintWriter.createInstance(XmlUtil.createSafeWriter(out, XmlUtil.CharacterSafetyLevel.getMinimal(avoidRestrictedCharacters, avoidDiscouragedCharacters)));

		evalChildren(scope, newOut);

		// we have to force a flush otherwise we may not see the affects of some
		// later tag
		newOut.flush();
	}

}
