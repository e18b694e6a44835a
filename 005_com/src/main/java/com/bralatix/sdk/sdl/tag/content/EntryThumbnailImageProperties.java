/*
 * Prints one property of the current entry's thumbnail (its URL, width or height), optionally
 * after scaling it to the width and height attributes. The configuration's name property picks
 * which one: validateConfiguration checks it, setConfiguration parses it into the volatile field,
 * and eval reads that field on each call.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Dimensions;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class EntryThumbnailImageProperties extends Tag {

    /** The property to retrieve. */
    public static final String PROP_NAME_NAME = "name";

    private enum Property {
        URL,
        WIDTH,
        HEIGHT
    }

    /**
     * Parsed from the name property in setConfiguration; null until then, or when the name matches
     * no constant.
     */
    private volatile Property property;

    @Override
    public boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
        String nameValue = SimpleProperties.loadString(testConfig, PROP_NAME_NAME, "");
        Property prop = (Property) ObjectsUtil.enumFromString(Property.class, nameValue, null);
        // A missing or unrecognised name writes the message and returns true; a valid name returns
        // false.
        if (prop == null) {
            errorStream.println("Missing or invalid value for name= configuration property.");
            return true;
        }
        return false;
    }

    @Override
    public void setConfiguration(Configuration config) {
        // The base class is given the configuration before the property is parsed from it.
        super.setConfiguration(config);
        property = (Property) ObjectsUtil.enumFromString(Property.class, SimpleProperties.loadString(config, PROP_NAME_NAME, ""), null);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }
        Icon image = entry.getThumbnail();
        Dimensions<Integer> maxDimensions = getMaxDimensions(scope);
        // Scaling happens before the switch, so width and height report the scaled size and the
        // URL comes from the scaled icon.
        if (maxDimensions != null) {
            image = image.getScaled(maxDimensions);
        }
        switch (property) {
        case URL:
            out.print(image.getImageURL(scope.getCurrentUrlGenerator()));
            break;
        case WIDTH:
            out.print(image.getWidth());
            break;
        case HEIGHT:
            out.print(image.getHeight());
            break;
        }
    }

    /**
     * Returns null only when both attributes are blank, leaving the thumbnail unscaled. A blank
     * side falls back to -1, so width="120" with no height gives dimensions of 120 by -1.
     */
    protected Dimensions<Integer> getMaxDimensions(Scope scope) {
        String widthAttr = getAttributeValue("width", scope);
        String heightAttr = getAttributeValue("height", scope);
        if (StringUtils.isBlank(widthAttr) && StringUtils.isBlank(heightAttr)) {
            return null;
        }
        return Dimensions.getInstanceInPixels(NativeTypeConversion.stringToInt(widthAttr, -1),
                NativeTypeConversion.stringToInt(heightAttr, -1));
    }

}
