package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract base class for {@link java.text.MessageFormat} objects
 * specified per-skin in order to format text in a digest.
 */
public abstract class DigestFormatText extends Format {
    protected DigestFormatText(Configuration config) {
        super(config);
    }

    
    /**
     * Builds a format from the skin property named by
     * {@link #getPropertyName(Scope)}, if it is available.
     *
     * @param scope to get the context and skin
     *
     */
    protected final MessageFormat getFormat(Scope scope) {
        Skin skin = scope.getContext().getViewAssembly().getSkin();
        // Outside a digest skin there is no format, and callers get null.
        if (!skin.isDigest) {
            return null;
        }
        
        String fmtPattern = SimpleProperties.loadString(skin.getConfiguration(), getPropertyName(scope), null);
                
        // Blank or missing patterns also yield null instead of an empty format.
        if (StringUtils.isBlank(fmtPattern)) {
            return null;
        }

        //
        // Escape single quotes with single quotes so they don't get imposed on literal characters 
        // that aren't in the engine format syntax. 
        //
        fmtPattern = fmtPattern.replaceAll("'", "''");

        return new MessageFormat(fmtPattern);
    }

    
    /**
     * Override this with the property name that holds the format pattern
     * for this tag.
     *
     * @param scope The current Scope
     *
     * @return The name of the property that holds the message format pattern
     * for this class.
     */
    protected abstract String getPropertyName(Scope scope);
}
