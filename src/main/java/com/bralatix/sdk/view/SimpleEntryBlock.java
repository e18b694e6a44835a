package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * The simple implementation of an EntryBlock, which renders the block by
 * evaluating a configured SDL function.
 */
public class SimpleEntryBlock extends EntryBlock {
	public SimpleEntryBlock(Configuration config) {
		super(config);
		this.sdlFunction = loadSdlFunction(config);
	}


    // Property names used in block configurations.
	private final static String PROP_NAMESPACE_BLOCK = "block";
	/**
	 * Property read from the element's "block" namespace named after this block.
	 */
	private final static String CONFIGURED_ELEMENT_BLOCK_PROP_NAME_SHOW = "show";
    public static final String PROP_SDL = "sdl";

    /** The SDL function used to render this block. */
    private volatile String sdlFunction;
    
    /** Returns <code>false</code> if the configuration is valid, <code>true</code> otherwise. */
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // Validation runs the same loader as setConfiguration, so the two accept exactly the same
        // configurations.
        try {
            loadSdlFunction(config);
            // The return value is inverted: false means the configuration is valid.
            return false;
        } catch (ConfigurationException cex) {
            errorStream.println(cex.getMessage());
        }
        return true;
    }

    
    @Override
    public void render(CJournalRequest jreq, Entry entry, GetProperty block, PrintWriter out) {
        Context context = jreq.getContext();
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, sdlFunction);
        // An invalid evaluator renders nothing and logs nothing.
        if (!sdlEval.isValid()) {
            return;
        }
        Scope scope = sdlEval.getScope();
        // The request, entry and block properties must be on the scope before evaluation so the
        // SDL function can read them.
        scope.setCurrentJournalRequest(jreq);
        scope.setCurrentEntry(entry);
        PropertyProvider.setCurrentGetProperty(scope, block);
        try {
            // Evaluate to the output stream.
            sdlEval.eval(out);
        } catch (IOException e) {
            // IO failures are logged, not rethrown, so one failing block doesn't abort rendering
            // of the page.
            Debug.logWarning(e, "Unexpected error evaluating SDL template " + sdlFunction + " for EntryBlock " + getName());
        } finally {
            // Flushed even after a failure, so partial output is written out.
            IOUtil.flush(out);
        }
    }

    /**
     * Returns the named block subconfiguration from the supplied element or null if the element is null.
     * @param element ConfiguredElement whose object configuration we want the block subconfiguration from, or null
     * @return can be null if null element supplied
     */
    final protected GetProperty getConfiguredElementBlockConfiguration(ConfiguredElement element) {
        if (element == null) {
            return null;
        }
        // Looks up the namespace built from "block" and this block's name.
        return element.getConfiguration().getNamespace(SimplePropertyNameMapper.ns(PROP_NAMESPACE_BLOCK, getName()));
    }

    /**
     * Reads the optional property in the block namespace of the specified element's configuration.
     */
    final protected boolean getConfiguredElementShowBlock(ConfiguredElement element, boolean showByDefault) {
        // Falls back to showByDefault when the element or the property is missing.
        return SimpleProperties.loadBoolean(getConfiguredElementBlockConfiguration(element), CONFIGURED_ELEMENT_BLOCK_PROP_NAME_SHOW, showByDefault);
    }

    /**
     * Load the SDL function from the configuration, throwing a {@link ConfigurationException}
     * if it is missing or blank.
     */
    protected String loadSdlFunction(Configuration config) {
        String sdlFunction = SimpleProperties.loadString(config, PROP_SDL);
        // A blank value is rejected the same way as a missing one, so whitespace-only SDL never
        // reaches rendering.
        if (StringUtils.isBlank(sdlFunction)) {
            throw new ConfigurationException("The required property '" + PROP_SDL + "' is missing or empty/whitespace.");
        }
        return sdlFunction;
    }
}
